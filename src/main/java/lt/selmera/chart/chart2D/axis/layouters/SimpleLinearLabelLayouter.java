/*
 * Computes the preferred label size and the deepest label level for a linear axis, and drops
 * labels that fall outside the visible range. layout runs its steps in a fixed order: sizes and
 * the level are taken from every non-null label before out-of-range labels are set to null in the
 * caller's array, so the preferred size still counts labels that are then removed. setVisibleRange
 * should come first, since start and stop are 0 until it is called. prepare only measures and
 * changes neither levels nor the array.
 */
package lt.selmera.chart.chart2D.axis.layouters;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.math.geom.Rectangle2D;

public class SimpleLinearLabelLayouter implements LinearLabelLayouter, Serializable {
  private static final long serialVersionUID = -44657227802873246L;
  
  /**
   * Shared by all instances and used whenever setTitleArea gets null, so titleArea is never null.
   */
  private static Area EMPTY_AREA = new Area();
  
  protected double start;
  
  protected double stop;
  
  protected boolean sparseMode;
  
  protected Area titleArea = EMPTY_AREA;
  
  protected double prefferedHeight = 0;
  
  protected double prefferedWidth = 0;
  
  protected boolean calculatePreferredDimensions = true;
  
  /**
   * Reports no limit until layout first runs.
   */
  protected int levels = Integer.MAX_VALUE;
  
  @Override
  public void setTitleArea(Area a) {
    if (a == null) {
      titleArea = EMPTY_AREA;
    } else {
      titleArea = a;
    }
    
  }
  
  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }
  
  @Override
  public void setVisibleRange(double start, double stop) {
    // Widening by one unit on each side keeps labels that just touch the edges: with range 0..100,
    // a label spanning 100.5..110 survives because its start is not above 101.
    this.start = start - 1;
    this.stop = stop + 1;
  }
  
  @Override
  public void setSparseMode(boolean newValue) {
    sparseMode = newValue;
  }
  
  @Override
  public int getMaxLevel() {
    return levels;
  }
  
  /**
   * The result is never below 1, so an empty or all-null array gives 1; null entries are skipped.
   */
  protected int findMaxLevel(AbstractAxisLabel[] labels) {
    int lvls = 1;
    for (AbstractAxisLabel label : labels) {
      if (label != null) {
        lvls = Math.max(lvls, label.level());
      }
    }
    return lvls;
  }
  
  @Override
  public void layout(AbstractAxisLabel[] labels) {
    prepareSimple(labels);
    levels = findMaxLevel(labels);
    eliminateOutbound(labels);
  }
  
  protected void eliminateOutbound(AbstractAxisLabel[] labels) {
    for (int i = 0; i < labels.length; i++) {
      if (labels[i] == null) {
        continue;
      }
      double s = labels[i].startPos();
      double e = labels[i].endPos();
      // A label is removed only when it lies wholly before start or wholly after stop, so a
      // partial overlap keeps it.
      if (e < start || s > stop) {
        labels[i] = null;
      }
    }
  }
  
  protected void sort(AbstractAxisLabel[] labels) {
    Arrays.sort(labels, new Comparator<AbstractAxisLabel>() {
      
      @Override
      public int compare(AbstractAxisLabel o1, AbstractAxisLabel o2) {
        return compareLabels(o1, o2);
      }
    });
  }
  
  /**
   * Nulls sort first; otherwise only the sign of the difference of the two positions, each cast to
   * long, decides the order. sort relies on this method, so overriding it changes the sort.
   */
  protected int compareLabels(AbstractAxisLabel o1, AbstractAxisLabel o2) {
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }
    long m = (long)o1.position() - (long)o2.position();
    if (m > 0) {
      return 1;
    }
    if (m < 0) {
      return -1;
    }
    return 0;
  }
  
  @Override
  public void prepare(AbstractAxisLabel[] labels) {
    prepareSimple(labels);
  }
  
  private void prepareSimple(AbstractAxisLabel[] labels) {
    // When this is off, the previous preferred sizes are kept unchanged.
    if (calculatePreferredDimensions) {
      // Reset so that the result is the maximum over this call's labels only; with no non-null
      // labels both stay 0.
      prefferedHeight = 0;
      prefferedWidth = 0;
      for (AbstractAxisLabel lbl : labels) {
        if (lbl != null) {
          Rectangle2D bnd = lbl.getBounds();
          prefferedHeight = Math.max(prefferedHeight, bnd.getHeight());
          prefferedWidth = Math.max(prefferedWidth, bnd.getWidth());
        }
      }
    }
  }
  
  @Override
  public double getPreferredHeight() {
    return prefferedHeight;
  }
  
  @Override
  public double getPreferredWidth() {
    return prefferedWidth;
  }
  
  @Override
  @Deprecated
  public void dispose() {
  }
}
