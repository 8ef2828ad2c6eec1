/*
 * Carries an action command string, a timestamp and a modifier mask from an event source, giving
 * the AWT action event shape on top of the local AWTEvent base.
 */
package lt.selmera.chart.android.stubs.java.awt.event;

import lt.selmera.chart.android.stubs.java.awt.AWTEvent;

public class ActionEvent extends AWTEvent {
	/**
   * Constant indicating that an action has been performed on a component. 
	 */
	public static final int ACTION_PERFORMED = 1001;

	private static final long serialVersionUID = -1345842121476689241L;

	protected String actionCommand;

	protected long   when;

	protected int    modifiers;

	/**
	 * Sets the modifiers to 0 and, through the next constructor, the timestamp to 0.
	 */
	public ActionEvent(Object source, int id, String actionCommand) {
		this(source, id, actionCommand, 0);
	}

	public ActionEvent(Object source, int id, String actionCommand, int modifiers) {
		this(source, id, actionCommand, 0L, modifiers);
	}

	/**
	 * The source and id go to the AWTEvent base.
	 */
	public ActionEvent(Object source, int id, String actionCommand, long when, int modifiers) {
		super(source, id);
		this.actionCommand = actionCommand;
		this.when = when;
		this.modifiers = modifiers;
	}
	
	public String getActionCommand() {
		return actionCommand;
	}

	public long getWhen() {
		return when;
	}

	public int getModifiers() {
		return modifiers;
	}
}
