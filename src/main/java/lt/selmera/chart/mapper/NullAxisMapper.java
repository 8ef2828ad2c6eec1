/*
 * Implements an axis mapper that maps nothing. It ignores listeners, formats every key as an empty
 * string, reports zero size and has no scale. map passes the number through unchanged and mapBack
 * yields null. Its only state is the bar and series spacing and one range object, which serves as
 * both the view range and the projection range.
 */
package lt.selmera.chart.mapper;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

public class NullAxisMapper implements AxisMapper {
	private static final long serialVersionUID = 7034977810292634838L;
	private float barSpacing = 0.3f;
	private float seriesSpacing = 0.2f;
	private SimpleAxisMapperRange projectionRange = new SimpleAxisMapperRange();

	@Override
	public void addListener(AxisMapperListener listener) {
	}

	@Override
	public String formatKey(Object value) {
		return "";
	}

	@Override
	public double getPreferredHeight(AbstractGraphics g, AbstractTextPainter textPainter) {
		return 0;
	}

	@Override
	public double getPreferredWidth(AbstractGraphics g, AbstractTextPainter textPainter) {
		return 0;
	}

	@Override
	public AxisScale getScale() {
		return null;
	}

	@Override
	public double map(Object value) {
		// Any value that is not a Number fails here with a ClassCastException.
		return ((Number) value).doubleValue();
	}

	@Override
	public Object mapBack(double projection) {
		return null;
	}

	@Override
	public void removeListener(AxisMapperListener listener) {
	}

	@Override
	public void setProjectionRange(double minimum, double maximum) {
		projectionRange.setRange(minimum, maximum);
	}

	@Override
	public AxisMapperRange getViewRange() {
		return projectionRange;
	}

	@Override
	public AxisMapperRange getProjectionRange() {
		return projectionRange;
	}

	@Override
	public void setBarSpacing(float value) {
		// Bar spacing is clamped into 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
		if (value > 1)
			value = 1;
		else if (value < 0)
			value = 0;

		this.barSpacing = value;
	}

	@Override
	public float getBarSpacing() {
		return barSpacing;
	}

	@Override
	public float getSeriesSpacing() {
		return seriesSpacing;
	}

	@Override
	public void setSeriesSpacing(float value) {
		// Series spacing, unlike bar spacing, may go down to -1, so -3 becomes -1.
		if (value > 1)
			value = 1;
		else if (value < -1) 
			value = -1; 
		this.seriesSpacing = value;
	}

	@Override
	public void setDefaultBarSpacing() {
		// This resets to the same value as the field's initializer.
		this.barSpacing = 0.3f;
	}

	@Override
	public void setDefaultSeriesSpacing() {
		this.seriesSpacing = 0.2f;
	}
}
