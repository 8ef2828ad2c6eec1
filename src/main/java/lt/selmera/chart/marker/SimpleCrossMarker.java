/*
 * Draws a plus-shaped marker of two line segments centred on the projected point. It either
 * outlines the segments directly each time or copies a cached image built through
 * SimpleCachableMarker. In both modes each segment is registered with mapChartObject, so the chart
 * object map receives the same two lines.
 */
package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.lt.monarch.chart.engine.JavaGraphics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Rectangle2D;

public class SimpleCrossMarker extends SimpleCachableMarker {
	private static final long serialVersionUID = -2100655215123132574L;

	/**
	 * Constructs a SimpleCrossMarker.
	 */
	public SimpleCrossMarker() {
		super();
		// Default size; with 5 the arms reach floor(2.5) = 2 pixels from the centre.
		markerSize = 5;
	}

	public Rectangle2D getBounds() {
		// Square of side markerSize + 1, starting half a size up and left of the point; size 5 at
		// (10,10) gives (7.5, 7.5, 6, 6).
		return new Rectangle2D(projectedLocation.x - markerSize / 2.0,
				projectedLocation.y - markerSize / 2.0, markerSize + 1,
				markerSize + 1);
	}

	public void draw(final AbstractGraphics g, final SeriesPaintTags tag, final Style style) {
		if (!isVisible()) {
			return;
		}
		final Rectangle2D boundONScreen = getBounds();
		if (!g.getClipBounds().intersects(boundONScreen)) {
			return;
		}
		final double x = projectedLocation.x;
		final double y = projectedLocation.y;
		// Arm length is rounded down: size 5 gives arms of 2, size 6 gives arms of 3.
		final double half = Math.floor(markerSize / 2.0);
		if (!cachingEnabled) {
			Line2D line = new Line2D(x - half, y, x + half, y);
			mapChartObject(tag, line);
			ShapePainter.paintOutline(g, tag, line, style);

			line = new Line2D(x, y - half, x, y + half);
			mapChartObject(tag, line);
			ShapePainter.paintOutline(g, tag, line, style);

		} else {

			if (cacheImage == null) {
				// The image side is markerSize + 1 truncated to int, for example 6 pixels for size
				// 5, and the cross is drawn around c = 2.5 inside it.
				cacheImage = imageFactory.createImage(
						(int) (markerSize / 2.0 * 2 + 1),
						(int) (markerSize / 2.0 * 2 + 1));
				final Graphics2D g2 = cacheImage.getGraphics();
				final double c = markerSize / 2.0;
				Line2D line = new Line2D(c - half, c, c + half, c);
				ShapePainter.paintOutline(new JavaGraphics(g2), tag, line,
						style);
				line = new Line2D(c, c - half, c, c + half);
				ShapePainter.paintOutline(new JavaGraphics(g2), tag, line,
						style);
				g2.dispose();
			}
			mapChartObject(tag, new Line2D(x - half, y, x + half, y));
			mapChartObject(tag, new Line2D(x, y - half, x, y + half));
			// The image's top-left corner is the point minus half a size, truncated; x = 10 with
			// size 5 gives column 7.
			g.drawImage(cacheImage, //
					(int) (x - markerSize / 2.0), (int) (y - markerSize / 2.0),
					null);
		}

	}
}
