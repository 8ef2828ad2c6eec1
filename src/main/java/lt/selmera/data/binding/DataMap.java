package lt.selmera.data.binding;

import lt.selmera.chart.models.DataColumnType;

/**
 * Data mapping object. This class describes data map from a source data column from some unspecified data source
 * to the model column. 
 */
public class DataMap {

	private String sourceColumn;
	private ColumnType dataType;
	private DataColumnType modelColumn;
	
	public String getSourceColumn() {
		return sourceColumn;
	}
	public void setSourceColumn(String sourceColumn) {
		this.sourceColumn = sourceColumn;
	}
	public ColumnType getDataType() {
		return dataType;
	}
	public void setDataType(ColumnType dataType) {
		this.dataType = dataType;
	}
	public DataColumnType getModelColumn() {
		return modelColumn;
	}
	public void setModelColumn(DataColumnType modelColumn) {
		this.modelColumn = modelColumn;
	}
	
}
