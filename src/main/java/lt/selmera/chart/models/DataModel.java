package lt.selmera.chart.models;

/**
 * Common part of {@link ArrayDataModel} and {@link MatrixDataModel}: listeners, address
 * dimensions, column overrides and the casts to the two views.
 */
public interface DataModel {

	void addListener(ChartDataModelListener listener);

	void removeListener(ChartDataModelListener listener);

	DataModelDimensions getAddressDimensions();

	/**
	 * Number of value slots (columns) that each point holds.
	 */
	int getValuesInPoint();

	/**
	 * Returns this model as an array model, or null when it has matrix dimensions.
	 */
	ArrayDataModel castToArray();

	/**
	 * Returns this model as a matrix model, or null when it has array dimensions.
	 */
	MatrixDataModel castToMatrix();

	void fireDataChanged(DataModelChangeEvent evt);

	void addColumn(DataColumnType columnType, DataModelColumn column);

	boolean hasColumn(DataColumnType type);

	void dispose();
}
