package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: Rectangle with rounded corners</p>
 */
public class RoundRectangle2D  implements Primitive2D {
  public double x;
  public double y;
  public double width;
  public double height;

  /**
   * Tolerance for equals only; hashCode works on exact bits.
   */
  private final static double EPSILON = 1e-5;

  private static final long serialVersionUID = -2696836742043374445L;

  public double arcwidth, archeight;
  public RoundRectangle2D() {
    this(0,0,0,0,0,0);
  }

  public RoundRectangle2D(RoundRectangle2D rrect) {
    this(rrect.x,rrect.y,rrect.width,rrect.height,rrect.arcwidth,rrect.archeight);
  }
  public RoundRectangle2D(Rectangle2D rect,double arcwidth,double archeight) {
    this(rect.x,rect.y,rect.width,rect.height,arcwidth,archeight);
  }
  public RoundRectangle2D(double x, double y) {
    this(x,y,0,0,0,0);
  }

  public RoundRectangle2D(double x, double y, double width, double height, double arcwidth, double archeight) {
    setRoundRect(x,y,width,height,arcwidth,archeight);
  }
  public void setRoundRect(double x, double y, double width, double height, double arcwidth, double archeight) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.arcwidth = arcwidth;
    this.archeight = archeight;
  }
  public void setSize(double width, double height) {
    this.height = height;
    this.width = width;
  }
  public void setArcSize(double arcwidth, double archeight) {
    this.arcwidth =arcwidth;
    this.archeight = archeight;
  }
  public RoundRectangle2D(Point2D topLeft, Point2D bottomRight,double arcwidth,double archeight) {
    setFrame(topLeft,bottomRight);
    this.arcwidth = arcwidth;
    this.archeight = archeight;
  }
  /**
   * Accepts the two corners in any order and stores the smaller values as x/y, so width and height
   * are never negative.
   */
  public void setFrame(Point2D topLeft, Point2D bottomRight) {
    if (topLeft.x > bottomRight.x) {
      this.x = bottomRight.x;
      this.width = topLeft.x - bottomRight.x;
    } else {
      this.x = topLeft.x;
      this.width =  bottomRight.x - topLeft.x;
    }
    if (topLeft.y > bottomRight.y) {
      this.y = bottomRight.y;
      this.height = topLeft.y - bottomRight.y;
    } else {
      this.y = topLeft.y;
      this.height = bottomRight.y - topLeft.y;
    }
  }
  /**
   * h and v are added on each side, so width grows by 2*h and height by 2*v; negative values
   * shrink.
   */
  public void grow(double h,double v) {
    x = x-h;
    y = y-v;
    width = width+2*h;
    height = height+2*v;

   }
  public void translate(double dx, double dy) {
    x+=dx;
    y+=dy;
  }
  public void setLocation(double x, double y) {
    this.x = x;
    this.y = y;
  }
  public void setLocation(Point2D p) {
    setLocation(p.x,p.y);
  }
  /**
  * Returns the sequence of points representing this rectangle.
  * Note that only 4 points will be returned.
  *
  */
  public List<Point2D> get2DPoints() {
    ArrayList<Point2D> result = new ArrayList<Point2D>();
    result.add(new Point2D(x,y));
    result.add(new Point2D(x + width,y));
    result.add(new Point2D(x + width,y + height));
    result.add(new Point2D(x,y + height));
    return result;
  }
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof RoundRectangle2D)) {
      return false;
    }
    RoundRectangle2D pobj = (RoundRectangle2D)obj;
    return Math.abs(this.arcwidth - pobj.arcwidth) <= EPSILON && Math.abs(this.archeight - pobj.archeight) <= EPSILON &&
            Math.abs(this.x - pobj.x) <= EPSILON && Math.abs(this.y - pobj.y) <= EPSILON &&
            Math.abs(this.width - pobj.width) <= EPSILON && Math.abs(this.height - pobj.height) <= EPSILON;
  }
  public int hashCode() {
    long bits = Double.doubleToLongBits(x);
    bits += Double.doubleToLongBits(y) * 37;
    bits += Double.doubleToLongBits(width) * 43;
    bits += Double.doubleToLongBits(height) * 47;
    bits += Double.doubleToLongBits(arcwidth) * 53;
    bits += Double.doubleToLongBits(archeight) * 59;
    return (((int) bits) ^ ((int) (bits >> 32)));
  }
  /**
   * Half-open test: points on the right or bottom edge are outside.
   */
  private boolean contains(double x, double y) {
    double rrx0 = this.x;
    double rry0 = this.y;
    double rrx1 = rrx0 + this.width;
    double rry1 = rry0 + this.height;
    // Check for trivial rejection - point is outside bounding rectangle
    if (this.width <= 0 || this.height <= 0
        || x < rrx0 || y < rry0 || x >= rrx1 || y >= rry1)
    {
      return false;
    }
    // Arc radii are clamped to half the side, and negative arc sizes act as positive.
    double aw = Math.min(this.width, Math.abs(this.arcwidth)) / 2;
    double ah = Math.min(this.height, Math.abs(this.archeight)) / 2;
    // Check which "corner section" we are in, if any
    if (x >= rrx0 + aw && x < rrx1 - aw) {
      return true;
    }
    if (y >= rry0 + ah && y < rry1 - ah) {
      return true;
    }
    // The point is scaled into unit-circle space around the arc centre, so the arc becomes a
    // unit-circle test.
    x = (x < rrx0 + aw) ? (x - (rrx0 + aw))/aw : (x- (rrx1 - aw))/aw;
    y = (y < rry0 + ah) ? (y - (rry0 + ah))/ah : (y- (rry1 - ah))/ah;
    return (x*x+y*y<=1.0);
  }
  public boolean contains(Point2D p) {
  return contains(p.x,p.y);
  }
  private boolean contains(double x, double y, double w, double h) {
    if (this.width <= 0 || this.height <= 0 || w <= 0 || h <= 0) {
      return false;
    }
    // Note: a false positive is possible if the corner of the specified
    // rectangle goes more than halfway into the rounded corner region of
    // the round rectangle but does not touch the curve itself, and
    // yet all four points "appear" to be inside the curve.
    // A similar false positive would have to occur for the specified
    // rectangle already completely occupying the bulging portion of
    // the round rect and reaching the other rectangular part of the
    // round rect - but that would have to be a rectangle at least
    // as tall and as wide as the central rect in the round rect,
    // in which case it would have intersected the middle of the
    // round rect anyway and this code would not have been called.
    return (contains(x, y)
        && contains(x + w, y)
        && contains(x, y + h)
        && contains(x + w, y + h));
}

  /**
   * {@inheritDoc}
   */
  public boolean contains(Rectangle2D r) {
   return contains(r.x,r.y,r.width,r.height);
  }

  /**
   * {@inheritDoc}
   */
  public Rectangle2D getBounds2D() {
    return new Rectangle2D(x, y, width, height);
  }
  /**
   * Empty rectangles on either side never intersect.
   */
  private boolean intersects(double x, double y, double w, double h) {
    double rrx1;
    double rry1;
    if (this.width <= 0 || this.height <= 0 || w <= 0 || h <= 0) {
      return false;
    }

    double rrx0 = this.x;
    double rry0 = this.y;
    rrx1 = rrx0 + this.width;
    rry1 = rry0 + this.height;
    // Check for trivial rejection - bounding rectangles do not intersect
    if (x+w <= rrx0 || x >= rrx1 || y+h <= rry0 || y >= rry1) {
      return false;
    }

    double aw = Math.min(this.width, Math.abs(arcwidth)) / 2;
    double ah = Math.min(this.height, Math.abs(archeight)) / 2;

    // Each edge is classed against the arc bands; see classify.
    int x0class = classify(x, rrx0, rrx1, aw);
    int x1class = classify(x+w, rrx0, rrx1, aw);
    int y0class = classify(y, rry0, rry1, ah);
    int y1class = classify(y+h, rry0, rry1, ah);

    // Trivial acceptance - an edge lies in the straight middle section
    if (x0class == 2 || x1class == 2 || y0class == 2 || y1class == 2) {
      return true;
    }

    // Trivial acceptance - the rectangle spans across both rounded sides
    if ((x0class < 2 && x1class > 2) || (y0class < 2 && y1class > 2)) {
      return true;
    }

    // See if we have intersected the interior of one of the
    // four rounded corners.
    double cx;
    double cy;

    // If the right edge sits in the left arc band, distance is measured from the left arc centre.
    // Otherwise the left edge is measured from the right arc centre.
    if (x1class == 1) {
          cx = (x+w - (rrx0 + aw)) / aw;
    } else {
          cx = (x -  (rrx1 - aw)) / aw;
    }

    if (y1class == 1) {
          cy = (y+h - (rry0 + ah)) / ah;
    } else {
          cy = (y -  (rry1 - ah)) / ah;
    }
    return (cx*cx+cy*cy <=  1.0);
  }

  /**
   * {@inheritDoc}
   */
  public boolean intersects(Rectangle2D r) {
    return intersects(r.x, r.y, r.width, r.height);
  }

  /**
   * Returns 0 before left, 1 inside the left arc band, 2 in the straight middle, 3 inside the
   * right arc band, and 4 at or past right. Example with left 0, right 10 and arcsize 2: 1 gives
   * 1, 5 gives 2, 9 gives 3, and 10 gives 4.
   */
  private static int classify(double coord, double left, double right,double arcsize) {
    if (coord < left) {
      return 0;
    } else if (coord < left + arcsize) {
      return 1;
    } else if (coord < right - arcsize) {
      return 2;
    } else if (coord < right) {
      return 3;
    } else {
      return 4;
    }
  }

}
