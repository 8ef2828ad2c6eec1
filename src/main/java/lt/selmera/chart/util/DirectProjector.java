/*
 * Acts as a projector that leaves coordinates unchanged. Points come back as copies or are written
 * into a result point, and a rectangle comes back as its four-corner polygon. The projection area
 * is not stored: setting it does nothing and reading it gives a new empty rectangle. The private
 * constructor means the shared instance is the one used.
 */
package lt.selmera.chart.util;

import java.io.Serializable;

import lt.selmera.chart.engine.Projector;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

public class DirectProjector implements Projector, Serializable {
	
	private static final long serialVersionUID = -2184424306768992015L;
	
	public static final DirectProjector instance = new DirectProjector();
	private DirectProjector() {
		super();
	}
	public Rectangle2D getProjectionAreaReference() {
		return new Rectangle2D();	
	}
	public Rectangle2D getProjectionArea() {
		return new Rectangle2D();	
	}
	public void setProjectionArea(Rectangle2D area) {
		// do nothing
	}
	public GeneralPoint project(GeneralPoint point) {
		// The point must be a Point2D; any other GeneralPoint makes the cast throw
		// ClassCastException.
		return new Point2D((Point2D)point);
	}
	/**
	 * Writes into the caller's result object, so no new point is allocated.
	 */
	public GeneralPoint project(GeneralPoint point, GeneralPoint result) {
		Point2D p2d = (Point2D)point;
		result.setX(p2d.x);
		result.setY(p2d.y);
		return result;		
	}
	public void prepare() {
		// do nothing
	}
	public Polygon2D project(Rectangle2D area) {
		Polygon2D result = new Polygon2D();
		Point2D p1 = new Point2D(area.x, area.y);
		Point2D p2 = new Point2D(area.x + area.width, area.y + area.height);
		// Corners are added as (x, y), (x, y+h), (x+w, y+h), (x+w, y), and then the polygon is
		// closed.
		result.addPoint(p1.x, p1.y);
		result.addPoint(p1.x, p2.y);
		result.addPoint(p2.x, p2.y);
		result.addPoint(p2.x, p1.y);
		result.close();
		return result;
	}
	public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Returns null when Object.clone refuses with CloneNotSupportedException.
			return null;
		}				
	}	
}
