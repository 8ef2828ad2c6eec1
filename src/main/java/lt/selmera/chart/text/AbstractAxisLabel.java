package lt.selmera.chart.text;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A tick label of an axis, as the label layouters place it. Positions are taken along the axis:
 * x for a horizontal axis, y for a vertical one.
 */
public interface AbstractAxisLabel extends Serializable {

	/**
	 * Scale level the label belongs to, 1 for the main scale.
	 */
	int level();

	/**
	 * Middle of the label along the axis.
	 */
	double position();

	double startPos();

	double endPos();

	Rectangle2D getBounds();

	/**
	 * The area the (possibly rotated) text covers, for hit testing.
	 */
	Area getLabelArea();

	void paint(AbstractGraphics g);
}
