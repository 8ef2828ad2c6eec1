/*
 * Shows one string as a view tagged "title". It paints a background shape and then draws the text
 * with a painter that is either horizontal or rotated 90 degrees. The preferred size is the
 * painter's minimum size for the text style's font. Each paint also registers the label in the
 * container's chart objects map.
 */
package lt.selmera.chart.view;

import java.util.List;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.LabeledChartPaintTags;
import lt.selmera.chart.text.AbstractTextPainter;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.text.Rotated90TextPainter;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;

public class LabelView<E extends AbstractPaintTags> extends AbstractView<E> {

	private static final long serialVersionUID = -8699249250080688548L;

	private TextStyle<E> textStyle;
	private String text;
	private AbstractTextPainter painter;

	/**
	 * Margin 0 makes the preferred size the bare text extent.
	 */
	public LabelView(String text) {
		this.style.setTag("title");
		this.textStyle = this.style.getTextStyle();
		this.text = text;
		this.painter = new TextPainter(text, Alignment.CENTER, Alignment.CENTER);
		this.painter.setMargin(0);
	}

	public LabelView() {
		this("");
	}

	/**
	 * The text is stored both here and in the painter, because setOrientation builds the new
	 * painter from this field.
	 */
	public void setText(String text) {
		this.text = text;
		this.painter.setText(text);
	}

	public String getText() {
		return this.text;
	}

	public void setHorizontalAlignment(Alignment align) {
		this.painter.setHorizontalAlignment(align);
	}

	public void setVerticalAlignment(Alignment align) {
		this.painter.setVerticalAlignment(align);
	}

	/**
	 * Switching orientation replaces the painter. Only the text, both alignments and a zero margin
	 * carry over from the old one. Any other orientation leaves the current painter in place.
	 */
	public void setOrientation(Orientation orientation) {
		Alignment halign = this.painter.getHorizontalAlignment();
		Alignment valign = this.painter.getVerticalAlignment();
		switch (orientation) {
		case HORIZONTAL:
			this.painter = new TextPainter(this.text, halign, valign);
			this.painter.setMargin(0);
			break;
		case VERTICAL:
			this.painter = new Rotated90TextPainter(this.text);
			this.painter.setHorizontalAlignment(halign);
			this.painter.setVerticalAlignment(valign);
			this.painter.setMargin(0);
			break;
		default:
			break;
		}
	}

	@Override
	public Dimension getPreferredSize(AbstractGraphics g) {
		// The rendering hints are applied before the font metrics are taken, so the measured size
		// matches how the text is painted.
		Graphics2DFallback.strategy.setHints(g, this.paintStyle.getRenderingHints());
		FontMetrics fm = g.getFontMetrics(this.textStyle.getFont());
		return this.painter.getMinimumSize(fm);
	}

	@Override
	protected void paint(AbstractGraphics g) {
		ChartObjectsMap chartObjectsMap = this.getContainer().getChartObjectsMap();
		
		Rectangle2D bounds = this.getBounds();
		// The background shape and the mapped region use bounds one unit smaller in width and
		// height, while the text is drawn within getBounds().
		bounds.width -= 1;
		bounds.height -= 1;
		ShapePainter.paint(g, LabeledChartPaintTags.DEFAULT, this.getPaintMode(), bounds, this.getStyle());

		g.setRenderingHints(this.getPaintStyle().getRenderingHints());
		g.setColor(this.textStyle.getColor());
		g.setFont(this.textStyle.getFont());
		this.painter.paint(g, this.getBounds());
		
		// The map is updated after painting, with the reduced bounds, so that region is what is
		// recorded for this label.
		chartObjectsMap.mapChartObject(this, LabeledChartPaintTags.DEFAULT, bounds);
	}

	public TextStyle<E> getTextStyle() {
		return this.textStyle;
	}

	/**
	 * TEXT requests get the label's own text style, and every other type goes to the superclass.
	 */
	@Override
	public AbstractStyle getStyle(StyleType type) {
		if (type == StyleType.TEXT) {
			return this.textStyle;
		} else {
			return super.getStyle(type);
		}
	}

	@Override
	public List<?> getContainingObjects() {
		return null;
	}

	/**
	 * The label names itself as its parent.
	 */
	@Override
	public Object getParent() {
		return this;
	}

}
