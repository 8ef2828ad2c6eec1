package lt.selmera.chart.spc.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.spc.DataFormatException;

/**
 * Box-whisker statistics of grouped data. Each row of the input has a KEY (the group label) and a
 * VALUE holding the group's list of numbers. For each group with numbers one row {KEY, VALUE,
 * EXTENT} is added to each output model: the box from the first to the third quartile, the median
 * (VALUE only), the bottom whisker from the minimum to the first quartile and the top whisker
 * from the third quartile to the maximum. Quartiles interpolate linearly between the sorted
 * values at position (n - 1) * p.
 */
public class BoxWhiskerValuesCalculator {

	private static final DataColumnType[] KEY_VALUE_EXTENT = { DataColumnType.KEY, DataColumnType.VALUE,
			DataColumnType.EXTENT };
	private static final DataColumnType[] KEY_VALUE = { DataColumnType.KEY, DataColumnType.VALUE };

	/**
	 * @param xVals receives every group's label as text, in row order, groups without numbers included
	 */
	public void getModels(List<String> xVals, ChartDataModel boxData, ChartDataModel medianData,
			ChartDataModel bottomWhiskerData, ChartDataModel topWhiskerData, ChartDataModel data)
			throws DataFormatException {
		int rows = data.getPointCount();
		for (int i = 0; i < rows; i++) {
			Object key = data.getValueAt(DataColumnType.KEY, i);
			Object values = data.getValueAt(DataColumnType.VALUE, i);
			if (!(values instanceof Collection)) {
				throw new DataFormatException("The values of " + key + " are not a list of numbers.");
			}
			List<Double> sorted = new ArrayList<Double>();
			for (Object v : (Collection<?>) values) {
				if (!(v instanceof Number)) {
					throw new DataFormatException("The value " + v + " of " + key + " is not a number.");
				}
				sorted.add(((Number) v).doubleValue());
			}
			String label = String.valueOf(key);
			xVals.add(label);
			if (sorted.isEmpty()) continue;
			Collections.sort(sorted);
			double q1 = quantile(sorted, 0.25), median = quantile(sorted, 0.5), q3 = quantile(sorted, 0.75);
			boxData.add(KEY_VALUE_EXTENT, new Object[] { label, q1, q3 });
			medianData.add(KEY_VALUE, new Object[] { label, median });
			bottomWhiskerData.add(KEY_VALUE_EXTENT, new Object[] { label, sorted.get(0), q1 });
			topWhiskerData.add(KEY_VALUE_EXTENT, new Object[] { label, q3, sorted.get(sorted.size() - 1) });
		}
	}

	/**
	 * The p-quantile of sorted, non-empty values.
	 */
	static double quantile(List<Double> sorted, double p) {
		double h = (sorted.size() - 1) * p;
		int lo = (int) Math.floor(h);
		int hi = Math.min(lo + 1, sorted.size() - 1);
		return sorted.get(lo) + (h - lo) * (sorted.get(hi) - sorted.get(lo));
	}
}
