package lt.selmera.chart.android.stubs.java.awt.geom;

/**
 * A rectangle with a top-left corner (x, y), a width and a height. Rectangle2D.Double holds them.
 */
public abstract class Rectangle2D {

	protected Rectangle2D() {
	}

	public abstract double getWidth();

	public static class Double extends Rectangle2D {

		public double x;

		public double y;

		public double width;

		public double height;

		public Double(double x, double y, double w, double h) {
			this.x = x;
			this.y = y;
			this.width = w;
			this.height = h;
		}

		@Override
		public double getWidth() {
			return width;
		}
	}
}
