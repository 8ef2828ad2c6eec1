package lt.selmera.chart.android.stubs.java.awt;

import java.util.EventObject;

/**
 * Root of the event classes. The id tells the kind of event, using the AWT numbers, e.g. 101
 * component resized, 500 to 507 mouse events and 1001 action performed.
 */
public abstract class AWTEvent extends EventObject {

	private static final long serialVersionUID = -1825314779160409405L;

	protected int id;

	public AWTEvent(Object source, int id) {
		super(source);
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
