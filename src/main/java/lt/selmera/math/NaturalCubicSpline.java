package lt.selmera.math;

import lt.selmera.math.geom.Point2D;

public class NaturalCubicSpline {

	private Point2D[] xy;
	
	/**
	 * n is the number of segments, and x needs n+1 knot values. The tridiagonal system is solved
	 * by forward elimination (gamma, delta) and back substitution; gamma[0] = 0.5 and gamma[1] =
	 * 1/3.5.
	 */
	Cubic[] calcNaturalCubic(int n, double[] x) {
		double[] gamma = new double[n + 1];
		double[] delta = new double[n + 1];
		double[] D = new double[n + 1];
		int i;
		/*
		 * We solve the equation [2 1 ] [D[0]] [3(x[1] - x[0]) ] |1 4 1 | |D[1]|
		 * |3(x[2] - x[0]) | | 1 4 1 | | . | = | . | | ..... | | . | | . | | 1 4
		 * 1| | . | |3(x[n] - x[n-2])| [ 1 2] [D[n]] [3(x[n] - x[n-1]) ]
		 * 
		 * by using row operations to convert the matrix to upper triangular and
		 * then back sustitution. The D[i] are the derivatives at the knots.
		 */

		gamma[0] = 1.0 / 2.0;
		for (i = 1; i < n; i++) {
			gamma[i] = 1 / (4 - gamma[i - 1]);
		}
		gamma[n] = 1 / (2 - gamma[n - 1]);

		delta[0] = 3 * (x[1] - x[0]) * gamma[0];
		for (i = 1; i < n; i++) {
			delta[i] = (3 * (x[i + 1] - x[i - 1]) - delta[i - 1]) * gamma[i];
		}
		delta[n] = (3 * (x[n] - x[n - 1]) - delta[n - 1]) * gamma[n];

		D[n] = delta[n];
		for (i = n - 1; i >= 0; i--) {
			D[i] = delta[i] - gamma[i] * D[i + 1];
		}

		/*
		 * now compute the coefficients of the cubics
		 */
		Cubic[] cubics = new Cubic[n];
		for (i = 0; i < n; i++) {
			cubics[i] = new Cubic(x[i], D[i], 3 * (x[i + 1] - x[i]) - 2 * D[i] - D[i + 1], 2
					* (x[i] - x[i + 1]) + D[i] + D[i + 1]);
		}
		return cubics;
	}

	/**
	 * x and y are splined separately against the knot index. Fewer than two points leave the
	 * previous lines untouched. Example: count 3 and resolution 10 give 21 points; each segment
	 * adds only its points after u = 0, so shared knots appear once.
	 */
	public void setData(double[] x, double[] y, int count, int resolution) {
		if (count >= 2) {
			Cubic[] x2 = calcNaturalCubic(count - 1, x);
			Cubic[] y2 = calcNaturalCubic(count - 1, y);

			// very crude technique - just break each segment up into steps
			// lines
			xy = new Point2D[(count - 1) * resolution + 1];

			int index = 0;
			xy[index++] = new Point2D(x2[0].eval(0), y2[0].eval(0));

			for (int i = 0; i < x2.length; i++) {
				for (int j = 1; j <= resolution; j++) {
					double u = (double) j / resolution;

					xy[index++] = new Point2D(x2[i].eval(u), y2[i].eval(u));
				}
			}
		}
	}
	
	public Point2D[] getLines() {
		return xy;
	}

}
