/*
 * Listener added to a data model with addListener; modelChanged receives the change events that
 * the model fires.
 */
package lt.selmera.chart.models;

public interface ChartDataModelListener {

	void modelChanged(DataModelChangeEvent event);
}
