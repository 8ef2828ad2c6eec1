package lt.selmera.chart.view;

import java.io.Serializable;

import lt.selmera.chart.engine.View;
import lt.selmera.chart.engine.ViewListener;

/**
 * A {@link ViewListener} whose methods do nothing, so that a listener overrides only the events it
 * needs.
 */
public class ViewListenerAdapter implements ViewListener, Serializable {

	private static final long serialVersionUID = 2412769154318457521L;

	public void viewActivated(View view) {
	}

	public void viewDeactivated(View view) {
	}

	public void viewInvalidated(View view) {
	}
}
