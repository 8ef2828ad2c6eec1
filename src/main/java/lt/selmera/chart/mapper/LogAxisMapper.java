package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.text.Format;
import java.text.NumberFormat;

import lt.selmera.chart.style.enums.AxisNumberFormat;
import lt.selmera.chart.util.DoubleComparator;

/**
 * <p>Provides logarithmic mapping strategy for {@link lt.selmera.chart.engine.modules.axis.Axis2D 2D axis}.</p>
 * This mapper can only operate with positive values. If negative values will be added as {@link ItemMapper#map(Object)}, {@link IllegalArgumentException} will be thrown.<br>
 * Value range must also consist only from positive values, no matter what method is used to adjust it's values. 
 *
 * The result of a multiplication of the mantissa from the one side and the base value (which is 10 by default, but can be customized) raised to 
 * some integer power from the other side, is called exponential notation.
 * For example,
 * <code>(-3.51)&middot;10<sup>5</sup></code> is called the exponential notation of the number <code>-351.000</code>.
 *  Here, <code>-3.51</code> is called a mantissa, <code>&nbsp;10&nbsp;</code> is base, and  <code>5</code>   is an exponent.
 *  
 *  So, {@link AxisMapperRange} is not referring to actual values or exponents, which are represented by e.g. {@link lt.selmera.chart.engine.modules.axis.labels.AxisLabel axis labels}.
 *  Instead it describes <code>mantissa</code>. So this model is doing all logarithmic calculations to map logarithmic value into linear model value, which then is 
 *  mapped using {@link AxisMapperRange}
 */
public class LogAxisMapper extends AnalogAxisMapper<LogMathRange> {

	/**
	 * The view range holds normalized positions of the total range (0 at its start, 1 at its end).
	 * The visible range is those positions mapped back to values.
	 */
	private static final long serialVersionUID = 47925861475303114L;

	private final AxisMapperRangeListener rangeListener = new RangeListener();

	private AxisScale scale = null;
	private NumberFormat numberFormat = null;
	private boolean drawSubscale = true;
	private AxisNumberFormat numberFmt=AxisNumberFormat.EXPONENTIAL;
	protected final LogMathRange totalRange;
	protected final AxisMapperRange mapperRange;
	protected final LogMathRange range;

	/**
	 * The visible range is built from the view range's ends mapped back through the total range.
	 * Both must be positive and strictly increasing, or createRange throws.
	 */
	protected LogAxisMapper(LogMathRange range, AxisMapperRange mapperRange) {
		this.totalRange = range;
		this.mapperRange = mapperRange;
		this.mapperRange.addListener(rangeListener);
		this.range = this.createRange(
				this.totalRange.mapBack(mapperRange.getMinimum().doubleValue()),
				this.totalRange.mapBack(mapperRange.getMaximum().doubleValue()));
		this.range.adjustStep();
		// setRange floors the log minimum. adjustRange recomputes both log bounds from the exact
		// requested values and resets the step to 1.
		this.range.adjustRange();

	}

	/**
	 * Creates new LogAxisMapper, where 10 is default base, minimum and maximum values are set to 1 and 100 respectively.
	 */

	public LogAxisMapper() {
		this(1, 100, new SimpleAxisMapperRange());
	}

	/**
	 * Creates new LogAxisMapper for the specified range. where 10 is default base
	 * @param min minimum value, must positive.
	 * @param max maximum value, must positive.
	 */
	public LogAxisMapper(double min,double max) {
		this(min, max, new SimpleAxisMapperRange());
	}
	
	/**
	 * Creates new LogAxisMapper for the specified range. where 10 is default base
	 * @param min minimum value, must positive.
	 * @param max maximum value, must positive.
	 * @param mapperRange 
	 */
	public LogAxisMapper(double min, double max, AxisMapperRange mapperRange) {
		this(new LogMathRange(min, max), mapperRange);

	}

	/**
	 * This runs from the constructor, so overrides execute before subclass fields are initialized.
	 */
	protected LogMathRange createRange(double min, double max) {
		return new LogMathRange(min, max);
	}

	/**
	 * Sets custom number format for this axis mapper.
	 * 
	 * Modifications for that instance will also be reflected by axis.
	 * 
	 * @param numberFormat
	 *            NumberFormat new format.
	 */
	public void setCustomNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
		
		// An existing scale is updated in place. Otherwise createScale applies the format when the
		// scale is next built. The cast assumes createScale returns a LogAxisScale.
		if (this.scale != null) {
			((LogAxisScale) this.scale)
					.setCustomNumberFormat(numberFormat);
		}

	}

	/**
	 * Sets number format style for this axis.
	 * 
	 * @param numberFmt
	 *            AxisNumberFormat new format style.
	 */
	public void setNumberFormat(AxisNumberFormat numberFmt) {
		if (numberFmt == null) {
			throw new IllegalArgumentException(
					"You must use enumeration, can't be null.");

		}
		this.numberFmt = numberFmt;
		if (this.scale != null) {
			 ((LogAxisScale) this.scale).setNumberFormat(numberFmt);
		 }

	}

	/**
	 * {@inheritDoc}
	 */
	public void setRange(double min, double max) {
		// The total range is set first so setVisibleRange maps through the new bounds. The view
		// then spans the whole total range, but the floored log minimum shifts its start: 2..100
		// gives 0.15..1.
		this.totalRange.setRange(min, max);
		this.setVisibleRange(this.totalRange.getMinimum(), this.totalRange
				.getMaximum());
		// Called directly so the visible range and scale are rebuilt even if the view range does
		// not notify listeners of setRange.
		this.rangeListener.rangeChanged(this.mapperRange);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogMathRange getRange() {
		return totalRange;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AxisScale getScale() {
		if (this.scale == null) {
			this.scale = this.createScale();
		}
		return this.scale;
	}

	/**
	 * getScale builds the scale if needed. The field keeps the setting for scales rebuilt later.
	 */
	public void setDrawSubScale(boolean drawSubscale) {
		((LogAxisScale) this.getScale()).setDrawSubScale(drawSubscale);
		this.drawSubscale = drawSubscale;
	}

	/**
	 * {@inheritDoc} Fails on negative double value.
	 * 
	 * @param d
	 *            {@inheritDoc}
	 * @return {@inheritDoc}
	 * @see AxisMapper#map(double)
	 * @throws IllegalArgumentException
	 *             if negative value is passed in
	 */
	public double map(double d) {

		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw new IllegalArgumentException(
					"NaN or Infinite values can't be mapped.");
		}
		// Zero maps to position 0 instead of reaching the exception LogMathRange.map throws for
		// non-positive values. Negative values still throw there.
		if (d == 0)
			return 0;
		else
			return this.range.map(d);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object mapBack(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw new IllegalArgumentException(
					"NaN or Infinite values can't be mapped back.");

		}
		return this.range.mapBack(d);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double map(Object obj) {
		// A non-Number argument throws ClassCastException. A null argument throws
		// NullPointerException.
		double d = ((Number) obj).doubleValue();
		return this.map(d);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateRange(double d) {
		// inRange throws for zero or negative values, so unlike LogMathRange.updateRange they are
		// not ignored here. Only the total range grows; the view positions are not recomputed.
		if (!this.totalRange.inRange(d)) {
			this.totalRange.updateRange(d);
			this.scale = null;
			this.fireMappingChanged();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String formatKey(Object obj) {
		return obj.toString();
	}

	/**
	 * A custom format wins over the format style.
	 */
	protected AxisScale createScale() {
		LogAxisScale axisScale = new LogAxisScale(this.range);
		axisScale.setDrawSubScale(this.drawSubscale);
		if (this.numberFormat != null) {
			axisScale.setCustomNumberFormat(this.numberFormat);
		} else {
			axisScale.setNumberFormat(this.numberFmt);
		}
		return axisScale;
	}

	/**
	 * Sets base for mapper. You can customize any number as a base by performing fault
	 * tolerant double comparison method (e.g. use {@link lt.selmera.chart.util.DoubleComparator DoubleComparator})
	 * 
	 * @param newBase
	 *            a double number which must be positive and not equal to 1.
	 * @throws java.lang.IllegalArgumentException
	 *             if newBase is <=0 or newBase==1
	 */
	public void setBase(double newBase) {
		if (Double.isNaN(newBase) || Double.isInfinite(newBase)) {
			throw new IllegalArgumentException(
					"Logarithm base must be a number.");
		}
		if (newBase <= 0 || DoubleComparator.equals(newBase, 1.0)) {
			throw new IllegalArgumentException(
					"Logarithm base 'b' must satisfy b>0 and b!= 1");

		}

		// LogMathRange.setBase recomputes each range's log bounds in the new base and resets its
		// step to 1.
		this.totalRange.setBase(newBase);
		this.range.setBase(newBase);
		// The view range is re-derived from the visible range's values in the new base before the
		// listener rebuilds the visible range from it.
		this.setVisibleRange(this.range.getMinimum(), this.range.getMaximum());
		this.rangeListener.rangeChanged(this.mapperRange);
		this.scale = null;
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AxisMapperRange getViewRange() {
		return mapperRange;
	}

	public void setVisibleRange(double minimum, double maximum) {
		// Positions are clamped to 0..1, so the view never extends past the total range.
		double loweRange = Math.max(0, this.totalRange.map(minimum));
		double upperRange = Math.min(1, this.totalRange.map(maximum));
		this.mapperRange.setRange(loweRange, upperRange);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogMathRange getVisibleRange() {
		return this.range;
	}
	/**
	 * 
	 * @return AxisNumberFormat number format style for this mapper
	 */
	public AxisNumberFormat getNumberFormat() {
		return this.numberFmt;
	}
	/**
	 * 
	 * @return NumberFormat custom number format
	 */
	public NumberFormat getCustomNumberFormat() {
		return this.numberFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Format[] getFormats() {
		// Indices follow LogAxisScale.getFormats: exponent, default, custom, US, last used.
		// Entries 2 and 4 may be null.
		if (this.numberFormat != null) {
			return new Format[] { this.numberFormat };
		} else {
			Format [] superArr = ((LogAxisScale)this.getScale()).getFormats();
			if(this.numberFmt==AxisNumberFormat.EXPONENTIAL)
				return new Format[]{superArr[0]};
			return new Format[]{superArr[1],superArr[2],superArr[3],superArr[4]};
		}
	}

	/**
	 * Not implemented for logarithmic axis mapper
	 */
	public int getElementCount() {

		return 0;
	}

	class RangeListener implements AxisMapperRangeListener, Serializable {
		private static final long serialVersionUID = -5407057991554834221L;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void rangeAdjusting(AxisMapperRange range) {
			LogAxisMapper.this.scale = null;
			LogAxisMapper.this.fireMappingChanged();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void rangeShifted(AxisMapperRange range) {
			// Only the minimum moves. setRangeMinimum keeps the span, so the maximum shifts along
			// with it.
			double newMin = LogAxisMapper.this.totalRange
					.mapBack(range.getMinimum().doubleValue());
			LogAxisMapper.this.range.setRangeMinimum(newMin);
			LogAxisMapper.this.scale = null;
			// While the view is adjusting, listeners are not notified here; rangeAdjusting
			// notifies them instead.
			if (!range.isAdjusting())
				LogAxisMapper.this.fireMappingChanged();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void rangeChanged(AxisMapperRange range) {
			double newMin = LogAxisMapper.this.totalRange
					.mapBack(range.getMinimum().doubleValue());
			double newMax = LogAxisMapper.this.totalRange
					.mapBack(range.getMaximum().doubleValue());
			// This throws if the mapped-back ends are not strictly increasing. adjustRange then
			// removes the floor on the log minimum.
			LogAxisMapper.this.range.setRange(newMin, newMax);
			LogAxisMapper.this.range.adjustRange();
			LogAxisMapper.this.scale = null;
			if (!range.isAdjusting())
				LogAxisMapper.this.fireMappingChanged();
		}
	}

}
