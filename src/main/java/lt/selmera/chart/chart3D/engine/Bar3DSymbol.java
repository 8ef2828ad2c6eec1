package lt.selmera.chart.chart3D.engine;

import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.math.geom.Point2D;

/**
 * Legend picture of a 3D bar: the front face with the top and right faces drawn in oblique
 * view, the depth being a quarter of the smaller side of the bounds.
 */
public class Bar3DSymbol extends Shape2D {

	private static final long serialVersionUID = -3145536470467442315L;

	@Override
	protected void initShape() {
		double x = bounds.x, y = bounds.y, w = bounds.width, h = bounds.height;
		double d = Math.min(w, h) / 4;
		shapeList.add(polygon(x, y + d, x + w - d, y + d, x + w - d, y + h, x, y + h));
		shapeList.add(polygon(x, y + d, x + d, y, x + w, y, x + w - d, y + d));
		shapeList.add(polygon(x + w - d, y + d, x + w, y, x + w, y + h - d, x + w - d, y + h));
	}

	private Polygon polygon(double... xy) {
		Polygon p = new Polygon();
		for (int i = 0; i < xy.length; i += 2)
			p.addPoint(new Point2D(xy[i], xy[i + 1]));
		return p;
	}
}
