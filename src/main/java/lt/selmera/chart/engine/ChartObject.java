package lt.selmera.chart.engine;

import lt.selmera.chart.style.Style;

/**
 * A part of a chart's content, such as a series, axis or grid. The chart lays its objects out and
 * draws them in ascending sort position.
 */
public interface ChartObject {

	void setChart(Chart chart);

	Chart<? extends Projector> getChart();

	Style getStyle();

	int getSortPosition();

	void layout(AbstractGraphics g);

	void draw(AbstractGraphics g);

	void dispose();
}
