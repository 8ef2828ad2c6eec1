package lt.selmera.chart.engine;

/**
 * Adds behaviour to a chart of type C: installed with the chart's addPlugin, it may adjust the
 * chart before each paint and paint over it afterwards.
 */
public interface ChartPlugin<C extends Chart<?>> {

	void install(C chart);

	void uninstall(C chart);

	/**
	 * Called before the chart is painted.
	 */
	void adjustChart();

	/**
	 * Called after the chart is painted.
	 */
	void paint(AbstractGraphics g);
}
