package lt.selmera.chart.chart3D.engine.vecmath;

import java.io.Serializable;

import lt.selmera.math.geom.Point3D;

/**
 * 4x4 matrix of an affine transformation, row-major, acting on column vectors: the translation
 * is in column 3, and get()[r][c] is row r, column c.
 */
public class Matrix4x4 implements Serializable {

	private static final long serialVersionUID = 1986476306264870384L;

	private final double[][] m = new double[4][4];

	private Matrix4x4() {
	}

	public Matrix4x4(Matrix4x4 src) {
		for (int r = 0; r < 4; r++)
			System.arraycopy(src.m[r], 0, m[r], 0, 4);
	}

	/**
	 * The live array: writing into it changes this matrix.
	 */
	public double[][] get() {
		return m;
	}

	public static Matrix4x4 unitMatrix() {
		Matrix4x4 u = new Matrix4x4();
		for (int i = 0; i < 4; i++)
			u.m[i][i] = 1;
		return u;
	}

	public static Matrix4x4 translationMatrix(Point3D t) {
		Matrix4x4 r = unitMatrix();
		r.m[0][3] = t.x;
		r.m[1][3] = t.y;
		r.m[2][3] = t.z;
		return r;
	}

	public static Matrix4x4 scaleMatrix(Point3D s) {
		Matrix4x4 r = unitMatrix();
		r.m[0][0] = s.x;
		r.m[1][1] = s.y;
		r.m[2][2] = s.z;
		return r;
	}

	public static Matrix4x4 rotationAboutX(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		Matrix4x4 r = unitMatrix();
		r.m[1][1] = c;
		r.m[1][2] = -s;
		r.m[2][1] = s;
		r.m[2][2] = c;
		return r;
	}

	public static Matrix4x4 rotationAboutY(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		Matrix4x4 r = unitMatrix();
		r.m[0][0] = c;
		r.m[0][2] = s;
		r.m[2][0] = -s;
		r.m[2][2] = c;
		return r;
	}

	public static Matrix4x4 rotationAboutZ(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		Matrix4x4 r = unitMatrix();
		r.m[0][0] = c;
		r.m[0][1] = -s;
		r.m[1][0] = s;
		r.m[1][1] = c;
		return r;
	}

	/**
	 * Mirror image across the Y axis: x changes sign.
	 */
	public static Matrix4x4 flipAboutY() {
		Matrix4x4 r = unitMatrix();
		r.m[0][0] = -1;
		return r;
	}

	/**
	 * target = left * target, so the transformation of left is applied after that of target.
	 */
	public static void mulInplace(Matrix4x4 left, Matrix4x4 target) {
		double[][] res = new double[4][4];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) {
				double sum = 0;
				for (int k = 0; k < 4; k++)
					sum += left.m[r][k] * target.m[k][c];
				res[r][c] = sum;
			}
		for (int r = 0; r < 4; r++)
			System.arraycopy(res[r], 0, target.m[r], 0, 4);
	}

	/**
	 * Transforms the point (as x, y, z, 1) and writes the result into it.
	 */
	public static void mulInplace(Matrix4x4 mat, Point3D p) {
		double[][] a = mat.m;
		double x = a[0][0] * p.x + a[0][1] * p.y + a[0][2] * p.z + a[0][3];
		double y = a[1][0] * p.x + a[1][1] * p.y + a[1][2] * p.z + a[1][3];
		double z = a[2][0] * p.x + a[2][1] * p.y + a[2][2] * p.z + a[2][3];
		p.set(x, y, z);
	}

	/**
	 * Gauss-Jordan elimination with partial pivoting; this matrix is left unchanged.
	 */
	public Matrix4x4 inverse() {
		double[][] a = new double[4][8];
		for (int r = 0; r < 4; r++) {
			System.arraycopy(m[r], 0, a[r], 0, 4);
			a[r][4 + r] = 1;
		}
		for (int col = 0; col < 4; col++) {
			int pivot = col;
			for (int r = col + 1; r < 4; r++)
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
					pivot = r;
			double[] tmp = a[col];
			a[col] = a[pivot];
			a[pivot] = tmp;
			double p = a[col][col];
			for (int c = 0; c < 8; c++)
				a[col][c] /= p;
			for (int r = 0; r < 4; r++) {
				if (r == col) continue;
				double f = a[r][col];
				if (f == 0) continue;
				for (int c = 0; c < 8; c++)
					a[r][c] -= f * a[col][c];
			}
		}
		Matrix4x4 inv = new Matrix4x4();
		for (int r = 0; r < 4; r++)
			System.arraycopy(a[r], 4, inv.m[r], 0, 4);
		return inv;
	}
}
