package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.marker.SimpleCachableMarker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A cap line markerSize long across a whisker, centred on the projected location: horizontal for
 * VERTICAL series, vertical otherwise, in the style's foreground colour and stroke. fb tells
 * whether it caps the far (top or right) end of its whisker or the near one; the cap looks the
 * same at both.
 */
public class LineMarker extends SimpleCachableMarker {

	private static final long serialVersionUID = -4431296212381447541L;

	private Orientation orientation = Orientation.VERTICAL;
	private boolean fb;

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public void setFb(boolean fb) {
		this.fb = fb;
	}

	public Rectangle2D getBounds() {
		double half = markerSize / 2.0;
		if (orientation == Orientation.VERTICAL) {
			return new Rectangle2D(projectedLocation.x - half, projectedLocation.y, markerSize, 0);
		}
		return new Rectangle2D(projectedLocation.x, projectedLocation.y - half, 0, markerSize);
	}

	public void draw(AbstractGraphics g, SeriesPaintTags tag, Style style) {
		if (!isVisible()) {
			return;
		}
		Rectangle2D b = getBounds();
		Line2D line = new Line2D(b.x, b.y, b.x + b.width, b.y + b.height);
		ShapePainter.paintOutline(g, tag, line, style);
		mapChartObject(tag, line);
	}
}
