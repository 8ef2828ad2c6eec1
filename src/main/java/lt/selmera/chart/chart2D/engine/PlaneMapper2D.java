package lt.selmera.chart.chart2D.engine;

import java.io.Serializable;

import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;

/**
 * The plane of a 2D chart: the mapped x and y positions are the plane's own coordinates.
 */
public class PlaneMapper2D implements PlaneMapper, Serializable {

	private static final long serialVersionUID = -2841730588134203652L;

	public GeneralPoint map(double x, double y) {
		return new Point2D(x, y);
	}

	public GeneralPoint map(double x, double y, GeneralPoint reuse) {
		reuse.setX(x);
		reuse.setY(y);
		return reuse;
	}
}
