package lt.selmera.chart.android.stubs.java.awt.event;

import lt.selmera.chart.android.stubs.java.awt.AWTEvent;
import lt.selmera.chart.android.stubs.java.awt.Component;

/**
 * An event that happens to a component, e.g. id 101 when it is resized. Mouse events are component
 * events too.
 */
public class ComponentEvent extends AWTEvent {

	private static final long serialVersionUID = 8101406823902992965L;

	public ComponentEvent(Component source, int id) {
		super(source, id);
	}
}
