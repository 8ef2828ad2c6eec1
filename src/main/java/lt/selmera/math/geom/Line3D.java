/*
 * Extends the 2D segment with a z coordinate for each endpoint, a colour and a selection id. Every
 * inherited 2D operation (hit testing, bounds, distance) ignores z. get3DPoints and
 * get3DPointsArray expose both endpoints with z included.
 */
package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;

public class Line3D extends Line2D implements Primitive3D {
  private static final long serialVersionUID = -821178260344162750L;

  public double z1, z2;
  public Color color;
  /**
   * Stays -1 until setSelectionId assigns an id.
   */
  private int selectionId = -1;

  public Line3D() {}

  public Line3D(Point3D p1, Point3D p2) {
    super(p1, p2);
    z1 = p1.z;
    z2 = p2.z;
  }

  public Line3D(double x1, double y1, double z1, double x2, double y2, double z2) {
    super(x1, y1, x2, y2);
    this.z1 = z1;
    this.z2 = z2;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }

  /**
   * Assigns the fields directly rather than calling the 2D setLine, so all six coordinates are set
   * in one step.
   */
  public void setLine(double x1, double y1, double z1, double x2, double y2, double z2) {
    this.x1 = x1;
    this.y1 = y1;
    this.z1 = z1;
    this.x2 = x2;
    this.y2 = y2;
    this.z2 = z2;
  }

  public void setLine(Point3D p1, Point3D p2) {
    this.x1 = p1.x;
    this.x2 = p2.x;
    this.y1 = p1.y;
    this.y2 = p2.y;
    this.z1 = p1.z;
    this.z2 = p2.z;
  }

  @Override
  public List<Point3D> get3DPoints() {
    ArrayList<Point3D> list = new ArrayList<Point3D>();
    list.add(new Point3D(x1, y1, z1));
    list.add(new Point3D(x2, y2, z2));
    return list;
  }

  @Override
  public double[] get3DPointsArray() {
    // Flat layout is x1, y1, z1, x2, y2, z2.
    return new double[]{x1, y1, z1, x2, y2, z2};
  }

  @Override
  public void setSelectionId(int id) {
    selectionId = id;
  }

  @Override
  public int getSelectionId() {
    return selectionId;
  }
}
