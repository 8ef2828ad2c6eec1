/*
 * Base class for 3D shapes kept as model-space pieces (lines and polygons) that a subclass builds
 * in initShape from the bounds. draw clones each piece, applies the optional draw transformation
 * about its anchor, projects it, and turns it into a primitive stamped with the selection id.
 * Lines go to the outline painter and everything else to the fill painter. setBounds must come
 * before draw; without it the piece list is empty and nothing is painted.
 */
package lt.selmera.chart.chart3D.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line3D;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Polygon3D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Primitive3D;
import lt.selmera.math.geom.Rectangle3D;

public abstract class Shape3D<ProjectorType extends Projector> implements Serializable {

	private static final long serialVersionUID = -3676813595982280792L;

	/**
	 * project and transform change the shape's own points in place, which is why draw works on
	 * clones.
	 */
	protected interface ProjectableShape<ProjectorType extends Projector> extends Serializable {
		public Primitive getShape();

		public void project(ProjectorType projector);

		public void transform(Transformation3D transform, double originX, double originY, double originZ);

		public ProjectableShape<Projector3D> clone();

		public void dispose();
	}

	/**
	 * Both constructors copy the coordinates, so the caller's points can change afterwards without
	 * moving the line.
	 */
	protected class Line implements ProjectableShape<Projector3D>, Cloneable {
		protected Point3D pt1;
		protected Point3D pt2;

		public Line(double x1, double y1, double z1, double x2, double y2, double z2) {
			this.pt1 = new Point3D(x1, y1, z1);
			this.pt2 = new Point3D(x2, y2, z2);
		}

		public Line(Point3D start, Point3D end) {
			this.pt1 = new Point3D(start.x, start.y, start.z);
			this.pt2 = new Point3D(end.x, end.y, end.z);
		}

		@Override
		public void project(Projector3D projector) {
			// The same point is passed as source and target, so the endpoint is overwritten with
			// its projected position.
			projector.project(pt1, pt1);
			projector.project(pt2, pt2);
		}

		@Override
		public void transform(Transformation3D transform, double originX, double originY, double originZ) {
			transform.transformInplace(this.pt1, originX, originY, originZ);
			transform.transformInplace(this.pt2, originX, originY, originZ);
		}

		@Override
		public void dispose() {
			this.pt1 = null;
			this.pt2 = null;
		}

		@Override
		public Primitive getShape() {
			return new Line3D(pt1.x, pt1.y, pt1.z, pt2.x, pt2.y, pt2.z);
		}

		@Override
		public ProjectableShape<Projector3D> clone() {
			return new Line(pt1.x, pt1.y, pt1.z, pt2.x, pt2.y, pt2.z);
		}
	}

	/**
	 * Unlike Line, Polygon stores the given point objects themselves, so one instance can appear
	 * several times (as Pole3D's cap centres do).
	 */
	protected class Polygon implements ProjectableShape<Projector3D>, Cloneable {
		protected ArrayList<Point3D> list;

		public Polygon() {
			this.list = new ArrayList<Point3D>();
		}

		public Polygon(int size) {
			this.list = new ArrayList<Point3D>(size);
		}

		public Polygon(Point3D[] array) {
			this.list = new ArrayList<Point3D>(array.length);
			Collections.addAll(list, array);
		}

		public void addPoint(Point3D pt) {
			this.list.add(pt);
		}

		@Override
		public void project(Projector3D projector) {
			int count = this.list.size();
			Point3D pt;
			for (int i = 0; i < count; i++) {
				pt = this.list.get(i);
				projector.project(pt, pt);
			}
		}

		@Override
		public void transform(Transformation3D transform, double originX, double originY, double originZ) {
			int count = this.list.size();
			Point3D pt;
			for (int i = 0; i < count; i++) {
				pt = this.list.get(i);
				transform.transformInplace(pt, originX, originY, originZ);
			}
		}

		@Override
		public void dispose() {
			this.list.clear();
		}

		@Override
		public Primitive getShape() {
			Polygon3D poly = new Polygon3D();

			int count = this.list.size();
			for (int i = 0; i < count; i++) {
				poly.addPoint(this.list.get(i));
			}

			return poly;
		}

		@Override
		public ProjectableShape<Projector3D> clone() {
			// Every entry is copied separately, so a point instance listed several times becomes
			// separate copies. Each copy is then projected once, rather than one shared object
			// being projected repeatedly.
			Polygon poly = new Polygon(this.list.size());

			int count = this.list.size();
			Point3D pt;
			for (int i = 0; i < count; i++) {
				pt = this.list.get(i);
				poly.addPoint(new Point3D(pt));
			}
			return poly;
		}
	}

	/**
	 * @serial
	 */
	protected ArrayList<ProjectableShape<Projector3D>> shapeList = new ArrayList<ProjectableShape<Projector3D>>() {

		private static final long serialVersionUID = 1552446279586692223L;

		// Clearing disposes every piece first, which nulls line endpoints and empties polygons;
		// initShape and dispose both go through this.
		@Override
		public void clear() {
			int size = size();
			for (int i = 0; i < size; i++)
				get(i).dispose();
			super.clear();
		}
	};
	/**
	 * @serial
	 */
	protected Rectangle3D bounds;
	/**
	 * When null, draw projects the pieces without any extra transformation.
	 */
	private Transformation3D transformation = null;
	/**
	 * Stamped on every primitive that draw produces; the default is -1.
	 */
	private int selectionId = -1;
	private double anchorX, anchorY, anchorZ;

	public void setBounds(double x, double y, double z, double x2, double y2, double z2) {
		this.bounds = new Rectangle3D(x, y, z, x2, y2, z2);
		initShape(); // refresh list of formed shapes
	}

	protected abstract void initShape();

	/**
	 * Returns null when collectPolygons is false; otherwise it returns the Polygon3D primitives
	 * found, possibly an empty list.
	 */
	public List<Primitive> draw(int index, AbstractGraphics gfx, ProjectorType projector, PlaneMapper mapper, AbstractPaintTags aux, Style baseStyle, PaintMode paintMode, boolean collectPolygons) {
		List<Primitive> polygonList = collectPolygons ? new ArrayList<Primitive>() : null;
		int id = getSelectionId();

		int shapesCount = shapeList.size();

		ArrayList<Line3D> outlineList = null;
		ArrayList<Primitive> filledList = null;

		for (int i = 0; i < shapesCount; i++) {
			// Cloning keeps the stored pieces in model space, so repeated draws do not stack
			// projections or transformations.
			ProjectableShape<Projector3D> shape = shapeList.get(i).clone();
			if (transformation != null) {
				shape.transform(transformation, anchorX, anchorY, anchorZ);
			}
			// The projector must actually be a Projector3D, or this cast throws.
			shape.project((Projector3D) projector);
			Primitive p = shape.getShape();
			((Primitive3D) p).setSelectionId(id);
			// For a six-point Pole3D this sorts 19 lines into outlineList and 3 polygons into
			// filledList.
			if (p instanceof Line3D) {
				if (outlineList == null) {
					outlineList = new ArrayList<Line3D>();
				}
				outlineList.add((Line3D) p);
			} else {

				if (filledList == null) {
					filledList = new ArrayList<Primitive>();
				}
				filledList.add(p);
				// The collectPolygons check also guards polygonList, which is null otherwise.
				if (collectPolygons && p instanceof Polygon3D) {
					polygonList.add(p);
				}
			}
		}

		// Outlines are handed to the painter before fills.
		if (outlineList != null && outlineList.size() > 0) {
			ShapePainter.paintOutlines(gfx, aux, outlineList, outlineList.size(), baseStyle, index);
		}

		if (filledList != null && filledList.size() > 0) {
			ShapePainter.paintFills(gfx, aux, paintMode, filledList, filledList.size(), baseStyle, index);
		}

		return polygonList;
	}

	public Rectangle3D getBounds() {
		return bounds;
	}

	/**
	 * Returns the input point itself when projector is null; otherwise it returns a new projected
	 * point.
	 */
	protected Point3D projectPoint(Point3D pt, Projector3D projector) {
		if (projector == null) {
			return pt;
		}
		Point3D proj = new Point3D();
		projector.project(pt, proj);
		return proj;
	}

	/**
	 * Takes effect at the next draw; passing null turns the transformation off.
	 */
	public void setDrawTransformation(Transformation3D transform, double originX, double originY, double originZ) {
		this.transformation = transform;
		this.anchorX = originX;
		this.anchorY = originY;
		this.anchorZ = originZ;
	}

	/**
	 * After dispose, draw paints nothing until setBounds rebuilds the pieces.
	 */
	public void dispose() {
		shapeList.clear();
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	/**
	 * The new id is applied to primitives from the next draw onward.
	 */
	public void setSelectionId(int selectionId) {
		this.selectionId  = selectionId;
	}

	public int getSelectionId() {
		return selectionId;
	}
}
