package lt.selmera.chart.models;

/**
 * A data model whose points are addressed by one index.
 */
public interface ArrayDataModel extends DataModel {

	int getPointCount();

	Object getValueAt(DataColumnType valType, int index);

	void setValueAt(DataColumnType valType, int index, Object value);
}
