/*
 * Estimates the room an axis's labels need. It formats the ends of the full range with each format
 * from getFormats and measures the text through the supplied painter. Height looks only at the
 * maximum value, while width takes the wider of the minimum and the maximum. Measuring sets the
 * painter's text, so the painter keeps the last label it measured.
 */
package lt.selmera.chart.mapper;

import java.text.DecimalFormat;
import java.text.Format;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

/**
 * This abstract class represents shared methods and api for AxisMapper's that are capable for specific range related task
 * handling.
 */

public abstract class AnalogAxisMapper<AnalogAxisRange extends Range<?>> extends AbstractAxisMapper {

	private static final long serialVersionUID = -7546301047455221988L;

	protected abstract Format[] getFormats();

	public abstract AnalogAxisRange getRange();

	public abstract AnalogAxisRange getVisibleRange();

	@Override
	public double getPreferredHeight(AbstractGraphics g,
			AbstractTextPainter textPainter) {
		Object max = getRange().getMaximum();
		// Starts from the bounds of the text the painter already holds, so the result is never
		// below that height.
		double res = textPainter.findBounds(g, null).height;
		for (Format format : getFormats()) {
			if (format != null) {
				// ExponentFormat is given the value as a long, which drops any fraction.
				if (format instanceof LogAxisScale.ExponentFormat)
					textPainter.setText(((LogAxisScale.ExponentFormat) format).format(((Number) max)
							.longValue()));
				else
					textPainter.setText(format.format(max));
				res = Math.max(textPainter.findBounds(g, null).height, res);
			}
		}
		return res;
	}

	@Override
	public double getPreferredWidth(AbstractGraphics g, AbstractTextPainter textPainter) {
		Object min = getRange().getMinimum();
		Object max = getRange().getMaximum();
		// With no formats the width stays 0.
		double res = 0;
		for (Format format : getFormats()) {
			res = Math.max(getTextWidth(g, textPainter, min, max, format), res);
		}
		return res;
	}

	private double getTextWidth(AbstractGraphics g, AbstractTextPainter axisTextPainter,
			Object min, Object max, Format format) {
		// A null format contributes width 0.
		if (format != null)
			if (format instanceof DecimalFormat) {
				DecimalFormat decimalFormat = (DecimalFormat) format;
				return Math
						.max(getDecimalWidth(g, axisTextPainter, decimalFormat,
								(Number) min), getDecimalWidth(g, axisTextPainter,
								decimalFormat, (Number) max));
			} else if (format instanceof LogAxisScale.ExponentFormat) {
				LogAxisScale.ExponentFormat exponentFormat = (LogAxisScale.ExponentFormat) format;
				axisTextPainter.setText(exponentFormat.format(((Number) min).longValue()));
				double minW = axisTextPainter.findBounds(g, null).width;
				axisTextPainter.setText(exponentFormat.format(((Number) max).longValue()));
				double maxW = axisTextPainter.findBounds(g, null).width;
				return Math.max(minW, maxW);
			} else {
				axisTextPainter.setText(format.format(min));
				double subminW = axisTextPainter.findBounds(g, null).width;
				axisTextPainter.setText(format.format(max));
				double submaxW = axisTextPainter.findBounds(g, null).width;
				return Math.max(subminW, submaxW);
			}
		return 0;
	}

	/**
	 * Measures the widest text the format can produce for this integer part by padding with zeros
	 * up to the maximum fraction digits. With two fraction digits, 12.7 becomes the long 12,
	 * formats as "12" and is measured as "12.00". If the format already writes "12.0", one more
	 * zero is added.
	 */
	private static double getDecimalWidth(AbstractGraphics g, AbstractTextPainter axisTextPainter,
			DecimalFormat decimalFormat, Number number) {
		char separator = decimalFormat.getDecimalFormatSymbols()
				.getDecimalSeparator();
		int decimalPositions = decimalFormat.getMaximumFractionDigits();
		String str = decimalFormat.format(number.longValue());
		int separatorPos = str.indexOf(separator);
		if (separatorPos >= 0) {
			decimalPositions -= str.length() - separatorPos - 1;
			str += repeat('0', decimalPositions);
		} else {
			str += separator + repeat('0', decimalPositions);
		}
		axisTextPainter.setText(str);
		return axisTextPainter.findBounds(g, null).width;
	}

	private static String repeat(char c, int count) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < count; i++) {
			res.append(c);
		}
		return res.toString();
	}

}
