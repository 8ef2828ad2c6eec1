package lt.selmera.chart.chart2D.engine;

import java.io.Serializable;
import java.util.ArrayList;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Ellipse2D;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.RoundRectangle2D;

/**
 * Class for shape generalizations. It does all transformations needed for the projection, translation and rotation of primitives. The transformations can be done globaly, for the whole
 * shape or one by one, for each primitive. There are different kind of shape classes which can be added to a list of shapes. The list can be used for shape transformation, moving,
 * projection etc. Default implementation offers rectangles, polygons, lines and ellipses.
 */
public abstract class Shape2D implements Serializable {

	/**
	 * Subclasses' initShape fills shapeList. Project and transform overwrite the stored points in
	 * place.
	 */
	private static final long			serialVersionUID	= 6843484973311623869L;

	/** List of chart shapes */
	protected ArrayList<ProjectableShape>	shapeList			= new ArrayList<ProjectableShape>();

	/** Shape bounds */
	protected Rectangle2D				bounds;

	/** Plane mapper */
	private PlaneMapper				mapper				= new PlaneMapper2D();

	/**
	 * Reused by draw for zero-width or zero-height shapes, so no new Line2D is made per frame.
	 */
	private Line2D							tempLine;
	private Rectangle2D						tempRect2D;

	/**
	 * Shape definition renew.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void setBounds(double x, double y, double width, double height) {
		// The existing rectangle is updated with setFrame, so references handed out by getBounds
		// see the new values.
		if (bounds == null)
			bounds = new Rectangle2D(x, y, width, height);
		else
			bounds.setFrame(x, y, width, height);
		// clear old shape list
		shapeList.clear();
		// Runs after bounds is set and the list is cleared, so initShape can read the new bounds
		// and append a fresh set of primitives.
		initShape();
	}

	/**
	 * For a Rectangle2D the same tempRect2D is returned each call and overwritten by the next one.
	 * Callers that keep the result must copy it.
	 */
	private Rectangle2D getReusedShapeBounds(Primitive shape) {
		if (shape instanceof Rectangle2D) {
			if (tempRect2D == null)
				tempRect2D = shape.getBounds2D();
			else
				tempRect2D.setFrame((Rectangle2D) shape);
			return tempRect2D;
		} else
			return shape.getBounds2D();
	}

	/**
	 * Draws the shape of the figure. After being prepared by the chart the shape of the figure is projected to the Graphics2D device. The colors are taken from Style object.
	 * 
	 * @param g
	 *            The Graphics2D reference
	 * @param projector
	 *            projector reference
	 * @param mapper
	 *            reference to the mapper
	 * @param style
	 *            reference to the Style object
	 * @param mode
	 *            paint mode fill or outline
	 */
	public void draw(int seriesIndex, AbstractGraphics g, Projector projector, PlaneMapper mapper, Style style, AbstractPaintTags tags, PaintMode mode) {
		// Must be set before projectShape, because projectPointInplace maps through this field.
		this.mapper = mapper;
		// Projection overwrites the stored points with device coordinates before they are turned
		// into primitives.
		projectShape(projector);
		int shapeListSize = shapeList.size();
		for (int i = 0; i < shapeListSize; i++) {
			Primitive rs = shapeList.get(i).getShapeRef();
			// Lines have no area, so they are only outlined, never filled.
			if (rs instanceof Line2D)
				ShapePainter.paintOutline(g, tags, rs, style, seriesIndex);
			else {
				Rectangle2D bounds = getReusedShapeBounds(rs);
				// A shape with no width or no height cannot be filled, so it is drawn as an
				// outline line along its bounds instead.
				if ((bounds.getWidth() == 0) || (bounds.getHeight() == 0)) {
					// Each side is at least 1, so the line end is x + 1 - 1. For bounds (5, 2, 0,
					// 10) the line runs from (5, 2) to (5, 11).
					double iWidth = Math.max(1.0, bounds.getWidth());
					double iHeight = Math.max(1.0, bounds.getHeight());
					double x = bounds.getX();
					double y = bounds.getY();
					if (tempLine == null)
						tempLine = new Line2D(x, y, x + iWidth - 1, y + iHeight - 1);
					else
						tempLine.setLine(x, y, x + iWidth - 1, y + iHeight - 1);
					ShapePainter.paintOutline(g, tags, tempLine, style, seriesIndex);
				} else {
					// The outline is painted after the fill so it lies over the fill edge.
					ShapePainter.paintFill(g, tags, mode, rs, style, seriesIndex);
					ShapePainter.paintOutline(g, tags, rs, style, seriesIndex);
				}
			}
		}
	}

	/**
	 * Draws the shape of the figure using the default series paint tags.
	 * 
	 * @param g
	 *            The Graphics2D reference
	 * @param projector
	 *            projector reference
	 * @param mapper
	 *            plane mapper reference
	 * @param style
	 *            reference to the Style object
	 * @param mode
	 *            paint mode fill or outline
	 */
	public void draw(int seriesIndex, AbstractGraphics g, Projector projector, PlaneMapper mapper, Style style, PaintMode mode) {
		// Same as the full draw, using SeriesPaintTags.DEFAULT.
		draw(seriesIndex, g, projector, mapper, style, SeriesPaintTags.DEFAULT, mode);
	}

	/**
	 * Setup of the shape parameters.
	 */
	protected abstract void initShape();

	/**
	 * Get the bounds of the figure.
	 * 
	 * @return bounding Rectangle2D
	 */
	public Rectangle2D getBounds() {
		// Returns the live rectangle, not a copy. It is null until setBounds is first called.
		return bounds;
	}

	/**
	 * Projects the shape using the given projector.
	 * 
	 * @param projector
	 */
	protected void projectShape(Projector projector) {
		int size = shapeList.size();
		for (int i = 0; i < size; i++) {
			shapeList.get(i).project(projector);
		}
	}

	/**
	 * Projects the given point to two-dimentional place by using the given projector. Does not modify original point.
	 * 
	 * @param p
	 * @param projector
	 * @return point projection
	 */
	protected Point2D projectPoint(Point2D p, Projector projector) {
		// With no projector the same point object is returned, and mapping is skipped too.
		if (projector == null)
			return p;
		Point2D result = new Point2D();
		// Mapping into the plane comes first, then projection to the device, both into result, so
		// p is left untouched.
		mapper.map(p.x, p.y, result);
		projector.project(result, result);
		return result;
	}

	/**
	 * Projects the given point to two-dimentional place by using the given projector. Modifies original point. Does the same thing as {@linkplain #projectPoint(Point2D, Projector)} but in place
	 * method.
	 * 
	 * @param p
	 * @param projector
	 * @return point projection
	 */
	protected Point2D projectPointInplace(Point2D p, Projector projector) {
		if (projector == null)
			return p;
		// Maps p into itself, then projects p into itself. The returned object is p.
		return (Point2D) projector.project(mapper.map(p.x, p.y, p), p);
	}

	/**
	 * Shape creation instrument.
	 * 
	 * @return new created shape
	 */
	public Primitive getShape() {
		// One primitive gives its own fresh copy. Several give the union of their bounds. An empty
		// list returns null.
		if (shapeList.size() == 1)
			return shapeList.get(0).getShape();
		Rectangle2D iShape = null;
		int shapeListSize = shapeList.size();
		for (int i = 0; i < shapeListSize; i++) {
			ProjectableShape sh = shapeList.get(i);
			if (iShape == null)
				iShape = new Rectangle2D(getReusedShapeBounds(sh.getShape()));
			else
				iShape.add(getReusedShapeBounds(sh.getShapeRef()));
		}
		return iShape;
	}

	/**
	 * Transformation of the whole shape. All primitives that constitutes the shape will be transformed around the origin of the shape bounds.
	 * 
	 * @param pattern
	 *            transformation
	 */
	public void transform(Transformation pattern) {
		int size = shapeList.size();
		for (int i = 0; i < size; i++) {
			// Every primitive turns around the bounds corner (x, y), so setBounds must have been
			// called first.
			shapeList.get(i).transform(pattern, bounds.x, bounds.y);
		}
	}

	/**
	 * Interface to control all primitives of the shape
	 */
	protected interface ProjectableShape extends Serializable {

		/**
		 * Projects all values and all devices from two dimensional to one.
		 */
		public void project(Projector projector);

		public void transform(Transformation transformation, double origX, double origY);

		/**
		 * Creates and returns the representation of the primitive.
		 * 
		 * @return created primitive
		 */
		public Primitive getShape();

		/**
		 * Returns the reference to internal representation of shape.
		 * 
		 * @return created primitive
		 */
		public Primitive getShapeRef();
	}

	/**
	 * Class to hold the coordinate values of the polygon and to transform them to Polygon2D.
	 */
	public class Polygon implements ProjectableShape {

		private static final long		serialVersionUID	= 7357837709686481054L;

		/** Coordinates */
		protected ArrayList<Point2D>	list				= new ArrayList<Point2D>();

		private Polygon2D				tempPolygon;

		/**
		 * Constructor.
		 */
		public Polygon() {
		}

		/**
		 * Sets an point for the Polygon2D.
		 * 
		 * @param p
		 *            the point to add
		 */
		public void addPoint(Point2D p) {
			// The point itself is stored, not a copy, so project and transform later change the
			// caller's object.
			list.add(p);
		}

		/**
		 * Projects all values and all devices from two dimensional to one.
		 */
		public void project(Projector projector) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				projectPointInplace(list.get(i), projector);
			}
		}

		public void transform(Transformation transformation, double origX, double origY) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				transformation.transformInplace(list.get(i), origX, origY);
			}
		}

		/**
		 * Creates and returns a new primitive.
		 * 
		 * @return created primitive
		 */
		public Primitive getShape() {
			Polygon2D p = new Polygon2D();
			int listSize = list.size();
			for (int i = 0; i < listSize; i++) {
				p.addPoint(list.get(i));
			}
			// Closing makes the last point join back to the first.
			p.close();
			return p;
		}

		/**
		 * Returns a reference on an internal primitive.
		 * 
		 * @return created primitive
		 */
		public Primitive getShapeRef() {
			// The cached polygon is rebuilt from the current points on each call. The returned
			// object is replaced in content by the next call.
			if (tempPolygon == null) {
				tempPolygon = new Polygon2D();
				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					tempPolygon.addPoint(list.get(i));
				}
				tempPolygon.close();
			} else {
				tempPolygon.clear();
				int listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					tempPolygon.addPoint(list.get(i));
				}
				tempPolygon.close();
			}
			return tempPolygon;
		}
	}

	/**
	 * Class that holds two coordinate values of the elipse and transforms them to Ellipse2D.
	 */
	protected static class Elipse implements ProjectableShape {

		private static final long	serialVersionUID	= -7187883899795737067L;

		/**
		 * Elipse bounds
		 */
		protected Rectangle2D		bounds;

		private Ellipse2D			tempEllipse;

		/**
		 * Constructor.
		 * 
		 * @param rect
		 *            shape bounds
		 */
		public Elipse(Rectangle2D rect) {
			// Copied so later changes to rect do not move the ellipse.
			bounds = new Rectangle2D(rect);
		}

		/**
		 * Shape definition renew.
		 * 
		 * @param rect
		 */
		public void setElipse(Rectangle2D rect) {
			// Updates the existing rectangle in place, so the ellipse keeps its identity.
			bounds.setFrame(rect.x, rect.y, rect.width, rect.height);
		}

		/**
		 * Projects all values and all devices from two dimensional to one. Does nothing because the value is get by {@linkplain #getShape()}
		 */
		public void project(Projector projector) {
		}

		/**
		 * The ellipse bounds are neither projected nor transformed, so they stay in the
		 * coordinates given.
		 */
		public void transform(Transformation transformation, double origX, double origY) {
		}

		/**
		 * Creates and returns a ellipse.
		 * 
		 * @return created primitive
		 */
		public Primitive getShape() {
			return new Ellipse2D(bounds.x, bounds.y, bounds.width, bounds.height);
		}

		/**
		 * Returns a reference of one ellipse.
		 * 
		 * @return primitive
		 */
		public Primitive getShapeRef() {
			// Reuses one Ellipse2D per Elipse. The returned object changes on the next call.
			if (tempEllipse == null)
				tempEllipse = new Ellipse2D(bounds.x, bounds.y, bounds.width, bounds.height);
			else
				tempEllipse.setFrame(bounds.x, bounds.y, bounds.width, bounds.height);
			return tempEllipse;
		}
	}

	/**
	 * Class that holds two value bounds of the line and transforms them to Line2D.
	 */
	public class Line implements ProjectableShape {

		private static final long	serialVersionUID	= -6799926152471007961L;

		/** First bound */
		protected Point2D			pt1;

		/** Second bound */
		protected Point2D			pt2;

		private Line2D				tempLine2D;

		/**
		 * Constructor.
		 * 
		 * @param x1
		 *            x of the first point
		 * @param y1
		 *            y of the first point
		 * @param x2
		 *            x of the second point
		 * @param y2
		 *            y of the second point
		 */
		public Line(double x1, double y1, double x2, double y2) {
			// Both ends are kept as points so projection and transformation move each end
			// separately.
			pt1 = new Point2D(x1, y1);
			pt2 = new Point2D(x2, y2);
		}

		/**
		 * Sets the line values to the given ones.
		 * 
		 * @param x1
		 * @param y1
		 * @param x2
		 * @param y2
		 */
		public void setLine(double x1, double y1, double x2, double y2) {
			pt1.x = x1;
			pt1.y = y1;
			pt2.x = x2;
			pt2.y = y2;
		}

		/**
		 * Projects all values and all devices from two dimensional to one.
		 */
		public void project(Projector projector) {
			// Both ends are overwritten with device coordinates.
			projectPointInplace(pt1, projector);
			projectPointInplace(pt2, projector);
		}

		public void transform(Transformation transformation, double origX, double origY) {
			transformation.transformInplace(pt1, origX, origY);
			transformation.transformInplace(pt2, origX, origY);
		}

		/**
		 * Creates and returns a new instance of Line2D.
		 * 
		 * @return created primitive
		 */
		public Primitive getShape() {
			return new Line2D(pt1.x, pt1.y, pt2.x, pt2.y);
		}

		/**
		 * Returns a reference to an instance of Line2D.
		 * 
		 * @return created primitive
		 */
		public Primitive getShapeRef() {
			// Reuses one Line2D per Line. The returned object changes on the next call.
			if (tempLine2D == null)
				tempLine2D = new Line2D(pt1.x, pt1.y, pt2.x, pt2.y);
			else
				tempLine2D.setLine(pt1.x, pt1.y, pt2.x, pt2.y);
			return tempLine2D;
		}
	}

	/**
	 * Class that serves as rectangle and rounded rectangle.
	 */
	protected class Rectangle implements ProjectableShape {

		private static final long	serialVersionUID	= -6596688336489083838L;

		/** First bound. */
		private Point2D				pt1;

		/** Second bound. */
		private Point2D				pt2;

		/** Arc width. */
		private double				arcWidth;

		/** Arc height. */
		private double				arcHeight;

		private Rectangle2D			tempRect;
		private RoundRectangle2D	tempRoundRect;

		/**
		 * Constructor for the rectangle. No more manipulation with arcs is granted.
		 * 
		 * @param rect
		 *            shape definition
		 */
		public Rectangle(Rectangle2D rect) {
			// Stores opposite corners so projection and transformation act on each corner.
			// Example: (0, 0, 4, 3) gives pt1 (0, 0) and pt2 (4, 3).
			pt1 = new Point2D(rect.x, rect.y);
			pt2 = new Point2D(rect.x + rect.width, rect.y + rect.height);
		}

		/**
		 * Constructor for the rounded rectangle. Ability to manipulate with arcs is granted.
		 * 
		 * @param rect
		 *            shape definition
		 * @param arcWidth
		 * @param arcHeight
		 */
		public Rectangle(Rectangle2D rect, double arcWidth, double arcHeight) {
			pt1 = new Point2D(rect.x, rect.y);
			pt2 = new Point2D(rect.x + rect.width, rect.y + rect.height);
			this.arcWidth = arcWidth;
			this.arcHeight = arcHeight;
		}

		/**
		 * Shape definition renew.
		 * 
		 * @param rect
		 */
		public void setRectangle(Rectangle2D rect) {
			pt1.x = rect.x;
			pt1.y = rect.y;
			pt2.x = rect.x + rect.width;
			pt2.y = rect.y + rect.height;
		}

		public void project(Projector projector) {
			// Goes through the enclosing shape because its mapper drives the mapping.
			Shape2D.this.projectPointInplace(pt1, projector);
			Shape2D.this.projectPointInplace(pt2, projector);
		}

		public void transform(Transformation transformation, double origX, double origY) {
			transformation.transformInplace(pt1, origX, origY);
			transformation.transformInplace(pt2, origX, origY);
		}

		public Primitive getShape() {
			// A plain rectangle is returned only when both arcs are 0.
			if ((arcWidth == 0) && (arcHeight == 0)) {
				return new Rectangle2D(pt1, pt2);
			} else
				return new RoundRectangle2D(pt1, pt2, arcWidth, arcHeight);
		}

		public Primitive getShapeRef() {
			if ((arcWidth == 0) && (arcHeight == 0)) {
				if (tempRect == null)
					tempRect = new Rectangle2D(pt1, pt2);
				else
					tempRect.setFrame(pt1, pt2);
				return tempRect;
			} else {
				if (tempRoundRect == null)
					tempRoundRect = new RoundRectangle2D(pt1, pt2, arcWidth, arcHeight);
				else
					tempRoundRect.setFrame(pt1, pt2);
				return tempRoundRect;
			}
		}
	}
}
