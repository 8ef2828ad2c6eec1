package lt.selmera.math.geom;

import java.util.List;

/**
 * A filled chart wall or floor with its grid lines, handed to the engine together with the centre
 * point of the chart.
 */
public class GridPolygon3D extends Polygon3D {
  private static final long serialVersionUID = -6214618862129130737L;

  private final List<Line3D> lines;
  private final Point3D chartCenter;

  public GridPolygon3D(List<Line3D> lines, Point3D chartCenter) {
    this.lines = lines;
    this.chartCenter = chartCenter;
  }

  public List<Line3D> getLines() {
    return lines;
  }

  public Point3D getChartCenter() {
    return chartCenter;
  }
}
