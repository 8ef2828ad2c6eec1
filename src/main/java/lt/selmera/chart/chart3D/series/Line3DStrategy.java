package lt.selmera.chart.chart3D.series;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Polygon3D;

/**
 * Draws a 3D line series as a ribbon: KEY on X, VALUE on Y and EXTENT on Z (the middle of the Z
 * axis when absent), each segment a band lineWidth deep along Z. The mapped points of the last
 * draw are kept for getLinePoint.
 */
public class Line3DStrategy implements Serializable {

	private static final long serialVersionUID = -1788850106286442449L;

	protected double lineWidth = 0.1;
	protected final List<Point3D> points = new ArrayList<Point3D>();

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void draw(AbstractGraphics g, Projector3D projector, ArrayDataModel model, AxisMapper xMapper,
			AxisMapper yMapper, AxisMapper zMapper, int selectionId) {
		points.clear();
		for (int i = 0; i < model.getPointCount(); i++) {
			Object key = model.getValueAt(DataColumnType.KEY, i);
			Object value = model.getValueAt(DataColumnType.VALUE, i);
			if (key == null || value == null) continue;
			Object extent = model.getValueAt(DataColumnType.EXTENT, i);
			points.add(new Point3D(xMapper.map(key), yMapper.map(value),
					zMapper != null && extent != null ? zMapper.map(extent) : 0.5));
		}
		double half = lineWidth / 2;
		for (int i = 1; i < points.size(); i++) {
			Point3D a = points.get(i - 1), b = points.get(i);
			Point3D[] corners = { new Point3D(a.x, a.y, a.z - half), new Point3D(b.x, b.y, b.z - half),
					new Point3D(b.x, b.y, b.z + half), new Point3D(a.x, a.y, a.z + half) };
			Polygon3D band = new Polygon3D();
			for (Point3D c : corners) {
				projector.project(c, c);
				band.addPoint(c);
			}
			band.setSelectionId(selectionId);
			g.fill(band);
		}
	}

	/**
	 * The point of the last drawn line at the given chart x, interpolated between the two
	 * neighbouring data points, with z the line's own; null outside the line's X range. The z
	 * argument is not needed to find it.
	 */
	public Point3D getLinePoint(double x, double z) {
		for (int i = 1; i < points.size(); i++) {
			Point3D a = points.get(i - 1), b = points.get(i);
			if (x >= Math.min(a.x, b.x) && x <= Math.max(a.x, b.x)) {
				double t = b.x == a.x ? 0 : (x - a.x) / (b.x - a.x);
				return new Point3D(x, a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
			}
		}
		return null;
	}
}
