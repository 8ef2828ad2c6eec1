package lt.selmera.math;

/**
 * The cubic a + b*u + c*u^2 + d*u^3 of one spline segment, with u running from 0 to 1.
 */
public class Cubic {

	private final double a, b, c, d;

	public Cubic(double a, double b, double c, double d) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	public double eval(double u) {
		return ((d * u + c) * u + b) * u + a;
	}
}
