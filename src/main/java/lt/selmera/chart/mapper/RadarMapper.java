/*
 * Turns chart values into polar points for a radar chart: the axis mapper's value times 0.4
 * becomes the radius, and the angle comes from the caller plus initAngle or from the axis index.
 * mapBack undoes the 0.4 scaling before the axis mapper inverts the value.
 */
package lt.selmera.chart.mapper;

import lt.selmera.math.geom.PolarPoint;

public class RadarMapper extends AbstractRadarMapper {

  private static final long serialVersionUID = 3367360288053654448L;

  public RadarMapper(AxisMapper axisMapper) {
    super(axisMapper);
  }

  public PolarPoint map(Double angle, Object y) {
    double r = map(y);
    double theta = angle + initAngle;
    return new PolarPoint(theta, r);
  }

  public Object mapBack(double distance) {
    // Dividing by 0.4 reverses map(Object), so a distance of 0.2 reaches the axis mapper as 0.5.
    double normDistance = distance / 0.4; // unmapping radius
    return axisMapper.mapBack(normDistance);
  }

  public double map(Object y) {
    return axisMapper.map(y) * 0.4;
  }

  public PolarPoint mapAxis(Integer i, Object y) {
    double r = axisMapper.map(y) * 0.4;
    // Axes are spaced evenly round the circle: with 4 axes, i = 1 gives PI/2 plus initAngle.
    double theta = 2 * i * Math.PI / axisCount + initAngle;
    return new PolarPoint(theta, r);
  }

  public PolarPoint mapAxis(Integer i, Double y, PolarPoint dst) {
    // y is scaled directly, without passing through the axis mapper.
    double r = y * 0.4;
    double theta = 2 * i * Math.PI / axisCount + initAngle;
    return new PolarPoint(theta, r);
  }

  public void setRange(double minimum, double maximum) {
    if (axisMapper instanceof MathAxisMapper) {
      ((MathAxisMapper) axisMapper).setRange(minimum, maximum);
    }
  }

  public Range<Double> getRange() {
    if (axisMapper instanceof MathAxisMapper) {
      return ((MathAxisMapper) axisMapper).getRange();
    }
    // Callers get null whenever the axis mapper is not a MathAxisMapper.
    return null;
  }

}
