package lt.selmera.chart.events;

/**
 * Receives the gestures (taps, long presses, flings) recognised on a chart view.
 */
public interface GestureListener {

	void gesture(GestureEvent event);
}
