/*
 * Represents a line segment between (x1, y1) and (x2, y2). Point hit testing first rejects points
 * lying more than 3 units beyond both endpoints on either axis. It then tests the point against a
 * quadrilateral from getBoundingPolygon that pads the segment by 2 units. Rectangle intersection
 * is handed to Rectangle2D.intersectsLine. The static helpers measure perpendicular distance to
 * the infinite line through two points and compute a combined bounding box for an array of
 * segments.
 */
package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

public class Line2D implements Primitive2D {
  private static final long serialVersionUID = -7420172045617060056L;

  public double x1, y1, x2, y2;

  public Line2D() {}

  public Line2D(Point2D p1, Point2D p2) { this(p1.x, p1.y, p2.x, p2.y); }

  public Line2D(double x1, double y1, double x2, double y2) { setLine(x1, y1, x2, y2); }

  public void setLine(double x1, double y1, double x2, double y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public void setLine(Point2D p1, Point2D p2) {
    this.x1 = p1.x;
    this.y1 = p1.y;
    this.x2 = p2.x;
    this.y2 = p2.y;
  }

  @Override
  public List<Point2D> get2DPoints() {
    ArrayList<Point2D> list = new ArrayList<Point2D>();
    list.add(new Point2D(x1, y1));
    list.add(new Point2D(x2, y2));
    return list;
  }

  @Override
  public boolean contains(Point2D p) {
    // Cheap rejection test that avoids building a polygon for points far from both endpoints.
    if ((p.x < x1 - 3 && p.x < x2 - 3) || (p.x > x1 + 3 && p.x > x2 + 3) ||
        (p.y < y1 - 3 && p.y < y2 - 3) || (p.y > y1 + 3 && p.y > y2 + 3)) {
      return false;
    }
    return getBoundingPolygon().contains(p);
  }

  @Override
  public boolean contains(Rectangle2D r) {
    return false;
  }

  @Override
  public Rectangle2D getBounds2D() {
    // Picks the smaller coordinate as the origin on each axis, so width and height are never
    // negative whichever endpoint comes first.
    double dx = x1, dy = y1, width, height;
    if (x1 < x2) { width = x2 - x1; }
    else { dx = x2; width = x1 - x2; }
    if (y1 < y2) { height = y2 - y1; }
    else { dy = y2; height = y1 - y2; }

    return new Rectangle2D(dx, dy, width, height);
  }

  @Override
  public boolean intersects(Rectangle2D r) { return r.intersectsLine(x1, y1, x2, y2); }

  public static double getPointDistanceToLine(double x1, double y1, double x2, double y2, double px, double py) {
    return Math.sqrt(getPointDistanceToLineSq(x1, y1, x2, y2, px, py));
  }

  public double getDistanceTo(Point2D p) {
    return Math.sqrt(getPointDistanceToLineSq(x1, y1, x2, y2, p.x, p.y));
  }

  // Builds a thin quadrilateral around this line, used for hit testing.
  public Polygon2D getBoundingPolygon() {
    Polygon2D p = new Polygon2D();
    double dx = Math.abs(x2 - x1);
    double dy = Math.abs(y2 - y1);
    // Pads 2 units past each end along the dominant axis and ±2 across the other. For example,
    // (0,0)-(10,1) gives the corners (-2,-2), (-2,2), (12,3) and (12,-1).
    if (dx > dy) {
      double one = (x2 > x1) ? +2 : -2;
      p.addPoint(x1 - one, y1 - 2);
      p.addPoint(x1 - one, y1 + 2);

      p.addPoint(x2 + one, y2 + 2);
      p.addPoint(x2 + one, y2 - 2);
    } else {
      double one = (y2 > y1) ? +2 : -2;
      p.addPoint(x1 - 2, y1 - one);
      p.addPoint(x1 + 2, y1 - one);

      p.addPoint(x2 + 2, y2 + one);
      p.addPoint(x2 - 2, y2 + one);
    }

    p.close();
    return p;
  }

  public static Rectangle2D getBounds(Line2D[] all) {
    // A null or empty array yields a default-constructed rectangle.
    if (all == null || all.length == 0) { return new Rectangle2D(); }

    Line2D l = all[0];
    double dx1 = Math.min(l.x1, l.x2);
    double dy1 = Math.min(l.y1, l.y2);
    double dx2 = Math.max(l.x1, l.x2);
    double dy2 = Math.max(l.y1, l.y2);

    for (int i = 1, n = all.length; i < n; i++) {
      l = all[i];
      dx1 = Math.min(dx1, Math.min(l.x1, l.x2));
      dy1 = Math.min(dy1, Math.min(l.y1, l.y2));
      dx2 = Math.max(dx2, Math.max(l.x1, l.x2));
      dy2 = Math.max(dy2, Math.max(l.y1, l.y2));
    }

    return new Rectangle2D(dx1, dy1, dx2 - dx1, dy2 - dy1);
  }

  /**
   * Distance is measured to the infinite line, not the segment, as |w|² − (w·v)²/|v|². For
   * example, the line (0,0)-(4,0) and the point (2,3) give dot = 8 and l2 = 16, so 4 + 9 − 64/16 =
   * 9, a distance of 3. If both endpoints coincide, l2 and dot are both zero and the result is
   * NaN.
   */
  public static double getPointDistanceToLineSq(double x1, double y1, double x2, double y2, double px, double py) {
    double l2,  // length squared
            px0, py0, dot;

    // v = ((x2-x1), (y2-y1)), w = ((px-x1), (py-y1))
    px0 = x2 - x1;
    py0 = y2 - y1;

    px = px - x1;
    py = py - y1;

    // dot = dotProduct(v, w)
    dot = px * px0 + py * py0;

    l2 = px0 * px0 + py0 * py0;

    double distanceSq = px * px + py * py - dot * dot / l2;
    // Rounding can push the difference slightly below zero, so the result is clamped to 0 before
    // any square root is taken.
    return distanceSq < 0 ? 0 : distanceSq;
  }
}
