package lt.selmera.chart.android.stubs.java.awt;

/**
 * A width and a height in whole pixels. Two dimensions are equal when both values are.
 */
public class Dimension {

	public int width;

	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public Dimension(Dimension d) {
		this(d.width, d.height);
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Fractional sizes are rounded up, so 2.1 by 3.0 becomes 3 by 3.
	 */
	public void setSize(double width, double height) {
		this.width = (int) Math.ceil(width);
		this.height = (int) Math.ceil(height);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Dimension)) {
			return false;
		}
		Dimension d = (Dimension) obj;
		return width == d.width && height == d.height;
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}
}
