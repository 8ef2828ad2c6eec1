/*
 * Maps chart coordinates to 3D points. The two-coordinate calls put the point on the z = 0 plane
 * and the three-coordinate calls keep the given z. The reuse variants overwrite the supplied point
 * and return it instead of allocating.
 */
package lt.selmera.chart.chart3D.engine;

import java.io.Serializable;

import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point3D;

public class PlaneMapper3D implements PlaneMapper, Serializable {

	private static final long serialVersionUID = 9143595264474342291L;

	@Override
	public GeneralPoint map(double x, double y) {
		return new Point3D(x, y, 0);
	}

	@Override
	public GeneralPoint map(double x, double y, GeneralPoint reuse) {
		// The reuse point must be a Point3D; any other GeneralPoint fails this cast with a
		// ClassCastException.
		Point3D target = (Point3D) reuse;
		target.x = x;
		target.y = y;
		target.z = 0;
		return reuse;
	}

	public GeneralPoint map(double x, double y, double z) {
		return new Point3D(x, y, z);
	}

	public GeneralPoint map(double x, double y, double z, GeneralPoint reuse) {
		Point3D target = (Point3D) reuse;
		target.x = x;
		target.y = y;
		target.z = z;
		return reuse;
	}
}
