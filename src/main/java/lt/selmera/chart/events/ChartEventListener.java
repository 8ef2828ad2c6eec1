/*
 * Receives chart events through one callback that takes any AbstractEvent.
 */
package lt.selmera.chart.events;

public interface ChartEventListener {

	void fireEvent(AbstractEvent abstractEvent);
}
