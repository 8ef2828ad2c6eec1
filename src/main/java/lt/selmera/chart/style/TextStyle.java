package lt.selmera.chart.style;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * Text colour and font of an element, kept in its Style: without a tag for the element's own text,
 * with a tag for the text of that part.
 */
public class TextStyle<T extends AbstractPaintTags> extends AbstractStyle<T> {

	private static final long serialVersionUID = 3815170372564011640L;

	private final Style style;

	public TextStyle(Style style) {
		this.style = style;
	}

	public Color getColor() {
		return (Color) style.getObject(Style.COLOR);
	}

	public Color getColor(T tag) {
		return (Color) style.getObject(tag.getTag(), Style.COLOR);
	}

	public void setColor(Color color) {
		style.setObject(Style.COLOR, color);
	}

	public void setColor(T tag, Color color) {
		style.setObject(tag.getTag(), Style.COLOR, color);
	}

	public Font getFont() {
		return style.getFont();
	}

	public Font getFont(T tag) {
		return style.getFont(tag.getTag());
	}

	public void setFont(Font font) {
		style.setObject(Style.FONT, font);
	}

	public void setFont(T tag, Font font) {
		style.setObject(tag.getTag(), Style.FONT, font);
	}
}
