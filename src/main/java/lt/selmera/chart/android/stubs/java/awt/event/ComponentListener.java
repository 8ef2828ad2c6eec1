package lt.selmera.chart.android.stubs.java.awt.event;

import java.util.EventListener;

/**
 * Receives the resizing of a component.
 */
public interface ComponentListener extends EventListener {

	void componentResized(ComponentEvent e);
}
