/*
 * Keeps a primitive and the lines and texts belonging to it in one entity, so they share one depth
 * and are drawn together. render applies the copied style, draws the point list (filled only for a
 * grid plane), then draws the child lines and texts with the same shift on top. Only the main
 * point list counts for depth and clipping.
 */
package lt.selmera.chart.chart3D.engine;

import java.util.List;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Line3D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Text3D;

/**
 * A primitive with parts of its own: an axis line with its ticks and labels, or a grid plane
 * (filled) with its grid lines. The parts are drawn over the main primitive.
 */
public class Entity3DComplex extends Entity3D {

	private static final long serialVersionUID = -5385357049213355302L;

	protected double[] pointList;
	protected List<Line3D> childLines;
	protected List<Text3D> childText;
	protected Point3D chartCenter;

	public Entity3DComplex(Map<EntityStyle, Object> style, PrimitiveRole role) {
		super(style, role);
	}

	public void setPointList(double[] pointList) {
		this.pointList = pointList;
	}

	public void setChildLines(List<Line3D> childLines) {
		this.childLines = childLines;
	}

	public void setChildText(List<Text3D> childText) {
		this.childText = childText;
	}

	public void setChartCenter(Point3D chartCenter) {
		this.chartCenter = chartCenter;
	}

	@Override
	protected double[][] getPointSets() {
		// Child parts are left out, so isOutside judges the entity by its main points alone.
		return new double[][] { pointList };
	}

	@Override
	public double getDepth() {
		return meanZ(pointList);
	}

	@Override
	public void render(Graphics2D g, double dx, double dy) {
		applyStyle(g);
		renderPoints(g, pointList, null, role == PrimitiveRole.GRID_PLANE, dx, dy);
		if (childLines != null)
			for (Line3D l : childLines)
				g.draw(new Line2D(l.x1 + dx, l.y1 + dy, l.x2 + dx, l.y2 + dy));
		if (childText != null)
			for (Text3D t : childText)
				Entity3DText.renderText(g, t, dx, dy);
	}

	@Override
	public boolean contains(Graphics2D g, double x, double y, double dx, double dy) {
		// Axis lines never hit; a grid plane needs more than six numbers, that is at least three
		// points, to enclose an area.
		return role == PrimitiveRole.GRID_PLANE && pointList != null && pointList.length > 6
				&& toPolygon(pointList, dx, dy).contains(new Point2D(x, y));
	}
}
