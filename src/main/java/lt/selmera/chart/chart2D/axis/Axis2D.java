package lt.selmera.chart.chart2D.axis;

import java.io.Serializable;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.chart2D.axis.layouters.LinearLabelLayouter;
import lt.selmera.chart.chart2D.axis.layouters.SimpleLinearLabelLayouter;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.NullViewContainer;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.mapper.Axis;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisMapperRange;
import lt.selmera.chart.mapper.AxisScale;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.TickLayout;
import lt.selmera.chart.style.tags.AxisTextPaintTags;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.AxisLabel;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.text.RotatedLabelPainter;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Base of the axes of a 2D chart. The chart lays the axis out (prepare, then setBounds), and draw
 * paints, in this order, the axis line, the ticks (placed on the mapper's scale marks), the titles
 * and the tick labels, each through the axis style. A scrollable axis listens to the chart's
 * container: a drag that starts in its active area moves the view range of its zoomable axes.
 */
public abstract class Axis2D extends Axis {

    private static final long serialVersionUID = -1857409726513260443L;

    protected Orientation axisOrientation;

    /**
     * The side of the plot the axis stands on; the chart sets it when the axis is added.
     */
    protected Alignment axisAlign;

    protected final LabelSettings labelSettings;

    protected final TickSettings tickSettings;

    protected final ArrowSettings arrowSettings;

    /**
     * The mapper's view range, which scrolling moves.
     */
    protected AxisMapperRange range;

    /**
     * The deepest scale level whose labels were kept at the last paint.
     */
    protected AxisScale finestVisibleScale;

    /**
     * Device coordinate across the axis at which the chart placed it: x for a vertical axis, y for
     * a horizontal one.
     */
    protected double mappedValueCoord;

    /**
     * Value of mappedAxis at which this axis crosses it; null places the axis in its band beside
     * the plot.
     */
    protected Object mappedValue;

    protected Axis2D mappedAxis;

    protected MouseListenerImpl mouseListener;

    protected MouseMotionListenerImpl mouseMotionListener;

    protected Point2D pt2D1 = new Point2D();

    protected Point2D pt2D2 = new Point2D();

    private final Rectangle2D bounds = new Rectangle2D();

    private boolean scrollable;

    /**
     * The container the mouse listeners are registered with, if any.
     */
    private transient ViewContainer listenedContainer;

    /**
     * Plane point where the current drag was last seen; null when no drag is going on.
     */
    private transient Point2D dragPoint;

    public Axis2D(AxisMapper mapper, Orientation orientation) {
        this(mapper, orientation, null, null);
    }

    /**
     * The models are not read: the labels of a 2D axis come from its mapper's scale.
     */
    public Axis2D(AxisMapper mapper, Orientation orientation, MetaDataModel metaData, DataModel dataModel) {
        super(mapper);
        axisOrientation = orientation;
        axisAlign = orientation == Orientation.VERTICAL ? Alignment.LEFT : Alignment.BOTTOM;
        labelSettings = new LabelSettings(style);
        tickSettings = new TickSettings(style);
        arrowSettings = new ArrowSettings(style);
        // The draw methods need a layouter; labels keep a small gap to the ticks.
        labelSettings.setLabelLayouter(new SimpleLinearLabelLayouter());
        labelSettings.setLabelOffset(2);
    }

    /**
     * Measures what the axis needs before the chart sets its bounds.
     */
    public abstract void prepare(AbstractGraphics g);

    protected abstract void drawAxis(AbstractGraphics g);

    /**
     * Collects the labels to show and paints the ticks.
     */
    protected abstract void drawTicksLabels(AbstractGraphics g, LinearLabelLayouter layouter);

    protected abstract void drawLabels(AbstractGraphics g, LinearLabelLayouter layouter);

    protected abstract void drawTitle(AbstractGraphics g, LinearLabelLayouter layouter, AxisTitle title);

    /**
     * The labels of the last paint (entries the layouter dropped are null).
     */
    public abstract AbstractAxisLabel[] getVisibleLabels();

    /**
     * The axes whose view range a drag on this axis moves.
     */
    protected abstract Axis2D[] getZoomableAxes();

    /**
     * Device area in which a drag scrolls this axis.
     */
    protected abstract Rectangle2D getActiveArea();

    /**
     * Does nothing until the axis is attached to a chart. The graphics' colour and font are
     * restored afterwards.
     */
    public void draw(AbstractGraphics g) {
        if (getChart() == null) {
            return;
        }
        listenToContainer();

        Color oldColor = g.getColor();
        Font oldFont = g.getFont();
        Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());

        LinearLabelLayouter layouter = labelSettings.getLabelLayouter();
        if (layouter != null) {
            layouter.setTitleArea(null);
        }
        drawAxis(g);
        drawTicksLabels(g, layouter);
        List<AxisTitle> titles = getTitles();
        for (int i = 0, size = titles.size(); i < size; i++) {
            drawTitle(g, layouter, titles.get(i));
        }
        drawLabels(g, layouter);

        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /**
     * Paints the labels the layouter kept (null entries are skipped) in the label colour, and maps
     * each for hit testing. Nothing is painted when no label colour is set.
     */
    protected void drawLabels(AbstractGraphics g, AbstractAxisLabel[] labels) {
        Color color = textStyle.getColor(AxisTextPaintTags.LABEL);
        if (labels == null || color == null) {
            return;
        }
        ChartObjectsMap map = getChart().getContainer().getChartObjectsMap();
        boolean objectMapping = !(map instanceof NullChartObjectsMap);
        g.setColor(color);
        for (AbstractAxisLabel label : labels) {
            if (label == null) {
                continue;
            }
            label.paint(g);
            if (objectMapping) {
                map.mapChartObject(this, AxisTextPaintTags.LABEL, label.getBounds());
            }
        }
    }

    /**
     * Builds the label of one scale mark at tickPos (device coordinate along the axis). The label
     * is centred on the mark, moved along the axis by relativePosition (-1..1) times half its
     * size, and placed across the axis past the ticks (tickLength, when they are OUTSIDE) and the
     * label offset, on the side away from the plot.
     */
    protected AxisLabel createAxisLabel(String text, Rectangle2D axisBounds, Font font, double tickPos,
                                        double relativePosition, double tickLength, double labelOffset, double rotationAngle,
                                        FontMetrics metrics, int level, int index, boolean keyLabel, Orientation orientation) {
        RotatedLabelPainter painter = labelSettings.getTextPaintMode().getPainter();
        painter.setText(text);
        painter.setRotationAngle(rotationAngle);
        Rectangle2D size = painter.getPreferredBounds(metrics);
        double w = size.width;
        double h = size.height;
        double gap = (tickSettings.getTickLayout() == TickLayout.OUTSIDE ? tickLength : 0) + labelOffset;
        double x;
        double y;
        if (orientation == Orientation.VERTICAL) {
            // Positive positions move the label up, toward larger values.
            y = tickPos - h / 2 - relativePosition * h / 2;
            if (axisAlign == Alignment.RIGHT) {
                x = axisBounds.x + gap;
            } else {
                x = axisBounds.x + axisBounds.width - 1 - gap - w;
            }
        } else {
            x = tickPos - w / 2 + relativePosition * w / 2;
            if (axisAlign == Alignment.TOP) {
                y = axisBounds.y + axisBounds.height - 1 - gap - h;
            } else {
                y = axisBounds.y + gap;
            }
        }
        painter.setRotationPoint(new Point2D(x, y));
        return new AxisLabel(level, new Rectangle2D(x, y, w, h), font, text, painter, metrics, orientation, index,
                keyLabel);
    }

    /**
     * The chart's projector narrowed to this axis' band of the plot (the mapper's projection
     * range), as series and grids on the same mapper project.
     */
    public Projector2D getProjector() {
        Projector2D projector = (Projector2D) getChart().projector().clone();
        Rectangle2D area = projector.getProjectionAreaReference();
        AxisMapperRange band = mapper.getProjectionRange();
        double min = band.getMinimum().doubleValue();
        double max = band.getMaximum().doubleValue();
        if (axisOrientation == Orientation.VERTICAL) {
            area.y = Math.round(area.y + area.height - area.height * max);
            area.height = Math.round(area.height * (max - min));
        } else {
            area.x = Math.round(area.x + area.width - area.width * max);
            area.width = Math.round(area.width * (max - min));
        }
        projector.setProjectionArea(area);
        return projector;
    }

    /**
     * A copy: changing it does not move the axis.
     */
    public Rectangle2D getBounds() {
        return new Rectangle2D(bounds);
    }

    public void setBounds(Rectangle2D r) {
        bounds.setFrame(r);
    }

    public Alignment getAxisAlign() {
        return axisAlign;
    }

    public Alignment getAxisAlignment() {
        return axisAlign;
    }

    public void setAxisAlign(Alignment alignment) {
        axisAlign = alignment;
    }

    public LabelSettings getLabelSettings() {
        return labelSettings;
    }

    public TickSettings getTickSettings() {
        return tickSettings;
    }

    public int getTickLength() {
        return tickSettings.getTickLength();
    }

    public Object getMappedValue() {
        return mappedValue;
    }

    public Axis2D getMappedAxis() {
        return mappedAxis;
    }

    public double getMappedValueCoord() {
        return mappedValueCoord;
    }

    public void setMappedValueCoord(double coord) {
        mappedValueCoord = coord;
    }

    /**
     * A scrollable axis moves its view range when dragged; it is also one of the axes that a drag
     * on a sibling axis moves.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        if (!scrollable) {
            stopListening();
        }
    }

    public boolean isZoomingEnabled() {
        return scrollable;
    }

    @Override
    protected void deactivate() {
        stopListening();
        super.deactivate();
    }

    /**
     * The listeners are registered at paint time, once the chart sits in a real container.
     */
    private void listenToContainer() {
        ViewContainer container = getChart().getContainer();
        if (!scrollable || mouseListener == null || container == listenedContainer) {
            return;
        }
        stopListening();
        if (container == null || container instanceof NullViewContainer) {
            return;
        }
        container.addMouseListener(mouseListener);
        container.addMouseMotionListener(mouseMotionListener);
        listenedContainer = container;
    }

    private void stopListening() {
        if (listenedContainer != null) {
            listenedContainer.removeMouseListener(mouseListener);
            listenedContainer.removeMouseMotionListener(mouseMotionListener);
            listenedContainer = null;
        }
        dragPoint = null;
    }

    /**
     * Moves the view range by shift times its extent, kept inside 0..1; false if it did not move.
     */
    private static boolean scroll(AxisMapperRange viewRange, double shift) {
        double min = viewRange.getMinimum().doubleValue();
        double max = viewRange.getMaximum().doubleValue();
        double d = shift * (max - min);
        if (min + d < 0) {
            d = -min;
        }
        if (max + d > 1) {
            d = 1 - max;
        }
        if (d == 0) {
            return false;
        }
        viewRange.setRange(min + d, max + d);
        return true;
    }

    /**
     * Starts a drag when the press falls in the active area, ends it on release.
     */
    protected class MouseListenerImpl implements MouseListener, Serializable {

        private static final long serialVersionUID = 2298754403431916716L;

        /**
         * The plane direction along which this axis' values grow; orientation is the axis'
         * orientation, which the direction already fixes.
         */
        public MouseListenerImpl(Point2D direction, Orientation orientation) {
        }

        public void mousePressed(MouseEvent e) {
            dragPoint = null;
            if (getChart() == null || !scrollable) {
                return;
            }
            Rectangle2D area = getActiveArea();
            Point2D p = new Point2D(e.getX(), e.getY());
            if (area != null && area.contains(p)) {
                dragPoint = getProjector().projectBack(p);
            }
        }

        public void mouseReleased(MouseEvent e) {
            dragPoint = null;
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }
    }

    /**
     * While a drag goes on, moves the view range of every zoomable axis so the values follow the
     * pointer along the direction: a drag over a tenth of the axis moves the range by a tenth of
     * its extent.
     */
    protected class MouseMotionListenerImpl implements MouseMotionListener, Serializable {

        private static final long serialVersionUID = -6170434432858412370L;

        private final Point2D direction;

        public MouseMotionListenerImpl(Point2D direction, Orientation orientation) {
            this.direction = direction;
        }

        public void mouseDragged(MouseEvent e) {
            if (dragPoint == null || getChart() == null) {
                return;
            }
            Point2D p = getProjector().projectBack(new Point2D(e.getX(), e.getY()));
            double delta = (p.x - dragPoint.x) * direction.x + (p.y - dragPoint.y) * direction.y;
            dragPoint = p;
            if (delta == 0) {
                return;
            }
            Axis2D[] axes = getZoomableAxes();
            if (axes == null) {
                return;
            }
            boolean moved = false;
            for (Axis2D axis : axes) {
                if (axis.range != null && scroll(axis.range, -delta)) {
                    moved = true;
                }
            }
            if (moved) {
                e.consume();
            }
        }

        public void mouseMoved(MouseEvent e) {
        }
    }
}
