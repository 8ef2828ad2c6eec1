package lt.selmera.chart.chart2D;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.engine.SimpleChartEntity;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.DefaultPaintTags;
import lt.selmera.chart.text.RotatedLabelPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Paints the strip that stands for a data point with a missing key or value: the strip is filled
 * and outlined with the style, the text is centred in it (turned to run up a strip that is taller
 * than wide), and the strip is mapped in the hot spot map with the description.
 */
public class NoDataPainter {

	private final HotSpotMap map;

	private Style style = new Style(getClass().getName());

	private String description;

	private String text;

	/**
	 * orientation is that of the bars; the text follows the strip's own shape instead. map may be
	 * null, in which case nothing is mapped.
	 */
	public NoDataPainter(Orientation orientation, HotSpotMap map) {
		this.map = map;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * rect is in the chart plane; the projector takes it to the device.
	 */
	public void draw(AbstractGraphics g, Rectangle2D rect, Projector projector) {
		Polygon2D strip = projector.project(rect);
		PaintMode mode = (PaintMode) style.getObject(Style.PAINT_MODE);
		ShapePainter.paint(g, DefaultPaintTags.DEFAULT, mode, strip, style);

		Rectangle2D bounds = strip.getBounds2D();
		Color color = style.getTextStyle().getColor();
		if (text != null && color != null) {
			RotatedLabelPainter painter = new RotatedLabelPainter(text);
			painter.setHorizontalAlignment(Alignment.CENTER);
			painter.setVerticalAlignment(Alignment.CENTER);
			if (bounds.height > bounds.width) {
				painter.setRotationAngle(-Math.PI / 2);
			}
			Color oldColor = g.getColor();
			g.setFont(style.getFont());
			g.setColor(color);
			painter.paint(g, bounds);
			g.setColor(oldColor);
		}

		if (map != null) {
			map.mapEntity(new SimpleChartEntity(description), strip);
		}
	}
}
