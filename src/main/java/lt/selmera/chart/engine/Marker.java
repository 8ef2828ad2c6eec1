package lt.selmera.chart.engine;

import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A shape drawn at a data point. setLocation places it, prepare and draw paint it, reset clears
 * what was prepared for the point.
 */
public interface Marker extends StyleEditorEntity {

	/**
	 * Projects location and keeps the result as the point the marker is drawn at.
	 */
	void setLocation(Projector projector, GeneralPoint location);

	void prepare(AbstractGraphics g);

	void draw(AbstractGraphics g, SeriesPaintTags tags);

	void draw(AbstractGraphics g, SeriesPaintTags tags, Style style);

	void reset();

	/**
	 * Device bounds of the marker at its current location.
	 */
	Rectangle2D getBounds();

	PaintStyle<AbstractPaintTags> getPaintStyle();

	void setEntity(ChartEntity entity);

	void setTextAlignment(Alignment alignment, Alignment previewAlignment);
}
