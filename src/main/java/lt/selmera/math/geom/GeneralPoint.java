package lt.selmera.math.geom;

import java.io.Serializable;

/**
 * A point of two coordinates, as projectors read and write them. Point2D keeps Cartesian x and
 * y; PolarPoint keeps its angle in x and its radius in y.
 */
public abstract class GeneralPoint implements Serializable {
  private static final long serialVersionUID = -27971000739446101L;

  public double x;
  public double y;

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public void setX(double x) {
    this.x = x;
  }

  public void setY(double y) {
    this.y = y;
  }
}
