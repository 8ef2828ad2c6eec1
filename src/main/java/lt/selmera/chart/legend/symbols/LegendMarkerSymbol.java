/*
 * Draws one marker centered in the legend box, placing it through DirectProjector. On each call
 * the marker is located, prepared, drawn and reset, in that order.
 */
package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.marker.AbstractMarker;
import lt.selmera.chart.marker.LabeledMarker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.DirectProjector;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class LegendMarkerSymbol extends LegendSymbol {
	private static final long serialVersionUID = -3263480303231419103L;
	protected AbstractMarker marker;

	public LegendMarkerSymbol() {
	}

	public LegendMarkerSymbol(AbstractMarker marker) {
		this.marker = marker;
	}

	@Override
	public void draw(AbstractGraphics g, Style s, Rectangle2D rectangle, PaintMode pm) {
		// A LabeledMarker is replaced by its nested marker, or by null if that is not an
		// AbstractMarker. The field keeps the replacement, so later draws skip this unwrapping.
		if (this.marker instanceof LabeledMarker) {
			final LabeledMarker m = (LabeledMarker) marker;
			if (m.getNestedMarker() instanceof AbstractMarker) {
				marker = (AbstractMarker) m.getNestedMarker();
			} else {
				marker = null;
			}
		}
		if (marker != null) {
			// Centers the marker in the box: a box at (0,0) of size 10x10 puts it at (5,5).
			this.marker.setLocation(DirectProjector.instance,
					new Point2D((rectangle.x + rectangle.width / 2.0), (rectangle.y + rectangle.height / 2.0)));
			marker.prepare(g);
			marker.draw(g, SeriesPaintTags.DEFAULT);
			// reset follows draw on every call, pairing with the prepare above.
			marker.reset();
		}
	}

	@Override
	public int getPreferredHeight(AbstractGraphics g) {
		int height = 10;
		return height;
	}

	@Override
	public int getPreferredWidth(AbstractGraphics g) {
		return 10;
	}
}
