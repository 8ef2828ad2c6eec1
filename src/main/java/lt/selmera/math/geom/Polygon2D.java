package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.geom.GeneralPath;

/**
 * Polygon or open polyline through a list of points. addPoint copies the coordinates, so callers
 * may reuse one point object. close() makes the outline return to the first point when drawn;
 * containment always treats the points as a closed ring (even-odd rule).
 */
public class Polygon2D implements Primitive2D {
  private static final long serialVersionUID = -1299300812016162717L;

  private final ArrayList<Point2D> points = new ArrayList<Point2D>();
  private boolean closed;
  /**
   * Built on demand by getPath and dropped by every change.
   */
  private transient GeneralPath path;

  public Polygon2D() {}

  public Polygon2D(double[] xpoints, double[] ypoints, int npoints) {
    for (int i = 0; i < npoints; i++) {
      addPoint(xpoints[i], ypoints[i]);
    }
  }

  public Polygon2D(List<Point2D> list) {
    for (Point2D p : list) {
      addPoint(p);
    }
  }

  public void addPoint(double x, double y) {
    points.add(new Point2D(x, y));
    path = null;
  }

  public void addPoint(Point2D p) {
    addPoint(p.x, p.y);
  }

  /**
   * Removes every point and opens the outline again.
   */
  public void clear() {
    points.clear();
    closed = false;
    path = null;
  }

  public void close() {
    closed = true;
    path = null;
  }

  /**
   * Returns a new list of the polygon's own points, in the order they were added.
   */
  @Override
  public List<Point2D> get2DPoints() {
    return new ArrayList<Point2D>(points);
  }

  public GeneralPath getPath() {
    if (path == null) {
      path = new GeneralPath();
      for (int i = 0; i < points.size(); i++) {
        Point2D p = points.get(i);
        if (i == 0) { path.moveTo((float) p.x, (float) p.y); }
        else { path.lineTo((float) p.x, (float) p.y); }
      }
      if (closed && !points.isEmpty()) { path.closePath(); }
    }
    return path;
  }

  /**
   * Even-odd test: a ray from the point towards +x crosses the outline an odd number of times.
   * For example, the square (0,0), (10,0), (10,10), (0,10) contains (5, 5) and not (15, 5).
   */
  @Override
  public boolean contains(Point2D p) {
    int n = points.size();
    if (n < 3) { return false; }
    boolean inside = false;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      Point2D a = points.get(i);
      Point2D b = points.get(j);
      if ((a.y > p.y) != (b.y > p.y)) {
        double crossX = a.x + (p.y - a.y) * (b.x - a.x) / (b.y - a.y);
        if (p.x < crossX) { inside = !inside; }
      }
    }
    return inside;
  }

  /**
   * True when all four corners are inside and no edge of the polygon cuts into the rectangle.
   */
  @Override
  public boolean contains(Rectangle2D r) {
    if (r.width <= 0 || r.height <= 0) { return false; }
    for (Point2D corner : r.get2DPoints()) {
      if (!contains(corner)) { return false; }
    }
    int n = points.size();
    for (int i = 0, j = n - 1; i < n; j = i++) {
      if (crossesInterior(r, points.get(j), points.get(i))) { return false; }
    }
    return true;
  }

  /**
   * True when the rectangle and the polygon's area overlap: a vertex lies in the rectangle, a
   * corner lies in the polygon, or an edge crosses the rectangle.
   */
  @Override
  public boolean intersects(Rectangle2D r) {
    int n = points.size();
    if (n == 0 || r.width <= 0 || r.height <= 0) { return false; }
    for (Point2D p : points) {
      if (r.contains(p)) { return true; }
    }
    for (Point2D corner : r.get2DPoints()) {
      if (contains(corner)) { return true; }
    }
    for (int i = 0, j = n - 1; i < n; j = i++) {
      Point2D a = points.get(j), b = points.get(i);
      if (r.intersectsLine(a.x, a.y, b.x, b.y)) { return true; }
    }
    return false;
  }

  @Override
  public Rectangle2D getBounds2D() {
    if (points.isEmpty()) { return new Rectangle2D(); }
    Point2D first = points.get(0);
    Rectangle2D bounds = new Rectangle2D(first.x, first.y, 0, 0);
    for (Point2D p : points) {
      bounds.add(p);
    }
    return bounds;
  }

  /**
   * True when a stretch of positive length of the segment a-b lies inside the open rectangle.
   */
  private static boolean crossesInterior(Rectangle2D r, Point2D a, Point2D b) {
    double dx = b.x - a.x, dy = b.y - a.y;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {a.x - r.x, r.x + r.width - a.x, a.y - r.y, r.y + r.height - a.y};
    double t0 = 0, t1 = 1;
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        // Parallel to a side and not strictly inside it: on or beyond that side.
        if (q[i] <= 0) { return false; }
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) { t0 = Math.max(t0, t); }
        else { t1 = Math.min(t1, t); }
      }
    }
    return t0 < t1;
  }
}
