/*
 * Converts points between a normalized plane and a device rectangle, and back again. The point
 * project methods optionally rescale x and y from viewableArea into the 0..1 range, then stretch x
 * across area and flip y so that larger values land higher on screen. projectBack undoes the same
 * steps in reverse order. The projection and back-projection methods read area without a null
 * check, so setProjectionArea must be called first.
 */
package lt.selmera.chart.chart2D.engine;

import java.io.Serializable;

import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Class for projecting the two-dimensional plane to the screen. It can project and recover the coordinates in two-dimensional plane by the given device coordinates.
 */
public class SimpleProjector2D implements Projector2D, Serializable {

	private static final long	serialVersionUID	= 2022241995212173958L;

	/** The area of Graphics2D drawing device */
	private Rectangle2D			area;
	private Rectangle2D			viewableArea		= null;
	private Point2D				tempPoint;

	@Override
	public void setProjectionArea(Rectangle2D r) {
		if (area == null)
			area = new Rectangle2D(r);
		else
			area.setFrame(r);
	}

	@Override
	public Rectangle2D getProjectionArea() {
		// Hands out a copy, so callers cannot move the stored area; getProjectionAreaReference
		// returns the live object instead.
		return area == null ? null : new Rectangle2D(area);
	}

	@Override
	public Rectangle2D getProjectionAreaReference() {
		return area;
	}

	@Override
	public GeneralPoint project(GeneralPoint point) {
		return project(point, new Point2D());
	}

	@Override
	public GeneralPoint project(GeneralPoint point, GeneralPoint result) {
		Point2D p = (Point2D) point;
		double x = p.x;
		double y = p.y;
		if (viewableArea != null) {
			x = (x - viewableArea.x) / viewableArea.width;
			y = (y - viewableArea.y) / viewableArea.height;
		}
		// Using width - 1 and height - 1 makes 1.0 land on the last pixel. For example, with area
		// (0,0,101,51) the point (0.5, 0.2) gives projX = 0.5*100 = 50 and projY = 0.8*50 = 40.
		double projX = area.x + x * (area.width - 1);
		double projY = area.y + (1 - y) * (area.height - 1);
		result.setX((projX));
		result.setY((projY));
		return result;
	}

	@Override
	public Point2D projectBack(Point2D point) {
		return this.projectBack(point, new Point2D());
	}

	@Override
	public Point2D projectBack(Point2D point, Point2D result) {
		// The device mapping is undone before the viewable-area rescale, which mirrors project in
		// reverse.
		result.x = (point.x - area.x) / (area.width - 1);
		result.y = (area.y + area.height - 1 - point.y) / (area.height - 1);
		if (viewableArea != null) {
			result.x = viewableArea.x + result.x * viewableArea.width;
			result.y = viewableArea.y + result.y * viewableArea.height;
		}
		return result;
	}

	public void prepare() {
		// no preparing needed
	}

	public Object clone() {
		try {
			SimpleProjector2D clone = (SimpleProjector2D) super.clone();
			if (area != null)
				clone.area = new Rectangle2D(area);
			// setViewableArea stores the reference, so the clone shares the same viewable
			// rectangle object with this projector.
			if (viewableArea != null)
				clone.setViewableArea(viewableArea);
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public Polygon2D project(Rectangle2D rect) {
		Polygon2D poly = new Polygon2D();
		if (tempPoint == null)
			tempPoint = new Point2D();
		tempPoint.set(rect.x, rect.y);
		project(tempPoint, tempPoint);
		double x1 = tempPoint.x;
		double y1 = tempPoint.y;
		tempPoint.set(rect.x + rect.width, rect.y + rect.height);
		project(tempPoint, tempPoint);
		double x2 = tempPoint.x;
		double y2 = tempPoint.y;
		// The corners are added in order (x1,y1), (x1,y2), (x2,y2), (x2,y1), tracing the
		// rectangle's edges in a single loop.
		poly.addPoint(x1, y1);
		poly.addPoint(x1, y2);
		poly.addPoint(x2, y2);
		poly.addPoint(x2, y1);
		poly.close();
		return poly;
	}

	@Override
	public void setViewableArea(Rectangle2D viewableArea) {
		this.viewableArea = viewableArea;
	}

	@Override
	public Rectangle2D getViewableArea() {
		return viewableArea;
	}

}
