package lt.selmera.math.geom;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;

/**
 * Polygon in space for the 3D engine. Hit testing and bounds use the x and y of its points only,
 * like Line3D and Rectangle3D.
 */
public class Polygon3D implements Primitive3D {
  private static final long serialVersionUID = 74822144384339606L;

  /**
   * One colour per vertex, or null when the polygon has none.
   */
  public Color[] colors;

  private final ArrayList<Point3D> points = new ArrayList<Point3D>();
  private int selectionId = -1;

  public Polygon3D() {}

  /**
   * Stores a copy of the point.
   */
  public void addPoint(Point3D p) {
    points.add(new Point3D(p));
  }

  @Override
  public List<Point3D> get3DPoints() {
    return new ArrayList<Point3D>(points);
  }

  /**
   * Flat layout: x, y, z of each point in turn.
   */
  @Override
  public double[] get3DPointsArray() {
    double[] result = new double[points.size() * 3];
    for (int i = 0; i < points.size(); i++) {
      Point3D p = points.get(i);
      result[3 * i] = p.x;
      result[3 * i + 1] = p.y;
      result[3 * i + 2] = p.z;
    }
    return result;
  }

  /**
   * Returns the closed flat outline of the x and y values, shifted by dx and dy.
   */
  public Polygon2D transformTo2D(double dx, double dy) {
    Polygon2D result = new Polygon2D();
    for (Point3D p : points) {
      result.addPoint(p.x + dx, p.y + dy);
    }
    result.close();
    return result;
  }

  @Override
  public void setSelectionId(int id) {
    selectionId = id;
  }

  @Override
  public int getSelectionId() {
    return selectionId;
  }

  @Override
  public boolean contains(Point2D p) {
    return transformTo2D(0, 0).contains(p);
  }

  @Override
  public boolean contains(Rectangle2D r) {
    return transformTo2D(0, 0).contains(r);
  }

  @Override
  public Rectangle2D getBounds2D() {
    return transformTo2D(0, 0).getBounds2D();
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    return transformTo2D(0, 0).intersects(r);
  }
}
