/*
 * Wheel events share the fields and accessors of MouseEvent and add no state of their own.
 */
package lt.selmera.chart.android.stubs.java.awt.event;

import lt.selmera.chart.android.stubs.java.awt.Component;

/**
 * A turn of the mouse wheel, id 507.
 */
public class MouseWheelEvent extends MouseEvent {

	private static final long serialVersionUID = 6459879390515399677L;

	public MouseWheelEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount,
			boolean popupTrigger) {
		// Every argument passes through unchanged; MouseEvent keeps neither when nor popupTrigger.
		super(source, id, when, modifiers, x, y, clickCount, popupTrigger);
	}
}
