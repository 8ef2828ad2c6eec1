package lt.selmera.chart.engine;

/**
 * Told when a view gets a real container (activated), loses it (deactivated), or needs a new
 * layout (invalidated).
 */
public interface ViewListener {

	void viewActivated(View view);

	void viewDeactivated(View view);

	void viewInvalidated(View view);
}
