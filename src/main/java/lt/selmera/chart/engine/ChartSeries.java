package lt.selmera.chart.engine;

/**
 * A chart object that shows a data series and has entries in the legend.
 */
public interface ChartSeries extends ChartObject, ChartEntity {

	void setName(String name);

	String getName();

	LegendEntry createLegendEntry();

	LegendEntry[] createLegendEntries();
}
