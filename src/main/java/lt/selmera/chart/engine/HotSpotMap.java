/*
 * Base for maps that tie chart entities to screen positions, shapes, areas and selection ids so
 * that points can be resolved back to entities. Subclasses supply the storage and lookups; the
 * find and position methods here return null unless overridden.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;
import java.util.List;

import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

public abstract class HotSpotMap implements Serializable {

	private static final long serialVersionUID = 3842749155749468418L;
	
	/**
	 * Walks up from e through getParentEntity and returns true if entity equals e or any of its
	 * ancestors; a null e gives false.
	 */
	protected boolean contains(ChartEntity entity, ChartEntity e) {
		while (e != null) {
			if (entity.equals(e))
				return true;
			e = e.getParentEntity();
		}
		return false;
	}
	
	public abstract void clear();

	public abstract void clearEntity(ChartEntity entity);

	public List<ChartEntity> findAllEntitiesAt(Point2D coordinate) {
		return null;
	}

	public ChartEntity findEntityAt(Point2D coordinate) {
		return null;
	}

	public Point2D getEntityPosition(ChartEntity entity) {
		return null;
	}

	public abstract Primitive getEntityShape(ChartEntity entity);

	public abstract Primitive getEntityShape(Point2D coordinate);

	public abstract ChartEntity getObjectById(int id);

	public abstract void mapEntity(ChartEntity entity, Point2D position);

	public abstract void mapEntity(ChartEntity entity, Primitive handle);

	public abstract void mapEntity(ChartEntity entity, Primitive handle, int selectionId);

	public abstract void mapEntity(ChartEntity entity, Rectangle2D area);

}
