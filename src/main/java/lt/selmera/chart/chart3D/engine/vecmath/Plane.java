package lt.selmera.chart.chart3D.engine.vecmath;

import java.io.Serializable;

/**
 * Clip plane a*x + b*y + c*z + d = 0 in screen space. Points with a non-negative signed distance
 * are kept.
 */
public class Plane implements Serializable {

	private static final long serialVersionUID = 2405911766446040166L;

	public double a, b, c, d;

	public Plane(double a, double b, double c, double d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	public double distance(double x, double y, double z) {
		return a * x + b * y + c * z + d;
	}
}
