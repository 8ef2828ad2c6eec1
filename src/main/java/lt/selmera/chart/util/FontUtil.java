/*
 * Gives a character's width by measuring it as a one-character string in the given font metrics.
 */
package lt.selmera.chart.util;

import lt.selmera.chart.android.stubs.java.awt.FontMetrics;

/**
 * Measures single characters.
 */
public class FontUtil {

	public int getCharWidth(char c, FontMetrics fm) {
		return fm.stringWidth(String.valueOf(c));
	}
}
