package lt.selmera.chart.mapper;

import lt.selmera.math.geom.GeneralPoint;

/**
 * Maps the mapped axis positions (x, y) to a point of the chart plane.
 */
public interface PlaneMapper {

	GeneralPoint map(double x, double y);

	/**
	 * Writes the point into reuse and returns it.
	 */
	GeneralPoint map(double x, double y, GeneralPoint reuse);
}
