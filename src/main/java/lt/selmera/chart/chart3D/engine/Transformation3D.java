package lt.selmera.chart.chart3D.engine;

import java.io.Serializable;

import lt.selmera.chart.chart3D.engine.vecmath.Matrix4x4;
import lt.selmera.math.geom.Point3D;

/**
 * Affine transformation of model points about an origin, as Shape3D applies it before projection.
 */
public class Transformation3D implements Serializable {

	private static final long serialVersionUID = -4518216345427771049L;

	private final Matrix4x4 matrix;

	public Transformation3D(Matrix4x4 matrix) {
		this.matrix = matrix;
	}

	/**
	 * Moves the origin to (0, 0, 0), applies the matrix and moves back, writing into the point.
	 */
	public void transformInplace(Point3D pt, double originX, double originY, double originZ) {
		pt.set(pt.x - originX, pt.y - originY, pt.z - originZ);
		Matrix4x4.mulInplace(matrix, pt);
		pt.set(pt.x + originX, pt.y + originY, pt.z + originZ);
	}
}
