/*
 * Adapts the Android Matrix to the AWT-style affine transform constructor and the rotation methods
 * that chart code calls.
 */
package lt.selmera.chart.android.stubs.java.awt.geom;

import android.graphics.Matrix;

public class AffineTransform extends Matrix {
	/**
	 * Places the arguments, given in AWT column order, into the row-major 3x3 array that Matrix
	 * uses, with the bottom row fixed at 0, 0, 1.
	 */
	public AffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
		float[] m = new float[9];
		m[0] = (float)m00;
		m[1] = (float)m01;
		m[2] = (float)m02;

		m[3] = (float)m10;
		m[4] = (float)m11;
		m[5] = (float)m12;

		m[6] = 0;
		m[7] = 0;
		m[8] = 1;

		setValues(m);
	}
	
	public AffineTransform() {
		reset();
	}

	public void setToRotation(double theta) {
		// Converts radians to the degrees that setRotate expects.
		setRotate((float)Math.toDegrees(theta));
	}

	public void setToRotation(double theta, double x, double y) {
		setRotate((float)theta, (float)x, (float)y);
	}
	
	public static AffineTransform getRotateInstance(double theta, double x, double y) { 
	  AffineTransform at = new AffineTransform(); 
	  at.setToRotation(theta, x, y); 
	  return at; 
	}
}
