package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;

/**
 * This class is used for mathematical axis's (non-time etc.).
 */
public class MathAxisMapper extends AnalogAxisMapper<Range<Double>> {
	/**
	 * The RangeListener translates view-range positions in [0..1] into values through totalRange.
	 * For example, with a total range of 0..200, a view of 0.25..0.5 gives a visible range of
	 * 50..100.
	 */
	private static final long serialVersionUID = 1650583330786329548L;

	private Format[] formats;
	
	class RangeListener implements AxisMapperRangeListener, Serializable {
		private static final long serialVersionUID = 582479617713721659L;

		public void rangeAdjusting(AxisMapperRange range) {
			// Clearing the scale is the only dirty flag. The next map, mapBack, formatKey or
			// getScale call then re-adjusts the visible range and builds a fresh scale in
			// adjust().
			scale = null;
			fireMappingChanged();
		}

		public void rangeShifted(AxisMapperRange range) {
			// A shift keeps the visible length, so only the new minimum is mapped back.
			double v1 = totalRange.mapBack(range.getMinimum());
			visibleRange.setRangeMinimum(v1);
			scale = null;
			// While the user is still dragging, only the scale is invalidated. Listeners hear
			// about the change once, when adjusting ends.
			if (!range.isAdjusting()) {
				fireMappingChanged();
			}
		}

		public void rangeChanged(AxisMapperRange range) {
			double v1 = totalRange.mapBack(range.getMinimum());
			double v2 = totalRange.mapBack(range.getMaximum());
			visibleRange.setRange(v1, v2);
			// This re-chooses the step for the new width. Only when isAdjusting is set are min and
			// max also snapped outward to whole steps.
			adjustRange(visibleRange);
			scale = null;
			if (!range.isAdjusting()) {
				fireMappingChanged();
			}
		}
	};

	private final AxisMapperRangeListener rangeListener = new RangeListener();

	/** Define the range where the numbers can change. */
	protected final NormalizedMathRange totalRange;
	/** The interactive view-able range. Values from [0..1]. */
	protected final AxisMapperRange mapperRange;
	/** Maps the the total range to a visible range. */
	protected final NormalizedMathRange visibleRange;
	/** Number format. */
	private NumberFormat numberFormat = null;
	/** Defines the scale. */
	private AnalogAxisScale scale;
	/** Draw or not the sub-scale lines. */
	private boolean drawSubScale = true;

	private boolean isAdjusting = false;

	/**
	 * Creates a mapper for the given total range and view range.
	 */
	MathAxisMapper(NormalizedMathRange totalRange, AxisMapperRange range) {
		this.totalRange = totalRange;
		this.mapperRange = range;
		// Once registered, later changes to the view range flow into visibleRange through the
		// listener.
		range.addListener(rangeListener);
		double v1 = totalRange.mapBack(range.getMinimum());
		double v2 = totalRange.mapBack(range.getMaximum());
		visibleRange = new NormalizedMathRange(v1, v2);
		// The step is chosen now, but the scale is built lazily on first use.
		visibleRange.adjustSteps();
	}

	/**
	 *Creates a default AxisMapper and initializes the total range for <code>0.0..1.0</code>.
	 */
	public MathAxisMapper() {
		this(0, 1);
	}

	/**
	 * Creates a mapper and initializes the total range widow size for the given values.
	 */
	public MathAxisMapper(double totalRangeMin, double totalRangeMax) {
		this(totalRangeMin, totalRangeMax, new SimpleAxisMapperRange());
	}

	/**
	 * Creates a mapper and initializes the total range widow size for the given values.
	 */
	public MathAxisMapper(double totalRangeMin, double totalRangeMax, AxisMapperRange range) {
		this(new NormalizedMathRange(totalRangeMin, totalRangeMax), range);
	}

	/**
	 * Minimum steps is the minimum amount of marks to be considered for the
	 * visible range.
	 */
	public void setMinimumSteps(final int _steps) {
		// Zero passes this check but is rejected by NormalizedMathRange.setMinimumSteps.
		if (0 > _steps)
			throw new IllegalArgumentException("Minimum step must be positive nunmber");

		this.visibleRange.setMinimumSteps(_steps);
		visibleRange.adjustSteps();
	}

	protected AnalogAxisScale createScale() {
		final MathAxisScale scale = new MathAxisScale(visibleRange);
		scale.setNumberFormat(numberFormat);
		scale.setDrawSubScale(drawSubScale);
		return scale;
	}

	/**
	 * Set to true to draw sub-scale, otherwise sub-scale isn't shown.
	 */
	public void setDrawSubScale(boolean value) {
		((MathAxisScale) getScale()).setDrawSubScale(value);
		// The flag is kept so that a scale rebuilt later by createScale has the same setting.
		// getScale() above creates the scale first if needed.
		this.drawSubScale = value;
	}

	/**
	 * If number format is set it will override default one.
	 */
	public void setNumberFormat(NumberFormat format) {
		this.numberFormat = format;

		// With no scale yet, createScale applies the format when the scale is built.
		if (scale != null)
			((MathAxisScale) scale).setNumberFormat(format);
	}

	/**
	 * Sets the total range.
	 */
	public void setRange(double min, double max) {
		this.totalRange.setRange(min, max);
		// The order matters. The view range is set to the whole total range first. The explicit
		// rangeChanged call then rebuilds the visible range from the new total range, whether or
		// not mapperRange reports a change itself.
		setVisibleRange(totalRange.getMinimum(), totalRange.getMaximum());
		rangeListener.rangeChanged(mapperRange);
	}

	@Override
	public Range<Double> getRange() {
		adjust();
		return totalRange;
	}

	/**
	 * Sets the visible range.
	 * 
	 * If the requested range beyond the total range [0..1] it will be cropped.
	 */
	public void setVisibleRange(double min, double max) {
		double v1 = totalRange.map(min);
		// Only the minimum is clamped at 0 and the maximum at 1. For example, with a total range
		// of 0..10, setVisibleRange(-5, 20) gives a view of 0..1.
		v1 = Math.max(0, v1);
		double v2 = totalRange.map(max);
		v2 = Math.min(1, v2);
		this.mapperRange.setRange(v1, v2);
	}

	@Override
	public Range<Double> getVisibleRange() {
		return visibleRange;
	}

	@Override
	public AxisMapperRange getViewRange() {
		return mapperRange;
	}

	@Override
	public AxisScale getScale() {
		adjust();
		return scale;
	}

	protected void adjustRange(NormalizedMathRange range) {
		range.adjustSteps();
		if (isAdjusting) {
			range.adjustRange();
		}
	}

	public double map(double value) {
		adjust();
		return visibleRange.map(value);
	}

	@Override
	public double map(Object value) {
		return map(((Number) value).doubleValue());
	}

	@Override
	public Object mapBack(double value) {
		adjust();
		return visibleRange.mapBack(value);
	}

	@Override
	public String formatKey(Object value) {
		adjust();
		return visibleRange.formatPrecise(((Number) value).doubleValue());
	}

	public NumberFormat getNumberFormat() {
		return numberFormat;
	}

	private void adjust() {
		if (scale == null) {
			adjustRange(visibleRange);
			scale = createScale();
		}
	}

	/**
	 * Updates visible and total range if it was beyond acceptable range.
	 */
	public void updateRange(final double value) {
		// Values already in the visible range change nothing. Otherwise both ranges grow to
		// include the value and listeners are notified.
		if (!visibleRange.inRange(value)) {
			visibleRange.updateRange(value);
			totalRange.updateRange(value);
			scale = null;
			fireMappingChanged();
		}
	}

	public boolean isAdjusting() {
		return isAdjusting;
	}

	public void setIsAdjusting(boolean isAdjusting) {
		this.isAdjusting = isAdjusting;
	}

	@Override
	protected Format[] getFormats() {
		if (formats == null) {
			formats = new Format[1];
		}

		// This is reset on every call so a format from an earlier call is not returned. Priority
		// runs from this mapper's format to the scale's explicit format, then its last locale
		// format, then its US default. The same array instance is returned each time.
		formats[0] = null;
		final MathAxisScale scale = (MathAxisScale) getScale();

		if (numberFormat != null)
			formats[0] = numberFormat;
		else if (scale.getNumberFormat() != null)
			formats[0] = scale.getNumberFormat();
		else if (scale.getLastNumberFormat() != null)
			formats[0] = scale.getLastNumberFormat();
		else if (scale.getDefaultNumberFormat() != null)
			formats[0] = scale.getDefaultNumberFormat();

		return formats;
	}
}
