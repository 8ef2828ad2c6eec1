/*
 * Draws a legend symbol for line series. When connected, it draws either a line across the middle
 * of the box or, if the style has a background, a filled and outlined zigzag area. It then takes
 * the style's "marker" object and has LegendMarkerSymbol draw it centered on top.
 */
package lt.selmera.chart.legend.symbols;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.marker.AbstractMarker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

public class LegendLineSymbol extends LegendMarkerSymbol {
	private static final long serialVersionUID = -9043284357846356131L;
	protected boolean connected;
	private Style style;

	public LegendLineSymbol(Style style) {
		this.connected = true;
		this.style = style;
	}

	@Override
	public int getPreferredWidth(AbstractGraphics g) {
		return g.getFontMetrics().stringWidth("xXx");
	}

	@Override
	public int getPreferredHeight(AbstractGraphics g) {
		return 10;
	}

	@Override
	public void draw(AbstractGraphics g, Style s, Rectangle2D rectangle, PaintMode pm) {
		if (this.connected) {
			// A null background means there is no area to fill, so only a stroke is drawn; the 0.5
			// insets keep the line ends inside the box.
			if (style.getBackground() == null) {
				Line2D line = new Line2D((rectangle.x + 0.5), (rectangle.y + (rectangle.height / 2.0)),
						(rectangle.x + rectangle.width - 0.5), (rectangle.y + (rectangle.height / 2.0)));
				ShapePainter.paintOutline(g, SeriesPaintTags.DEFAULT, line, style);
			} else {
				// Six points give a zigzag top and a flat bottom: for x=0, y=0, width 30, height
				// 9, the top runs (0,3), (10,0), (20,3), (30,0) and the bottom lies at y=9.
				Polygon2D p = new Polygon2D(new double[] { rectangle.x, (rectangle.x + (rectangle.width / 3)),
						(rectangle.x + rectangle.width * 2.0 / 3.0), (rectangle.x + rectangle.width),
						(rectangle.x + rectangle.width), rectangle.x }, new double[] { (rectangle.y + rectangle.height / 3),
						rectangle.y, (rectangle.y + rectangle.height / 3), rectangle.y, (rectangle.y + rectangle.height),
						(rectangle.y + rectangle.height) }, 6);
				p.close();
				ShapePainter.paintFill(g, SeriesPaintTags.DEFAULT, PaintMode.FILL_PAINT, p, style);
				ShapePainter.paintOutline(g, SeriesPaintTags.DEFAULT, p, style);
			}
		}
		// The marker is read again from the style on every draw, replacing any earlier one, even
		// when connected is false.
		this.marker = ((AbstractMarker) this.style.getObject("marker"));
		super.draw(g, style, rectangle, pm);
	}

	public boolean isConnected() {
		return this.connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
