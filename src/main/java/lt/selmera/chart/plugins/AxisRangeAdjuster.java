/*
 * Lets the user zoom and pan one chart axis by dragging three handles drawn beside it: a min
 * handle, a shift bar and a max handle. On each paint, validate places the handles from the axis
 * view range projected to pixels, and then they are drawn. mousePressed picks an Operation from
 * the handle under the pointer. mouseDragged turns pixel movement into view-range units and
 * updates the range of the axis and of each related axis, and mouseReleased ends the drag. The
 * handle bounds, the current operation and one reused scratch point are shared between painting
 * and the mouse handlers.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.axis.Axis2D;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.mapper.AxisMapperRange;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.RoundRectangle2D;

public class AxisRangeAdjuster extends AbstractChartPlugin<Chart2D> implements MouseListener, MouseMotionListener {

    private static final long serialVersionUID = 1908741321969994646L;

    /**
     * Which handle a press landed on: MIN and MAX change one end of the range, and SHIFT changes
     * the minimum through setMinimum.
     */
    protected enum Operation {
        MIN, SHIFT, MAX
    }

    /**
     * Length in pixels of each end handle along the axis. validate caps it at a third of the shown
     * range, it sets the corner rounding, and three times it gives the smallest span a drag may
     * leave.
     */
    protected double width = 15;
    /**
     * Thickness in pixels of all three handles across the axis.
     */
    protected double height = 4;

    protected Color minRangeBackgroundColor = Color.WHITE;
    protected Color minRangeForegroundColor = Color.BLACK;
    protected Color minRangeSelectedColor = Color.GRAY;

    protected Color shiftRangeBackgroundColor = Color.LIGHT_GRAY;
    protected Color shiftRangeForegroundColor = Color.GRAY;
    protected Color shiftRangeSelectedColor = Color.GRAY;

    protected Color maxRangeBackgroundColor = Color.WHITE;
    protected Color maxRangeForegroundColor = Color.BLACK;
    protected Color maxRangeSelectedColor = Color.GRAY;

    /**
     * Composite used for all handle drawing, with alpha 1.0; paint puts the previous composite
     * back afterwards.
     */
    private Composite rangeComposite = AlphaComposite.getInstance(3, 1.0f);

    /**
     * Null while no drag is active. mousePressed sets it and mouseReleased clears it, and painting
     * uses it to pick the selected color.
     */
    protected Operation operation = null;
    /**
     * Screen position where the last applied range change happened. Drag deltas are measured from
     * it, so movement that was rejected keeps adding up.
     */
    private Point2D fromPoint = null;

    /**
     * Screen bounds of the handles, recomputed by validate on each paint and hit-tested by the
     * mouse handlers, so presses use the positions from the last paint.
     */
    protected Rectangle2D minRangeBounds = new Rectangle2D();
    protected Rectangle2D shiftRangeBounds = new Rectangle2D();
    protected Rectangle2D maxRangeBounds = new Rectangle2D();

    /**
     * Fraction of width used as the arc size of the rounded handle ends; with width 15 the arc is
     * (int) 7.5 = 7.
     */
    private double rectangleRoundPercent = 0.5;

    /**
     * Handle outlines built at the origin and cached; invalidateShape clears them so the next
     * paint rebuilds them.
     */
    private Primitive maxShape;
    private Primitive minShape;

    protected final Axis2D axis;
    protected final Orientation axisOrientation;
    /**
     * Axes that receive the same view range as axis after each applied drag step; may be null.
     */
    protected final Axis2D[] relatedAxis;

    /**
     * Single scratch point reused by validate and the mouse handlers to avoid allocation; its
     * contents hold only within one call.
     */
    private Point2D tempPoint;

    public AxisRangeAdjuster(Axis2D axis, Axis2D[] relatedAxis) {
        this.axis = axis;
        // Any axis that is not an Axis2DX, including null, is treated as vertical.
        if (axis instanceof Axis2DX) {
            axisOrientation = Orientation.HORIZONTAL;
        } else {
            axisOrientation = Orientation.VERTICAL;
        }
        this.relatedAxis = relatedAxis;
    }

    public AxisRangeAdjuster(Axis2D axis) {
        this(axis, null);
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
        // Clears the cached handle shapes, whose size and rounding depend on width and height.
        invalidateShape();
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
        invalidateShape();
    }

    public Color getMinRangeBackgroundColor() {
        return minRangeBackgroundColor;
    }

    public void setMinRangeBackgroundColor(Color minRangeBackgroundColor) {
        this.minRangeBackgroundColor = minRangeBackgroundColor;
        invalidateShape();
    }

    public Color getMinRangeForegroundColor() {
        return minRangeForegroundColor;
    }

    public void setMinRangeForegroundColor(Color minRangeForegroundColor) {
        this.minRangeForegroundColor = minRangeForegroundColor;
        invalidateShape();
    }

    public Color getShiftRangeBackgroundColor() {
        return shiftRangeBackgroundColor;
    }

    public void setShiftRangeBackgroundColor(Color shiftRangeBackgroundColor) {
        this.shiftRangeBackgroundColor = shiftRangeBackgroundColor;
        invalidateShape();
    }

    public Color getShiftRangeForegroundColor() {
        return shiftRangeForegroundColor;
    }

    public void setShiftRangeForegroundColor(Color shiftRangeForegroundColor) {
        this.shiftRangeForegroundColor = shiftRangeForegroundColor;
        invalidateShape();
    }

    public Color getMaxRangeBackgroundColor() {
        return maxRangeBackgroundColor;
    }

    public void setMaxRangeBackgroundColor(Color maxRangeBackgroundColor) {
        this.maxRangeBackgroundColor = maxRangeBackgroundColor;
        invalidateShape();
    }

    public Color getMaxRangeForegroundColor() {
        return maxRangeForegroundColor;
    }

    public void setMaxRangeForegroundColor(Color maxRangeForegroundColor) {
        this.maxRangeForegroundColor = maxRangeForegroundColor;
        invalidateShape();
    }

    public Color getMinRangeSelectedColor() {
        return minRangeSelectedColor;
    }

    public void setMinRangeSelectedColor(Color minRangeSelectedColor) {
        this.minRangeSelectedColor = minRangeSelectedColor;
    }

    public Color getShiftRangeSelectedColor() {
        return shiftRangeSelectedColor;
    }

    public void setShiftRangeSelectedColor(Color shiftRangeSelectedColor) {
        this.shiftRangeSelectedColor = shiftRangeSelectedColor;
    }

    public Color getMaxRangeSelectedColor() {
        return maxRangeSelectedColor;
    }

    public void setMaxRangeSelectedColor(Color maxRangeSelectedColor) {
        this.maxRangeSelectedColor = maxRangeSelectedColor;
    }

    public Composite getRangeComposite() {
        return rangeComposite;
    }

    public void setRangeComposite(Composite rangeComposite) {
        this.rangeComposite = rangeComposite;
    }

    @Override
    public void activate() {
        // Listens on the chart container, so getChart must return a chart when this runs.
        ViewContainer container = getChart().getContainer();
        container.addMouseListener(this);
        container.addMouseMotionListener(this);
    }

    @Override
    public void deactivate() {
        ViewContainer container = getChart().getContainer();
        container.removeMouseListener(this);
        container.removeMouseMotionListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent _e) {
        if (!_e.isConsumed()) {
            // On double click restore range
            if (_e.getClickCount() == 2) {
                Point point = _e.getPoint();
                Point2D point2D = getTempPoint();
                point2D.set(point.x, point.y);
                // Only a double click inside the shift bar resets the range, and only for this
                // axis; related axes keep their range.
                if (shiftRangeBounds.contains(point2D)) {
                    axis.getMapper().getViewRange().setRange(0, 1);
                    _e.consume();
                }
            }
        }
    }

    private  Point2D getTempPoint(){
        if (tempPoint  == null) tempPoint = new Point2D();
        return tempPoint;
    }

    @Override
    public void mousePressed(MouseEvent _e) {
        if (!_e.isConsumed()) {
            // Determine current operation
            Point point = _e.getPoint();
            Point2D point2D = getTempPoint();
            point2D.set(point.x, point.y);
            // Hit tests run in the order min, max, shift, so a point in overlapping bounds picks
            // an end handle. A miss leaves operation unchanged.
            if (minRangeBounds.contains(point2D)) {
                operation = Operation.MIN;
            } else if (maxRangeBounds.contains(point2D)) {
                operation = Operation.MAX;
            } else if (shiftRangeBounds.contains(point2D)) {
                operation = Operation.SHIFT;
            }
            // Initialize dragging
            if (operation != null) {
                // Copied because the scratch point is overwritten by later calls.
                fromPoint = new Point2D(point2D);
                _e.consume();
                Chart2D chart = getChart();
                if (chart != null) {
                    // The repaint shows the pressed handle in its selected color.
                    chart.repaint();
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent _e) {
        // Release operation
        if (operation != null) {
            operation = null;
            fromPoint = null;
            Chart2D chart = getChart();
            if (chart != null) {
                chart.repaint();
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent _e) {
    }

    @Override
    public void mouseExited(MouseEvent _e) {
    }

    @Override
    public void mouseDragged(MouseEvent _e) {
        // Handle dragging operation
        if (operation != null) {
            // A drag without a recorded start point does nothing and is not consumed.
            if (fromPoint == null) {
                return;
            }
            // Initialize
            Point2D point2D = getTempPoint();
            Projector2D projector = getChart().getProjector();
            // Projecting 0 and 1 gives the pixel length of one range unit on each screen axis,
            // which turns pixel motion into range units.
            point2D.set(0, 0);
            projector.project(point2D, point2D);
            double x1 = point2D.x;
            double y1 = point2D.y;
            point2D.set(1, 1);
            projector.project(point2D, point2D);
            double x2 = point2D.x;
            double y2 = point2D.y;
            Point point = _e.getPoint();
            double delta;
            double w;
            point2D.set(point.x, point.y);
            AxisMapperRange viewRange = axis.getMapper().getViewRange();
            double min = viewRange.getMinimum().doubleValue();
            double max = viewRange.getMaximum().doubleValue();
            // Example, horizontal: x1 = 100 and x2 = 500 give 400 pixels per unit, so a 40 pixel
            // drag makes delta 0.1. With width 15, the minimum span w is 45 / 400 = 0.1125.
            if (axisOrientation == Orientation.HORIZONTAL) {
                delta = point2D.x - fromPoint.x;
                w = x2 - x1;
                delta = delta / w;
                w = width * 3 / w;
            } else {
                // Vertical delta divides by y2 - y1 while w divides by y1 - y2, so w is positive
                // when the projected y of 1 lies above that of 0, and delta follows the range
                // direction.
                delta = point2D.y - fromPoint.y;
                w = y2 - y1;
                delta = delta / w;
                w = width * 3 / (y1 - y2);
            }

            // Update ranges
            if (operation == Operation.MIN) {
                // Clamp so min stays at or above 0 and at least w below max. Example: min 0.2, max
                // 0.5, w 0.1125 and delta 0.25 give 0.5625 > 0.5, so delta becomes 0.1875 and min
                // ends at 0.3875.
                if (min + delta < 0) {
                    delta = -min;
                }
                if (min + delta + w > max) {
                    delta = max - min - w;
                }
                // Narrowing (delta > 0) is applied only while isMoreZoomAvailable, and widening
                // always is. fromPoint moves only when a change is applied.
                if (delta != 0 && (delta < 0 || viewRange.isMoreZoomAvailable())) {
                    min += delta;
                    viewRange.setRange(min, max);

                    if (relatedAxis != null) {
                        // Each related axis gets exactly this min and max, not its own values
                        // shifted by delta.
                        for (Axis2D anAxis : relatedAxis) {
                            viewRange = anAxis.getMapper().getViewRange();
                            viewRange.setRange(min, max);
                        }
                    }
                    fromPoint = new Point2D(point2D);
                }
            } else if (operation == Operation.SHIFT) {
                // Delta is clamped so both min + delta and max + delta stay within 0..1. Only the
                // new minimum is passed on, to this axis and to each related axis.
                if (min + delta < 0) {
                    delta = -min;
                }
                if (max + delta > 1) {
                    delta = 1 - max;
                }
                if (delta != 0) {
                    min += delta;
                    viewRange.setMinimum(min);
                    if (relatedAxis != null) {
                        for (Axis2D anAxis : relatedAxis) {
                            viewRange = anAxis.getMapper().getViewRange();
                            viewRange.setMinimum(min);
                        }
                    }
                    fromPoint = new Point2D(point2D);
                }
            } else if (operation == Operation.MAX) {
                // Mirror of MIN: max stays at least w above min and at most 1. Growing is always
                // allowed, and shrinking only while more zoom is available.
                if (max - w + delta < min) {
                    delta = min - max + w;
                }
                if (max + delta > 1) {
                    delta = 1 - max;
                }
                if (delta != 0 && (delta > 0 || viewRange.isMoreZoomAvailable())) {
                    max += delta;
                    viewRange.setRange(min, max);
                    if (relatedAxis != null) {
                        for (Axis2D anAxis : relatedAxis) {
                            viewRange = anAxis.getMapper().getViewRange();
                            viewRange.setRange(min, max);
                        }
                    }
                    fromPoint = new Point2D(point2D);
                }
            }
            // Every drag during an operation is consumed, even when the range did not change.
            _e.consume();
        }
    }

    @Override
    public void mouseMoved(MouseEvent _e) {
    }

    @Override
    public void paint(AbstractGraphics _g) {
        // Bounds are recomputed before drawing so they follow the current view range; the mouse
        // handlers hit-test these same bounds.
        validate();
        // Render
        Composite oldComposite = _g.getComposite();
        Color oldColor = _g.getColor();
        _g.setComposite(rangeComposite);
        // Shift bar first, so the end handles paint over it.
        drawShiftRange(_g);
        drawMinRangeHandle(_g);
        drawMaxRangeHandle(_g);
        _g.setComposite(oldComposite);
        _g.setColor(oldColor);
    }

    protected void validate() {
        // Without an axis all bounds collapse to empty, so no press can hit them.
        if (axis != null) {
            Projector projector = getChart().getProjector();
            // Determine handle bounds
            if (axisOrientation == Orientation.HORIZONTAL) {
                AxisMapperRange vr = axis.getMapper().getViewRange();
                Point2D  point2D = getTempPoint();
                // The view range minimum and maximum go through the chart projector to find the
                // pixel ends of the visible range.
                point2D.set(vr.getMinimum().doubleValue(), 0);
                projector.project(point2D, point2D);
                double x1 = point2D.x;
                point2D.set(vr.getMaximum().doubleValue(), 1);
                projector.project(point2D, point2D);
                double x2 = point2D.x;
                // Both alignment branches put the handles height + 2 pixels above the top of the
                // axis bounds.
                double y = ((axis.getAxisAlignment() == Alignment.TOP) ? (axis.getBounds().getY() - height) : (axis.getBounds().getY() - height));
                y -= 2;
                // Handles shrink to a third of the range width when it is narrow. Example: x1 =
                // 100 and x2 = 130 give realWidth 10, so the min handle spans 100..110, the shift
                // bar 110..120 and the max handle 120..130.
                double realWidth = Math.min(width, ((x2 - x1) / 3));
                minRangeBounds.setFrame(x1, y, realWidth, height);
                shiftRangeBounds.setFrame(x1 + realWidth, y, (x2 - x1) - 2.0 * realWidth, height);
                // The expression reduces to x2 - realWidth, so the max handle ends at x2.
                maxRangeBounds.setFrame(x2 + x1 - x1 - realWidth, y, realWidth, height);
            } else {
                AxisMapperRange vr = axis.getMapper().getViewRange();
                Point2D  point2D = getTempPoint();
                point2D.set(0, vr.getMinimum().doubleValue());
                projector.project(point2D, point2D);
                double y1 = point2D.y;
                point2D.set(1, vr.getMaximum().doubleValue());
                projector.project(point2D, point2D);
                double y2 = point2D.y;
                // For a LEFT axis the handles sit one pixel right of the axis bounds; otherwise
                // they sit two pixels in from its left edge.
                double x = ((axis.getAxisAlignment() == Alignment.LEFT) ? (axis.getBounds().getX() + axis.getBounds().getWidth() + 1) : (axis.getBounds().getX() + 2));
                // Here the min handle ends at y1 and the max handle starts at y2, and height is
                // the handle width across the axis.
                double realWidth = Math.min(width, ((y1 - y2) / 3));
                minRangeBounds.setFrame(x, y1 + y2 - y2 - realWidth, height, realWidth);
                shiftRangeBounds.setFrame(x, y2 + realWidth, height, (y1 - y2) - 2.0 * realWidth);
                maxRangeBounds.setFrame(x, y2, height, realWidth);
            }
        } else {
            minRangeBounds.setFrame(0, 0, 0, 0);
            shiftRangeBounds.setFrame(0, 0, 0, 0);
            maxRangeBounds.setFrame(0, 0, 0, 0);
        }
    }

    protected void drawMinRangeHandle(AbstractGraphics _g) {
        if (minRangeBackgroundColor != null || minRangeForegroundColor != null || (minRangeSelectedColor != null && operation == Operation.MIN)) {
            // The shape is built once from the bounds size at that moment and then reused until
            // invalidateShape. RIGHT or BOTTOM keep square the side facing the shift bar.
            if (minShape == null) {
                Alignment alignment = (axisOrientation == Orientation.HORIZONTAL) ? Alignment.RIGHT : Alignment.BOTTOM;
                minShape = new SideRoundedRectangle(0, 0, (int) minRangeBounds.width, (int) minRangeBounds.height, (int) (width * rectangleRoundPercent), (int) (width * rectangleRoundPercent), alignment);
            }
            double x = minRangeBounds.x;
            double y = minRangeBounds.y;
            // Drawing at the origin and translating back keeps the cached shape independent of the
            // handle position.
            _g.translate(x, y);
            // While this handle is dragged the selected color replaces the background; if it is
            // null, the handle is not filled at all.
            if (operation == Operation.MIN) {
                if (minRangeSelectedColor != null) {
                    _g.setColor(minRangeSelectedColor);
                    _g.fill(minShape);
                }
            } else if (minRangeBackgroundColor != null) {
                _g.setColor(minRangeBackgroundColor);
                _g.fill(minShape);
            }
            if (minRangeForegroundColor != null) {
                _g.setColor(minRangeForegroundColor);
                _g.draw(minShape);
            }
            _g.translate(-x, -y);
        }
    }

    protected void drawMaxRangeHandle(AbstractGraphics _g) {
        if (maxRangeBackgroundColor != null || maxRangeForegroundColor != null || (maxRangeSelectedColor != null && operation == Operation.MAX)) {
            // LEFT or TOP square the side facing the shift bar; the cache rule is the same as for
            // the min handle.
            if (maxShape == null) {
                Alignment alignment = (axisOrientation == Orientation.HORIZONTAL) ? Alignment.LEFT : Alignment.TOP;
                maxShape = new SideRoundedRectangle(0, 0, (int) maxRangeBounds.width, (int) maxRangeBounds.height, (int) (width * rectangleRoundPercent), (int) (width * rectangleRoundPercent), alignment);
            }
            double x = maxRangeBounds.x;
            double y = maxRangeBounds.y;
            _g.translate(x, y);
            if (operation == Operation.MAX) {
                if (maxRangeSelectedColor != null) {
                    _g.setColor(maxRangeSelectedColor);
                    _g.fill(maxShape);
                }
            } else {
                if (maxRangeBackgroundColor != null) {
                    _g.setColor(maxRangeBackgroundColor);
                    _g.fill(maxShape);
                }
            }
            if (maxRangeForegroundColor != null) {
                _g.setColor(maxRangeForegroundColor);
                _g.draw(maxShape);
            }
            _g.translate(-x, -y);
        }
    }

    protected void drawShiftRange(AbstractGraphics _g) {
        // The shift bar is drawn straight from its bounds, so it needs no cached shape.
        if (shiftRangeBackgroundColor != null || shiftRangeForegroundColor != null || (shiftRangeSelectedColor != null && operation == Operation.SHIFT)) {
            if (operation == Operation.SHIFT) {
                if (shiftRangeSelectedColor != null) {
                    _g.setColor(shiftRangeSelectedColor);
                    _g.fill(shiftRangeBounds);
                }
            } else if (shiftRangeBackgroundColor != null) {
                _g.setColor(shiftRangeBackgroundColor);
                _g.fill(shiftRangeBounds);
            }
            if (shiftRangeForegroundColor != null) {
                _g.setColor(shiftRangeForegroundColor);
                _g.draw(shiftRangeBounds);
            }
        }
    }

    /**
     * Called by the width, height and color setters but not by the selected-color setters.
     */
    protected void invalidateShape() {
        minShape = null;
        maxShape = null;
    }

    // Own primitives

    private class SideRoundedRectangle extends Area {

        private static final long serialVersionUID = -7897004750841283769L;

        /**
         * Unions a rounded rectangle with a plain one that squares two corners: LEFT squares the
         * left side, RIGHT the right, TOP the bottom and BOTTOM the top. Any other alignment
         * leaves all four corners rounded.
         */
        public SideRoundedRectangle(int x, int y, int w, int h, int arcW, int arcH, Alignment alignment) {
            if (alignment == Alignment.LEFT) {
                add(new Area(new Rectangle2D(x, y, w - arcW, h)));
            } else if (alignment == Alignment.RIGHT) {
                add(new Area(new Rectangle2D(x + arcW, y, w - arcW, h)));
            } else if (alignment == Alignment.TOP) {
                add(new Area(new Rectangle2D(x, y + arcH, w, h - arcH)));
            } else if (alignment == Alignment.BOTTOM) {
                add(new Area(new Rectangle2D(x, y, w, h - arcH)));
            }
            add(new Area(new RoundRectangle2D(x, y, w, h, arcW, arcH)));
        }

    }
}
