/*
 * Compares doubles with an absolute tolerance, EPSILON by default or a given eps. "Greater" and
 * "less" require a difference larger than the tolerance, and the "or equal" forms combine that
 * with the tolerant equality test.
 */
package lt.selmera.chart.util;

/**
 * Compares two double values which are accurate within the <b>EPSILON</b> value
 * 
 * 
 * 
 */
public final class DoubleComparator {
	public static final double EPSILON = 0.00001;

	private DoubleComparator() {
		super();
	}

	public static boolean equals(double d1, double d2) {		
		return equals(d1, d2, EPSILON);		
	}

	public static boolean equals(double d1, double d2, double eps) {
		// The d1 == d2 test makes equal infinities compare as equal, because their difference is
		// NaN and would fail the tolerance check.
		return d1 == d2 || Math.abs(d1 - d2) < eps;	
	}
	
	public static boolean greaterThan(double d1, double d2) {
		return greaterThan(d1, d2, EPSILON);	
	}
	
	
	public static boolean lessThan(double d1, double d2) {
		return lessThan(d1, d2, EPSILON);
	}	
	
	
	public static boolean lessOrEqual(double d1, double d2) {
		return lessOrEqual(d1, d2, EPSILON);
	}
	
	public static boolean lessOrEqual(double d1, double d2, double eps) {
		// Compares by lessThan first, then by equality within eps.
		return lessThan(d1, d2, eps) || equals(d1, d2, eps);		
	}
	
	public static boolean greaterOrEqual(double d1, double d2) {
		return greaterOrEqual(d1, d2, EPSILON);
	}
	
	public static boolean greaterOrEqual(double d1, double d2, double eps) {
		return greaterThan(d1, d2, eps) || equals(d1, d2, eps);				
	}	
	
	public static boolean greaterThan(double d1, double d2, double eps) {
			// Needs a margin beyond eps. For example, with eps 0.00001, 1.00002 against 1 is true,
			// while 1.000005 against 1 is false but counts as equal.
			return (d1 - d2) > eps;
	}
	
	public static boolean lessThan(double d1, double d2, double eps) {
			return (d2 - d1) > eps;
	}
	
	
}
