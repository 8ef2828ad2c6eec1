package lt.selmera.chart.util;

import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.GradientPaint;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Paints shapes with the entries a Style holds under a paint tag: the fill by paint mode (the
 * background colour, the gradient colours, the background image, or hatch lines in the foreground
 * colour over the background), the outline in the foreground colour and stroke, both through the
 * style's composite. A null colour paints nothing. What StyleUtils reports focused (the element,
 * or the point of the given index) is painted with the style's "focus" entries instead. The graphics' colour and
 * composite are restored afterwards and its stroke is reset.
 */
public final class ShapePainter {

	private static final double HATCH_SPACING = 6;

	private ShapePainter() {
	}

	public static void paint(AbstractGraphics g, AbstractPaintTags tag, PaintMode mode, Primitive p, Style style) {
		paint(g, tag, mode, p, style, -1);
	}

	public static void paint(AbstractGraphics g, AbstractPaintTags tag, PaintMode mode, Primitive p, Style style, int index) {
		paintFill(g, tag, mode, p, style, index);
		paintOutline(g, tag, p, style, index);
	}

	public static void paintFill(AbstractGraphics g, AbstractPaintTags tag, PaintMode mode, Primitive p, Style style) {
		paintFill(g, tag, mode, p, style, -1);
	}

	public static void paintFill(AbstractGraphics g, AbstractPaintTags tag, PaintMode mode, Primitive p, Style style, int index) {
		String name = getName(tag, style, index);
		Color background = style.getBackground(name);
		Color oldColor = g.getColor();
		Composite oldComposite = g.getComposite();
		Graphics2DFallback.strategy.setComposite(g, style.getComposite());
		if (mode == PaintMode.GRADIENT_PAINT && style.getObject(name, Style.GRADIENT) instanceof Color[]) {
			Color[] colors = (Color[]) style.getObject(name, Style.GRADIENT);
			Rectangle2D b = p.getBounds2D();
			g.setPaint(new GradientPaint((float) b.x, (float) b.y, colors[0], (float) b.x, (float) (b.y + b.height), colors[1], false));
			g.fill(p);
		} else if (mode == PaintMode.IMAGE_PAINT && style.getObject(name, Style.IMAGE) instanceof Image) {
			Rectangle2D b = p.getBounds2D();
			Rectangle2D clip = g.getClipBounds();
			g.clip(p);
			g.drawImage((Image) style.getObject(name, Style.IMAGE), b.x, b.y, b.width, b.height, null);
			g.setClip(clip);
		} else if (background != null) {
			g.setColor(background);
			g.fill(p);
			Color foreground = style.getForeground(name);
			if (mode == PaintMode.HATCH_PAINT && foreground != null) {
				g.setColor(foreground);
				Graphics2DFallback.strategy.setStroke(g, null);
				Rectangle2D b = p.getBounds2D();
				Rectangle2D clip = g.getClipBounds();
				g.clip(p);
				// Lines rising at 45 degrees, one every HATCH_SPACING pixels across the bounds.
				Line2D line = new Line2D();
				for (double d = HATCH_SPACING; d < b.width + b.height; d += HATCH_SPACING) {
					line.setLine(b.x + d - b.height, b.y + b.height, b.x + d, b.y);
					g.draw(line);
				}
				g.setClip(clip);
			}
		}
		g.setColor(oldColor);
		Graphics2DFallback.strategy.setComposite(g, oldComposite);
	}

	public static void paintFills(AbstractGraphics g, AbstractPaintTags tag, PaintMode mode, List<? extends Primitive> list, int count, Style style, int index) {
		for (int i = 0; i < count; i++)
			paintFill(g, tag, mode, list.get(i), style, index);
	}

	public static void paintOutline(AbstractGraphics g, AbstractPaintTags tag, Primitive p, Style style) {
		paintOutline(g, tag, p, style, -1);
	}

	public static void paintOutline(AbstractGraphics g, AbstractPaintTags tag, Primitive p, Style style, int index) {
		String name = getName(tag, style, index);
		Color foreground = style.getForeground(name);
		if (foreground == null)
			return;
		Color oldColor = g.getColor();
		Composite oldComposite = g.getComposite();
		Graphics2DFallback.strategy.setComposite(g, style.getComposite());
		Graphics2DFallback.strategy.setStroke(g, style.getStroke(name));
		g.setColor(foreground);
		g.draw(p);
		g.setColor(oldColor);
		Graphics2DFallback.strategy.setStroke(g, null);
		Graphics2DFallback.strategy.setComposite(g, oldComposite);
	}

	public static void paintOutlines(AbstractGraphics g, AbstractPaintTags tag, List<? extends Primitive> list, int count, Style style) {
		paintOutlines(g, tag, list, count, style, -1);
	}

	public static void paintOutlines(AbstractGraphics g, AbstractPaintTags tag, List<? extends Primitive> list, int count, Style style, int index) {
		for (int i = 0; i < count; i++)
			paintOutline(g, tag, list.get(i), style, index);
	}

	private static String getName(AbstractPaintTags tag, Style style, int index) {
		return StyleUtils.isFocused(index, style) ? Style.FOCUS : tag.getTag();
	}
}
