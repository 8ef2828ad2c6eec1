package lt.selmera.chart.marker;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Marker drawn as a polygon around the projected location. Subclasses build the polygon from the
 * number of points, the rotation angle (radians) and the marker size.
 */
public abstract class PolygonMarker extends SimpleCachableMarker {
	private static final long serialVersionUID = -6046000520001736306L;

	protected int pointsCount = 5;

	protected double rotationAngle = 0;

	public PolygonMarker() {
		super();
	}

	public int getPointsCount() {
		return pointsCount;
	}

	public double getRotationAngle() {
		return rotationAngle;
	}

	/**
	 * The polygon of this marker centred on (x, y).
	 */
	protected abstract Polygon2D getMarkerPolygon(double x, double y);

	public Rectangle2D getBounds() {
		return getMarkerPolygon(projectedLocation.x, projectedLocation.y).getBounds2D();
	}

	public void draw(final AbstractGraphics g, final SeriesPaintTags tag, final Style style) {
		if (!isVisible()) {
			return;
		}
		final Polygon2D polygon = getMarkerPolygon(projectedLocation.x, projectedLocation.y);
		final Rectangle2D clip = g.getClipBounds();
		if (clip != null && !clip.intersects(polygon.getBounds2D())) {
			return;
		}
		ShapePainter.paint(g, tag, PaintMode.FILL_PAINT, polygon, style);
		mapChartObject(tag, polygon);
	}
}
