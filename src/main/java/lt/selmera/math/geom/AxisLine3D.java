package lt.selmera.math.geom;

import java.util.List;

/**
 * A 3D axis: its line, tick lines, labels and an optional title, rendered as one entity.
 */
public class AxisLine3D extends Line3D {
  private static final long serialVersionUID = -5927552192222788193L;

  private final List<Line3D> ticks;
  private final List<Text3D> labels;
  private final Text3D title;

  public AxisLine3D(Point3D p1, Point3D p2, List<Line3D> ticks, List<Text3D> labels, Text3D title) {
    super(p1, p2);
    this.ticks = ticks;
    this.labels = labels;
    this.title = title;
  }

  public List<Line3D> getTicks() {
    return ticks;
  }

  public List<Text3D> getLabels() {
    return labels;
  }

  /**
   * Null when the axis has no title.
   */
  public Text3D getTitle() {
    return title;
  }
}
