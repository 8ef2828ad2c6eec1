package lt.selmera.chart.chart3D.engine;

import java.io.Serializable;

import lt.selmera.chart.chart3D.engine.vecmath.Matrix4x4;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Projects through one 4x4 matrix built by prepare(). Setters do not rebuild it, so prepare must
 * run after the area or any angle, scale or translation changes.
 */
public class SimpleProjector3D implements Projector3D, Serializable {

	private static final long serialVersionUID = -2018423923747782620L;

	// COMPOSITION
	/**
	 * Rectangle, which defines region, where drawing should appear
	 */
	protected Rectangle2D area;

	protected double rotation;

	protected double elevation;

	/**
	 * Translation along X axis, added to the horizontal center of the area.
	 */
	protected double transX;

	/**
	 * Translation along Y axis, subtracted from the vertical center of the area.
	 */
	protected double transY;

	/**
	 * X axis scaling. This value is multiplied with minimum of width and height.
	 */
	protected double viewScaleX = 0.75f;

	/**
	 * Y axis scaling. This value is multiplied with minimum of width and height.
	 */
	protected double viewScaleY = 0.75f;

	protected double viewScaleZ = 0.75f;

	protected double chartScaleX = 1;

	protected double chartScaleY = 1;

	protected double chartScaleZ = 1;

	/**
	 * Matrix used for transformations.
	 */
	private Matrix4x4 projectionMatrix;

	/**
	 * Invert of the matrix used for transformations.
	 */
	private Matrix4x4 inverseProjection;

	private Matrix4x4 m_toEngineSpace = Matrix4x4.unitMatrix();

	/**
	 * if new projection matrix has been generated, then it's invert matrix should be purged and regenerated upon demand.
	 */
	private boolean isProjectionChanged;

	private boolean rotateAndFlip;

	@Override
	public void setProjectionArea(Rectangle2D area) {
		// Stored by reference. getProjectionAreaReference returns the same object, while
		// getProjectionArea returns a copy, or null.
		this.area = area;
	}

	@Override
	public Rectangle2D getProjectionAreaReference() {
		return area;
	}

	@Override
	public Rectangle2D getProjectionArea() {
		return area == null ? null : new Rectangle2D(area);
	}

	@Override
	public GeneralPoint project(GeneralPoint point) {
		GeneralPoint reuse = new Point3D();
		return project(point, reuse);
	}

	@Override
	public GeneralPoint project(GeneralPoint point, GeneralPoint reuse) {
		Point3D point3 = (Point3D) point;
		Point3D target = (Point3D) reuse;
		target.set(point3.x, point3.y, point3.z);
		// Uses the matrix from the last prepare(). The input point is left unchanged, and only
		// reuse, which must be a Point3D, is written.
		Matrix4x4.mulInplace(projectionMatrix, target);
		return reuse;
	}

	public Point3D projectBack(Point3D point) {
		Point3D reuse = new Point3D();
		return projectBack(point, reuse);
	}

	public Point3D projectBack(Point3D point, Point3D reuse) {
		// The inverse is computed lazily and cached. prepare() sets the flag so it is recomputed
		// on the next call.
		if (inverseProjection == null || isProjectionChanged) {
			inverseProjection = projectionMatrix.inverse();
			isProjectionChanged = false;
		}
		reuse.set(point.x, point.y, point.z);
		Matrix4x4.mulInplace(inverseProjection, reuse);
		return reuse;
	}

	public void prepare() {
		// The view scales apply to the smaller side of the area, truncated to int. An 800x600 area
		// gives 600, so the default scale of 0.75 gives 450 units.
		int width = (int) Math.min(area.height, area.width);
		// Steps are combined in this order: centring, chart scale, optional rotate and flip, view
		// scale, rotation, elevation, screen offset, Y flip. Reordering them changes the result.
		// The first step moves the range 0..1 to -0.5..0.5.
		projectionMatrix = Matrix4x4.translationMatrix(new Point3D(-0.5, -0.5, -0.5));

		double cx = chartScaleX;
		double cy = chartScaleY;
		double cz = chartScaleZ;
		Matrix4x4 t = Matrix4x4.scaleMatrix(new Point3D(cx, cy, cz));
		Matrix4x4.mulInplace(t, projectionMatrix);

		if (rotateAndFlip) {
			t = Matrix4x4.rotationAboutZ(Math.PI / 2);
			Matrix4x4.mulInplace(t, projectionMatrix);

			t = Matrix4x4.flipAboutY();
			Matrix4x4.mulInplace(t, projectionMatrix);
		}

		double sx = viewScaleX * width;
		double sy = viewScaleY * width;
		double sz = viewScaleZ * width;

		t = Matrix4x4.scaleMatrix(new Point3D(sx, sy, sz));
		Matrix4x4.mulInplace(t, projectionMatrix);

		// add rotation (around Y axis)
		t = Matrix4x4.rotationAboutY(-rotation);

		// apply rotation
		Matrix4x4.mulInplace(t, projectionMatrix);

		// add elevation (around X axis)
		t = Matrix4x4.rotationAboutX(elevation);

		// apply elevation
		Matrix4x4.mulInplace(t, projectionMatrix);

		// An 800x600 area with a translation of (10, 20) gives xt = 410 and yt = 280.
		double xt = transX + area.width * 0.5;
		double yt = area.height * 0.5 - transY;

		// add an offset so that (0, 0) is in the center
		t = Matrix4x4.translationMatrix(new Point3D(xt, yt, 0));
		Matrix4x4.mulInplace(t, projectionMatrix);

		// coordinates have their Y axis turned by default, so account for that

		m_toEngineSpace.get()[1][1] = -1;
		m_toEngineSpace.get()[1][3] = area.height;
		Matrix4x4.mulInplace(m_toEngineSpace, projectionMatrix);
		isProjectionChanged = true;
	}

	public double getChartScaleX() {
		return chartScaleX;
	}

	public double getViewScaleX() {
		return viewScaleX;
	}

	public double getChartScaleY() {
		return chartScaleY;
	}

	public double getViewScaleY() {
		return viewScaleY;
	}

	public double getChartScaleZ() {
		return chartScaleZ;
	}

	public double getViewScaleZ() {
		return viewScaleZ;
	}

	public void setChartXScaling(double scale) {
		this.chartScaleX = scale;
	}

	public void setChartYScaling(double scale) {
		this.chartScaleY = scale;
	}

	public void setChartZScaling(double scale) {
		this.chartScaleZ = scale;
	}

	public void setViewScaling(double scaleX, double scaleY, double scaleZ) {
		this.viewScaleX = scaleX;
		this.viewScaleY = scaleY;
		this.viewScaleZ = scaleZ;
	}

	public void setRotateAndFlip(boolean rotateAndFlip) {
		this.rotateAndFlip = rotateAndFlip;
	}

	public Point2D get2DTranslation() {
		return new Point2D(transX, transY);
	}

	public void set2DTranslation(double x, double y) {
		this.transX = x;
		this.transY = y;
	}

	public Point3D getCenter() {
		return new Point3D();
	}

	@Override
	public Object clone() {
		SimpleProjector3D clone;
		try {
			clone = (SimpleProjector3D) super.clone();
		} catch (CloneNotSupportedException e) {
			// cannot happen
			return null;
		}

		// The area and matrices are copied so the clone's prepare, which writes m_toEngineSpace in
		// place, does not alter this projector.
		if (this.area != null) {
			clone.setProjectionArea(new Rectangle2D(this.area));
		}
		if (this.projectionMatrix != null)
			clone.projectionMatrix = new Matrix4x4(this.projectionMatrix);
		if (this.inverseProjection != null)
			clone.inverseProjection = new Matrix4x4(this.inverseProjection);
		if (this.m_toEngineSpace != null)
			clone.m_toEngineSpace = new Matrix4x4(this.m_toEngineSpace);

		return clone;
	}

	public Polygon2D project(Rectangle2D rectangle) {
		return null;
	}

	public void setRotationAngle(double rad) {
		this.rotation = rad;
	}

	public double getRotationAngle() {
		return this.rotation;
	}

	public void setElevationAngle(double elevation) {
		this.elevation = elevation;
	}

	public double getElevationAngle() {
		return this.elevation;
	}
}
