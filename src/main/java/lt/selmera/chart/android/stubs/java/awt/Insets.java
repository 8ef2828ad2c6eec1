package lt.selmera.chart.android.stubs.java.awt;

/**
 * The space kept free on each side of a container, in pixels.
 */
public class Insets {

	public int top;

	public int left;

	public int bottom;

	public int right;

	public Insets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
