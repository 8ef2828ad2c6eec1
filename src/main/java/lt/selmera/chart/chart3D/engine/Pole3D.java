/*
 * Builds an upright prism with pointsCount sides, standing in the current bounds box, from Shape3D
 * line and polygon pieces. setPointsCount only stores the count. The pieces are rebuilt only when
 * setBounds calls initShape, so the count must be set before the bounds.
 */
package lt.selmera.chart.chart3D.engine;

import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Rectangle3D;

public class Pole3D extends Shape3D<Projector3D> {

	private static final long serialVersionUID = -2113565080534754099L;

	private int pointsCount = 6;

	public Pole3D() {
		super();
	}

	/**
	 * Sets amount of desired vertices for polygonal representation of this object.
	 */
	public Pole3D(final int pointsCount) {
		super();
		setPointsCount(pointsCount);
	}

	@Override
	protected void initShape() {
		shapeList.clear();
		// The axis runs vertically from bounds.y to bounds.y2, through the middle of the x and z
		// ranges.
		double x = (bounds.x + bounds.x2) / 2;
		double z = (bounds.z + bounds.z2) / 2;

		Point3D bottom = new Point3D(x, bounds.y, z);
		Point3D top = new Point3D(x, bounds.y2, z);
		// rx and rz are half-widths along x and z, so a box that is not square in x/z gives an
		// elliptical cross-section.
		double rx = Math.abs(bounds.x2 - bounds.x) / 2;
		double ry = Math.abs(bounds.z2 - bounds.z) / 2;

		// With the default of 6 points, step is 60 degrees.
		double step = 360.0 / pointsCount;

		Polygon sides = new Polygon();
		Polygon bottomCircle = new Polygon();
		Polygon topCircle = new Polygon();

		Point3D auxPt1Bottom = new Point3D(0, 0, 0);
		Point3D auxPt2Bottom = new Point3D(0, 0, 0);

		Point3D auxPt1Top = new Point3D(0, 0, 0);
		Point3D auxPt2Top = new Point3D(0, 0, 0);

		// The loop runs pointsCount + 1 times, and i = pointsCount lands on 360 degrees, repeating
		// the first vertex to close each ring. For 6 points this gives 7 vertical lines and 6 rim
		// segments per ring.
		for (int i = 0; i <= pointsCount; i++) {
			double topX = top.x + rx * StrictMath.cos(Math.toRadians(i * step));
			double topY = top.y;
			double topZ = top.z + ry * StrictMath.sin(Math.toRadians(i * step));

			double bottomX = bottom.x + rx * StrictMath.cos(Math.toRadians(i * step));
			double bottomY = bottom.y;
			double bottomZ = bottom.z + ry * StrictMath.sin(Math.toRadians(i * step));

			shapeList.add(new Line(bottomX, bottomY, bottomZ, topX, topY, topZ));

			// The aux pairs shift the previous vertex into the first slot. On i = 0 that slot
			// holds only the zero placeholder, so no rim segment is added then.
			auxPt1Bottom.set(auxPt2Bottom);
			auxPt2Bottom.set(bottomX, bottomY, bottomZ);

			auxPt1Top.set(auxPt2Top);
			auxPt2Top.set(topX, topY, topZ);

			if (i != 0) {
				shapeList.add(new Line(auxPt1Bottom, auxPt2Bottom));
				shapeList.add(new Line(auxPt1Top, auxPt2Top));
			}

			// sides alternates top and bottom vertices. Each cap alternates a rim vertex with the
			// shared centre point, fanning around the axis.
			sides.addPoint(new Point3D(topX, topY, topZ));
			sides.addPoint(new Point3D(bottomX, bottomY, bottomZ));

			bottomCircle.addPoint(new Point3D(bottomX, bottomY, bottomZ));
			bottomCircle.addPoint(bottom);

			topCircle.addPoint(new Point3D(topX, topY, topZ));
			topCircle.addPoint(top);
		}

		shapeList.add(sides);
		shapeList.add(bottomCircle);
		shapeList.add(topCircle);
	}

	@Override
	public void setBounds(double x, double y, double z, double x2, double y2, double z2) {
		this.bounds = new Rectangle3D(x, y, z, x2, y2, z2);
		initShape(); // refresh list of formed shapes
	}

	public int getPointsCount() {
		return pointsCount;
	}

	/**
	 * The shape is not rebuilt here; the new count applies at the next setBounds.
	 */
	public void setPointsCount(final int pointsCount) {
		this.pointsCount = pointsCount;
	}

}
