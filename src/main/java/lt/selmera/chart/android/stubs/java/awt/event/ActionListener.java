/*
 * Declares one callback, actionPerformed, taking the ActionEvent to handle.
 */
package lt.selmera.chart.android.stubs.java.awt.event;

import java.util.EventListener;

/**
 * Receives action events.
 */
public interface ActionListener extends EventListener {

	void actionPerformed(ActionEvent e);
}
