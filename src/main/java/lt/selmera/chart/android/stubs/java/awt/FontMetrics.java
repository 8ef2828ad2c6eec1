package lt.selmera.chart.android.stubs.java.awt;

/**
 * Measures of the font set on an Android Paint, in whole pixels. The paint is copied, so later
 * changes to it do not alter these measures.
 */
public class FontMetrics {

	private final android.graphics.Paint paint;

	private final android.graphics.Paint.FontMetricsInt metrics;

	public FontMetrics(android.graphics.Paint paint) {
		this.paint = new android.graphics.Paint(paint);
		metrics = this.paint.getFontMetricsInt();
	}

	/**
	 * Distance from the baseline up to the top of most characters, as a positive number.
	 */
	public int getAscent() {
		return -metrics.ascent;
	}

	/**
	 * Distance from the baseline down to the bottom of most characters.
	 */
	public int getDescent() {
		return metrics.descent;
	}

	/**
	 * Space kept between the descent of one line and the ascent of the next.
	 */
	public int getLeading() {
		return metrics.leading;
	}

	/**
	 * Distance between the baselines of two lines: leading, ascent and descent.
	 */
	public int getHeight() {
		return getLeading() + getAscent() + getDescent();
	}

	/**
	 * The advance of the text, rounded to whole pixels.
	 */
	public int stringWidth(String str) {
		return Math.round(paint.measureText(str));
	}
}
