package lt.selmera.chart.plugins;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.models.DataColumnType;

/**
 * Fits the ranges of the chart's math axis mappers to its series before each paint: the x mappers
 * to the smallest and largest KEY, the y mappers to the smallest and largest VALUE of the series
 * drawn on them. The chart paints once off screen before the first adjustment, so that the series
 * have laid out what they draw.
 */
public class AutoAxisAdjuster extends AbstractChartPlugin<AbstractChart<?, ?>> {

	private static final long serialVersionUID = -3091436683813207760L;

	private static final Map<AbstractChart<?, ?>, AutoAxisAdjuster> installed = new WeakHashMap<AbstractChart<?, ?>, AutoAxisAdjuster>();

	private boolean adjusted;

	/**
	 * True when an AutoAxisAdjuster is installed in chart.
	 */
	public static boolean isEnabledForChart(AbstractChart<?, ?> chart) {
		synchronized (installed) {
			return installed.containsKey(chart);
		}
	}

	public boolean isReadjustNeeded() {
		return !adjusted;
	}

	@Override
	public void install(AbstractChart<?, ?> chart) {
		super.install(chart);
		synchronized (installed) {
			installed.put(chart, null);
		}
		adjusted = false;
	}

	@Override
	public void uninstall(AbstractChart<?, ?> chart) {
		synchronized (installed) {
			installed.remove(chart);
		}
		super.uninstall(chart);
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void adjustChart() {
		if (!(getChart() instanceof MultiSeriesChartBase)) {
			return;
		}
		Map<AxisMapper, double[]> ranges = new LinkedHashMap<AxisMapper, double[]>();
		for (ChartObject o : ((MultiSeriesChartBase<?, ?>) getChart()).getObjects()) {
			if (o instanceof AbstractChartSeries) {
				AbstractChartSeries<?, ?> s = (AbstractChartSeries<?, ?>) o;
				widen(ranges, s.getXMapper(), s.getMinValue(DataColumnType.KEY), s.getMaxValue(DataColumnType.KEY));
				widen(ranges, s.getYMapper(), s.getMinValue(DataColumnType.VALUE), s.getMaxValue(DataColumnType.VALUE));
			}
		}
		for (Map.Entry<AxisMapper, double[]> e : ranges.entrySet()) {
			double[] r = e.getValue();
			if (r[0] < r[1]) {
				((MathAxisMapper) e.getKey()).setRange(r[0], r[1]);
			}
		}
		adjusted = true;
	}

	private static void widen(Map<AxisMapper, double[]> ranges, AxisMapper mapper, Object min, Object max) {
		if (!(mapper instanceof MathAxisMapper) || !(min instanceof Number) || !(max instanceof Number)) {
			return;
		}
		double[] r = ranges.get(mapper);
		if (r == null) {
			r = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
			ranges.put(mapper, r);
		}
		r[0] = Math.min(r[0], ((Number) min).doubleValue());
		r[1] = Math.max(r[1], ((Number) max).doubleValue());
	}
}
