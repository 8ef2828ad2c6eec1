/*
 * One queued polygon or line. Its depth is the mean z of its points, and render applies the copied
 * style, then draws it in the first vertex colour if there is one.
 */
package lt.selmera.chart.chart3D.engine;

import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.math.geom.Point2D;

/**
 * A single 3D polygon or line, drawn as an outline or filled.
 */
public class Entity3DNormal extends Entity3D {

	private static final long serialVersionUID = -1380003581402424577L;

	/**
	 * Only used for three or more points; two points are drawn as a line either way.
	 */
	protected final boolean filled;
	protected double[] pointList;
	protected Color[] vertexColors;

	public Entity3DNormal(Map<EntityStyle, Object> style, PrimitiveRole role, boolean filled) {
		super(style, role);
		this.filled = filled;
	}

	public void setPointList(double[] pointList) {
		this.pointList = pointList;
	}

	public void setVertexColors(Color[] vertexColors) {
		this.vertexColors = vertexColors;
	}

	@Override
	protected double[][] getPointSets() {
		return new double[][] { pointList };
	}

	@Override
	public double getDepth() {
		return meanZ(pointList);
	}

	@Override
	public void render(Graphics2D g, double dx, double dy) {
		applyStyle(g);
		renderPoints(g, pointList, vertexColors, filled, dx, dy);
	}

	@Override
	public boolean contains(Graphics2D g, double x, double y, double dx, double dy) {
		// A missing list or a line of six numbers never counts as hit.
		return pointList != null && pointList.length > 6 && toPolygon(pointList, dx, dy).contains(new Point2D(x, y));
	}
}
