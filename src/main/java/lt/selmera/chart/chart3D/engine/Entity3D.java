package lt.selmera.chart.chart3D.engine;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.Paint;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.chart3D.engine.vecmath.Plane;
import lt.selmera.math.geom.Polygon2D;

/**
 * One item of a 3D scene, in projected coordinates (screen x, y and depth z, larger z nearer the
 * viewer). The style in force when the item was queued is copied, because the graphics keeps
 * changing its own map afterwards.
 */
public abstract class Entity3D implements Serializable {

	private static final long serialVersionUID = -4399416848167519493L;

	/** Graphics state an entity is drawn with. */
	public enum EntityStyle {
		PAINT, COLOR, COMPOSITE, FONT, STROKE, RENDERINGHINTS
	}

	/** What the queued primitive stands for. */
	public enum PrimitiveRole {
		NORMAL, AXIS_LINE, GRID_PLANE
	}

	protected final Map<EntityStyle, Object> style;
	protected final PrimitiveRole role;
	protected int selectionId = -1;

	protected Entity3D(Map<EntityStyle, Object> style, PrimitiveRole role) {
		this.style = new EnumMap<EntityStyle, Object>(EntityStyle.class);
		this.style.putAll(style);
		this.role = role;
	}

	public void setSelectionId(int selectionId) {
		this.selectionId = selectionId;
	}

	public int getSelectionId() {
		return selectionId;
	}

	/** The x, y, z point lists of the entity; null lists are skipped. */
	protected abstract double[][] getPointSets();

	/** True when every point lies on the outer side of the plane. */
	public boolean isOutside(Plane plane) {
		for (double[] points : getPointSets()) {
			if (points == null) continue;
			for (int i = 0; i + 2 < points.length; i += 3)
				if (plane.distance(points[i], points[i + 1], points[i + 2]) >= 0) return false;
		}
		return true;
	}

	/** Depth used to order the scene back to front. */
	public abstract double getDepth();

	/** Draws the entity shifted by (dx, dy). */
	public abstract void render(Graphics2D g, double dx, double dy);

	/** True when the drawn entity covers the point, in the same shifted coordinates. */
	public abstract boolean contains(Graphics2D g, double x, double y, double dx, double dy);

	protected void applyStyle(Graphics2D g) {
		Object o;
		if ((o = style.get(EntityStyle.RENDERINGHINTS)) != null) g.setRenderingHints((RenderingHints) o);
		if ((o = style.get(EntityStyle.COMPOSITE)) != null) g.setComposite((Composite) o);
		if ((o = style.get(EntityStyle.STROKE)) != null) g.setStroke((Stroke) o);
		if ((o = style.get(EntityStyle.FONT)) != null) g.setFont((Font) o);
		if ((o = style.get(EntityStyle.PAINT)) != null) g.setPaint((Paint) o);
		if ((o = style.get(EntityStyle.COLOR)) != null) g.setColor((Color) o);
	}

	/** Mean z of the x, y, z triples. */
	protected static double meanZ(double[] points) {
		if (points == null || points.length < 3) return 0;
		double sum = 0;
		for (int i = 2; i < points.length; i += 3)
			sum += points[i];
		return sum / (points.length / 3);
	}

	protected static Polygon2D toPolygon(double[] points, double dx, double dy) {
		Polygon2D poly = new Polygon2D();
		for (int i = 0; i + 1 < points.length; i += 3)
			poly.addPoint(points[i] + dx, points[i + 1] + dy);
		poly.close();
		return poly;
	}

	/** Draws one x, y, z point list: two points as a line, more as a polygon. */
	protected static void renderPoints(Graphics2D g, double[] points, Color[] colors, boolean filled, double dx, double dy) {
		if (points == null || points.length < 6) return;
		if (colors != null && colors.length > 0 && colors[0] != null) g.setColor(colors[0]);
		if (points.length == 6) {
			g.draw(new lt.selmera.math.geom.Line2D(points[0] + dx, points[1] + dy, points[3] + dx, points[4] + dy));
		} else if (filled) {
			g.fill(toPolygon(points, dx, dy));
		} else {
			g.draw(toPolygon(points, dx, dy));
		}
	}
}
