/*
 * Draws a legend segment: a horizontal line in the style's foreground and stroke across the
 * vertical middle of the box, with optional start and end markers at its two ends. The markers are
 * kept in the Style under "startMarker" and "endMarker", so a Style passed to the first
 * constructor can supply them too.
 */
package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.util.DirectProjector;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class LegendSegmentSymbol extends LegendSymbol {
	private static final long serialVersionUID = 1123945165152053213L;
	protected final Style style;

	public LegendSegmentSymbol(Style style) {
		this.style = style;
	}

	public LegendSegmentSymbol(Color color, Stroke stroke, Marker startMarker,
			Marker endMarker) {
		// Delegates first so that style exists before its stroke is set.
		this(color, startMarker, endMarker);
		style.setStroke(stroke);
	}

	public LegendSegmentSymbol(Color color, Marker startMarker, Marker endMarker) {
		this.style = new Style(getClass().getName());
		this.style.setForeground(color);
		this.style.setObject("startMarker", startMarker);
		this.style.setObject("endMarker", endMarker);
	}

	@Override
	public int getPreferredWidth(AbstractGraphics g) {
		return g.getFontMetrics().stringWidth("XxX");
	}

	@Override
	public int getPreferredHeight(AbstractGraphics g) {
		int height = 10;
		return height;
	}

	@Override
	public void draw(AbstractGraphics g, Style s, Rectangle2D rectangle,
			PaintMode pm) {
		// Shrinks the box by 5 on each side and changes the caller's rectangle itself: x=0 with
		// width 40 becomes x=5 with width 30, and it stays that way after the call.
		rectangle.x += 5;
		rectangle.width -= 10;
		Graphics2DFallback.strategy.setStroke(g, this.style.getStroke());
		g.setColor(this.style.getForeground());
		g.draw(new Line2D(rectangle.x, rectangle.y + (rectangle.height + 1)
				/ 2.0, rectangle.x + rectangle.width, rectangle.y
				+ (rectangle.height + 1) / 2.0));
		// The stroke is set back to null right after the line is drawn, so the markers below are
		// not drawn with it.
		Graphics2DFallback.strategy.setStroke(g, null);
		// A missing marker is skipped. Each present marker is placed on its end of the line, then
		// prepared, drawn and reset.
		Marker startMarker = (Marker) this.style.getObject("startMarker");
		if (startMarker != null) {
			startMarker.setLocation(DirectProjector.instance, new Point2D(
					rectangle.x, rectangle.y + (rectangle.height + 1) / 2.0));
			startMarker.prepare(g);
			startMarker.draw(g, SeriesPaintTags.DEFAULT);
			startMarker.reset();
		}
		Marker endMarker = (Marker) this.style.getObject("endMarker");
		if (endMarker != null) {
			endMarker.setLocation(
					DirectProjector.instance,
					new Point2D(rectangle.x + rectangle.width, rectangle.y
							+ (rectangle.height + 1) / 2.0));
			endMarker.prepare(g);
			endMarker.draw(g, SeriesPaintTags.DEFAULT);
			endMarker.reset();
		}
	}
}
