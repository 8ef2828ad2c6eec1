package lt.selmera.chart.util;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Image;

/**
 * Stand-in for the formula renderer (the JMathTeX library) that paints a title given as a TeX
 * formula into an image. That library draws with java.awt, which Android does not have, so no
 * formula image can be made here: getImage always answers null, and the axes then print their
 * "You don't have JMathTeX library" notice and paint no such title.
 */
public final class FormulaPainter {

	private FormulaPainter() {
	}

	/**
	 * @param formula TeX source
	 * @param angle rotation in radians
	 * @param color text colour
	 * @param size font size in pixels
	 * @return the rendered formula, or null when it cannot be rendered
	 */
	public static Image getImage(String formula, double angle, Color color, int size) {
		return null;
	}
}
