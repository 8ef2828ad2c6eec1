package lt.selmera.chart.chart2D.series;

/**
 * How a line series joins its points; set with LineSeries.setStrategy and kept as the series'
 * "strategy" style object. Without one the points are joined by lines.
 */
public enum LineStrategies {
	/** Points only: no connecting line and no area, just the markers. */
	SCATTER_STRATEGY
}
