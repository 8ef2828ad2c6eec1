package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.lt.monarch.chart.engine.JavaGraphics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Ellipse2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Round marker: a filled circle of diameter markerSize centred on the projected location.
 */
public class DotMarker extends SimpleCachableMarker {
	private static final long serialVersionUID = -1935412265460779150L;

	/**
	 * Constructs a DotMarker of size 7.
	 */
	public DotMarker() {
		super();
		markerSize = 7;
	}

	/**
	 * Square of side markerSize around the circle.
	 */
	public Rectangle2D getBounds() {
		return new Rectangle2D(projectedLocation.x - markerSize / 2.0,
				projectedLocation.y - markerSize / 2.0, markerSize, markerSize);
	}

	public void draw(final AbstractGraphics g, final SeriesPaintTags tag, final Style style) {
		if (!isVisible()) {
			return;
		}
		final Rectangle2D boundONScreen = getBounds();
		final Rectangle2D clip = g.getClipBounds();
		if (clip != null && !clip.intersects(boundONScreen)) {
			return;
		}
		final double x = projectedLocation.x;
		final double y = projectedLocation.y;

		if (!cachingEnabled) {
			Ellipse2D dot = new Ellipse2D(x - markerSize / 2.0, y - markerSize / 2.0, markerSize, markerSize);
			ShapePainter.paint(g, tag, PaintMode.FILL_PAINT, dot, style);
			mapChartObject(tag, dot);
		} else {
			// Painted once into an image with the tag and style of the first cached draw, reused
			// until resetCache.
			if (cacheImage == null) {
				cacheImage = imageFactory.createImage((int) markerSize, (int) markerSize);
				final Graphics2D g2 = cacheImage.getGraphics();
				ShapePainter.paint(new JavaGraphics(g2), tag, PaintMode.FILL_PAINT,
						new Ellipse2D(0, 0, markerSize, markerSize), style);
				g2.dispose();
			}
			g.drawImage(cacheImage, (int) (x - markerSize / 2.0), (int) (y - markerSize / 2.0), null);
			mapChartObject(tag, boundONScreen);
		}
	}
}
