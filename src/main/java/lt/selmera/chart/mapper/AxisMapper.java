package lt.selmera.chart.mapper;

import java.io.Serializable;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

/**
 * Maps axis values to positions in [0..1] along the axis and back. The view range is the part of
 * the axis in view; the projection range is the part of the plot the axis takes.
 */
public interface AxisMapper extends Serializable {

	void addListener(AxisMapperListener listener);

	void removeListener(AxisMapperListener listener);

	/**
	 * Position of the value on the axis, 0 and 1 being the ends of the visible range.
	 */
	double map(Object value);

	/**
	 * Value at the position; null when the mapper cannot map back.
	 */
	Object mapBack(double position);

	String formatKey(Object value);

	AxisScale getScale();

	AxisMapperRange getViewRange();

	void setProjectionRange(double minimum, double maximum);

	AxisMapperRange getProjectionRange();

	double getPreferredHeight(AbstractGraphics g, AbstractTextPainter textPainter);

	double getPreferredWidth(AbstractGraphics g, AbstractTextPainter textPainter);

	void setBarSpacing(float value);

	float getBarSpacing();

	void setSeriesSpacing(float value);

	float getSeriesSpacing();

	void setDefaultBarSpacing();

	void setDefaultSeriesSpacing();
}
