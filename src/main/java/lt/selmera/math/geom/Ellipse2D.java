/*
 * Models an ellipse inscribed in the axis-aligned frame (x, y, width, height), and answers point,
 * rectangle-containment and rectangle-intersection tests. Every test first maps coordinates into a
 * normalized space where the frame becomes a unit square. In that space the ellipse is a circle of
 * radius 0.5 centred at the origin, so each test reduces to a squared distance compared with 0.25.
 * get2DPoints returns an empty list.
 */
package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

public class Ellipse2D implements Primitive2D {
  private static final long serialVersionUID = 7458296097444568881L;

  public double height;
  public double width;
  public double x;
  public double y;

  public Ellipse2D(double x, double y, double width, double height) {
    setFrame(x, y, width, height);
  }

  public void setFrame(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public List<Point2D> get2DPoints() { return new ArrayList<Point2D>(); }

  @Override
  public boolean contains(Point2D p) { return contains(p.x, p.y); }

  private boolean contains(double x0, double y0) {
    if (width <= 0 || height <= 0) { return false; }

    // Maps the point into the normalized space. For example, with x = 0 and width = 10, x0 = 5
    // gives 0 and x0 = 10 gives 0.5. A point exactly on the outline gives 0.25, which the strict
    // comparison below excludes.
    double normx = (x0-x) / width - 0.5;
    double normy = (y0-y) / height - 0.5;

    return (normx * normx + normy * normy < 0.25);
  }

  private boolean contains(double x, double y, double w, double h) {
    // The ellipse is convex, so the rectangle lies inside it exactly when all four corners are
    // inside.
    if (contains(x, y) && contains(x + w, y) && contains(x, y + h) && contains(x + w, y + h)) { return true; }
    return false;
  }

  @Override
  public boolean contains(Rectangle2D r) { return contains(r.x, r.y, r.width, r.height); }

  @Override
  public Rectangle2D getBounds2D() { return new Rectangle2D(x, y, width, height); }

  private boolean intersects(double x0, double y0, double w, double h) {
    if (w <= 0 || h <= 0 || width <= 0 || height <= 0) { return false; }

    // The rectangle's edges are normalized the same way as the ellipse centre, so both share the
    // circle-of-radius-0.5 space.
    double normx0 = (x0-x) / width - 0.5;
    double normx1 = normx0 + w / width;
    double normy0 = (y0-y) / height - 0.5;
    double normy1 = normy0 + h / height;

    // Clamps the circle centre (0) into the rectangle's normalized span to get the rectangle point
    // nearest the centre. The shapes overlap when that point lies within radius 0.5.
    double closestx = (normx0 > 0.0) ? normx0 : ((normx1 < 0.0) ? normx1 : 0.0);
    double closesty = (normy0 > 0.0) ? normy0 : ((normy1 < 0.0) ? normy1 : 0.0);

    return closestx * closestx + closesty * closesty < 0.25;
  }

  @Override
  public boolean intersects(Rectangle2D r) { return intersects(r.x, r.y, r.width, r.height); }
}
