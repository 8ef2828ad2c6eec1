/*
 * Builds the marker as 20 flat triangles of a fixed icosahedron, scaled per axis about the centre
 * of the bounds it inherits, so a non-cubic box stretches it. initShape rebuilds the face list
 * from the current bounds each time it runs.
 */
package lt.selmera.chart.chart3D.engine;

import lt.selmera.math.geom.Point3D;

/**
 * Sphere marker: a polyhedron inscribed in the bounds (an ellipsoid when the bounds are not a
 * cube).
 */
public class Sphere3D extends Marker3DShape {

	private static final long serialVersionUID = 3409117939453587727L;

	public enum SphereType {
		/** Icosahedron: 12 vertices, 20 triangular faces. */
		ICO_SPHERE
	}

	/**
	 * Golden ratio: each vertex below is a cyclic permutation of (±1, ±T, 0), so all 12 lie at
	 * distance sqrt(1 + T²) from the origin.
	 */
	private static final double T = (1 + Math.sqrt(5)) / 2;
	private static final double[][] ICO_VERTICES = { { -1, T, 0 }, { 1, T, 0 }, { -1, -T, 0 }, { 1, -T, 0 },
			{ 0, -1, T }, { 0, 1, T }, { 0, -1, -T }, { 0, 1, -T }, { T, 0, -1 }, { T, 0, 1 }, { -T, 0, -1 },
			{ -T, 0, 1 } };
	/**
	 * Each row holds three indices into ICO_VERTICES and makes one triangular face.
	 */
	private static final int[][] ICO_FACES = { { 0, 11, 5 }, { 0, 5, 1 }, { 0, 1, 7 }, { 0, 7, 10 }, { 0, 10, 11 },
			{ 1, 5, 9 }, { 5, 11, 4 }, { 11, 10, 2 }, { 10, 7, 6 }, { 7, 1, 8 }, { 3, 9, 4 }, { 3, 4, 2 },
			{ 3, 2, 6 }, { 3, 6, 8 }, { 3, 8, 9 }, { 4, 9, 5 }, { 2, 4, 11 }, { 6, 2, 10 }, { 8, 6, 7 },
			{ 9, 8, 1 } };

	private final SphereType type;

	public Sphere3D(SphereType type) {
		this.type = type;
	}

	@Override
	protected void initShape() {
		// Clearing first stops a second call from adding a second set of faces.
		shapeList.clear();
		double cx = (bounds.x + bounds.x2) / 2, cy = (bounds.y + bounds.y2) / 2, cz = (bounds.z + bounds.z2) / 2;
		// Dividing by this puts every vertex on the ellipsoid whose semi-axes are the half extents
		// of the bounds. Example: width 10 gives rx ≈ 5 / 1.902 ≈ 2.63, and the vertex x = T·rx ≈
		// 4.25 stays inside the half width of 5.
		double len = Math.sqrt(1 + T * T);
		double rx = Math.abs(bounds.x2 - bounds.x) / 2 / len;
		double ry = Math.abs(bounds.y2 - bounds.y) / 2 / len;
		double rz = Math.abs(bounds.z2 - bounds.z) / 2 / len;
		for (int[] face : ICO_FACES) {
			Polygon p = new Polygon(3);
			for (int v : face) {
				double[] c = ICO_VERTICES[v];
				p.addPoint(new Point3D(cx + c[0] * rx, cy + c[1] * ry, cz + c[2] * rz));
			}
			shapeList.add(p);
		}
	}
}
