package lt.selmera.chart.chart2D.axis.layouters;

import java.util.Arrays;

import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.AxisLabel;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Puts the labels of each scale level in a row of its own beside the axis: the finest level next
 * to the axis, each coarser level one row further out. A row is as deep (across the axis) as its
 * deepest label, and the preferred size across the axis is the sum of the rows.
 */
public class MultiLevelLabelLayouter extends SimpleLinearLabelLayouter {

  private static final long serialVersionUID = 3308524618426871695L;

  protected Orientation orientation = Orientation.VERTICAL;

  protected Alignment alignment = Alignment.LEFT;

  /**
   * Depth across the axis of each level's row, indexed by level.
   */
  protected double[] levelSizes = new double[0];

  /**
   * Device coordinates across the axis where each level's laid out labels start and end, indexed
   * by level; -1 where the level kept no label.
   */
  protected int[] topPos = new int[0];

  protected int[] bottomPos = new int[0];

  /**
   * The labels are moved away from the plot, which lies right of a LEFT axis, left of a RIGHT
   * one, above a BOTTOM one and below a TOP one.
   */
  public void setAxisParams(Orientation orientation, Alignment alignment) {
    this.orientation = orientation;
    this.alignment = alignment;
  }

  @Override
  public void prepare(AbstractAxisLabel[] labels) {
    measure(labels);
  }

  /**
   * Labels are expected as the axis builds them, all next to the axis; each is moved out past the
   * rows of the finer levels. Labels outside the visible range are dropped first.
   */
  @Override
  public void layout(AbstractAxisLabel[] labels) {
    measure(labels);
    levels = findMaxLevel(labels);
    eliminateOutbound(labels);

    boolean vertical = orientation == Orientation.VERTICAL;
    double sign = (alignment == Alignment.LEFT || alignment == Alignment.TOP) ? -1 : 1;
    double[] offsets = new double[levelSizes.length];
    for (int level = levelSizes.length - 2; level >= 0; level--) {
      offsets[level] = offsets[level + 1] + levelSizes[level + 1];
    }

    topPos = new int[levelSizes.length];
    bottomPos = new int[levelSizes.length];
    Arrays.fill(topPos, -1);
    Arrays.fill(bottomPos, -1);
    for (AbstractAxisLabel label : labels) {
      if (label == null) {
        continue;
      }
      int level = label.level();
      if (label instanceof AxisLabel) {
        double d = sign * offsets[level];
        ((AxisLabel) label).move(vertical ? d : 0, vertical ? 0 : d);
      }
      Rectangle2D b = label.getBounds();
      int start = (int) Math.floor(vertical ? b.x : b.y);
      int end = (int) Math.ceil(vertical ? b.x + b.width : b.y + b.height);
      topPos[level] = topPos[level] == -1 ? start : Math.min(topPos[level], start);
      bottomPos[level] = Math.max(bottomPos[level], end);
    }
  }

  private void measure(AbstractAxisLabel[] labels) {
    boolean vertical = orientation == Orientation.VERTICAL;
    levelSizes = new double[findMaxLevel(labels) + 1];
    double along = 0;
    for (AbstractAxisLabel label : labels) {
      if (label != null) {
        Rectangle2D b = label.getBounds();
        int level = label.level();
        levelSizes[level] = Math.max(levelSizes[level], vertical ? b.width : b.height);
        along = Math.max(along, vertical ? b.height : b.width);
      }
    }
    double total = 0;
    for (double size : levelSizes) {
      total += size;
    }
    if (vertical) {
      prefferedWidth = total;
      prefferedHeight = along;
    } else {
      prefferedHeight = total;
      prefferedWidth = along;
    }
  }

  /**
   * Depth of the deepest row.
   */
  public double getMaxLevelLabelSize() {
    double max = 0;
    for (double size : levelSizes) {
      max = Math.max(max, size);
    }
    return max;
  }

  /**
   * Smaller device coordinate across the axis of the level's row after layout, or -1.
   */
  public int getTopPos(int level) {
    return level >= 0 && level < topPos.length ? topPos[level] : -1;
  }

  /**
   * Larger device coordinate across the axis of the level's row after layout, or -1.
   */
  public int getBottomPos(int level) {
    return level >= 0 && level < bottomPos.length ? bottomPos[level] : -1;
  }
}
