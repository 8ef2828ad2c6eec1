/*
 * Adds a z coordinate to Point2D and provides copy and set operations, component-wise addition and
 * scaling, and value equality. Each coordinate in equals is compared through DoubleComparator.
 * hashCode combines the raw bit patterns of x, y and z.
 */
package lt.selmera.math.geom;

import lt.selmera.chart.util.DoubleComparator;

public class Point3D extends Point2D {
  private static final long serialVersionUID = -6327805661269324394L;

  public double z;

  /**
   * Sets the inherited x and y directly, after Point2D's no-argument constructor has run.
   */
  public Point3D(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Point3D() {}

  public Point3D(Point3D p) {
    this.x = p.x;
    this.y = p.y;
    this.z = p.z;
  }

  public void set(Point3D p) {
    this.x = p.x;
    this.y = p.y;
    this.z = p.z;
  }

  public double getZ() {
    return z;
  }

  public void setZ(double z) {
    this.z = z;
  }

  public void set(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public String toString() {
    return "(" + x + ", " + y + ", " + z + ")";
  }

  /**
   * Returns a new point; neither argument is modified.
   */
  public static Point3D add(Point3D a, Point3D b) {
    return new Point3D(a.x + b.x, a.y + b.y, a.z + b.z);
  }

  public static Point3D mul(Point3D v, double c) {
    return new Point3D(v.x * c, v.y * c, v.z * c);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) { return true; }

    if (obj instanceof Point3D) {
      Point3D v = (Point3D) obj;

      return DoubleComparator.equals(x, v.x) && DoubleComparator.equals(y, v.y) && DoubleComparator.equals(z, v.z);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Weights the y and z bit patterns by 37 and 43 so swapped coordinates usually hash
    // differently, then folds the high 32 bits into the low 32.
    long bits = Double.doubleToLongBits(x) + 37 * Double.doubleToLongBits(y) + 43 * Double.doubleToLongBits(z);
    return (((int) bits) ^ ((int) (bits >> 32)));
  }
}
