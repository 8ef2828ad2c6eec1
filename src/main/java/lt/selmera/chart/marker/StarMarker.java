package lt.selmera.chart.marker;

import lt.selmera.math.geom.Polygon2D;

public class StarMarker extends PolygonMarker {
	private static final long serialVersionUID = 782542091136286572L;

	private double edgeLength = 3;

	/**
	 * While false, setMarkerSize leaves edgeLength alone, so constructor calls never clamp it.
	 */
	private boolean initFinished = false;

	/**
	 * Constructs a StarMarker.
	 */
	public StarMarker() {
		super();
		setMarkerSize(8);
		initFinished = true;
	}

	public void setMarkerSize(final double markerSize) {
		super.setMarkerSize(markerSize);
		// to recalculate edge length
		if (initFinished && edgeLength > .5 * markerSize) {
			setEdgeLength(markerSize);
		}
	}

	/**
	 * <p>
	 * Returns length of edge.
	 * </p>
	 * 
	 * @return a length of edge
	 */
	public double getEdgeLength() {
		return edgeLength;
	}

	/**
	 * <p>
	 * Sets length of edge. A negative value sets it to 1/3 of markerSize.
	 * </p>
	 * <p>
	 * If edgeLength > getMarkerSize()/2 edgeLength will be set to
	 * markerSize()/2.
	 * </P>
	 * 
	 * @param edgeLength
	 *            a length of edge of star from center point (value must be less
	 *            getMarkerSize()/2)
	 */
	public void setEdgeLength(final double edgeLength) {
		double l = edgeLength;
		// A negative edge becomes a third of the size; size 9 gives edge 3.
		if (l < 0) {
			l = markerSize / 3;
		} else {
			if (l > markerSize / 2) {
				l = markerSize / 2;
			}
		}
		this.edgeLength = l;
	}

	protected Polygon2D getMarkerPolygon(final double x, final double y) {
		// Outer points lie at radius markerSize and inner points at radius edgeLength, halfway
		// between them; five points give 72 degree steps with inner points at 36 degrees.
		final double a = Math.toRadians(360.0 / getPointsCount());
		final Polygon2D p = new Polygon2D();
		// Starts at -90 degrees, which puts the first outer point straight above the centre in
		// y-down screen coordinates.
		double angle = Math.toRadians(-90) + getRotationAngle();
		for (int i = 0; i < getPointsCount(); i++) {
			final double xv = markerSize * StrictMath.cos(angle);
			final double yv = markerSize * StrictMath.sin(angle);
			final double xe = edgeLength * StrictMath.cos(angle + a / 2);
			final double ye = edgeLength * StrictMath.sin(angle + a / 2);
			p.addPoint(xv + x, yv + y);
			p.addPoint(xe + x, ye + y);
			angle += a;
		}
		p.close();
		return p;
	}
}
