package lt.selmera.chart.text;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Lays out and paints a (possibly multi-line) text inside a rectangle with the graphics' current
 * font and colour.
 */
public interface AbstractTextPainter {

	/**
	 * Lines are separated by '\n'.
	 */
	void setText(String text);

	void setHorizontalAlignment(Alignment alignment);

	void setVerticalAlignment(Alignment alignment);

	Alignment getHorizontalAlignment();

	Alignment getVerticalAlignment();

	/**
	 * Both margins, in 1/120 of the font height.
	 */
	void setMargin(int margin);

	/**
	 * Whether lines are wrapped to the width they are painted or measured in.
	 */
	void setWrappingEnabled(boolean wrappingEnabled);

	/**
	 * Size of the whole text with its margins, in the graphics' current font.
	 */
	Dimension getMinimumSize(AbstractGraphics g);

	Dimension getMinimumSize(FontMetrics fm);

	/**
	 * Height of the text with its margins when wrapped to width.
	 */
	int getMinimumHeight(FontMetrics fm, int width);

	/**
	 * Bounds of the text placed in parentBounds (at the origin when parentBounds is null).
	 */
	Rectangle2D findBounds(AbstractGraphics g, Rectangle2D parentBounds);

	void paint(AbstractGraphics g, Rectangle2D bounds);
}
