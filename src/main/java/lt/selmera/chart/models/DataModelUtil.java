package lt.selmera.chart.models;

import java.util.ArrayList;

public class DataModelUtil {

	/**
	 * Exchanges the values of two columns of the model, then tells its listeners.
	 */
	public static void swapDataColumns(DataColumnType first, DataColumnType second, ChartDataModel model) {
		ArrayList<Object> values = model.data[first.ordinal()];
		model.data[first.ordinal()] = model.data[second.ordinal()];
		model.data[second.ordinal()] = values;
		model.fireDataChanged(new DataModelChangeEvent(model, DataModelChangeEvent.DataModelEvent.CHANGED));
	}
}
