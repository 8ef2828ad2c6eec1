package lt.selmera.chart.android.stubs.java.awt;

/**
 * An area in integer pixel coordinates: the top-left corner (x, y), a width and a height.
 */
public class Rectangle {

	public int x;

	public int y;

	public int width;

	public int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getMinX() {
		return x;
	}

	public double getMinY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}
}
