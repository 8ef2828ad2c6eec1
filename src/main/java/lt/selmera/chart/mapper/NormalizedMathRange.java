package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import lt.selmera.chart.util.DoubleComparator;
import lt.selmera.chart.util.NumberUtil;

/**
 * Represents normalized range.
 * 
 * Range normalization is the process of adjusting the range min and max values
 * such that that a number of marks is inside the range. Marks should be
 * specified by {@link #setStep(double)} method.
 * 
 * The range value may or may not be automatically precisely adjusted according
 * to the current range value and a minimum number of steps as specified by
 * {@link #setMinimumSteps(int)}.
 * 
 * This class also provides the means to get the first marks the range and a
 * total count of marks in the range.
 */
public class NormalizedMathRange implements Range<Double>, Serializable {
	private static final long serialVersionUID = -7313776099036728025L;
	/**
	 * log10(x) is computed as log(x) / log10.
	 */
	protected static final double log10 = StrictMath.log(10); // cached here

	/** Minimum range value. */
	protected double min;
	/** Maximum range value. */
	protected double max;
	/** Step between marks to adjust the range accordingly. */
	protected double step = 1.0;
	/** Minimum steps that is required in a range. */
	protected int minSteps = 3;
	protected int steps;

	/**
	 * These keep the bounds the caller asked for. min and max may be rounded or snapped from them,
	 * and they are recomputed from these each time.
	 */
	protected double requestedMin = 0;
	protected double requestedMax = 100;

	/** Precision number for rounding */
	protected double precision = 1.0;
	/** Precision places relative to the units. If it's 2 then it's 10^2. */
	protected int precisionPlaces;
	/** How many digits needed after the comma to be different in the range. */
	protected int neededPrecision = 0;

	/** First mark in the series. */
	protected double firstMark;
	/**
	 * Use to store a temporary formatter. Helps to save a new instance of
	 * DecimalFormat.
	 */
	private DecimalFormat tempFormatter;

	/**
	 * Sets the range and the first mark.
	 * 
	 * @see {@link #setRange(double, double)}
	 */
	public NormalizedMathRange(double min, double max) {
		setRange(min, max);
	}

	public NormalizedMathRange(Range<Double> range) {
		setRange(range);
	}

	/**
	 * Sets the minimum and a maximum of the range.
	 */
	public void setRange(Range<Double> range) {
		setRange(range.getMinimum(), range.getMaximum());
	}

	/**
	 * Sets the minimum and a maximum of the range. The first mark is set to
	 * the minimum.
	 */
	public void setRange(double min, double max) {
		if (Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max) || Double.isInfinite(max))
			throw new IllegalArgumentException("Range values can't be infinite or NaN.");
		// Bounds that are equal within DoubleComparator's tolerance, or reversed, are rejected.
		if ((DoubleComparator.equals(min, max)) || (max - min <= 0))
			throw new IllegalArgumentException("Range min value must be lower than max value.");
		if (max == Double.MAX_VALUE || min == -Double.MAX_VALUE)
			throw new IllegalStateException("Invalid range minimum or maximum. Range must be between (-Double.MAX_VALUE..Double.MAX_VALUE)");
		
		this.min = min;
		this.requestedMin = this.min;
		this.max = max;
		this.requestedMax = this.max;
		// The step count is not recomputed here. It stays stale until setStep, adjustSteps,
		// adjustRange or setRangeMinimum runs.
		firstMark = min;
	}

	/**
	 * Moves the range to the given minimum, keeping its length.
	 */
	public void setRangeMinimum(double min) {
		if (Double.isNaN(min) || Double.isInfinite(min))
			throw new IllegalArgumentException("Range values can't be infinite or NaN.");
		// Both the actual and the requested lengths are kept. For example, 10..30 moved to 50
		// becomes 50..70.
		double range = this.max - this.min; // capture the original range
		this.min = min;
		this.max = min + range;

		range = this.requestedMax - this.requestedMin;
		this.requestedMin = min;
		this.requestedMax = min + range;

		if ((DoubleComparator.equals(min, max)) || (max - min <= 0))
			throw new IllegalArgumentException("Range min value must be lower than max value.");
		
		if (min == Double.MAX_VALUE || min == -Double.MAX_VALUE)
			throw new IllegalStateException("Invalid range minimum or maximum. Range must be between (-Double.MAX_VALUE..Double.MAX_VALUE)");
		
		// The first mark is the smallest multiple of step at or above min. For example, min 13
		// with step 5 gives 15.
		firstMark = Math.ceil(this.min / this.step) * this.step;
		determineStepCount();
	}

	/**
	 * Updates both range minimum and maximum according to the given value.
	 */
	public void updateRange(final double requestedVal) {
		// The range only ever grows. For example, requested 0..100 with value 150 gives 0..150,
		// and the first mark resets to min.
		final double min = Math.min(requestedMin, requestedVal);
		double max = Math.max(requestedMax, requestedVal);
		setRange(min, max);
	}

	/**
	 * Calculates the range value.
	 */
	public final double getRange() {
		return max - min;
	}

	/**
	 * Returns the first mark in the range.
	 */
	public final double getFirstMark() {
		return this.firstMark;
	}

	/**
	 * Returns the minimum range value.
	 */
	@Override
	public final Double getMinimum() {
		return min;
	}

	/**
	 * Returns the maximum range value.
	 */
	@Override
	public final Double getMaximum() {
		return max;
	}

	public final double getStep() {
		return step;
	}

	public final int getStepCount() {
		return steps;
	}

	/**
	 * Checks if the applied value is in the range of minimum and maximum.
	 */
	public final boolean inRange(double value) {
		return (value >= min && value <= max);
	}

	/**
	 * Sets the step value.
	 * 
	 * @param step
	 *            a finite non negative number.
	 * @throws IllegalArgumentException
	 */
	public void setStep(double step) {
		if (Double.isNaN(step) || Double.isInfinite(step))
			throw new IllegalArgumentException("The step value can't be NaN or Infinite.");
		if (step <= 0.0)
			throw new IllegalArgumentException("The step value must be greater than 0.0");

		this.step = step;

		// Precision places are -ceil(log10 step) above 1 and -floor below. For example, step 0.05
		// gives -floor(-1.30) = 2, and step 20 gives -ceil(1.30) = -2.
		double val = StrictMath.log(step) / log10;
		setPrecisionPlaces(-(int) (val > 0.0 ? Math.ceil(val) : Math.floor(val)));
		// Calculate the first mark in the range
		firstMark = Math.ceil((min - (precision / 100.0)) / step) * step;
		determineStepCount();
	}

	/**
	 * Sets the precision places and rounds min and max from the requested
	 * values accordingly.
	 */
	public void setPrecisionPlaces(int precisionPlaces) {
		this.precisionPlaces = precisionPlaces;

		// precision = 10^-places. For example, 2 places give 0.01 and -2 places give 100.
		precision = 1.0;
		for (int i = 0; i < this.precisionPlaces; i++) {
			precision /= 10.0;
		}
		for (int i = 0; i < -this.precisionPlaces; i++) {
			precision *= 10;
		}

		// reset to the requested values
		double p = precision / 100.0;
		min = Math.round(requestedMin / p) * p;
		max = Math.round(requestedMax / p) * p;
	}

	/**
	 * Minimum steps is the minimum amount of marks to be considered for the
	 * visible range.
	 */
	public void setMinimumSteps(final int _steps) {
		double up = _steps;
		if (Double.isNaN(up) || Double.isInfinite(up))
			throw new IllegalArgumentException("The step value can't be NaN or Infinite.");
		if (up <= 0.0)
			throw new IllegalArgumentException("The step value must be greater than 0.0");

		this.minSteps = _steps;
	}

	/**
	 * Chooses a step value so that the range contains at least the minimum
	 * number of steps.
	 */
	public void adjustSteps() {
		final double requiredRange = max - min;
		double steps = StrictMath.log(requiredRange) / log10;
		// The tiny nudge lets a log that lands a hair below an integer still floor to that
		// integer.
		double newSteps = Math.floor(steps + 1e-15 * steps);
		if (Double.isNaN(newSteps))
			return;
		double nice = StrictMath.pow(10.0, newSteps);

		// Each pass divides by 2 and then, if still too coarse, by 5, giving steps of 10^n,
		// 5*10^(n-1), 10^(n-1), and so on. The +0.1 tolerates a range that falls just short. For
		// example, range 0..12 with minSteps 3 tries 10, then 5, then settles on 1.
		while (requiredRange / nice + 0.1 < minSteps) {
			nice /= 2;
			if (requiredRange / nice + 0.1 < minSteps) {
				nice /= 5;
			}
		}

		setStep(nice);

		neededPrecision = findNeededPrecision();
	}

	/**
	 * Adjusts the range to fit all the marks.
	 */
	public void adjustRange() {
		min = requestedMin;
		max = requestedMax;

		// The bounds snap outward to whole steps. For example, requested 3..27 with step 5 gives
		// 0..30, with the first mark at 0.
		min = Math.floor(min / step) * step;
		max = Math.ceil(max / step) * step;

		firstMark = min;
		determineStepCount();
	}

	/**
	 * Determines how many marks is between the range minimum and maximum values.
	 */
	protected void determineStepCount() {
		int multiply = 1;
		for (int i = 1; i <= precisionPlaces; i++) {
			multiply *= 10;
		}
		// For example, 0..30 with step 5 gives a last mark index of 6 and (30 - 0) / 5 + 1 = 7
		// marks.
		double maxMarkIndex = Math.floor((max + precision / 100.0) / step);
		steps = (int) Math.ceil((maxMarkIndex * (step * multiply) / multiply - firstMark) / step) + 1;
	}

	/**
	 * Formats the label.
	 */
	public String format(double value) {
		if (Double.isInfinite(value) || Double.isNaN(value))
			return String.valueOf(value);

		if (tempFormatter == null)
			tempFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);

		tempFormatter.setMinimumFractionDigits(0);
		tempFormatter.setMaximumFractionDigits(0);

		// Java's Double.toString switches to E notation for magnitudes of at least 1e7 or below
		// 1e-3.
		boolean sci = (String.valueOf(value).indexOf('E') > 0);
		if (step < 1.0) {
			if (sci) {
				return formatScientific(value);
			} else {
				tempFormatter.applyPattern("");
				if (precisionPlaces >= 0) {
					tempFormatter.setMaximumFractionDigits(precisionPlaces + neededPrecision);
					return tempFormatter.format(value);
				} else {
					return tempFormatter.format(value / StrictMath.pow(10, Math.abs(precisionPlaces)));
				}
			}
		} else {
			if (sci) {
				return formatScientific(value);
			} else {
				// Steps of 1 or more label plain values as whole numbers, so 12.6 becomes "13".
				return String.valueOf(Math.round(value));
			}
		}

	}

	/**
	 * E notation whose mantissa keeps the digits down to the step's place. For example, places -2
	 * give "0.00000E0" for 12000100, which formats as "1.20001E7".
	 */
	private String formatScientific(double value) {
		int digits = Math.max(0, (int) Math.floor(StrictMath.log10(Math.abs(value))) + precisionPlaces) + neededPrecision;
		StringBuilder pattern = new StringBuilder(digits > 0 ? "0." : "0");
		for (int i = 0; i < digits; i++) {
			pattern.append('0');
		}
		pattern.append("E0");
		tempFormatter.applyPattern(pattern.toString());
		return tempFormatter.format(value);
	}

	/**
	 * Formats the value to the given precision.
	 */
	public String formatPrecise(double value) {
		if (step < 10) {
			// Values round to precision/10000, then the text is cut to a fixed length. For
			// example, with 2 places, 3.14159265 rounds to 3.141593 and is cut to "3.1415".
			double increment = precision / 10000.0;
	        if (Double.isInfinite(value) || Double.isNaN(value))
				throw new IllegalArgumentException("Value must be a finite number.");

	        double d = value / increment;
	        if (Double.isInfinite(d))
	        	throw new IllegalArgumentException("Value is too large and multiplication results to infinity.");

	        double i = Math.round(d) * increment;
	        String s = String.valueOf(i);
			boolean sci = (s.indexOf('E') > 0);
			if (sci) {
				return s;
			} else {
				// + 1 for the decimal point
				// + 2 for a digit before and after the decimal point
				int len = 3 + precisionPlaces + Integer.toString(Math.abs((int) i)).length();
				if (0 > i) {
					len++;
				} 
				return (s.length() > len) ? s.substring(0, len) : s;
			}
		} else {
			return String.valueOf((int) Math.round(value));
		}
	}

	/**
	 * Maps a value of this range to a normalized position, where the minimum
	 * is 0 and the maximum is 1.
	 */
	public double map(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new IllegalArgumentException("The value must be a finite number.");
		if (value == Double.MAX_VALUE || value == -Double.MAX_VALUE)
			throw new IllegalStateException("Invalid value. It must be from range must be between (-Double.MAX_VALUE..Double.MAX_VALUE)");
		double range = getRange();
		if(range == 0)
			return Double.NaN;
		else
			return (value - min) / range;
	}

	/**
	 * Maps a normalized position back to a value of this range.
	 */
	public double mapBack(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			throw new IllegalArgumentException("Position on the coordinate axis should be a number between [0..1]. Was " + value);
		if (value == Double.MAX_VALUE || value == -Double.MAX_VALUE)
			throw new IllegalStateException("Invalid value. It must be from range must be between (-Double.MAX_VALUE..Double.MAX_VALUE)");
		if(getRange() == 0)
			return Double.NaN;
		else
			return value * getRange() + min;
	}

	@Override
	public String toString() {
		return "NormalizedMathRange[" + getMinimum() + ", " + getMaximum() + "]";
	}

	/**
	 * This method calculates the minimum amount of precision required to ensure
	 * that the format string for at least one step is different from all
	 * others.
	 */
	protected int findNeededPrecision() {
		String[] stepStr = new String[steps];
		int neededPrecision = this.neededPrecision;
		// The field is restored before returning, and adjustSteps stores the returned value. The
		// loop is capped at 13 digits.
		this.neededPrecision = 0; // need it like this for format() to work
		// sanity check: avoid infinite loop
		boolean done = false;
		int prec = 0;
		while (!done && prec < 13) {
			// iterate over all possible mark combinations
			for (int i = 0; i < steps - 1; i++) {
				double stepVal = i * step + firstMark;
				// break if small step was reached
				if (Math.abs(stepVal - firstMark) < NumberUtil.getSmallestDoubleStep() && i != 0)
					break;
				stepStr[i] = format(stepVal);
				stepStr[i + 1] = format(firstMark + (i + 1) * step);
				while (stepStr[i].compareTo(stepStr[i + 1]) == 0) {
					if (prec < 13) {
						prec++;
						this.neededPrecision = prec;
						stepStr[i] = format(stepVal);
						stepStr[i + 1] = format(firstMark + (i + 1) * step);
					} else
						break; // don't increase precision after 13
				}

			}
			done = true;
		}
		this.neededPrecision = neededPrecision;

		return prec;
	}

	/**
	 * Get precision places relative to the units. If it's 2 then it's 10^2.
	 */
	public int getPrecisionPlaces() {
		return precisionPlaces;
	}

}
