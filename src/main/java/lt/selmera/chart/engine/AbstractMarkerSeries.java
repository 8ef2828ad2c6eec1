package lt.selmera.chart.engine;

import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * A series whose markers the chart draws right after the series itself, on the same clipped
 * graphics.
 */
public abstract class AbstractMarkerSeries<E extends AbstractPaintTags> extends AbstractChartObject<E> {

	private static final long serialVersionUID = -1824760317734006148L;

	public abstract void drawMarkers(AbstractGraphics g);

	@Override
	public int getSortPosition() {
		return MARKER_SERIES_SORT_POSITION;
	}
}
