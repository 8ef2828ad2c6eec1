package lt.selmera.chart.chart2D.engine;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.geom.AffineTransform;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Transformation is a util class for affine transformations.
 */
public class Transformation implements Cloneable, Serializable {

	private static final long	serialVersionUID	= 576587829158181641L;

	/** Matrix that represents affine transformations. */
	protected double[]			matrix;

	/**
	 * All shown constructors set this to 2.
	 */
	protected int				dimension;

	private Point2D				tempPoint1;
	private Point2D				tempPoint2;

	/**
	 * Default constructor of the class. Matrix of the transformation will have dimension 3x3. <br>
	 * <br>
	 * The matrix structure will look like: <br>
	 * <br>
	 * 1 0 0 <br>
	 * 0 1 0 <br>
	 * 0 0 1 <br>
	 * <br>
	 * In order to coinside with the Graphics2D structure.
	 */
	public Transformation() {
		// The matrix is 3x3 in row order: x' = m[0]x + m[1]y + m[2] and y' = m[3]x + m[4]y + m[5].
		matrix = new double[9];
		matrix[0] = 1; // xScale
		matrix[4] = 1; // yScale
		matrix[8] = 1; // consistance index
		dimension = 2;
	}

	/**
	 * Principle constructor of the class. Matrix of the transformation will have dimension 3x3. <br>
	 * <br>
	 * The matrix structure will look like: <br>
	 * <br>
	 * cos(fi) -sin(fi) 0 <br>
	 * sin(fi) cos(fi) 0 <br>
	 * 0 0 1 <br>
	 * <br>
	 * In order to coinside with the Graphics2D structure.
	 * 
	 * @param fi
	 */
	public Transformation(double fi) {
		matrix = new double[9];
		// For fi = pi/2, (1, 0) maps to (0, 1): counterclockwise when y points up.
		matrix[0] = StrictMath.cos(fi);
		matrix[1] = -StrictMath.sin(fi);
		matrix[3] = StrictMath.sin(fi);
		matrix[4] = StrictMath.cos(fi);
		matrix[8] = 1; // consistance index
		dimension = 2;
	}

	/**
	 * Principle constructor of the class. Generates a matrix with dimension 3x3.
	 */
	public Transformation(double xScale, double xShear, double yShear, double yScale, double xShift, double yShift) {
		matrix = new double[9];

		matrix[0] = xScale;
		// xShear sits in the y' row and yShear in the x' row, so each one scales the other axis
		// into its own.
		matrix[3] = xShear;
		matrix[1] = yShear;
		matrix[4] = yScale;

		matrix[2] = xShift;
		matrix[5] = yShift;
		matrix[8] = 1;
		dimension = 2;
	}

	/**
	 * Getter method for dimension of the transformation.
	 * 
	 * @return dimension of the matrix
	 */
	int getDimension() {
		return dimension;
	}

	/**
	 * To change the coordinates of the given point by matrix. Affine algorithm: x1 = Sx * x0 + Shx * y0 + Tx y1 = Shy * x0 + Sy * y0 + Ty
	 * 
	 * Sx represents xScale Shx represents xShear Shy represents yShear Sy represents yScale Tx represents xShift Ty represents yShift
	 * 
	 * @param point
	 *            given point to be transformed
	 * @return resulting coordinates of the point
	 */
	public Point2D transform(final Point2D point, double origX, double origY) {
		Point2D p = new Point2D(point);
		transformInplace(p, origX, origY);
		return p;
	}

	/**
	 * Transforms the given point in place around the origin {@code [origX, origY]}.
	 */
	public void transformInplace(Point2D p, double origX, double origY) {
		// Moves the origin to (origX, origY), applies the matrix, then moves back. A pi/2 rotation
		// about (10, 10) takes (11, 10) to (10, 11).
		double ox = p.x - origX;
		double oy = p.y - origY;
		p.set(matrix[0] * ox + matrix[1] * oy + matrix[2] * 1 + origX, //
				matrix[3] * ox + matrix[4] * oy + matrix[5] * 1 + origY //
		);
	}

	/**
	 * 
	 * Same as {@linkplain #transform(Point2D, double, double)} but accepts origin as {@link Point2D}.
	 */
	public Point2D transform(final Point2D point, Point2D origin) {
		return transform(point, origin.x, origin.y);
	}

	/**
	 * See {@linkplain #transformInplace(Point2D, double, double)}
	 */
	public void transformWithoutTranslateInplace(Point2D p) {
		transformInplace(p, p.x, p.y);
	}

	/**
	 * Returns a transformed copy of the given rectangle and leaves the original one unchanged.
	 */
	public Rectangle2D transform(final Rectangle2D rect) {
		Rectangle2D res = new Rectangle2D(rect);
		transformInplace(res);
		return res;
	}

	/**
	 * Transformation of rectangle by matrix, in place. Returns the given rectangle.
	 * 
	 */
	public Rectangle2D transformInplace(final Rectangle2D rect) {
		if (tempPoint1 == null)
			tempPoint1 = new Point2D();
		if (tempPoint2 == null)
			tempPoint2 = new Point2D();
		tempPoint1.set(rect.x, rect.y);
		tempPoint2.set(rect.x + rect.width, rect.y + rect.height);
		transformWithoutTranslateInplace(tempPoint1);
		transformWithoutTranslateInplace(tempPoint2);
		rect.setFrame(tempPoint1, tempPoint2);
		return rect;
	}

	/**
	 * Accesser for xScale. <br>
	 * Synonim for matrix[0].
	 * 
	 * @return xScale
	 */
	public double getXScale() {
		return matrix[0];
	}

	/**
	 * Accesser for yScale. <br>
	 * Synonim for matrix[4].
	 * 
	 * @return yScale
	 */
	public double getYScale() {
		return matrix[4];
	}

	/**
	 * Accesser for xShift. <br>
	 * Synonim for matrix[2].
	 * 
	 * @return xShift
	 */
	public double getXShift() {
		return matrix[2];
	}

	/**
	 * Accesser for yShift. <br>
	 * Synonim for matrix[5].
	 * 
	 * @return yShift
	 */
	public double getYShift() {
		return matrix[5];
	}

	/**
	 * Accesser for xShear. <br>
	 * Synonim for matrix[3].
	 * 
	 * @return xShear
	 */
	public double getXShear() {
		return matrix[3];
	}

	/**
	 * Accesser for yShear. <br>
	 * Synonim for matrix[1].
	 * 
	 * @return yShear
	 */
	public double getYShear() {
		return matrix[1];
	}

	/**
	 * Mutator for xScale. <br>
	 * Synonim for matrix[0].
	 * 
	 * @param d
	 *            xScale
	 */
	public void setXScale(double d) {
		matrix[0] = d;
	}

	/**
	 * Mutator for yScale. <br>
	 * Synonim for matrix[4].
	 * 
	 * @param d
	 *            yScale
	 */
	public void setYScale(double d) {
		matrix[4] = d;
	}

	/**
	 * Mutator for xShift. <br>
	 * Synonim for matrix[2].
	 * 
	 * @param d
	 *            xShift
	 */
	public void setXShift(double d) {
		matrix[2] = d;
	}

	/**
	 * Mutator for yShift. <br>
	 * Synonim for matrix[5].
	 * 
	 * @param d
	 *            yShift
	 */
	public void setYShift(double d) {
		matrix[5] = d;
	}

	/**
	 * Mutator for xShear. <br>
	 * Synonim for matrix[3].
	 * 
	 * @param d
	 *            xShear
	 */
	public void setXShear(double d) {
		matrix[3] = d;
	}

	/**
	 * Mutator for yShear. <br>
	 * Synonim for matrix[1].
	 * 
	 * @param d
	 *            yShear
	 */
	public void setYShear(double d) {
		matrix[1] = d;
	}

	protected Object clone() {
		// Starts from identity and copies all nine entries, so the temporary points are not shared
		// with the original.
		Transformation t = new Transformation();
		System.arraycopy(matrix, 0, t.matrix, 0, 9);
		return t;
	}

	public AffineTransform getAffineTransform() {
		// Arguments go in column order (m00, m10, m01, m11, m02, m12), as the six-value
		// AffineTransform constructor expects.
		return new AffineTransform(matrix[0], matrix[3], matrix[1], matrix[4], matrix[2], matrix[5]);
	}

}// end of class Transformation
