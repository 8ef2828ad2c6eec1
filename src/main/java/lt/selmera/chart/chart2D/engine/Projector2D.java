package lt.selmera.chart.chart2D.engine;

import lt.selmera.chart.engine.Projector;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Projects the chart's normalized plane (0..1 on both axes, y up) to device pixels and back.
 */
public interface Projector2D extends Projector {

	/**
	 * The device point mapped back to the plane, in a new point.
	 */
	Point2D projectBack(Point2D point);

	/**
	 * The device point mapped back to the plane, written into result and returned.
	 */
	Point2D projectBack(Point2D point, Point2D result);

	/**
	 * The part of the plane that fills the projection area; null for the whole 0..1 plane.
	 */
	void setViewableArea(Rectangle2D viewableArea);

	Rectangle2D getViewableArea();
}
