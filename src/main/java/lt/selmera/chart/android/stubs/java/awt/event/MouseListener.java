package lt.selmera.chart.android.stubs.java.awt.event;

import java.util.EventListener;

/**
 * Receives presses, releases and clicks of a pointer on a component, and its entering and leaving
 * the component.
 */
public interface MouseListener extends EventListener {

	void mouseClicked(MouseEvent e);

	void mousePressed(MouseEvent e);

	void mouseReleased(MouseEvent e);

	void mouseEntered(MouseEvent e);

	void mouseExited(MouseEvent e);
}
