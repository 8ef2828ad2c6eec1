package lt.selmera.math.geom;

/**
 * A point given by angle (radians) and radius; the default point is the centre. The constructor
 * takes the angle first, set takes the radius first.
 */
public class PolarPoint extends GeneralPoint {
  private static final long serialVersionUID = -8098955613743764636L;

  public PolarPoint() {}

  public PolarPoint(double angle, double radius) {
    this.x = angle;
    this.y = radius;
  }

  public void set(double radius, double angle) {
    this.x = angle;
    this.y = radius;
  }

  public double getAngle() {
    return x;
  }

  public double getRadius() {
    return y;
  }
}
