package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.DirectProjector;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Legend symbol of a bar series: the bar's shape drawn in the symbol's bounds with the series'
 * style. Without a shape a plain box is drawn.
 */
public class LegendBarSymbol extends LegendSymbol {
	private static final long serialVersionUID = 2329917066120417633L;

	/**
	 * Key of the data point the symbol stands for, or null for the whole series.
	 */
	protected String key;
	protected Shape2D shape;
	protected Style style;

	public LegendBarSymbol(Shape2D shape, Style style) {
		this(null, shape, style);
	}

	public LegendBarSymbol(String key, Shape2D shape, Style style) {
		this.key = key;
		this.shape = shape;
		this.style = style;
		this.paintStyle = style.getPaintStyle();
	}

	/**
	 * The bounds are given in device coordinates, so the shape is drawn through the identity
	 * projector. The style and paint mode arguments are ignored in favour of the series' own, so
	 * the symbol is painted as the bars are.
	 */
	@Override
	public void draw(AbstractGraphics g, Style s, Rectangle2D bounds, PaintMode legendMode) {
		PaintMode mode = paintStyle.getPaintMode();
		if (shape == null) {
			ShapePainter.paint(g, SeriesPaintTags.DEFAULT, mode, bounds, style);
			return;
		}
		shape.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		shape.draw(0, g, DirectProjector.instance, new PlaneMapper2D(), style, mode);
	}

	/**
	 * Three quarters of the font's line height, so the symbol is a square that scales with the
	 * legend text.
	 */
	@Override
	public int getPreferredHeight(AbstractGraphics g) {
		return (g.getFontMetrics().getHeight() * 3) / 4;
	}

	@Override
	public int getPreferredWidth(AbstractGraphics g) {
		return (g.getFontMetrics().getHeight() * 3) / 4;
	}
}
