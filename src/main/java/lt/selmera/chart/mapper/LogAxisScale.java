/*
 * Lays out the marks of a logarithmic axis from a LogMathRange: mark i sits at base raised to
 * floor(lg(first mark)) plus i times the step, and its position is that power passed through the
 * range's map into 0..1. Label text comes from ExponentFormat when the style is EXPONENTIAL and
 * the base is 10, otherwise from a custom NumberFormat, otherwise from the range's own format.
 * LogAxisMapper builds the scale, pushes format settings through the protected setters and reads
 * getFormats by index. The inner SubScale adds unlabeled ticks between parent marks, and it is
 * built lazily only when the base is an integer.
 */
package lt.selmera.chart.mapper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import lt.selmera.chart.style.enums.AxisNumberFormat;
import lt.selmera.chart.util.DoubleComparator;

public class LogAxisScale extends AnalogAxisScale {

	private static final long serialVersionUID = 5678505190781660536L;
	protected LogMathRange range;
	private double[] tempMarkTickArray;
	private AxisScale subScale;
	private NumberFormat defaultNumberFormat;
	private AxisNumberFormat numberFormat;
	private NumberFormat customNumberFormat;
	private NumberFormat usNumberFormat;
	/**
	 * Shared by both getLabelAt methods, so exponent labels look the same with or without a
	 * locale.
	 */
	private ExponentFormat expFormat;
	private boolean drawSubScale;

	public LogAxisScale(LogMathRange range) {
		this.defaultNumberFormat = NumberFormat.getInstance();
		this.defaultNumberFormat.setMinimumFractionDigits(1);
		this.defaultNumberFormat.setMaximumFractionDigits(3);
		this.numberFormat = AxisNumberFormat.EXPONENTIAL;
		this.customNumberFormat = null;
		this.usNumberFormat = NumberFormat.getInstance(Locale.US);
		this.expFormat = new ExponentFormat();
		this.drawSubScale = true;
		// The null check comes after the field defaults, but it still runs before any mark method
		// can read the range.
		if (range == null)
			throw new IllegalArgumentException("LogMathRange mustn't be null.");
		this.range = range;
	}

	protected void setNumberFormat(AxisNumberFormat numberFormat) {
		if (numberFormat == null)
			throw new IllegalArgumentException(
					"You must use enumeration, can't be null.");
		this.numberFormat = numberFormat;
	}

	protected void setCustomNumberFormat(NumberFormat customNumberFormat) {
		this.customNumberFormat = customNumberFormat;
	}

	/**
	 * 
	 * @return AxisNumberFormat number format style
	 */
	public AxisNumberFormat getNumberFormat() {
		return this.numberFormat;
	}

	/**
	 * 
	 * @return NumberFormat custom number format
	 */
	public NumberFormat getCustomNumberFormat() {
		return this.customNumberFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMarkCount() {
		return range.getStepCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLabelAt(int i) {
		// For the range 1..100 in base 10 with step 1, lg(1) floors to 0, so i = 2 gives exponent
		// 2, the value 100 and the label "1.0E2".
		double log = Math.floor(lg(this.range.getFirstMark()));
		long exponent = (long) (log + this.range.getStep() * i);
		if ((this.numberFormat == AxisNumberFormat.EXPONENTIAL)
				&& DoubleComparator.equals(this.range.getBase(), 10))
			return this.expFormat.format(StrictMath.pow(this.range.getBase(),
					exponent));
		if (this.customNumberFormat != null)
			return this.customNumberFormat.format(StrictMath.pow(this.range
					.getBase(), exponent));
		return this.range.format(StrictMath.pow(this.range.getBase(),
				exponent));
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLabelAt(int i, Locale loc) {
		NumberFormat nf;
		if (this.customNumberFormat == null) {
			// This replaces the field itself, so getFormats later returns the format built for the
			// most recent locale.
			this.defaultNumberFormat = NumberFormat.getInstance(loc);
			this.defaultNumberFormat.setMinimumFractionDigits(1);
			this.defaultNumberFormat.setMaximumFractionDigits(3);
			nf = this.defaultNumberFormat;
		}

		else {

			nf = NumberFormat.getInstance(loc);
			// The custom pattern is copied into a locale-specific instance so that separators
			// follow loc while digits follow the custom pattern.
			if (this.customNumberFormat instanceof DecimalFormat) {
				String regex = ((DecimalFormat) this.customNumberFormat)
						.toPattern();
				((DecimalFormat) nf).applyPattern(regex);
			} else
				nf = this.customNumberFormat;
		}

		double log = Math.floor(lg(range.getFirstMark()));
		long exponent = (long) (log + range.getStep() * i);
		if ((this.numberFormat == AxisNumberFormat.EXPONENTIAL)
				&& DoubleComparator.equals(range.getBase(), 10)
				&& (this.customNumberFormat == null)) {
			// ExponentFormat always writes '.', so in a comma-decimal locale "1.0E2" becomes
			// "1,0E2".
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
			return this.expFormat.format(
					StrictMath.pow(range.getBase(), exponent)).replace('.',
					symbols.getDecimalSeparator());
		} 
		else if (this.customNumberFormat != null)
			return nf.format(StrictMath.pow(range.getBase(), exponent));
		else {
			// String.valueOf always uses '.', which is why usNumberFormat is the parser when no
			// locale is given.
			String res = String.valueOf(StrictMath.pow(range.getBase(),
					exponent));
			try {
				if (loc != null)
					return nf.format(Double.parseDouble(res));
				else res = nf.format(this.usNumberFormat.parse(res).doubleValue());
			} catch (ParseException e) {
				
			}
			return res;
		}

	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AxisScale getSubScale() {
		// Once built, the sub scale is kept; turning drawSubScale off only hides it from callers.
		if (this.subScale == null && this.drawSubScale)
			this.subScale = this.createSubScale();

		// returns null if there is a sub scale, but sub scale should be not
		// drawn.
		if (this.drawSubScale)
			return this.subScale;
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double mapMark(int i) {
		// With 1..100 in base 10, mark 1 is 10^1, and map gives (1-0)/(2-0) = 0.5.
		double exponent = (i * this.range.getStep())+Math.floor(lg(this.range.getFirstMark()));

		return this.range.map(StrictMath.pow(range.getBase(), exponent));
	}     

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int findNearestMark(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			throw new IllegalArgumentException(
					"The position of the mark must be a number");
		}
		// d is a 0..1 axis position turned back into a distance in log units from the first mark.
		// For 1..100 in base 10, d = 0.6 gives g = 1.2, which rounds to mark 1.
		double g = ((((d) * (lg(this.range.getMaximum()) - lg(this.range
				.getMinimum()))) - (lg(this.range.getFirstMark()) - lg(this.range
				.getMinimum()))));

		int minStep = (int) Math.round(g / this.range.getStep());
		// Positions outside 0..1 are clamped to the first or last mark.
		if (minStep < 0)
			minStep = 0;
		if (minStep >= this.range.getStepCount())
			minStep = this.range.getStepCount() - 1;
		return minStep;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double[] mapMarkTicks(int i) {
		// One array is reused, so each call overwrites the result of the previous call.
		if (this.tempMarkTickArray == null) {
			this.tempMarkTickArray = new double[1];
		}
		this.tempMarkTickArray[0] = this.mapMark(i);
		return this.tempMarkTickArray;
	}

	protected AxisScale createSubScale() {
		// Sub ticks split each base interval into base-1 parts, which needs an integer base; base
		// 2.5 yields no sub scale.
		if (DoubleComparator.equals(Math.round(this.range.getBase()), this.range
				.getBase())
				&& this.drawSubScale)
			return new SubScale(range, this);
		else
			return null;
	}

	/**
	 * Modifies property if sub scale must be drawn. If property is set true,
	 * then in order to draw sub scale base of the range must be an integer
	 * number.
	 * 
	 * @param drawSubScale
	 *            true if needs to draw sub scale. Otherwise false.
	 */
	protected void setDrawSubScale(boolean drawSubScale) {
		this.drawSubScale = drawSubScale;
	}

	private double lg(double value) {
		return this.range.lg(value);
	}

	public class SubScale extends LogAxisScale {

		private static final long serialVersionUID = 2167386361605288933L;
		private LogAxisScale parentScale;

		public SubScale(LogMathRange range, LogAxisScale parentScale) {
			// The sub scale gets its own range with the parent's bounds and base, so later changes
			// to it do not alter the parent.
			super(new LogMathRange(range.getMinimum(), (range.getMaximum())));
			this.parentScale = parentScale;
			this.range.setBase(this.parentScale.range.getBase());
		}

		@Override
		public int getMarkCount() {
			// For 1..100 in base 10 the parent has 3 marks, so there are (3-1)*9 = 18 sub marks.
			return (int) ((this.range.getStepCount() - 1) * (this.parentScale.range
					.getBase() - 1));
		}

		@Override
		public int findNearestMark(double d) {

			// Finds the parent mark at or below d and scales it by base-1 to get the first sub
			// mark of that interval, then walks forward.
			int parentNearestMark = this.parentScale.findNearestMark(d);
			int parentNearestMarkOfMax = this.parentScale.findNearestMark(1);
			int parentNearestMarkOfMin = this.parentScale.findNearestMark(0);

			// At the last parent mark, step back one so that an interval above it still exists to
			// search.
			if ((parentNearestMark >= parentNearestMarkOfMax)
					&& (parentNearestMark > parentNearestMarkOfMin)) {
				parentNearestMark--;
			}
			if (this.parentScale.mapMark(parentNearestMark) > d) {
				parentNearestMark--;
			}

			parentNearestMark *= (int) (this.parentScale.range.getBase() - 1);

			double tmpMap = this.mapMark(parentNearestMark);
			double v = d - tmpMap;

			// advance while the next sub mark is not farther from d
			while ((v > 0)
					&& Math.abs(d - this.mapMark(parentNearestMark + 1)) <= v) {
				tmpMap = this.mapMark(parentNearestMark + 1);
				v = d - tmpMap;
				parentNearestMark = parentNearestMark + 1;
			}

			return parentNearestMark;

		}

		@Override
		public double mapMark(int i) {
			double parentBase = this.parentScale.range.getBase();

			double parentExponent = Math.floor(LogAxisScale.this.lg(this.range
					.getFirstMark()));

			double a, b;

			// exponent of the parent mark preceding this sub mark
			a = parentExponent + (i / (parentBase - 1));

			// i/(base-1) selects the parent interval. For base 10, i = 9 gives a = 1.
			a = Math.floor(a);

			// position of the sub mark between two parent marks
			b = ((int) (i % (parentBase - 1))) + 1;

			// For base 10, i = 0 gives 1 + (10-1)/10 * 1 = 1.9, and i = 9 gives 10 + 90/10 = 19.
			double pow = StrictMath.pow(parentBase, a);
			pow = pow + ((StrictMath.pow(parentBase, a + 1) - pow) / parentBase)
					* b;

			// The position uses the parent range, so sub ticks line up with the parent marks.
			return this.parentScale.range.map(pow);
		}

		@Override
		public String getLabelAt(int i) {
			return null;
		}

		@Override
		public String getLabelAt(int i, Locale locale) {
			return null;
		}

		@Override
		public AxisScale getSubScale() {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPrecisionPlaces(int precisionPlaces) {
		if (this.range != null) {
			// Only the range's format path uses the precision, so EXPONENTIAL labels in base 10
			// are unaffected.
			this.range.setPrecisionPlaces(precisionPlaces);
		}
	}

	/**
	 * 
	 * @return true if needs to draw sub scale, otherwise false
	 */
	public boolean isDrawSubScale() {
		return this.drawSubScale;
	}

	public static class ExponentFormat extends Format{
		private static final long serialVersionUID = 6031008730532392468L;
		public final String format(long d){
			// The mantissa is always printed as 1.0, so 1000 gives "1.0E3" and 1 gives "1.0".
			long ex = (long)StrictMath.log10(d);
			if(ex==0)
				return "1.0";
			return "1.0E"+ex;
		}
		public final String format(int d){
			return this.format((long)d);
		}
		public final String format(double d){
			return this.format((long)d);
		}
		@Override
		public StringBuffer format(Object obj, StringBuffer buffer,
				FieldPosition position) {
			return null;
		}
		@Override
		public Object parseObject(String source, ParsePosition position) {
			return null;
		}

	}
	public Format [] getFormats(){
		// LogAxisMapper.getFormats depends on this order: index 0 is for exponent labels and 1 to
		// 4 for the others. The custom entry and the last-used entry stay null until a custom
		// format is set or range.format has run.
		return new Format []{ this.expFormat, this.defaultNumberFormat, this.customNumberFormat, this.usNumberFormat, this.range.getLastNumberFormat()};
	}
}
