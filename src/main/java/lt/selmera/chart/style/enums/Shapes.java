package lt.selmera.chart.style.enums;

import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * The shapes a series draws its points with. Each call of getShape gives a new shape, which the
 * caller places with setBounds.
 */
public enum Shapes {

	/** A rectangle filling the bounds. */
	BAR_SHAPE,
	/** An ellipse filling the bounds. */
	ELLIPSE_SHAPE,
	/** A line down the middle of the bounds with a whisker across its top and its bottom. */
	ERROR_BAR_SHAPE;

	public Shape2D getShape() {
		switch (this) {
		case ELLIPSE_SHAPE:
			return new EllipseShape();
		case ERROR_BAR_SHAPE:
			return new ErrorBarShape();
		default:
			return new BarShape();
		}
	}

	private static class BarShape extends Shape2D {
		private static final long serialVersionUID = 5317592302318262071L;

		protected void initShape() {
			shapeList.add(new Rectangle(bounds));
		}
	}

	private static class EllipseShape extends Shape2D {
		private static final long serialVersionUID = -2455101632512512768L;

		protected void initShape() {
			shapeList.add(new Elipse(bounds));
		}
	}

	private static class ErrorBarShape extends Shape2D {
		private static final long serialVersionUID = -8466394526541150474L;

		protected void initShape() {
			Rectangle2D b = bounds;
			double middle = b.x + b.width / 2;
			shapeList.add(new Line(middle, b.y, middle, b.y + b.height));
			shapeList.add(new Line(b.x, b.y, b.x + b.width, b.y));
			shapeList.add(new Line(b.x, b.y + b.height, b.x + b.width, b.y + b.height));
		}
	}
}
