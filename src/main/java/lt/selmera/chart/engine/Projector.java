package lt.selmera.chart.engine;

import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Maps chart coordinates into the projection area, the device rectangle the chart draws in.
 */
public interface Projector extends Cloneable {

	void setProjectionArea(Rectangle2D area);

	/**
	 * A copy of the projection area.
	 */
	Rectangle2D getProjectionArea();

	/**
	 * The projection area itself, not a copy.
	 */
	Rectangle2D getProjectionAreaReference();

	/**
	 * Called after the projection area is set and before projecting.
	 */
	void prepare();

	GeneralPoint project(GeneralPoint point);

	/**
	 * Projects point into result and returns result.
	 */
	GeneralPoint project(GeneralPoint point, GeneralPoint result);

	Polygon2D project(Rectangle2D area);

	Object clone();
}
