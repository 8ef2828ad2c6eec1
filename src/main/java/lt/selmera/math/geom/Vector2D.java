package lt.selmera.math.geom;

import lt.selmera.chart.util.DoubleComparator;

public class Vector2D{
  public double x1;
  public double x2;
  public double y1;
  public double y2;

  /**
   * Constructor definig all of the values of the Vector
   *
   * @param px1 a coordinate of x1
   * @param py1 a coordinate of y1
   * @param px2 a coordinate of x2
   * @param py2 a coordinate of y2
   */
  public Vector2D(double px1, double py1, double px2, double py2) {
    this.x1 = px1;
    this.x2 = px2;
    this.y1 = py1;
    this.y2 = py2;
  }

  /**
   * Constructor definig a Vector from point (0,0) to (x2,y2)
   *
   * @param px2 a coordinate of x2
   * @param py2 a coordinate of y2
   */
  public Vector2D(double px2, double py2){
    this.x1 = 0;
    this.x2 = px2;
    this.y1 = 0;
    this.y2 = py2;
  }

  /**
   * Calculates the length of any vector
   *
   * @return the lenght of the vector
   */
  public double length() {
    // Euclidean length of (x2 - x1, y2 - y1); the start point does not matter.
    return Math.sqrt(StrictMath.pow(x2 - x1, 2) + StrictMath.pow(y2 - y1, 2));
  }

  /**
   * Calculates the angle between any given two vectors
   *
   * @param vector2 given vector
   * @return the angle in degrees in the range of [0,180]
   */
  public double angleWithVector(Vector2D vector2) {
    // Dot product over the product of lengths. Example: (1,0) and (0,1) give 90. A zero-length
    // vector makes this 0/0, which gives NaN.
    return Math.toDegrees(StrictMath.acos(((x2 - x1)*(vector2.x2 - vector2.x1) + (y2 - y1)*(vector2.y2 - vector2.y1)) /
            (length()*vector2.length())));
  }

  /**
   * Calculates the mid point of any vector
   */
  public Point2D getMidPoint(){
    return new Point2D((x1 + x2)/2, (y1 + y2)/2);
  }

  public double getY1() {
    return y1;
  }

  public double getY2() {
    return y2;
  }

  public double getX1() {
    return x1;
  }

  public double getX2() {
    return x2;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }


    if (obj instanceof Vector2D)
    {
        return DoubleComparator.equals(((Vector2D) obj).x1, this.x1)
                && DoubleComparator.equals(((Vector2D) obj).x2, this.x2)
                && DoubleComparator.equals(((Vector2D) obj).y1, this.y1)
                && DoubleComparator.equals(((Vector2D) obj).y2, this.y2);
    }
    return false;
  }

  // Calculates the hash code
  public int hashCode()
  {
    long bits = Double.doubleToLongBits(x1);
    bits += Double.doubleToLongBits(y1) * 37;
    bits += Double.doubleToLongBits(x2) * 43;
    bits += Double.doubleToLongBits(y2) * 47;

    return (((int) bits) ^ ((int) (bits >> 32)));
  }

    /* to calculate the perpendicular of a given vector. */

    public static Point2D getPerpendicular(Point2D nextToLast)
    {
        Point2D res = new Point2D();
        double xPos = Math.abs(nextToLast.x);
        double yPos = Math.abs(nextToLast.y);

        // Calculate normal.
        double mag = Math.sqrt((nextToLast.x * nextToLast.x)
                + (nextToLast.y * nextToLast.y));
        // Normalises the caller's point in place, so the argument is changed. A zero vector
        // becomes NaN here, while the result is still (1, 0).
        nextToLast.x /= mag;
        nextToLast.y /= mag;

        // Axis-aligned input has an exact perpendicular, which avoids dividing by a zero component
        // below.
        if (xPos == 0)
        {
            res.x = 1;
            res.y = 0;
        }
        else if (yPos == 0)
        {
            res.x = 0;
            res.y = 1;
        }
        else
        {
            // Unit vector perpendicular to the given one.
            if (xPos < yPos)
            {
                res.x = 1.0 / Math.sqrt((-nextToLast.x / nextToLast.y)
                        * (-nextToLast.x / nextToLast.y) + 1.0);
                res.y = -nextToLast.x / nextToLast.y * res.x;
            }
            else
            {
                double tmp = 1.0 / Math.sqrt((-nextToLast.y / nextToLast.x)
                        * (-nextToLast.y / nextToLast.x) + 1.0);
                res.x = -nextToLast.y / nextToLast.x * tmp;
                res.y = tmp;
            }
        }

        return res;
    }

    // This function returns positive number if c is on the right side of the line a->b,
    //      * negative number if c is on the left side and zero if all the points are colinear
    public static double side(Point2D a, Point2D b, Point2D c)
    {
        // The cross product's z value is also twice the signed triangle area. Example: a (0,0), b
        // (1,0), c (0,1) gives 1.
        return (b.x - a.x)* (c.y- a.y) - (b.y -a.y)*(c.x - a.x);
    }


}
