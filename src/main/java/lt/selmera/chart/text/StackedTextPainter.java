/*
 * Draws text one character per row, stacking each string of the inherited text array into its own
 * vertical column, with columns placed side by side from left to right. getMinimumSize and paint
 * both size a column from the font's leading plus the width of 'X', and a row from the ascent.
 * Both create the FontUtil on first use. In paint, the vertical alignment picks where the block of
 * columns sits horizontally, and the horizontal alignment picks where each column sits vertically.
 * The vertical margin pads left and right, and the horizontal margin pads top and bottom.
 */
package lt.selmera.chart.text;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Rectangle;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.util.FontUtil;

public class StackedTextPainter extends TextPainter {

	private static final long serialVersionUID = -8002118907265009049L;

	private FontUtil fontUtil;

	public StackedTextPainter(String text, Alignment h, Alignment v) {
		super(text, h, v);
	}

	public StackedTextPainter(String text) {
		super(text);
	}

	public StackedTextPainter(String[] text) {
		super(text);
	}

	public StackedTextPainter() {
		super();
	}
	@Override
	public Dimension getMinimumSize(FontMetrics fm) {
		int maxLength = 0;
		for (String string : text) {
			maxLength = Math.max(maxLength, string.length());
		}
		if (fontUtil == null) {
			fontUtil = new FontUtil();
		}
		int width = fm.getLeading() + 1 + fontUtil.getCharWidth('X', fm);
		int xMargin = getMarginInPixels(fm, this.xMargin);
		int yMargin = getMarginInPixels(fm, this.yMargin);
		int height = maxLength * fm.getAscent();
		// Example: three strings, the longest 4 characters, ascent 10, leading 2, 'X' 7 px wide,
		// both margins 5 px: width = 10 + 3 * 10 + 2 = 42 and height = 4 * 10 + 10 = 50.
		return new Dimension(2 * yMargin + text.length * width + 2, height + xMargin * 2);
	}

	public void paint(AbstractGraphics g, Rectangle area) {
		FontMetrics fm = g.getFontMetrics();
		int xMargin = getMarginInPixels(fm, this.xMargin);
		int yMargin = getMarginInPixels(fm, this.yMargin);
		if (fontUtil == null) {
			fontUtil = new FontUtil();
		}
		int width = fm.getLeading() +  fontUtil.getCharWidth('X', fm);
		int stringWidth = text.length * width + yMargin * 2;
		int x = area.x;
		switch (vAlignment) {
		case TOP:
		case RIGHT:
			x += yMargin;
			break;
		case CENTER:
			// Centres the whole block of columns, margins included, in the area's width.
			x += yMargin + (area.width - stringWidth) / 2;
			break;
		case BOTTOM:
		case LEFT:
			x += area.width - stringWidth + yMargin;
			break;
		}
		for (int i = 0; i < text.length; i++) {
			int xx = x + i * width;
			if (text[i] == null) {
				continue;
			}
			switch (hAlignment) {
			case TOP:
			case RIGHT:
				// The column's height is its own character count times the ascent, so columns of
				// different lengths line up at their bottom ends here.
				drawStackedString(g, text[i], xx, area.y + area.height - text[i].length() * fm.getAscent() - xMargin);
				break;
			case CENTER:
				drawStackedString(g, text[i], xx, area.y + area.height / 2 - text[i].length() * fm.getAscent() / 2);
				break;
			case BOTTOM:
			case LEFT:
				drawStackedString(g, text[i], xx, area.y + xMargin);
				break;
			}
		}

	}
	private void drawStackedString(AbstractGraphics g, String string, int x, int y) {
		FontMetrics fm = g.getFontMetrics();
		if (fontUtil == null) {
			fontUtil = new FontUtil();
		}
		// Characters are offset left by half their own width, so each one is centred on this
		// point; y moves down one ascent first because characters are drawn from their baseline.
		x += fontUtil.getCharWidth('x', fm);
		y += fm.getAscent();
		for (int i = 0; i < string.length(); i++) {
			g.drawString(string.substring(i, i + 1), x - fontUtil.getCharWidth(string.charAt(i), fm) / 2, y);
			y += fm.getAscent();
		}
	}
}
