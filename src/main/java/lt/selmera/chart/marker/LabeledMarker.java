package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.MarkerPaintTags;
import lt.selmera.chart.style.tags.MarkerTextPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A marker with a label: the nested marker is drawn at the location, and the data label of the
 * entity (its short description) in a box beside it. The label is measured centred on the
 * location (getBounds); a label layouter may then move it, and the moved bounds come back through
 * {@link LabeledMarkerConstraints}.
 */
public class LabeledMarker extends AbstractTextMarker {
	private static final long serialVersionUID = 6225402001521717062L;

	protected final Marker nestedMarker;

	private String text;

	/** Label bounds centred on the location, as measured by prepare. */
	private Rectangle2D labelBounds;

	/** Label bounds given by the layout, used for drawing when set. */
	private Rectangle2D placedBounds;

	public LabeledMarker(Marker nestedMarker) {
		super();
		this.nestedMarker = nestedMarker;
		this.painter = new TextPainter();
	}

	public Marker getNestedMarker() {
		return nestedMarker;
	}

	void setLabelBounds(Rectangle2D bounds) {
		placedBounds = new Rectangle2D(bounds);
	}

	@Override
	public void setLocation(Projector projector, GeneralPoint location) {
		super.setLocation(projector, location);
		nestedMarker.setLocation(projector, location);
	}

	@Override
	public void setEntity(ChartEntity entity) {
		nestedMarker.setEntity(entity);
		text = entity == null ? null : entity.getShortDescription();
	}

	@Override
	public void prepare(AbstractGraphics g) {
		nestedMarker.prepare(g);
		if (text == null) {
			labelBounds = null;
			return;
		}
		g.setFont(textStyle.getFont());
		painter.setText(text);
		Dimension size = painter.getMinimumSize(g);
		labelBounds = new Rectangle2D(projectedLocation.x - size.width / 2.0,
				projectedLocation.y - size.height / 2.0, size.width, size.height);
	}

	/**
	 * The measured label bounds, or the nested marker's bounds when there is no label.
	 */
	public Rectangle2D getBounds() {
		return labelBounds == null ? nestedMarker.getBounds() : new Rectangle2D(labelBounds);
	}

	public void draw(AbstractGraphics g, SeriesPaintTags tags, Style style) {
		if (!isVisible()) {
			return;
		}
		nestedMarker.draw(g, tags);
		Rectangle2D bounds = placedBounds != null ? placedBounds : labelBounds;
		if (bounds == null || text == null) {
			return;
		}
		ShapePainter.paint(g, MarkerPaintTags.DEFAULT, paintStyle.getPaintMode(), bounds, this.style);
		g.setColor(textStyle.getColor());
		g.setFont(textStyle.getFont());
		painter.setText(text);
		painter.paint(g, bounds);
		mapChartObject(MarkerTextPaintTags.DEFAULT, bounds);
	}

	@Override
	public void reset() {
		nestedMarker.reset();
		labelBounds = null;
		placedBounds = null;
	}
}
