/*
 * Replaces HotSpotMap's clearing and mapping methods with empty bodies and its lookups with null
 * results, so painting code can map every entity without checking whether hot spots are collected.
 * The public instance is shared, since the class keeps no state of its own.
 */
package lt.selmera.chart.engine;

import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Used while hot spots are not collected: maps nothing and finds nothing.
 */
public class NullHotSpotMap extends HotSpotMap {

	private static final long serialVersionUID = 2911416651262389213L;

	public static final HotSpotMap instance = new NullHotSpotMap();

	public void clear() {
	}

	public void clearEntity(ChartEntity entity) {
	}

	/**
	 * Both shape lookups and getObjectById return null, so callers must read null as no hit.
	 */
	public Primitive getEntityShape(ChartEntity entity) {
		return null;
	}

	public Primitive getEntityShape(Point2D coordinate) {
		return null;
	}

	public ChartEntity getObjectById(int id) {
		return null;
	}

	public void mapEntity(ChartEntity entity, Point2D position) {
	}

	public void mapEntity(ChartEntity entity, Primitive handle) {
	}

	public void mapEntity(ChartEntity entity, Primitive handle, int selectionId) {
	}

	public void mapEntity(ChartEntity entity, Rectangle2D area) {
	}
}
