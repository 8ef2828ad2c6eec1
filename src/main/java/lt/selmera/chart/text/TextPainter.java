/*
 * Holds text as an array of lines and lays it out in a rectangle using font metrics. setText
 * splits a single string on newlines and strips HTML markup, the minimum-size and bounds methods
 * measure the lines, and paint draws them one per row by alignment and margins. Margins are stored
 * in 1/120ths of the font height and converted to pixels by getMarginInPixels at each use. When
 * wrapping is enabled, getMinimumHeight, findBounds and paint first pass the lines through
 * wrapped, which breaks them by word to the available width. findBounds fills and returns the one
 * reused boundingBox rather than a new rectangle.
 */
package lt.selmera.chart.text;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.math.geom.Rectangle2D;

public class TextPainter implements Serializable, AbstractTextPainter {

	private static final long serialVersionUID = -6621425807230542711L;

	/**
	 * Returned by getBounds and overwritten by each findBounds call, so every caller of findBounds
	 * receives this same object.
	 */
	protected Rectangle2D boundingBox = new Rectangle2D();

	/**
	 * Horizontal alignment of the text
	 */
	protected Alignment hAlignment = Alignment.LEFT;

	/**
	 * Vertical alignment of the text
	 */
	protected Alignment vAlignment = Alignment.TOP;

	/**
	 * text to be rendered
	 */
	protected String[] text;

	/**
	 * Horizontal margin space between the edge of the bounding box and the
	 * start/end of the text
	 */
	protected int xMargin = 20;

	/**
	 * Vertical margin space between the edge of the bounding box and the
	 * start/end of the text
	 */
	protected int yMargin = 20;

	/**
	 * Whether to wrap text to the available width when calculating the
	 * minimum height, the text bounds and when painting
	 */
	private boolean wrappingEnabled = false;

	/**
	 * Leaves text null; getMinimumSize and paint iterate text, so setText must run before them.
	 */
	public TextPainter() {
	}

	public TextPainter(String text) {
		setText(text);
	}

	public TextPainter(String[] text) {
		setText(text);
	}

	/**
	 * The alignments are assigned after this(text), so they replace the LEFT and TOP defaults.
	 */
	public TextPainter(String text, Alignment h, Alignment v) {
		this(text);
		this.hAlignment = h;
		this.vAlignment = v;
	}

	public void setHorizontalAlignment(Alignment alignment) {
		this.hAlignment = alignment;
	}

	public void setVerticalAlignment(Alignment alignment) {
		this.vAlignment = alignment;
	}

	public Alignment getHorizontalAlignment() {
		return hAlignment;
	}

	public Alignment getVerticalAlignment() {
		return vAlignment;
	}

	public int getHorizontalMargin() {
		return xMargin;
	}

	public int getVerticalMargin() {
		return yMargin;
	}

	/**
	 * Serves as both horizontal and vertical margin
	 * 
	 * @param margin
	 */
	public void setMargin(int margin) {
		// A margin of 120 equals one font height in pixels.
		this.xMargin = margin;
		this.yMargin = margin;
	}

	public void setHorizontalMargin(int margin) {
		this.xMargin = margin;
	}

	public void setVerticalMargin(int margin) {
		this.yMargin = margin;
	}

	@Override
	public void setWrappingEnabled(boolean wrappingEnabled) {
		this.wrappingEnabled = wrappingEnabled;
	}

	public boolean getWrappingEnabled() {
		return wrappingEnabled;
	}

	/**
	 * Keeps the caller's array unless its first element starts with <html, in which case every
	 * element is converted with Html.fromHtml into a new array. Lines are not split on newlines
	 * here.
	 */
	public void setText(String[] text) {
		this.text = text;
		if (isHtmlText(text)) {
			int size = text.length;
			String strippedText[] = new String[size];
			for (int i = 0; i < size; i++) {
				strippedText[i] = Html.fromHtml(text[i]).toString();
			}
			this.text = strippedText;
		}
	}

	/**
	 * Null gives an empty array. Otherwise the existing array is reused when its length fits, HTML
	 * is stripped, and text containing n newlines becomes n + 1 lines with carriage returns
	 * dropped; e.g. "a\r\nb" becomes {"a", "b"}.
	 */
	public void setText(String text) {
		if (text == null) {
			if (this.text == null || this.text.length != 0) {
				this.text = new String[0];
			}
			return;
		}
		if (this.text == null || this.text.length != 1) {
			this.text = new String[1];
		}
		this.text[0] = text;

		if (isHtmlText(this.text)) {
			this.text[0] = Html.fromHtml(this.text[0]).toString();
			// Reassigns the parameter so the newline split below reads the stripped text.
			text = this.text[0];
		}

		char[] chars = text.toCharArray();
		int charsLength = chars.length;
		int lineCount = 1;
		for (int i = 0; i < charsLength; i++) {
			if (chars[i] == '\n') {
				lineCount++;
			}
		}
		if (lineCount == 1) {
			return;
		}
		if (this.text == null || this.text.length != lineCount) {
			this.text = new String[lineCount];
		}

		for (int i = 0; i < lineCount; i++) {
			this.text[i] = "";
		}

		StringBuilder sb = new StringBuilder(charsLength);

		int stringsArrayIdx = 0;
		// Remaining character count, used only to size each new StringBuilder for the next line.
		int removedNumber = charsLength;
		for (int i = 0; i < charsLength; i++) {
			switch (chars[i]) {
			case '\n':
				String currentText = sb.toString();
				this.text[stringsArrayIdx] = currentText;
				removedNumber -= currentText.length();
				sb = new StringBuilder(removedNumber);
				stringsArrayIdx++;
				continue;
			case '\r':
				continue;
			default:
				sb.append(text.charAt(i));
			}
		}
		this.text[stringsArrayIdx] = sb.toString();
	}

	/**
	 * Joins the lines with '\n', so carriage returns removed by setText are not restored; a single
	 * line is returned as is, and null or no lines give an empty string.
	 */
	public String getText() {
		if (text == null || text.length == 0) {
			return "";
		}
		if (text.length == 1) {
			return text[0];
		}
		StringBuilder sb = getStringBuilder();
		for (int i = 0, stop = this.text.length; i < stop; i++) {
			sb.append(this.text[i]);
			if (i < stop - 1) {
				sb.append('\n');
			}
		}
		String outStringBuilder = sb.toString();
		// Cleared after copying so the shared builder holds no text between calls.
		sb.setLength(0);
		return outStringBuilder;
	}

	/**
	 * Shared scratch buffer for getText, created on first use and cleared by getStringBuilder.
	 */
	private StringBuilder stringBuilder;

	private StringBuilder getStringBuilder() {
		if (stringBuilder == null) {
			stringBuilder = new StringBuilder();
		} else {
			stringBuilder.setLength(0);
		}
		return stringBuilder;
	}

	/**
	 * Greedy word wrap: space-separated words are added to the current line while fm.stringWidth
	 * stays within maxWidth. When a word does not fit, the current line is emitted; a word too
	 * wide on its own is cut after the last character that fits and the rest carried on. Empty
	 * input lines produce no output line.
	 */
	private String[] wrapped(String[] text, double maxWidth, FontMetrics fm) {
		if (!wrappingEnabled) {
			return text;
		}

		List<String> out = new ArrayList<String>(text.length);
		for (String line : text) {
			String newLine = "";
			while (line.length() != 0) {
				int space = line.indexOf(' ');
				// A leading space stays part of the next word instead of making an empty word.
				if (space == 0) {
					space = line.indexOf(' ', 1);
				}
				if (space == -1) {
					space = line.length();
				}
				String word = line.substring(0, space);
				String testLine = newLine + ((newLine.length() == 0) ? "" : " ") + word;
				if (fm.stringWidth(testLine) <= maxWidth) {
					if (space == line.length()) {
						newLine = testLine;
						line = "";
					} else {
						line = line.substring(space + 1);
						newLine = testLine;
					}
					continue;
				}
				if (newLine.length() == 0) {
					int lastFitCharIndex = getLastFitCharIndex(word, (int) maxWidth, fm);
					// Takes at least one character even when none fits, so each pass shortens the
					// line and the loop ends.
					if (lastFitCharIndex < 0) {
						lastFitCharIndex = 0;
					}
					newLine = word.substring(0, lastFitCharIndex + 1);
					line = line.substring(lastFitCharIndex + 1);
				} else {
					out.add(newLine);
					newLine = "";
				}
			}
			if (newLine.length() != 0) {
				out.add(newLine);
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Measures prefix by prefix and stops at the first that is too wide; returns -1 when even one
	 * character does not fit or the word is empty.
	 */
	private int getLastFitCharIndex(String word, int maxWidth, FontMetrics fm) {
		int length = word.length();
		int lastFit = -1;
		for (int i = 0; i < length; i++) {
			boolean fitsInLine = fm.stringWidth(word.substring(0, i + 1)) <= maxWidth;
			if (fitsInLine) {
				lastFit = i;
			} else {
				break;
			}
		}
		return lastFit;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lt.selmera.chart.text.AbstractTextPainter#getMinimumSize(lt.selmera.
	 * chart.engine.AbstractGraphics)
	 */
	@Override
	final public Dimension getMinimumSize(AbstractGraphics g) {
		return getMinimumSize(g.getFontMetrics());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lt.selmera.chart.text.AbstractTextPainter#getMinimumSize(java.awt.
	 * FontMetrics)
	 */
	public Dimension getMinimumSize(FontMetrics fm) {
		// Height is lines times font height minus one leading, since none follows the last line: 2
		// lines of height 12 with leading 2 give 22 before margins. When the measured text is 0 by
		// 0, e.g. no lines, the result is 0 by 0 so margins add no space.
		int width = 0;
		for (String string : text) {
			width = Math.max(width, fm.stringWidth(string));
		}
		int xMargin = getMarginInPixels(fm, this.xMargin);
		int yMargin = getMarginInPixels(fm, this.yMargin);
		int height = text.length == 0 ? 0 : text.length * fm.getHeight() - fm.getLeading();
		Dimension dimension = new Dimension(width + 2 * xMargin, height + 2 * yMargin - 0);
		if (dimension.height == 2 * yMargin && dimension.width == 2 * xMargin) {
			dimension = new Dimension(0, 0);
		}
		return dimension;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lt.selmera.chart.text.AbstractTextPainter#getMinimumHeight(java.awt.
	 * FontMetrics, int)
	 */
	public int getMinimumHeight(FontMetrics fm, int width) {
		// Wraps to the width minus both horizontal margins when wrapping is on, then uses the same
		// height formula as getMinimumSize and paint.
		int yMargin = getMarginInPixels(fm, this.yMargin);
		int xMargin = getMarginInPixels(fm, this.xMargin);
		return wrapped(text, width - 2 * xMargin, fm).length * fm.getHeight() - fm.getLeading() + 2 * yMargin - 0;
	}

	/*
	 * Returns the actual size in pixels of the horizontal or vertical margin,
	 * the margin being given in 1/120 of the font height
	 */
	protected int getMarginInPixels(FontMetrics fm, int margin) {
		// Integer division truncates: margin 20 with font height 15 gives 300 / 120 = 2 pixels.
		return (margin * fm.getHeight()) / 120;
	}

	public Rectangle2D findBounds(AbstractGraphics g, Rectangle2D parentBounds) {
		FontMetrics fm = g.getFontMetrics();
		// The shared boundingBox, reset to the parent frame, or to an empty frame at the origin
		// when there is none.
		Rectangle2D bounds = getBounds();
		if (parentBounds != null) {
			bounds.setFrame(parentBounds);
		} else {
			bounds.setFrame(0, 0, 0, 0);
		}
		String text[] = this.text;
		if (text == null) {
			return bounds;
		}

		// Wraps to the full bounds width; unlike paint, no margins are subtracted here or added to
		// the size below.
		text = wrapped(text, bounds.width, fm);

		double stringWidth = 0;
		for (String string : text) {
			stringWidth = Math.max(stringWidth, fm.stringWidth(string));
		}
		// Keeps the parent's position but replaces its size with the text's: widest line by font
		// height per line, with no leading removed.
		bounds.setSize(stringWidth, fm.getHeight() * text.length);
		return bounds;
	}

	private static boolean isHtmlText(String[] text) {
		// Only the first element is examined; it counts as HTML when its trimmed text starts with
		// "<html" in any letter case.
		boolean html = false;
		if (text != null && text.length > 0) {
			if (text[0] != null && text[0].length() > 0) {
				if (text[0].trim().regionMatches(true, 0, "<html", 0, 5)) {
					html = true;
				}
			}
		}
		return html;
	}

	public void paint(AbstractGraphics g, Rectangle2D bounds) {

		FontMetrics fm = g.getFontMetrics();
		int xMargin = getMarginInPixels(fm, this.xMargin);
		int yMargin = getMarginInPixels(fm, this.yMargin);
		String[] text = wrapped(this.text, bounds.width - 2 * xMargin, fm);
		// Includes both vertical margins, so ySpace is the height left over. Example: bounds
		// height 100, 3 lines of height 12, leading 2, margin 4 px give 36 - 2 + 8 = 42 and ySpace
		// 58, so CENTER starts at y + 4 + 29 and BOTTOM at y + 4 + 58.
		int stringHeight = text.length * fm.getHeight() - fm.getLeading() + 2 * yMargin - 0;
		double ySpace = bounds.height - stringHeight;
		double startY = bounds.y;
		switch (vAlignment) {
		case TOP:
		case RIGHT:
			startY += yMargin;
			break;
		case CENTER:
			ySpace /= 2;
			startY += yMargin + ySpace;
			break;
		case BOTTOM:
		case LEFT:
			startY += yMargin + ySpace;
			break;
		}
		for (int i = 0, stop = text.length; i < stop; i++) {
			// Baseline is one ascent below the row's top; empty lines are skipped but keep their
			// row, since i still advances.
			double y = fm.getHeight() * i + startY + fm.getAscent() - 0;
			if (text[i] == null || text[i].length() <= 0) {
				continue;
			}
			// TOP and RIGHT right-align inside the horizontal margin, BOTTOM and LEFT left-align
			// after it, and CENTER centres on the bounds' middle without margins.
			switch (hAlignment) {
			case TOP:
			case RIGHT:
				g.drawString(text[i], (int) (bounds.x + bounds.width - fm.stringWidth(text[i]) - xMargin), (int) y);
				break;
			case CENTER:
				g.drawString(text[i], (int) (bounds.x + bounds.width / 2 - fm.stringWidth(text[i]) / 2.0), (int) y);
				break;
			case BOTTOM:
			case LEFT:
				g.drawString(text[i], (int) (bounds.x + xMargin), (int) y);
				break;
			}
		}
	}

	public Rectangle2D getBounds() {
		// Creates the box only if the field is null, so callers always get an object.
		if (boundingBox == null) {
			boundingBox = new Rectangle2D();
		}
		return boundingBox;
	}

}
