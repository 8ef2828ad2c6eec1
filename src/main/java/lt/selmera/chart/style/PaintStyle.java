package lt.selmera.chart.style;

import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.util.StyleUtils;

/**
 * Colours, stroke, composite and paint mode of an element, kept in its Style: the methods without
 * a tag address the element's own (DEFAULT) entries, the others those of the tagged part.
 * ShapePainter paints with exactly these entries.
 */
public class PaintStyle<T extends AbstractPaintTags> extends AbstractStyle<T> {

	private static final long serialVersionUID = -2929526208722318542L;

	private final Style style;

	public PaintStyle(Style style) {
		this.style = style;
	}

	public Style getStyleSheet() {
		return style;
	}

	public Color getBackground() {
		return style.getBackground();
	}

	public Color getBackground(T tag) {
		return style.getBackground(tag.getTag());
	}

	public void setBackground(Color color) {
		style.setBackground(color);
	}

	public void setBackground(T tag, Color color) {
		style.setBackground(tag.getTag(), color);
	}

	public Color getForeground() {
		return style.getForeground();
	}

	public Color getForeground(T tag) {
		return style.getForeground(tag.getTag());
	}

	public void setForeground(Color color) {
		style.setForeground(color);
	}

	public void setForeground(T tag, Color color) {
		style.setForeground(tag.getTag(), color);
	}

	public PaintMode getPaintMode() {
		return (PaintMode) style.getObject(Style.PAINT_MODE);
	}

	public PaintMode getPaintMode(T tag) {
		return (PaintMode) style.getObject(tag.getTag(), Style.PAINT_MODE);
	}

	public void setPaintMode(PaintMode paintMode) {
		style.setObject(Style.PAINT_MODE, paintMode);
	}

	public void setStroke(Stroke stroke) {
		style.setStroke(stroke);
	}

	public Composite getComposite() {
		return style.getComposite();
	}

	public void setComposite(Composite composite) {
		style.setComposite(composite);
	}

	/**
	 * Paints the element with alpha t/255 over what lies below; t is clamped to 0..255.
	 */
	public void setTransparencyValue(int t) {
		t = Math.max(0, Math.min(255, t));
		// rule 3: source over
		setComposite(AlphaComposite.getInstance(3, t / 255.0f));
	}

	public RenderingHints getRenderingHints() {
		return style.getRenderingHints();
	}

	public boolean isFocused(int index) {
		return StyleUtils.isFocused(index, style);
	}

	public GradientStyle<T> getGradientStyle() {
		return new GradientStyle<T>(style, "");
	}

	public BackgroundImageStyle<T> getBackgroundImageStyle() {
		return new BackgroundImageStyle<T>(style, "");
	}

	public BackgroundImageStyle<T> getBackgroundImageStyle(T tag) {
		return new BackgroundImageStyle<T>(style, tag.getTag());
	}

	public HatchStyle<T> getHatchStyle() {
		return new HatchStyle<T>();
	}

	/**
	 * The two colours of a GRADIENT_PAINT fill, from the top of the shape to its bottom.
	 */
	public static class GradientStyle<T extends AbstractPaintTags> extends AbstractStyle<T> {

		private static final long serialVersionUID = 8213740722904419513L;

		private final Style style;
		private final String tag;

		GradientStyle(Style style, String tag) {
			this.style = style;
			this.tag = tag;
		}

		public void setColors(Color first, Color second) {
			style.setObject(tag, Style.GRADIENT, new Color[] { first, second });
		}
	}

	/**
	 * The image of an IMAGE_PAINT fill, stretched over the shape's bounds.
	 */
	public static class BackgroundImageStyle<T extends AbstractPaintTags> extends AbstractStyle<T> {

		private static final long serialVersionUID = -4548520185577914553L;

		private final Style style;
		private final String tag;

		BackgroundImageStyle(Style style, String tag) {
			this.style = style;
			this.tag = tag;
		}

		public Image getBackgroundImage() {
			return (Image) style.getObject(tag, Style.IMAGE);
		}
	}

	/**
	 * A HATCH_PAINT fill: lines in the foreground colour over the background colour.
	 */
	public static class HatchStyle<T extends AbstractPaintTags> extends AbstractStyle<T> {

		private static final long serialVersionUID = 1945218563711702432L;

		HatchStyle() {
		}
	}
}
