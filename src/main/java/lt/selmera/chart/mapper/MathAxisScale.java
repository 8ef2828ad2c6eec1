/*
 * Turns the marks of a NormalizedMathRange (first mark, step and step count) into normalized
 * positions, nearest-mark lookups and text labels. Every label starts from the range's own
 * US-style text. The locale-aware overload parses that text back with the default US format and
 * re-formats it with the custom format, or else with a per-locale format kept until the locale
 * changes. The sub-scale is made on first request and works on its own copy of the range, with a
 * step that splits the parent's step into smaller ticks.
 */
package lt.selmera.chart.mapper;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MathAxisScale extends AnalogAxisScale {
	private static final long serialVersionUID = -7965058973306957696L;

	protected final NormalizedMathRange range;
	/** Determines marks number of format. */
	private NumberFormat numberFormat = null;
	private NumberFormat defaultNumberFormat = NumberFormat.getInstance(Locale.US);
	private NumberFormat lastNumberFormat = null;
	private Locale lastLocale = null;
	private boolean drawSubScale = true;

	private AnalogAxisScale subScale;
	// allocate objects needed for later use
	private double[] tempMarkTickArray;

	public MathAxisScale(NormalizedMathRange range) {
		this.range = range;
	}

	@Override
	public double mapMark(int markIndex) {
		double value = range.getFirstMark() + (markIndex * range.getStep());
		return range.map(value);

	}

	protected void setDrawSubScale(boolean value) {
		this.drawSubScale = value;
	}

	@Override
	public int findNearestMark(double position) {

		// The position times the range length gives the offset from the minimum; removing the
		// first mark's offset and dividing by the step gives the mark index, e.g. min 0, length
		// 10, first mark 0, step 2, position 0.47 gives 4.7 / 2 = 2.35, which rounds to 2, and the
		// result is then clamped to 0..stepCount-1.
		int index = (int) Math.round((position * range.getRange() - (range.getFirstMark() - range.getMinimum())) / range.getStep());
		if (index < 0)
			index = 0;
		if (index >= range.getStepCount())
			index = range.getStepCount() - 1;

		return index;
	}

	@Override
	public int getMarkCount() {
		return range.getStepCount();
	}

	/**
	 * The label shouldn't be formatted here. It should return whatever the
	 * represented mark. On the axis the scale should set appropriate labels
	 * based on the label location.
	 */
	@Override
	public String getLabelAt(int markNumber) {
		return formatKey(range.getFirstMark() + range.getStep() * markNumber);
	}

	@Override
	public String getLabelAt(int index, Locale locale) {
		if (numberFormat != null) {
			try {
				// A custom format takes precedence; if the base label cannot be parsed, the
				// unformatted label is returned.
				return numberFormat.format(getDefaultNumberFormat().parse(getLabelAt(index)).doubleValue());
			} catch (final ParseException e) {
				return getLabelAt(index);
			}
		}

		final NumberFormat nf;

		// The cached format is reused only for the same locale; the fraction digits widened below
		// stay on that shared instance.
		if (locale.equals(getLastLocale()) && getLastNumberFormat() != null) {
			nf = getLastNumberFormat();
		} else {
			setLastLocale(locale);
			nf = NumberFormat.getInstance(locale);
			setLastNumberFormat(nf);
		}

		// The locale format keeps at least as many fraction digits as the step needs.
		final int stepDigits = BigDecimal.valueOf(range.getStep()).stripTrailingZeros().scale();
		// The step's decimal places come from its plain decimal form, so a step of 0.0001 gives 4
		// and raises a lower maximum to 4, while a step of 5 gives 0 and changes nothing.
		if (stepDigits > nf.getMaximumFractionDigits()) {
			nf.setMaximumFractionDigits(stepDigits);
		}

		try {
			return nf.format(getDefaultNumberFormat().parse(getLabelAt(index)).doubleValue());
		} catch (final ParseException e) {
			return getLabelAt(index);
		}
	}

	protected String formatKey(final double value) {
		return range.format(value);
	}

	@Override
	public AxisScale getSubScale() {
		// Once created, the sub-scale is kept even while drawing is off, and the same instance is
		// returned when drawing is turned back on.
		if (subScale == null && drawSubScale) {
			subScale = createSubScale();
			return subScale;
		}
		if (drawSubScale) {
			return subScale;
		} else {
			return null;
		}
	}

	protected AnalogAxisScale createSubScale() {
		return new SubScale(range);
	}

	protected void setNumberFormat(NumberFormat format) {
		this.numberFormat = format;
	}

	public NumberFormat getNumberFormat() {
		return this.numberFormat;
	}

	@Override
	public double[] mapMarkTicks(final int markIndex) {
		// One array is reused, so each call overwrites the value returned by the previous call.
		if (tempMarkTickArray == null) {
			tempMarkTickArray = new double[1];
		}

		tempMarkTickArray[0] = mapMark(markIndex);
		return tempMarkTickArray;
	}

	protected Locale getLastLocale() {
		return lastLocale;
	}

	protected NumberFormat getLastNumberFormat() {
		return lastNumberFormat;
	}

	protected void setLastLocale(Locale lastLocale) {
		this.lastLocale = lastLocale;
	}

	protected void setLastNumberFormat(NumberFormat lastNumberFormat) {
		this.lastNumberFormat = lastNumberFormat;
	}

	protected NumberFormat getDefaultNumberFormat() {
		return defaultNumberFormat;
	}

	public static class SubScale extends MathAxisScale {
		private static final long serialVersionUID = 529664077334410395L;
		private NormalizedMathRange parentRange;

		public SubScale(NormalizedMathRange range) {
			// The copy keeps setStep on the sub-scale from changing the parent's step and first
			// mark, but it starts with the default step, so adjust must run right away.
			super(new NormalizedMathRange(range));
			parentRange = range;

			// we need to call this because of the new range instance we got.
			adjust(range);
		}

		@Override
		public void setSubscaleTickCount(int count) {
			super.setSubscaleTickCount(count);
			// The tick count feeds the division in adjust, so the step is recomputed whenever the
			// count changes.
			adjust(parentRange);
		}

		@Override
		public String getLabelAt(int markNumber) {
			return null;
		}

		@Override
		public String getLabelAt(int index, Locale locale) {
			return null;
		}

		/** Divides the parent's step into sub-scale ticks on this scale's own range. */
		private void adjust(NormalizedMathRange range) {
			this.range.setStep(range.getStep() / subscaleTickCount);
		}
	}
}
