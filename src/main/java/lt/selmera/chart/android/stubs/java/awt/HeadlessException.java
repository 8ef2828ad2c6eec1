package lt.selmera.chart.android.stubs.java.awt;

/**
 * Thrown when an image or display resource the call needs cannot be had.
 */
public class HeadlessException extends UnsupportedOperationException {

	private static final long serialVersionUID = 167183644944358563L;

	public HeadlessException() {
	}
}
