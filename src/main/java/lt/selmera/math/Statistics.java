package lt.selmera.math;

import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;

/**
 * Statistics over one column of an array model. Values that are not numbers are skipped; with no
 * numbers the result is NaN. Variance and stdev are the sample ones (divided by n - 1), NaN for
 * fewer than two numbers.
 */
public final class Statistics {

	private Statistics() {
	}

	public static Double mean(ArrayDataModel model, DataColumnType column) {
		double sum = 0;
		int n = 0;
		for (int i = 0; i < model.getPointCount(); i++) {
			Object o = model.getValueAt(column, i);
			if (o instanceof Number) {
				sum += ((Number) o).doubleValue();
				n++;
			}
		}
		return n == 0 ? Double.NaN : sum / n;
	}

	public static Double variance(ArrayDataModel model, DataColumnType column) {
		double mean = mean(model, column);
		double sum = 0;
		int n = 0;
		for (int i = 0; i < model.getPointCount(); i++) {
			Object o = model.getValueAt(column, i);
			if (o instanceof Number) {
				double d = ((Number) o).doubleValue() - mean;
				sum += d * d;
				n++;
			}
		}
		return n < 2 ? Double.NaN : sum / (n - 1);
	}

	public static Double stdev(ArrayDataModel model, DataColumnType column) {
		return Math.sqrt(variance(model, column));
	}
}
