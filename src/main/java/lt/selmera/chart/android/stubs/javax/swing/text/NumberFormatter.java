package lt.selmera.chart.android.stubs.javax.swing.text;

import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Turns numbers into text with a NumberFormat.
 */
public class NumberFormatter {

	private final NumberFormat format;

	public NumberFormatter(NumberFormat format) {
		this.format = format;
	}

	/**
	 * The format given to the constructor.
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * Null gives an empty string; a value the format cannot take throws IllegalArgumentException.
	 */
	public String valueToString(Object value) throws ParseException {
		if (value == null) {
			return "";
		}
		return format.format(value);
	}
}
