package lt.selmera.chart.android.stubs.java.awt.event;

import java.util.EventListener;

/**
 * Receives turns of a mouse wheel over a component.
 */
public interface MouseWheelListener extends EventListener {

	void mouseWheelMoved(MouseWheelEvent e);
}
