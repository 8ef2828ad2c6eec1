package lt.selmera.chart.android.stubs.java.awt;

/**
 * A location in integer pixel coordinates.
 */
public class Point {

	public int x;

	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
