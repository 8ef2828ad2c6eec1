package lt.selmera.math.geom;

public class Point2D extends GeneralPoint {
  private static final long serialVersionUID = -1735100130356329423L;

  public Point2D() {}

  public Point2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Point2D(Point2D p) {
    this.x = p.x;
    this.y = p.y;
  }

  /**
   * Returns this point, so the call can be passed straight on.
   */
  public Point2D set(double x, double y) {
    this.x = x;
    this.y = y;
    return this;
  }
}
