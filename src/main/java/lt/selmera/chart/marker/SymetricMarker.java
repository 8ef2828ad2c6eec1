package lt.selmera.chart.marker;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A marker whose shape is centred on its location and whose extent is given by one size.
 */
public interface SymetricMarker extends Marker {

	Rectangle2D getBounds();

	void draw(AbstractGraphics g, SeriesPaintTags tags, Style style);

	double getMarkerSize();

	void setMarkerSize(double markerSize);
}
