package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis-aligned rectangle with its top-left corner at x, y. Containment is half-open: the left and
 * top edges are inside, the right and bottom edges are not. A negative width or height makes it
 * empty for every test.
 */
public class Rectangle2D implements Primitive2D {
  private static final long serialVersionUID = 1531472480322862652L;

  public double x;
  public double y;
  public double width;
  public double height;

  public Rectangle2D() {}

  public Rectangle2D(double x, double y) {
    this(x, y, 0, 0);
  }

  public Rectangle2D(double x, double y, double width, double height) {
    setFrame(x, y, width, height);
  }

  public Rectangle2D(Point2D p1, Point2D p2) {
    setFrame(p1, p2);
  }

  public Rectangle2D(Rectangle2D r) {
    setFrame(r);
  }

  public void setFrame(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public void setFrame(Rectangle2D r) {
    setFrame(r.x, r.y, r.width, r.height);
  }

  /**
   * Takes two opposite corners in any order; the smaller coordinates become x and y.
   */
  public void setFrame(Point2D p1, Point2D p2) {
    setFrame(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
  }

  public void setSize(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  @Override
  public boolean contains(Point2D p) {
    return p.x >= x && p.y >= y && p.x < x + width && p.y < y + height;
  }

  /**
   * True when r is not empty and lies wholly inside this rectangle, edges included.
   */
  @Override
  public boolean contains(Rectangle2D r) {
    if (width <= 0 || height <= 0 || r.width <= 0 || r.height <= 0) { return false; }
    return r.x >= x && r.y >= y && r.x + r.width <= x + width && r.y + r.height <= y + height;
  }

  /**
   * True when both rectangles are non-empty and share some area; touching edges do not count.
   */
  @Override
  public boolean intersects(Rectangle2D r) {
    if (width <= 0 || height <= 0 || r.width <= 0 || r.height <= 0) { return false; }
    return r.x < x + width && r.y < y + height && r.x + r.width > x && r.y + r.height > y;
  }

  /**
   * True when the segment from (x1, y1) to (x2, y2) touches this rectangle, edges included. The
   * segment is clipped against the four sides; it hits when some part of it survives.
   */
  public boolean intersectsLine(double x1, double y1, double x2, double y2) {
    if (width < 0 || height < 0) { return false; }
    double dx = x2 - x1, dy = y2 - y1;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x1 - x, x + width - x1, y1 - y, y + height - y1};
    double t0 = 0, t1 = 1;
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        // Parallel to this side: outside it means no hit at all.
        if (q[i] < 0) { return false; }
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) { t0 = Math.max(t0, t); }
        else { t1 = Math.min(t1, t); }
      }
    }
    return t0 <= t1;
  }

  /**
   * Returns the overlap of the two rectangles as a new rectangle. When they do not overlap, the
   * width or height of the result is negative, so it is empty.
   */
  public Rectangle2D createIntersection(Rectangle2D r) {
    double x1 = Math.max(x, r.x);
    double y1 = Math.max(y, r.y);
    double x2 = Math.min(x + width, r.x + r.width);
    double y2 = Math.min(y + height, r.y + r.height);
    return new Rectangle2D(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Grows this rectangle just enough to take in the point.
   */
  public void add(Point2D p) {
    double x1 = Math.min(x, p.x);
    double y1 = Math.min(y, p.y);
    double x2 = Math.max(x + width, p.x);
    double y2 = Math.max(y + height, p.y);
    setFrame(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * Grows this rectangle to the union of both.
   */
  public void add(Rectangle2D r) {
    double x1 = Math.min(x, r.x);
    double y1 = Math.min(y, r.y);
    double x2 = Math.max(x + width, r.x + r.width);
    double y2 = Math.max(y + height, r.y + r.height);
    setFrame(x1, y1, x2 - x1, y2 - y1);
  }

  /**
   * The four corners, clockwise from the top-left one.
   */
  @Override
  public List<Point2D> get2DPoints() {
    List<Point2D> result = new ArrayList<Point2D>();
    result.add(new Point2D(x, y));
    result.add(new Point2D(x + width, y));
    result.add(new Point2D(x + width, y + height));
    result.add(new Point2D(x, y + height));
    return result;
  }

  @Override
  public Rectangle2D getBounds2D() {
    return new Rectangle2D(this);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) { return true; }
    if (!(obj instanceof Rectangle2D)) { return false; }
    Rectangle2D r = (Rectangle2D) obj;
    return x == r.x && y == r.y && width == r.width && height == r.height;
  }

  @Override
  public int hashCode() {
    long bits = Double.doubleToLongBits(x) + 37 * Double.doubleToLongBits(y)
        + 43 * Double.doubleToLongBits(width) + 47 * Double.doubleToLongBits(height);
    return (((int) bits) ^ ((int) (bits >> 32)));
  }
}
