/*
 * Groups point lists under one style and selection id, so the scene sorts, draws and picks them as
 * one entity. The constructor makes count empty slots, which are filled through the getters; these
 * hand out the arrays themselves.
 */
package lt.selmera.chart.chart3D.engine;

import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.math.geom.Point2D;

/**
 * Several polygons of one shape sharing style and selection id, sorted into the scene as one.
 * Slots left null are skipped.
 */
public class Entity3DNormalSet extends Entity3D {

	private static final long serialVersionUID = 4686373733451049436L;

	protected final boolean filled;
	protected final double[][] pointList;
	protected final Color[][] vertexColors;

	public Entity3DNormalSet(Map<EntityStyle, Object> style, boolean filled, int count) {
		super(style, PrimitiveRole.NORMAL);
		this.filled = filled;
		this.pointList = new double[count][];
		this.vertexColors = new Color[count][];
	}

	public double[][] getPointList() {
		return pointList;
	}

	public Color[][] getVertexColors() {
		return vertexColors;
	}

	@Override
	protected double[][] getPointSets() {
		return pointList;
	}

	@Override
	public double getDepth() {
		double sum = 0;
		int n = 0;
		for (double[] points : pointList) {
			if (points == null) continue;
			sum += meanZ(points);
			n++;
		}
		// Each non-null slot weighs the same, whatever its point count: slots with mean z 1 and 3
		// give 2, and all slots null give 0.
		return n == 0 ? 0 : sum / n;
	}

	@Override
	public void render(Graphics2D g, double dx, double dy) {
		applyStyle(g);
		// The same index pairs a polygon with its colours; renderPoints skips null slots.
		for (int i = 0; i < pointList.length; i++)
			renderPoints(g, pointList[i], vertexColors[i], filled, dx, dy);
	}

	@Override
	public boolean contains(Graphics2D g, double x, double y, double dx, double dy) {
		Point2D p = new Point2D(x, y);
		// Lines and null slots are passed over.
		for (double[] points : pointList)
			if (points != null && points.length > 6 && toPolygon(points, dx, dy).contains(p))
				return true;
		return false;
	}
}
