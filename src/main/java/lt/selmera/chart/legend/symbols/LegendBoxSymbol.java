/*
 * Paints a filled legend box through ShapePainter using this symbol's own Style. The color
 * constructor builds a fresh Style named after the class and sets its background, while the Style
 * constructor keeps the caller's Style itself.
 */
package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;

public class LegendBoxSymbol extends LegendSymbol {
	private static final long serialVersionUID = -4675476079491439955L;
	protected PaintMode paintMode = PaintMode.FILL_PAINT;
	protected Style style;

	public LegendBoxSymbol(Color background) {
		this.style = new Style(getClass().getName());
		this.paintStyle = this.style.getPaintStyle();
		this.paintStyle.setBackground(background);
	}

	public LegendBoxSymbol(Style style) {
		this.style = style;
		this.paintStyle = this.style.getPaintStyle();
	}

	public Style getStyle() {
		return this.style;
	}

	public int getPreferredHeight(AbstractGraphics g) {
		// Integer math: a font height of 16 gives 48 / 4 = 12, and a height of 1 gives 0.
		return (g.getFontMetrics().getHeight() * 3) / 4;
	}

	public int getPreferredWidth(AbstractGraphics g) {
		return (g.getFontMetrics().getHeight() * 3) / 4;
	}

	/**
	 * Paints with the stored style rather than s, so the caller's style has no effect here.
	 */
	public void draw(AbstractGraphics g, Style s, Rectangle2D rectangle, PaintMode pm) {
		ShapePainter.paint(g, SeriesPaintTags.DEFAULT, pm, rectangle, this.style);
	}
}
