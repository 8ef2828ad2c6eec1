/*
 * Draws a point marker as two diagonals of a square markerSize on a side, centred on the projected
 * location. getBounds gives that square, and draw checks it against the clip first. Each line is
 * passed to mapChartObject before it is outlined.
 */
package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.marker.SimpleCachableMarker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Cross marker turned so that its arms run diagonally (an "x"), the arms at 90 degrees to each
 * other, markerSize wide.
 */
public class Simple90CrossMarker extends SimpleCachableMarker {

	private static final long serialVersionUID = -6035307412218632546L;

	public Simple90CrossMarker() {
		super();
		markerSize = 5;
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D(projectedLocation.x - markerSize / 2.0, projectedLocation.y - markerSize / 2.0,
				markerSize, markerSize);
	}

	public void draw(final AbstractGraphics g, final SeriesPaintTags tag, final Style style) {
		// Hidden markers and those lying wholly outside the clip are neither drawn nor mapped.
		if (!isVisible() || !g.getClipBounds().intersects(getBounds())) {
			return;
		}
		final double x = projectedLocation.x, y = projectedLocation.y, half = markerSize / 2.0;
		// E.g. centre (10, 10) and size 5: the first arm runs from (7.5, 7.5) to (12.5, 12.5), and
		// the second swaps the y ends.
		Line2D line = new Line2D(x - half, y - half, x + half, y + half);
		mapChartObject(tag, line);
		ShapePainter.paintOutline(g, tag, line, style);
		line = new Line2D(x - half, y + half, x + half, y - half);
		mapChartObject(tag, line);
		ShapePainter.paintOutline(g, tag, line, style);
	}
}
