package lt.selmera.chart.marker;

import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.MarkerConstraints;

/**
 * Places the labels of all markers of a chart before they are drawn. Each row of constraints
 * belongs to one marker; a label's bounds are carried by a {@link LabeledMarkerConstraints}, and
 * a constraint set to null is not drawn.
 */
public interface LabelLayouter {

	void layout(Chart chart, MarkerConstraints[][] constraints);
}
