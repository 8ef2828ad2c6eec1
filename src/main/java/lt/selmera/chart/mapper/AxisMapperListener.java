/*
 * Callback run with the AxisMapper whose value-to-position mapping has changed.
 */
package lt.selmera.chart.mapper;

public interface AxisMapperListener {

	void mappingChanged(AxisMapper mapper);
}
