package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.MarkerPaintTags;
import lt.selmera.chart.style.tags.MarkerTextPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.RoundRectangle2D;

/**
 * Tool tip marker: the description of the entity (its hint, or its data label when it has none)
 * in a rounded balloon above and to the right of the location, with a tail pointing at it.
 */
public class BaloonLabelMarker extends AbstractTextMarker {
	private static final long serialVersionUID = -2207403327924839146L;

	/** Distance in pixels from the location to the balloon, and size of the tail's base. */
	private static final int OFFSET = 10;

	private String text;

	/** The balloon, set by prepare and cleared by reset. */
	private Rectangle2D balloon;

	public BaloonLabelMarker() {
		super();
		this.painter = new TextPainter();
	}

	@Override
	public void setEntity(ChartEntity entity) {
		if (entity == null) {
			text = null;
		} else {
			text = entity.getDescription();
			if (text == null) {
				text = entity.getShortDescription();
			}
		}
	}

	@Override
	public void prepare(AbstractGraphics g) {
		if (text == null) {
			balloon = null;
			return;
		}
		g.setFont(textStyle.getFont());
		painter.setText(text);
		Dimension size = painter.getMinimumSize(g);
		balloon = new Rectangle2D(projectedLocation.x + OFFSET, projectedLocation.y - OFFSET - size.height,
				size.width, size.height);
	}

	/**
	 * The balloon and the location it points at; an empty rectangle at the location before
	 * prepare.
	 */
	public Rectangle2D getBounds() {
		Rectangle2D bounds = new Rectangle2D(projectedLocation.x, projectedLocation.y, 0, 0);
		if (balloon != null) {
			bounds.add(balloon);
		}
		return bounds;
	}

	public void draw(AbstractGraphics g, SeriesPaintTags tags, Style style) {
		if (!isVisible() || balloon == null) {
			return;
		}
		Polygon2D tail = new Polygon2D();
		tail.addPoint(projectedLocation.x, projectedLocation.y);
		tail.addPoint(balloon.x + OFFSET, balloon.y + balloon.height);
		tail.addPoint(balloon.x, balloon.y + balloon.height - OFFSET);
		tail.close();
		RoundRectangle2D shape = new RoundRectangle2D(balloon, OFFSET, OFFSET);
		ShapePainter.paint(g, MarkerPaintTags.DEFAULT, paintStyle.getPaintMode(), tail, this.style);
		ShapePainter.paint(g, MarkerPaintTags.DEFAULT, paintStyle.getPaintMode(), shape, this.style);
		g.setColor(textStyle.getColor());
		g.setFont(textStyle.getFont());
		painter.setText(text);
		painter.paint(g, balloon);
		mapChartObject(MarkerTextPaintTags.DEFAULT, shape);
	}

	@Override
	public void reset() {
		balloon = null;
	}
}
