package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Symbol of a legend entry that has none, such as a separator or a heading: it takes no space and
 * draws nothing.
 */
public class NullLegendSymbol extends LegendSymbol {
	private static final long serialVersionUID = -1570135093327406917L;

	@Override
	public void draw(AbstractGraphics g, Style s, Rectangle2D bounds, PaintMode mode) {
	}

	@Override
	public int getPreferredHeight(AbstractGraphics g) {
		return 0;
	}

	@Override
	public int getPreferredWidth(AbstractGraphics g) {
		return 0;
	}
}
