package lt.selmera.chart.style;

import lt.selmera.chart.models.AbstractStyles;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;

/**
 * A style of its own for one data point, handed to a series as the point's STYLE meta data. The
 * series then paints and labels that point with it instead of its own style.
 */
public class Styles extends AbstractStyles {

	private final Style style = new Style();

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public PaintStyle<SeriesPaintTags> getPaintStyle() {
		return style.getPaintStyle();
	}

	public <E extends AbstractPaintTags> TextStyle<E> getTextStyle() {
		return style.getTextStyle();
	}
}
