/*
 * Builds a pie wedge, or a ring segment when the inner radius is nonzero, as a GeneralPath. Point
 * and rectangle tests delegate to that path. The shape is described by an outer arc and an
 * optional inner arc, with angles in degrees. Every setter updates the arcs and then calls
 * calculatePath, which discards and rebuilds the whole path, so the path always reflects the
 * current fields. A nested Arc2D stores each arc's frame and angles, computes the bounding box and
 * emits cubic Bezier curves. Angles are negated before the trigonometry, so positive angles turn
 * toward decreasing y.
 */
package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.geom.GeneralPath;

public class PieSlice2D implements Primitive2D {
  private static final long serialVersionUID = -6318250284860721285L;

  /**
   * Replaced on each calculatePath call, so a reference returned earlier by getPath goes stale
   * after any setter.
   */
  private GeneralPath path;
  private double startX, startY, radius, startAngle, extent;
  private Arc2D outerArc;
  private double inner;
  private Arc2D innerArc;
  /**
   * Set by close(); later rebuilds then close the path again, but only in the branch for extents
   * below 360.
   */
  protected boolean isClosed;

  public PieSlice2D(double startX, double startY, double radius, double startAngle, double extent) {
    this.startX = startX;
    this.startY = startY;
    this.radius = radius;
    this.startAngle = startAngle;
    this.extent = extent;
    this.outerArc = new Arc2D();
    // The outer arc's frame is a square of side 2 * radius centred on (startX, startY).
    outerArc.setArcByCenter(startX, startY, radius, startAngle, extent);
    calculatePath();
  }

  public PieSlice2D(double startX, double startY, double radius, double inner, double startAngle, double extent) {
    this(startX, startY, radius, startAngle, extent);
    // Zero leaves innerArc null, so the path built by the other constructor, a plain wedge from
    // the centre, is kept.
    if (inner == 0) { return; }
    this.inner = inner;
    innerArc = new Arc2D();
    // The inner arc runs backwards, from the end angle to the start angle. The path therefore goes
    // along the inner edge, out to the outer arc, forward along it, and closes back at the inner
    // arc's first point.
    innerArc.setArcByCenter(startX, startY, inner, startAngle + extent, -extent);
    calculatePath();
  }

  public double getAngleStart() {
    return startAngle;
  }

  public void setAngleStart(double angle) {
    this.startAngle = angle;
    outerArc.setAngleStart(startAngle);
    // The inner arc begins at the outer arc's end angle, so it must move together with the start
    // angle.
    if (innerArc != null) { innerArc.setAngleStart(startAngle + extent); }
    calculatePath();
  }

  public void setAngleExtent(double angle) {
    this.extent = angle;
    outerArc.setAngleExtent(extent);
    if (innerArc != null) {
      // Both inner values depend on extent, so both are refreshed to keep the inner arc reversed
      // over the same span.
      innerArc.setAngleStart(startAngle + extent);
      innerArc.setAngleExtent(-extent);
    }
    calculatePath();
  }

  public Point2D getCenterPoint() {
    return new Point2D(startX, startY);
  }

  public void setCenterPoint(Point2D p) {
    startX = p.x;
    startY = p.y;

    // Passing a corner offset by the radius on both axes produces a square frame of side 2 *
    // radius around the new centre.
    outerArc.setFrameFromCenter(startX, startY, startX + radius, startY + radius);
    if (innerArc != null) { innerArc.setFrameFromCenter(startX, startY, startX + inner, startY + inner); }
    calculatePath();
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
    outerArc.setFrameFromCenter(startX, startY, startX + radius, startY + radius);
    calculatePath();
  }

  public double getInnerRadius() {
    return inner;
  }

  public void setInnerRadius(double radius) {
    this.inner = radius;
    // Zero removes the inner arc and turns the shape back into a wedge.
    if (radius == 0) { innerArc = null; }
    else {
      if (innerArc == null) {
        innerArc = new Arc2D();
        // A newly created inner arc takes the current angles reversed, matching the setup in the
        // six-argument constructor.
        innerArc.setArcByCenter(startX, startY, radius, startAngle + extent, -extent);
      }
      innerArc.setFrameFromCenter(startX, startY, startX + radius, startY + radius);
    }
    calculatePath();
  }

  public void close() {
    isClosed = true;
    // Closes the current path immediately; the flag makes later rebuilds close as well.
    path.closePath();
  }

  @Override
  public List<Point2D> get2DPoints() {
    return new ArrayList<Point2D>();
  }

  @Override
  public Rectangle2D getBounds2D() {
    // Bounds come from the outer circle's parameters only, and include the centre point.
    return Arc2D.getBounds(startX, startY, radius, startAngle, extent);
  }

  private void calculatePath() {
    path = new GeneralPath();
    double moveStartX = startX, moveStartY = startY;
    double lineToX, lineToY;
    boolean moveStartSegment = true;

    // A full circle has no centre spoke. The inner arc, if present, and the outer arc are emitted
    // as separate closed loops, and the outer arc always starts with moveTo because forward is
    // false.
    if (extent >= 360.0) {
      if (innerArc != null) {
        moveStartSegment = innerArc.appendToPath(path, true, true);
      } else {
        moveStartSegment = true;
      }
      outerArc.appendToPath(path, false, moveStartSegment);

    } else {
      if (innerArc != null) {
        moveStartSegment = innerArc.appendToPath(path, true, true);
      } else {
        moveStartSegment = false;
        // A wedge with no inner radius starts at the centre point.
        path.moveTo((float) moveStartX, (float) moveStartY);
      }

      // Computes the outer arc's first point. For example, a start angle of 0 gives (outerArc.x +
      // width, outerArc.y + height / 2), the rightmost point.
      double radians = Math.toRadians(-getAngleStart());
      lineToX = outerArc.x + (outerArc.width * (0.5 + 0.5 * Math.cos(radians)));
      lineToY = outerArc.y + (outerArc.height * (0.5 + 0.5 * Math.sin(radians)));
      path.lineTo((float) lineToX, (float) lineToY);

      // Here moveStartSegment is false, so the arc's first point is joined with lineTo and stays
      // in the same subpath.
      outerArc.appendToPath(path, true, moveStartSegment);
      if (isClosed) { path.closePath(); }
    }
  }

  /**
   * Tests if the specified <code>Point2D</code> is inside the boundary of this <code>PieSlice2D</code>.
   *
   * @param p the specified <code>Point2D</code> to be tested
   * @return <code>true</code> if this <code>PieSlice2D</code> contains the specified <code>p</code>;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean contains(Point2D p) {
    return path.contains(p.x, p.y);
  }

  /**
   * Tests if the specified <code>Rectangle2D</code> is inside the boundary of this <code>PieSlice2D</code>.
   *
   * @param r the specified <code>Rectangle2D</code> to be tested
   * @return <code>true</code> if this <code>PieSlice2D</code> contains the specified <code>r</code>;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean contains(Rectangle2D r) {
    return path.contains(r.x, r.y, r.width, r.height);
  }

  public GeneralPath getPath() {
    return path;
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    return path.intersects(r.x, r.y, r.width, r.height);
  }

  public String toString() {
    return "PieSlice2D";
  }

  /**
   * Holds an arc's bounding frame (x, y, width, height) and its start and extent in degrees; a
   * negative extent runs the opposite way.
   */
  private static class Arc2D {
    public double height, width, x, y;
    private double start, extent;

    public void setAngleStart(double angle) {
      this.start = angle;
    }

    public void setAngleExtent(double angle) {
      this.extent = angle;
    }

    /**
     * Checks whether an angle lies on the arc, measured from the start in the extent's direction.
     * For example, start 350, extent 30 and angle 360 normalize to -10 and 0; the difference 10 is
     * below 30, so the result is true. Extents of 360 or more cover every angle.
     */
    private boolean containsAngle(double angle) {
      double angExt = extent;
      boolean backwards = angExt < 0;
      if (backwards) { angExt = -angExt; }
      if (angExt >= 360.0) { return true; }
      angle = normalizeDegrees(angle) - normalizeDegrees(start);
      if (backwards) { angle = -angle; }
      if (angle < 0) { angle += 360.0; }
      return (angle >= 0.0 && angle < angExt);
    }

    /**
     * Brings an angle into the range (-180, 180]. For example, 200 becomes -160, and 600 goes
     * through IEEEremainder to -120.
     */
    private static double normalizeDegrees(double angle) {
      if (angle > 180.0) {
        if (angle <= (180.0 + 360.0)) { angle = angle - 360.0; }
        else {
          angle = Math.IEEEremainder(angle, 360.0);
          // IEEEremainder can return -180 here for some input values...
          if (angle == -180.0) { angle = 180.0; }
        }
      } else if (angle <= -180.0) {
        if (angle > (-180.0 - 360.0)) { angle += 360.0; }
        else {
          angle = Math.IEEEremainder(angle, 360.0);
          // IEEEremainder can return -180 here for some input values...
          if (angle == -180.0) { angle = 180.0; }
        }
      }
      return angle;
    }

    public void setArcByCenter(double cx, double cy, double radius, double start, double extent) {
      x = cx - radius;
      width = radius * 2;

      y = cy - radius;
      height = radius * 2;

      this.start = start;
      this.extent = extent;
    }

    /**
     * Builds a frame centred on (cx, cy) that reaches the corner (px, py); the start and extent
     * are left unchanged.
     */
    public void setFrameFromCenter(double cx, double cy, double px, double py) {
      double w, h;
      w = Math.abs(px - cx);
      h = Math.abs(py - cy);

      x = cx - w;
      y = cy - h;
      width = w * 2;
      height = h * 2;
    }

    /**
     * Works in unit-circle coordinates. The candidates are the four quadrant points that lie on
     * the arc, plus the start and end points. Starting the extremes at 0 keeps the centre in the
     * box. For example, centre (0,0), radius 1, start 0 and extent 90 give x from 0 to 1 and y
     * from -1 to 0, which is the box (0, -1, 1, 1).
     */
    public static Rectangle2D getBounds(double cx, double cy, double radius, double start, double extent) {
      Arc2D t = new Arc2D();
      t.setArcByCenter(cx, cy, radius, start, extent);
      // A zero or negative radius returns the degenerate frame without scanning angles.
      if (t.width <= 0 || t.height <= 0) { return new Rectangle2D(t.x, t.y, t.width, t.height); }

      double x1, y1, x2, y2;
      x1 = y1 = x2 = y2 = 0.0;

      double angle = 0.0;
      for (int i = 0; i < 6; i++) {
        // Weed out angles not on the arc
        if (i < 4) {
          // 0-3 are the four quadrant points
          angle += 90.0;
          if (!t.containsAngle(angle)) continue;
        } else if (i == 4) { // 4 is start point
          angle = t.start;
        } else { // 5 is end point
          // The angle holds the start after step 4, so adding the extent gives the end angle.
          angle += t.extent;
        }

        double rads = Math.toRadians(-angle);
        double xe = Math.cos(rads);
        double ye = Math.sin(rads);
        x1 = Math.min(x1, xe);
        y1 = Math.min(y1, ye);
        x2 = Math.max(x2, xe);
        y2 = Math.max(y2, ye);
      }
      double width = t.width;
      double height = t.height;
      double x = t.x + (x1 * 0.5 + 0.5) * width;
      double y = t.y + (y1 * 0.5 + 0.5) * height;
      width *= (x2 - x1) * 0.5;
      height *= (y2 - y1) * 0.5;

      return new Rectangle2D(x, y, width, height);
    }

    // Approximates the arc with cubic Bezier segments of at most 90 degrees each.
    public boolean appendToPath(GeneralPath p, boolean forward, boolean moveStartSegment) {
      // Half-axes and centre of the frame; the curve equations below scale a unit circle by these
      // values.
      double w = width / 2.0;
      double h = height / 2.0;
      double x = this.x + w;
      double y = this.y + h;
      double angleS = -Math.toRadians(start);
      double angleX = -extent;
      double increment;
      double cv;
      int arcSegs;

      if (angleX >= 360.0 || angleX <= -360.0) {
        arcSegs = 4;
        if (angleX < 0.0) {
          increment = -Math.PI / 2.0;
          // The quarter-turn value that the formula below produces for a 90-degree segment.
          cv = -0.5522847498307933;
        } else {
          increment = Math.PI / 2.0;
          cv = 0.5522847498307933;
        }
      } else {
        // Splits the sweep into equal pieces of at most 90 degrees. For example, an extent of 135
        // gives angleX = -135 and 2 segments of -67.5 degrees.
        arcSegs = (int) Math.ceil(Math.abs(angleX) / 90.0);
        increment = Math.toRadians(angleX / arcSegs);
        double half = 0.5 * increment;
        // Equals 4/3 · tan(segment angle / 4), the Bezier control-arm length for one segment of a
        // unit circle.
        cv = Math.sin(half) * 1.3333333333333333 / (Math.cos(half) + 1.0);
        // A zero extent emits only the start point and no curves.
        if (cv == 0.0) { arcSegs = 0; }
      }

      int lineSegs;
      if (w < 0.0 || h < 0.0) {
        // A negative half-axis makes total negative, so the loop emits nothing and the flag passed
        // in is returned unchanged.
        arcSegs = -1;
        lineSegs = -1;
      } else {
        lineSegs = 0;
      }

      int total = arcSegs + lineSegs;
      for (int i = 0; i <= total; i++) {
        if (i == 0) {
          float sx = (float) (x + Math.cos(angleS) * w);
          float sy = (float) (y + Math.sin(angleS) * h);
          // Only the first point depends on forward: it joins the existing subpath with lineTo
          // when continuing forward, and starts a new subpath otherwise.
          if (forward && !moveStartSegment) {
            p.lineTo(sx, sy);
          } else {
            p.moveTo(sx, sy);
          }
          moveStartSegment = false;
        } else if (i > arcSegs) {
          if (i == total) {
            p.closePath();
          } else {
            p.lineTo((float) x, (float) y);
            moveStartSegment = false;
          }
        } else {
          double angle = (i - 1) * increment + angleS;
          double cos = Math.cos(angle);
          double sin = Math.sin(angle);
          double endAngle = angle + increment;
          double endCos = Math.cos(endAngle);
          double endSin = Math.sin(endAngle);
          // Control points are pushed cv along the circle's tangent at each end, then scaled by w
          // and h into ellipse coordinates.
          p.curveTo((float) (x + (cos - cv * sin) * w),
                  (float) (y + (sin + cos * cv) * h),
                  (float) ((endCos + cv * endSin) * w + x),
                  (float) (y + (endSin - cv * endCos) * h),
                  (float) (x + endCos * w),
                  (float) (endSin * h + y));
          moveStartSegment = false;
        }
        forward = false;
      }

      return moveStartSegment;
    }

  }
}
