/*
 * Draws a legend glyph for stock series, chosen by the type of the style's "strategy" object: a
 * plain vertical bar for high-low, bars with ticks for high-low-close, ticks for
 * open-high-low-close, or wick plus body for candles. The orientation picks up or down paint tags
 * and positions. The three-argument constructor first narrows the style to a named sub-style. The
 * checks are separate ifs, so a strategy that passes more than one instanceof test gets each
 * matching glyph drawn in turn.
 */
package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.chart2D.series.QuoteCandleStrategy;
import lt.selmera.chart.chart2D.series.QuoteHLCStrategy;
import lt.selmera.chart.chart2D.series.QuoteHLStrategy;
import lt.selmera.chart.chart2D.series.QuoteOHLCStrategy;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.StockSeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Rectangle2D;

public class LegendStockSymbol extends LegendSymbol {

	private static final long serialVersionUID = 5169499862198568490L;
	private Style style;

	/**
	 * Expected to be one of the three ORIENTATION constants; any other value makes the
	 * high-low-close, open-high-low-close and candle switches draw nothing.
	 */
	private int orientation = ORIENTATION_UP_DOWN;

	public static final int ORIENTATION_UP_DOWN = 0;
	public static final int ORIENTATION_UP = 1;
	public static final int ORIENTATION_DOWN = 2;

	public LegendStockSymbol(String stylename, Style style, int orientation) {
		this.style = style;
		// A null stylename keeps the whole style; otherwise the named sub-style replaces it.
		if (stylename != null) {
			this.style = style.getSubStyle(stylename);
		}
		this.orientation = orientation;
	}

	public LegendStockSymbol(Style style, int orientation) {
		this.style = style;
		this.orientation = orientation;
	}

	@Override
	public int getPreferredHeight(AbstractGraphics g) {
		// Three quarters of the font height in integer math: a height of 16 gives 12.
		return (g.getFontMetrics().getHeight() * 3) / 4;
	}

	@Override
	public int getPreferredWidth(AbstractGraphics g) {
		return (g.getFontMetrics().getHeight() * 3) / 4;
	}

	@Override
	public void draw(AbstractGraphics g, Style s, Rectangle2D rectangle, PaintMode pm) {

		// line and rect are reused for every piece and reset by setLine or setFrame before each
		// paint call.
		Line2D line = new Line2D();
		Rectangle2D rect = new Rectangle2D();

		// High-low: one vertical line through the middle with the DEFAULT tag, whatever the
		// orientation.
		if (style.getObject("strategy") instanceof QuoteHLStrategy) {
			ShapePainter.paintOutline(g, StockSeriesPaintTags.DEFAULT,
					new Line2D(rectangle.x + (rectangle.width + 1) / 2.0, rectangle.y,
							rectangle.x + (rectangle.width + 1) / 2.0, rectangle.y + rectangle.height), style);
		}

		if (style.getObject("strategy") instanceof QuoteHLCStrategy) {
			switch (orientation) {
			// Shows two bars side by side: an up bar at a quarter of the width with its tick at
			// one third of the height, and a down bar at three quarters with its tick at two
			// thirds. For width 12 and height 12, the up bar is at x+2 with its tick reaching
			// x+4.5 at y+4, and the down bar is at x+9 with its tick reaching x+12 at y+8.
			case ORIENTATION_UP_DOWN: {
				line.setLine(rectangle.x + rectangle.width / 4.0 - 1.0, rectangle.y - 1.0, rectangle.x + rectangle.width
						/ 4.0 - 1.0, rectangle.y + rectangle.height);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_STOCK, line, style);

				line.setLine(rectangle.x + rectangle.width / 4.0 - 1.0, rectangle.y + rectangle.height / 3.0, rectangle.x
						+ (rectangle.width / 4.0 + rectangle.width / 2.0) / 2.0, rectangle.y + rectangle.height / 3.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_STOCK, line, style);

				line.setLine(rectangle.x + rectangle.width * 3.0 / 4.0, rectangle.y - 1.0, rectangle.x + rectangle.width
						* 3.0 / 4.0, rectangle.y + rectangle.height);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_STOCK, line, style);

				line.setLine(rectangle.x + rectangle.width * 3.0 / 4.0, rectangle.y + rectangle.height * 2.0 / 3.0,
						rectangle.x + rectangle.width, rectangle.y + rectangle.height * 2.0 / 3.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_STOCK, line, style);

				break;
			}
			// A single down bar through the center, with its tick on the right at three quarters
			// of the height.
			case ORIENTATION_DOWN: {
				line.setLine(rectangle.x + rectangle.width / 2.0, rectangle.y, rectangle.x + rectangle.width / 2.0,
						rectangle.y + rectangle.height);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_STOCK, line, style);

				line.setLine(rectangle.x + rectangle.width / 2.0, rectangle.y + rectangle.height * 3.0 / 4.0, rectangle.x
						+ rectangle.width, rectangle.y + rectangle.height * 3.0 / 4.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_STOCK, line, style);
				break;
			}
			// A single up bar through the center, with its tick on the right at one quarter of the
			// height.
			case ORIENTATION_UP: {
				line.setLine(rectangle.x + rectangle.width / 2.0, rectangle.y, rectangle.x + rectangle.width / 2.0,
						rectangle.y + rectangle.height);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_STOCK, line, style);

				line.setLine(rectangle.x + rectangle.width / 2.0, rectangle.y + rectangle.height / 4.0, rectangle.x
						+ rectangle.width, rectangle.y + rectangle.height / 4.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_STOCK, line, style);
				break;
			}
			}
		}

		if (style.getObject("strategy") instanceof QuoteOHLCStrategy) {
			switch (orientation) {
			// Draws only the open and close ticks: an up tick left of the quarter mark at two
			// thirds of the height, and a down tick from just past the middle at one third. No
			// vertical bars are drawn in this branch; bars appear only if the strategy also passes
			// the high-low check above.
			case ORIENTATION_UP_DOWN: {
				line.setLine(rectangle.x - 1.0, rectangle.y + rectangle.height * 2.0 / 3.0, rectangle.x + rectangle.width
						/ 4.0 - 1.0, rectangle.y + rectangle.height * 2.0 / 3.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_STOCK, line, style);

				line.setLine((rectangle.x + (rectangle.width + 1) / 2.0), rectangle.y + rectangle.height / 3.0, rectangle.x
						+ rectangle.width * 3.0 / 4.0, rectangle.y + rectangle.height / 3.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_STOCK, line, style);
				break;
			}
			// A single up tick across the left half at three quarters of the height.
			case ORIENTATION_UP: {
				line.setLine(rectangle.x, rectangle.y + rectangle.height * 3.0 / 4.0, rectangle.x + rectangle.width / 2.0,
						rectangle.y + rectangle.height * 3.0 / 4.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_STOCK, line, style);
				break;
			}
			// A single down tick across the left half at one quarter of the height.
			case ORIENTATION_DOWN: {
				line.setLine(rectangle.x, rectangle.y + rectangle.height / 4.0, rectangle.x + rectangle.width / 2.0,
						rectangle.y + rectangle.height / 4.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_STOCK, line, style);
				break;
			}
			}
		}

		if (style.getObject("strategy") instanceof QuoteCandleStrategy) {
			switch (orientation) {
			// Shows two candles. The up wick sits at a quarter of the width minus 2, with a body
			// on the left half; the down wick sits at three quarters, with a body from just past
			// the middle. Both bodies span the middle half of the height: a height of 12 gives
			// bodies from y+3 to y+9.
			case ORIENTATION_UP_DOWN: {
				line.setLine(rectangle.x + rectangle.width / 4.0 - 2.0, rectangle.y - 1.0, rectangle.x + rectangle.width
						/ 4.0 - 2.0, rectangle.y + rectangle.height);
				rect.setFrame(rectangle.x - 1.0, rectangle.y + rectangle.height / 4.0, rectangle.width / 2.0 - 1.0,
						rectangle.height / 2.0);
				// The wick is drawn before the body's fill and outline, so the body covers the
				// wick where they overlap. Only the fills use pm.
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_CANDLE, line, style);
				ShapePainter.paintFill(g, StockSeriesPaintTags.UP_CANDLE, pm, rect, style);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_CANDLE, rect, style);

				line.setLine(rectangle.x + rectangle.width * 3.0 / 4.0, rectangle.y - 1.0, rectangle.x + rectangle.width
						* 3.0 / 4.0, rectangle.y + rectangle.height);
				rect.setFrame((rectangle.x + (rectangle.width + 1) / 2.0), rectangle.y + rectangle.height / 4.0,
						rectangle.width / 2.0 - 1.0, rectangle.height / 2.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_CANDLE, line, style);
				ShapePainter.paintFill(g, StockSeriesPaintTags.DOWN_CANDLE, pm, rect, style);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_CANDLE, rect, style);
				break;
			}
			// A single centered wick with a body three quarters wide, set one unit below the
			// middle half of the height.
			case ORIENTATION_UP: {
				line.setLine(rectangle.x + rectangle.width / 2.0, rectangle.y, rectangle.x + rectangle.width / 2.0, rectangle.y
						+ rectangle.height + 1.0);
				rect.setFrame(rectangle.x + rectangle.width / 4.0 - 1.0, rectangle.y + rectangle.height / 4.0 + 1.0,
						rectangle.width * 3.0 / 4.0 - 1.0, rectangle.height / 2.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_CANDLE, line, style);
				ShapePainter.paintFill(g, StockSeriesPaintTags.UP_CANDLE, pm, rect, style);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.UP_CANDLE, rect, style);
				break;
			}
			// Same shape as the up case, drawn with the DOWN_CANDLE tag.
			case ORIENTATION_DOWN: {
				line.setLine(rectangle.x + rectangle.width / 2.0, rectangle.y, rectangle.x + rectangle.width / 2.0, rectangle.y
						+ rectangle.height + 1.0);
				rect.setFrame(rectangle.x + rectangle.width / 4.0 - 1.0, rectangle.y + rectangle.height / 4.0 + 1.0,
						rectangle.width * 3.0 / 4.0 - 1.0, rectangle.height / 2.0);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_CANDLE, line, style);
				ShapePainter.paintFill(g, StockSeriesPaintTags.DOWN_CANDLE, pm, rect, style);
				ShapePainter.paintOutline(g, StockSeriesPaintTags.DOWN_CANDLE, rect, style);
				break;
			}
			}
		}
	}
}
