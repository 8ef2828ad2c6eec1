package lt.selmera.chart.events;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;

/**
 * A touch on a chart view, carried as a mouse event with the AWT mouse id (501 pressed, 502
 * released, 503 moved, 506 dragged), no modifiers and one click. The component passes touch
 * events to the gesture and multitouch listeners instead of the mouse listeners.
 */
public class TouchEvent extends MouseEvent {

	private static final long serialVersionUID = -2430716412953306521L;

	public TouchEvent(Component source, int id, long when, int x, int y) {
		super(source, id, when, 0, x, y, 1, false);
	}
}
