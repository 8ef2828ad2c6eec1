/*
 * Draws a filled square centred on the projected point. It either paints the square directly each
 * time or renders it once into a cached image markerSize pixels wide and copies that image. The
 * chart object map receives the painted rectangle in direct mode and getBounds in cached mode.
 */
package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.lt.monarch.chart.engine.JavaGraphics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;

public class SquareMarker extends SimpleCachableMarker {
	private static final long serialVersionUID = 5948666328092243555L;

	/**
	 * Constructs a SquareMarker.
	 */
	public SquareMarker() {
		super();
		// Default side length in pixels.
		markerSize = 7;
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D(projectedLocation.x - markerSize / 2.0,
				projectedLocation.y - markerSize / 2.0, markerSize, markerSize);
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

		if (!cachingEnabled) {
			// Size 7 at (10,10) gives a rectangle at (6.5, 6.5) of width 7 and height 6.
			Rectangle2D rect = new Rectangle2D(//
					x - markerSize / 2.0, //
					y - markerSize / 2.0, //
					markerSize, //
					markerSize - 1 //
			);
			ShapePainter.paint(g, tag, PaintMode.FILL_PAINT, rect, style);
			mapChartObject(tag, rect);
		} else {
			if (cacheImage == null) {
				// The image side is markerSize truncated to int, and the square fills it from the
				// origin.
				cacheImage = imageFactory.createImage((int) markerSize,
						(int) markerSize);
				final Graphics2D g2 = cacheImage.getGraphics();
				Rectangle2D rect = new Rectangle2D(0, 0, markerSize, markerSize);
				ShapePainter.paint(new JavaGraphics(g2), tag, 
						PaintMode.FILL_PAINT, rect, style);
				g2.dispose();
			}
			// Placed at the truncated top-left corner, which is (6,6) for size 7 at (10,10).
			g.drawImage(cacheImage, //
					(int) (x - markerSize / 2.0), //
					(int) (y - markerSize / 2.0), null);
			mapChartObject(tag, boundONScreen);
		}
	}
}
