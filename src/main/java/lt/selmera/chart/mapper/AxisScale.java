package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.util.Locale;

/**
 * The marks of an axis: their positions in [0..1], labels and a finer sub-scale.
 */
public interface AxisScale extends Serializable {

	int getMarkCount();

	double mapMark(int index);

	double[] mapMarkTicks(int index);

	int findNearestMark(double position);

	String getLabelAt(int index);

	String getLabelAt(int index, Locale locale);

	/**
	 * The scale of the marks between these marks, or null.
	 */
	AxisScale getSubScale();
}
