package lt.selmera.chart.chart2D.breakline;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Draws the break of a broken axis: a band across the plot between two lines, the gap between
 * the lower and the upper part of the axis.
 */
public interface BreakLineStrategy {

	/**
	 * bounds spans the plot's width, from the device y of the break's lower end (bounds.y) to that
	 * of its upper end (bounds.y + bounds.height, so the height may be negative). ptMinPaint and
	 * ptMaxPaint are those two ends projected.
	 */
	void draw(AbstractGraphics graphics, Orientation orientation, PaintMode paintMode, Rectangle2D bounds, Style style,
			Point2D ptMinPaint, Point2D ptMaxPaint);
}
