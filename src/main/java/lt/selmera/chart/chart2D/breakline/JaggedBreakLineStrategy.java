/*
 * Paints a jagged break as two parallel zigzag edges, filling the band between them and outlining
 * each edge. One tooth is a fixed 7-point pattern, repeated repeatCount times across the bounds,
 * with its height scaled by amplitude. The orientation is only checked for null, and the shape
 * always runs horizontally.
 */
package lt.selmera.chart.chart2D.breakline;

import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.DefaultPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

public class JaggedBreakLineStrategy extends AbstractBreakLineStrategy {
  private static final long serialVersionUID = -8101440087436206866L;

  /**
   * Positions within one tooth as fractions of its width; the last equals the next tooth's first,
   * so neighbouring teeth add the same point twice.
   */
  private static double[] pointsX = new double[] { 0.00d, 0.16d, 0.32d, 0.52d, 0.70d, 0.85d, 1.00d };

  /**
   * Vertical offsets in units of amplitude, ranging from -0.8 to 1.
   */
  private static double[] pointsY = new double[] { 0.00d, 0.60d, -0.80d, 1.00d, -0.75d, 0.75d, 0.00d };

  private double amplitude = 6;

  private int repeatCount = 5;

  public double getAmplitude() {
    return amplitude;
  }

  public void setAmplitude(double amplitude) {
    this.amplitude = Math.max(amplitude, 0);
  }

  public int getRepeatCount() {
    return repeatCount;
  }

  public void setRepeatCount(int repeatCount) {
    this.repeatCount = Math.max(repeatCount, 1);
  }

  private double generatePointX(int i) {
    // Integer division gives the tooth index: for i 9, 9 / 7 is 1 and pointsX[2] is 0.32, so the
    // point sits 1.32 tooth widths in.
    return i / getPointCount() + pointsX[i % getPointCount()];
  }

  private double generatePointY(int i) {
    return pointsY[i % getPointCount()];
  }

  @Override
  public void draw(AbstractGraphics graphics, Orientation orientation, PaintMode paintMode, Rectangle2D bounds, Style style, Point2D ptMinPaint, Point2D ptMaxPaint) {
    // fails on a null orientation
    orientation.ordinal();
    Polygon2D topPoly = new Polygon2D();
    Polygon2D bottomPoly = new Polygon2D();
    Point2D p = new Point2D();
    // The 6 extra units carry the zigzag past the right edge of the bounds.
    double w = bounds.width + 6;
    double a = getAmplitude();
    // With a bounds width of 94 and 5 repeats, w is 100 and each tooth is 20 wide.
    double deltaX = w / getRepeatCount();
    int nPoints = getRepeatCount() * getPointCount();
    for (int i = 0; i < nPoints; ++i) {
      p.x = bounds.x + deltaX * generatePointX(i);
      // The top edge stays between bounds.y + 0.2a and bounds.y + 2a; the bottom edge is the same
      // line moved down by height minus 2a.
      p.y = bounds.y + a + a * generatePointY(i);
      topPoly.addPoint(p);
      p.y += bounds.height - 2 * a;
      bottomPoly.addPoint(p);
    }
    // The top points followed by the bottom points in reverse trace one closed outline around the
    // band for the fill.
    Polygon2D breakLinePoly = new Polygon2D(topPoly.get2DPoints());
    List<Point2D> arrayList = bottomPoly.get2DPoints();
    for (int i = arrayList.size() - 1; i >= 0; --i) {
      breakLinePoly.addPoint(arrayList.get(i));
    }
    // Writes white into the caller's style when it has no background.
    if (style.getBackground() == null) {
      style.setBackground(Color.WHITE);
    }
    ShapePainter.paintFill(graphics, DefaultPaintTags.DEFAULT, paintMode, breakLinePoly, style);
    ShapePainter.paintOutline(graphics, DefaultPaintTags.DEFAULT, topPoly, style);
    ShapePainter.paintOutline(graphics, DefaultPaintTags.DEFAULT, bottomPoly, style);
  }

  private int getPointCount() {
    return 7;
  }
}
