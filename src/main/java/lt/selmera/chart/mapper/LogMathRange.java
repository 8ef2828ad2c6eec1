package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import lt.selmera.chart.util.DoubleComparator;

/**
 * This is logarithmical range. You can set any base for this range using {@link #setBase(double) setBase} method. If
 * base is not set it is assumed 10.
 * 
 * Logarithmical range holds maximum and minimum values for itself.
 */
public class LogMathRange implements Range<Double>, Serializable {
	/**
	 * requestedMin and requestedMax are actual values. min and max are their logarithms in the
	 * current base, which map and mapBack use.
	 */
	private static final long serialVersionUID = 1511119609826106798L;
	protected double step;
	protected double requestedMin = 1.0;
	protected double requestedMax = 100.0;
	protected double min;
	protected double max;
	protected double firstMark;
	protected int steps;
	protected int precisionPlaces = 2;
	protected double precision = 0.01D;
	protected double base = 10.0D;
	private DecimalFormat lastNumberFormat = null;
	/**
	 * Creates new default logarithmic range.
	 * 
	 * @param min
	 *            min value of range.
	 * @param max
	 *            max value of range.
	 */
	public LogMathRange(double min, double max) {

		// The step must be non-zero before setRange counts steps, since a zero step makes that
		// division infinite.
		this.adjustStep();
		this.setRange(min, max);

	}

	/**
	 * Creates new logarithmic range setting base.
	 * 
	 * @param min
	 *            min value of range.
	 * @param max
	 *            max value of range.
	 * @param base
	 *            logarithm base.
	 * @throws java.lang.IllegalArgumentException
	 *             {@link #setBase(double) setBase() for more}.
	 */
	public LogMathRange(double min, double max, double base) {
		// setBase runs adjustRange on the default 1..100, which sets the step to 1 before
		// setRange.
		this.setBase(base);
		this.setRange(min, max);
	}

	/**
	 * Logarithm of the value in this range's base.
	 * 
	 * @param value
	 *            argument to get logarithm for.
	 * @return logarithm in this range's base for a number greater than 0 or Double.NaN for a number equal to or
	 *         less than 0.
	 */
	protected double lg(double value) {
		if (value <= 0)
			return Double.NaN;
		// log10 gives whole exponents for exact powers: lg(1000) is 3, while log(1000)/log(10) is
		// 2.9999999999999996.
		if (DoubleComparator.equals(this.base, 10))
			return StrictMath.log10(value);
		else
			return StrictMath.log(value) / StrictMath.log(this.base);
	}

	/**
	 * Sets range for logarithmic range.
	 * 
	 * @param min
	 *            returned value from {@link #getMinimum() getMinimum()}.
	 * @param max
	 *            returned value from {@link #getMaximum() getMaximum()}.
	 * @exception java.lang.IllegalArgumentException
	 * 				<ul>
	 * 					<li>Minimum is not lower than maximum;</li>
	 * 					<li>Either min or max is not OK (see {@link Double#isInfinite}, {@link Double#isNaN()});</li>
	 * 					<li>Negative or zero values cannot be logarithmically portrayed.</li>	
	 * 				</ul> 
	 */
	public void setRange(double min, double max) {
		// NaN compares false here and is caught by the next check.
		if (min >= max) {
			throw new IllegalArgumentException("Minimum must be lower than maximum.");
		}
		if (Double.isNaN(max) || Double.isNaN(min) || Double.isInfinite(max) || Double.isInfinite(min)) {
			throw new IllegalArgumentException("The range values can't be NaN or Infinite.");
		}

		if (min == -Double.MAX_VALUE || max == Double.MAX_VALUE) {
			throw new IllegalArgumentException("The range must be between (-Double.MAX_VALUE..Double.MAX_VALUE).");
		}

		if (min <= 0)
			throw new IllegalArgumentException("Negative or zero values cannot be logarithmically portrayed.");
		this.requestedMin = min;
		this.requestedMax = max;
		// Only the minimum is floored: for 2..100 in base 10, min is 0 and max is 2, so map(2) ≈
		// 0.15. The current step is kept.
		this.min = Math.floor(lg(min));
		this.max = lg(max);
		this.firstMark = this.findFirstMark();
		this.determineStepCount();

	}

	/**
	 * Sets range for logarithmical range.
	 * 
	 * @param range
	 *            Range. Implementation must provide correct {@link #getMinimum()} and {@link #getMaximum()} values.
	 * @exception java.lang.IllegalArgumentException
	 * 				<ul>
	 * 					<li>Minimum is not lower than maximum;</li>
	 * 					<li>Either min or max is not OK (see {@link Double#isInfinite}, {@link Double#isNaN()});</li>
	 * 					<li>Negative or zero values cannot be logarithmically portrayed.</li>	
	 * 				</ul> 
	 */
	public void setRange(Range<Double> range) {
		this.setRange(range.getMinimum().doubleValue(), range.getMaximum().doubleValue());
	}

	/**
	 * Sets minimum mark for this logarithmical range.
	 * 
	 * @param newMinimumMark
	 *            min mark for this range.
	 * @exception java.lang.IllegalArgumentException if
	 * 				<ul>
	 * 					<li>The value is not OK (see {@link Double#isInfinite}, {@link Double#isNaN()});</li> 
	 * 					<li>Negative or zero values cannot be logarithmically portrayed.</li>	
	 * 				</ul> 
	 */
	public void setRangeMinimum(double newMinimumMark) {
		if (newMinimumMark <= 0)
			throw new IllegalArgumentException("Negative or zero values cannot be logarithmically portrayed.");
		if (Double.isNaN(newMinimumMark) || Double.isInfinite(newMinimumMark))
			throw new IllegalArgumentException("The range values can't be NaN or Infinite.");

		// The log span is kept. Moving 1..100 to start at 10 gives log bounds 1..3 and requested
		// values 10..1000.
		double intersect = this.max - this.min;
		this.min = Math.floor(lg(newMinimumMark));
		this.max = this.min + intersect;

		this.requestedMin = newMinimumMark;
		this.requestedMax = StrictMath.pow(this.base, this.max);

		this.firstMark = this.findFirstMark();

		this.determineStepCount();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Double getMinimum() {
		return this.requestedMin;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Double getMaximum() {
		return this.requestedMax;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 */
	public final int getStepCount() {
		// The count is recomputed on every call, so it reflects the latest step and base.
		this.determineStepCount();
		return this.steps;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 */
	public final double getStep() {
		return this.step;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 */
	public final double getRange() {
		return this.getMaximum() - this.getMinimum();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 */
	public final double getFirstMark() {
		// This returns the requested minimum, not the firstMark field. Scales floor its logarithm
		// themselves.
		return this.requestedMin;
	}

	/**
	 * Updates range in order to fit new value. If smaller value is passed, then new range becomes <i>newValue</i>,
	 * {@link #getMaximum()}. If greater value is passed, then new range becomes {@link #getMinimum()},
	 * <i>newValue</i>. If <i>newValue</i> equals or less than 0, then the range is left unchanged.
	 * 
	 * @param newValue
	 *            new value that represents new maximum or minimum of this range.
	 */
	public void updateRange(double newValue) {
		// Zero and negative values are ignored silently.
		if (newValue > 0)
			this.setRange(Math.min(this.requestedMin, newValue), Math.max(this.requestedMax, newValue));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param value
	 *            {@inheritDoc}
	 * @return {@inheritDoc}
	 * @exception java.lang.IllegalArgumentException
	 * 				<ul> 
	 * 					<li>The value is not OK (see {@link Double#isInfinite}, {@link Double#isNaN()});</li> 
	 * 					<li>Negative or zero values cannot be logarithmically portrayed.</li>	
	 * 				</ul> 
	 */
	public double map(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new IllegalArgumentException("NaN or Infinite values can't be mapped.");
		if (value <= 0)
			throw new IllegalArgumentException("Negative or zero values cannot be logarithmically portrayed.");
		if (this.getRange() == 0)
			return Double.NaN;
		double lg = lg(value);
		double min = this.min;
		double max = this.max;
		// Gives 0 at min and 1 at max; values outside the range give results below 0 or above 1.
		// For 1..1000 after adjustRange, map(10) = 1/3.
		return ((lg - min) / (max - min));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param value
	 *            {@inheritDoc}
	 * @return {@inheritDoc}
	 * @exception java.lang.IllegalArgumentException
	 * 				If the value is not OK (see {@link Double#isInfinite}, {@link Double#isNaN()}).
	 * @exception java.lang.IllegalStateException
	 * 				If value is not between - {@link Double#MAX_VALUE }..{@link Double#MAX_VALUE }.
	 */
	public double mapBack(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new IllegalArgumentException("NaN or Infinite values can't be mapped back.");
		if (value == Double.MAX_VALUE || value == -Double.MAX_VALUE)
			throw new IllegalStateException("Invalid value. "
					+ "It must be from range must be between (-Double.MAX_VALUE..Double.MAX_VALUE)");
		if (this.getRange() == 0)
			return Double.NaN;
		// Negative positions clamp to the start, but positions above 1 are not clamped. For
		// 1..100, mapBack(0.5) = 10.
		value = Math.max(0, value);
		return StrictMath.pow(this.base, (value * (this.max - this.min)) + this.min);
	}

	/**
	 * Adjusts current range in order to match {@link #getMinimum()} value and {@link #getMaximum()} value. Meaning
	 * intervals must start and end according to the range's base and must match it's minimum and maximum values.
	 * 
	 * @exception java.lang.IllegalStateException
	 * 				If {@link #getMinimum()} equals {@link Double#MAX_VALUE } or {@link #getMaximum()} equals
	 *              -{@link Double#MAX_VALUE }.
	 */
	public void adjustRange() {
		// The log bounds are not floored here. adjustStep resets any step set by setStep back to
		// 1.
		this.min = lg(this.requestedMin);
		this.max = lg(this.requestedMax);
		if (this.requestedMin == Double.MAX_VALUE || this.requestedMax == -Double.MAX_VALUE)
			throw new IllegalStateException("Invalid range");
		this.adjustStep();
		this.firstMark = this.findFirstMark();
		this.determineStepCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean inRange(double d) {
		if (d <= 0)
			throw new IllegalArgumentException("Negative or zero values cannot be logarithmically portrayed.");
		return d >= requestedMin && d <= this.requestedMax;
	}

	protected double findFirstMark() {
		return Math.floor(this.min);
	}

	protected void determineStepCount() {
		double rMax = this.requestedMax;
		// Logarithms decrease for bases below 1, so the count is fixed at 2. For 2..100 with step
		// 1, the count is ceil(1.699) + 1 = 3.
		if (base < 1)
			this.steps = 2;
		else
			this.steps = (int) Math.ceil((this.lg(rMax) - this.lg(this.requestedMin)) / step) + 1;
	}

	/**
	 * Gets base value for this logarithmical range scale. The default value for logarithmical range is 10, meaning how
	 * many times one step on scale is higher than the previous step.
	 * 
	 * @return logarithmically base value for this scale.
	 */
	public double getBase() {
		return base;
	}
	/**
	 * {@inheritDoc}
	 */
	public void setBase(double newBase) {
		if (newBase <= 0 || DoubleComparator.equals(newBase, 1)) {
			throw new IllegalArgumentException("Logarithm base 'b' must satisfy b>0 and b!= 1");
		}
		if (Double.isNaN(newBase) || Double.isInfinite(newBase))
			throw new IllegalArgumentException("The base values can't be NaN or Infinite.");
		this.base = newBase;
		// The log bounds are re-derived in the new base and the step is reset to 1.
		this.adjustRange();
	}
	/**
	 * {@inheritDoc}
	 */
	public String format(double d) {
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(0);
		String res = String.valueOf(d);
		// The format is recorded even when the early return below is taken.
		this.lastNumberFormat = df;
		// String.valueOf uses exponent form for magnitudes ≥ 1e7 or < 1e-3, and such text is
		// returned unchanged.
		if (Double.isNaN(d) || Double.isInfinite(d) || res.indexOf('E') > 0)
			return res;
		if (this.precisionPlaces < 0) {
			// Negative places scale the value down: -3 turns 5000 into "5".
			return df.format(d / StrictMath.pow(10, Math.abs(this.precisionPlaces)));
		}
		df.setMaximumFractionDigits(this.precisionPlaces);
		return df.format(d);
	}
	/**
	 * {@inheritDoc}
	 */
	public void setPrecisionPlaces(int places) {
		// precision becomes 10^-places: 2 gives 0.01 and -2 gives 100.
		this.precisionPlaces = places;
		this.precision = 1;
		for (int i = 0; i < this.precisionPlaces; i++)
			this.precision = this.precision / 10.0D;
		for (int i = 0; i < -this.precisionPlaces; i++)
			this.precision = this.precision * 10.0D;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStep(double newStep) {
		if (Double.isNaN(newStep) || Double.isInfinite(newStep))
			throw new IllegalArgumentException("The step value can't be NaN or Infinite.");
		if (newStep <= 0)
			throw new IllegalArgumentException("The step value must be greater than 0.0");
		this.step = newStep;
		this.determineStepCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public void adjustStep() {
		this.setStep(1);
	}

	/**
	 * Gets precision places value.
	 * 
	 * @return int current precision places value.
	 */
	public int getPrecisionPlaces() {
		return this.precisionPlaces;
	}
	
	/**
	 * 
	 * @return DecimalFormat last used number format
	 */
	public DecimalFormat getLastNumberFormat() {
		return this.lastNumberFormat;
	}
	

}
