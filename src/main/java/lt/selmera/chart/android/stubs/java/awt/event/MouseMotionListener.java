package lt.selmera.chart.android.stubs.java.awt.event;

import java.util.EventListener;

/**
 * Receives pointer moves over a component, with a button held (dragged) or without (moved).
 */
public interface MouseMotionListener extends EventListener {

	void mouseDragged(MouseEvent e);

	void mouseMoved(MouseEvent e);
}
