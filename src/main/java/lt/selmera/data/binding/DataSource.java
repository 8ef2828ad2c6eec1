package lt.selmera.data.binding;

import java.util.List;

import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;

/**
 * Source of chart data: fills a model with the records it reads, as a binding maps them.
 */
public abstract class DataSource {

	/**
	 * Replaces the model's data with the source's records, mapped as the binding says.
	 */
	public abstract void updateDataModel(DataBinding dataBinding, DataModel model);

	/**
	 * The model column of each mapping, in the mappings' order.
	 */
	protected DataColumnType[] generateColumnTypesFromMappings(List<DataMap> mappings) {
		DataColumnType[] columns = new DataColumnType[mappings.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = mappings.get(i).getModelColumn();
		return columns;
	}
}
