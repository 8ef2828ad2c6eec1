/*
 * Describes a break drawn across a Y axis between the values from and to, and paints it through a
 * pluggable BreakLineStrategy. The constructor accepts only axes whose mapper is a MathAxisMapper,
 * and isWithinAxisRange checks the break against that mapper's range. Drawing uses breakBottom and
 * breakTop, which stay 0 until setBreakPosition is called. These are projected to paint
 * coordinates, and the strategy fills the box between them. Margin and proportion are only stored
 * and returned here.
 */
package lt.selmera.chart.chart2D.breakline;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.exception.InvalidParameterException;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.style.tags.DefaultPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class ChartBreakLine extends AbstractChartObject<ChartPaintTags> {
  private static final long serialVersionUID = -442536895195599708L;
  
  protected int margin = 12;
  
  protected double[] proportion = new double[] { 0.5, 0.5 };
  
  /**
   * The constructor always replaces this with SIMPLE.
   */
  protected BreakLineStrategy strategy = BreakLineStrategies.SINUSOID.getStrategy();
  
  protected Orientation orientation = Orientation.HORIZONTAL;
  
  protected Axis2DY axis;
  
  protected double from;
  
  protected double to;
  
  protected double breakBottom;
  
  protected double breakTop;
  
  public ChartBreakLine(Axis2DY axis, double from, double to) throws InvalidParameterException {
    style.setTag("breakline");
    style.setBackground(DefaultPaintTags.DEFAULT.getTag(), Color.WHITE);
    style.setForeground(DefaultPaintTags.DEFAULT.getTag(), Color.WHITE);
    
    this.axis = axis;
    this.from = from;
    this.to = to;
    // The check runs after the fields are assigned; when it fails, it throws before the strategy
    // is set.
    if (!(axis.getMapper() instanceof MathAxisMapper)) {
      throw new InvalidParameterException("Only MathAxisMapper is supported");
    }
    setStrategy(BreakLineStrategies.SIMPLE);
  }
  
  public boolean isWithinAxisRange() {
    MathAxisMapper mapper = (MathAxisMapper) axis.getMapper();
    // True only when the break lies strictly inside the range: with range 0..100, from 0 or to 100
    // gives false.
    return from <= mapper.getRange().getMinimum() || to >= mapper.getRange().getMaximum() ? false : true;
  }
  
  public Axis2DY getAxis() {
    return axis;
  }
  
  public double getFrom() {
    return from;
  }
  
  public double getTo() {
    return to;
  }
  
  @Override
  public void draw(AbstractGraphics graphics) {
    // Projects on a copy of the chart's projector, not the projector itself.
    Projector2D projector = (Projector2D) getChart().projector().clone();
    Point2D ptMinPaint = new Point2D();
    // The point at x 0 and breakBottom and the point at x 1 and breakTop give the two corners of
    // the break.
    ptMinPaint.set(0, breakBottom);
    projector.project(ptMinPaint, ptMinPaint);
    Point2D ptMaxPaint = new Point2D();
    ptMaxPaint.set(1, breakTop);
    projector.project(ptMaxPaint, ptMaxPaint);
    // The box starts 4 units left of the first corner, and its width adds those 4 back, so it
    // still reaches the second corner's x.
    Rectangle2D bounds = new Rectangle2D(ptMinPaint.x - 4, ptMinPaint.y, ptMaxPaint.x - ptMinPaint.x + 4, ptMaxPaint.y - ptMinPaint.y);
    strategy.draw(graphics, orientation, getPaintStyle().getPaintMode(), bounds, style, ptMinPaint, ptMaxPaint);
  }
  
  public void setStrategy(BreakLineStrategies newStrategy) {
    this.strategy = newStrategy.getStrategy();
  }
  
  public void setMargin(int margin) {
    this.margin = margin;
  }
  
  public int getMargin() {
    return margin;
  }
  
  public void setProportion(double[] proportion) {
    // Stores the caller's array itself, so later changes to it show here, and getProportion hands
    // out the same array.
    this.proportion = proportion;
  }
  
  public double[] getProportion() {
    return proportion;
  }
  
  public void setBreakPosition(double breakBottom, double breakTop) {
    this.breakBottom = breakBottom;
    this.breakTop = breakTop;
  }
  
  @Override
  public int getSortPosition() {
    return BREAK_LINE_POSITION;
  }
}
