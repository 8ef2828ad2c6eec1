package lt.selmera.chart.chart3D.engine;

import lt.selmera.chart.engine.Projector;
import lt.selmera.math.geom.Point3D;

/**
 * Projector of 3D charts: maps the unit cube of chart space to screen x, y and depth z, with
 * separate chart scaling per axis.
 */
public interface Projector3D extends Projector {

	Point3D projectBack(Point3D point);

	double getChartScaleZ();

	void setChartXScaling(double scale);

	void setChartZScaling(double scale);
}
