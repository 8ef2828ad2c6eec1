package lt.selmera.chart.chart2D.breakline;

import java.io.Serializable;
import java.util.List;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.DefaultPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;

public abstract class AbstractBreakLineStrategy implements BreakLineStrategy, Serializable {

	private static final long serialVersionUID = 1893072266254917531L;

	/**
	 * Fills the band between the two lines (the top one forward, the bottom one back) and outlines
	 * both lines, with the style's DEFAULT entries.
	 */
	protected void paintBand(AbstractGraphics graphics, PaintMode paintMode, Style style, Polygon2D top,
			Polygon2D bottom) {
		Polygon2D band = new Polygon2D(top.get2DPoints());
		List<Point2D> points = bottom.get2DPoints();
		for (int i = points.size() - 1; i >= 0; --i) {
			band.addPoint(points.get(i));
		}
		ShapePainter.paintFill(graphics, DefaultPaintTags.DEFAULT, paintMode, band, style);
		ShapePainter.paintOutline(graphics, DefaultPaintTags.DEFAULT, top, style);
		ShapePainter.paintOutline(graphics, DefaultPaintTags.DEFAULT, bottom, style);
	}
}
