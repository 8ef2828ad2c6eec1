package lt.selmera.chart.chart2D.axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Insets;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.axis.layouters.LinearLabelLayouter;
import lt.selmera.chart.chart2D.axis.layouters.MultiLevelLabelLayouter;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.engine.SimpleProjector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AnalogAxisScale;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisScale;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.enums.TickLayout;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.AxisTextPaintTags;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.text.RotatedLabelPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Horizontal axis for a 2D chart, below (BOTTOM) or above (TOP) the plot. prepare() measures the
 * height the axis needs: labels, label offset on both sides, OUTSIDE ticks and titles. The ticks
 * and labels are collected level by level, from the mapper's scale down through its subscales,
 * while the marks of a level stay at least the minimum tick spacing apart.
 */
public class Axis2DX extends Axis2D {

    private static final long serialVersionUID = 5119402281659263875L;

    private Point2D tempPoint = new Point2D(0, 0);

    private Line2D tempLineShape = new Line2D();

    /**
     * Tick lines reused across paints; only the first usedTickShapes are current.
     */
    private ArrayList<Line2D> tickShapes = new ArrayList<Line2D>(20);
    private int usedTickShapes;

    protected double preferredHeight;

    /**
     * Half the widest label plus one, which the plot keeps free at both ends for labels centred on
     * the end marks.
     */
    private double horizontalInsets;

    private Axis2DX stackBaseAxis;

    protected AbstractAxisLabel[] visibleLabels;

    public Axis2DX(AxisMapper aMapper) {
        super(aMapper, Orientation.HORIZONTAL);
        range = aMapper.getViewRange();
        mouseListener = new MouseListenerImpl(new Point2D(1, 0), axisOrientation);
        mouseMotionListener = new MouseMotionListenerImpl(new Point2D(1, 0), axisOrientation);
    }

    /**
     * Does nothing until the axis is attached to a chart.
     */
    public void prepare(AbstractGraphics g) {
        if (getChart() == null) {
            return;
        }
        Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());

        final Rectangle2D bounds = getChart().getBounds();
        SimpleProjector2D tmpProj = new SimpleProjector2D();
        tmpProj.setProjectionArea(bounds);

        preferredHeight = 0;
        horizontalInsets = 0;
        LinearLabelLayouter layouter = labelSettings.getLabelLayouter();
        if (textStyle.getColor(AxisTextPaintTags.LABEL) != null && layouter != null) {
            // A copy measures, so the configured layouter keeps its state.
            layouter = (LinearLabelLayouter) layouter.clone();
            layouter.setVisibleRange(bounds.x, bounds.x + bounds.width);
            if (layouter instanceof MultiLevelLabelLayouter) {
                ((MultiLevelLabelLayouter) layouter).setAxisParams(axisOrientation, axisAlign);
            }
            layouter.prepare(collectTickLabels(g, layouter, tmpProj, bounds, false));
            horizontalInsets = Math.ceil(layouter.getPreferredWidth() * 0.5) + 1;
            preferredHeight = Math.max(0, layouter.getPreferredHeight() + labelSettings.getLabelOffset() * 2);
        }
        if (tickSettings.getTickLayout() == TickLayout.OUTSIDE) {
            preferredHeight += getTickLength();
        }

        double titlesHeight = 0;
        List<AxisTitle> titles = getTitles();
        for (int i = 0, size = titles.size(); i < size; i++) {
            titlesHeight = Math.max(titlesHeight, getTitleHeight(g, titles.get(i)));
        }
        preferredHeight += titlesHeight;
    }

    public double getHeight() {
        return preferredHeight;
    }

    public Insets getPreferredInsets() {
        return new Insets(0, (int) horizontalInsets, 0, (int) horizontalInsets);
    }

    /**
     * y of the axis line: the edge of the bounds next to the plot.
     */
    private double lineY(Rectangle2D bounds) {
        return axisAlign == Alignment.TOP ? bounds.y + bounds.height - 1 : bounds.y;
    }

    protected void drawAxis(AbstractGraphics g) {
        Rectangle2D bounds = getBounds();
        Projector2D proj = getProjector();
        double leftX = proj.project(tempPoint.set(0, 0), tempPoint).x;
        double rightX = proj.project(tempPoint.set(1, 0), tempPoint).x;
        double y = lineY(bounds);
        tempLineShape.setLine(leftX, y, rightX, y);
        ShapePainter.paintOutline(g, AxisPaintTags.AXIS, tempLineShape, style);
        getChart().getContainer().getChartObjectsMap().mapChartObject(this, AxisPaintTags.AXIS, bounds);
    }

    protected void drawTicksLabels(AbstractGraphics g, LinearLabelLayouter layouter) {
        usedTickShapes = 0;
        visibleLabels = collectTickLabels(g, layouter, getProjector(), getBounds(), true);
        ShapePainter.paintOutlines(g, AxisPaintTags.TICKS, tickShapes, usedTickShapes, style);
    }

    /**
     * OUTSIDE ticks run away from the plot (down on a BOTTOM axis), INSIDE ticks into it; each
     * line is one pixel longer than the length. INVISIBLE adds none.
     */
    private void addTick(TickLayout tickLayout, double tickOffset, double length, double x, double lineY) {
        if (tickLayout != TickLayout.OUTSIDE && tickLayout != TickLayout.INSIDE) {
            return;
        }
        boolean down = (axisAlign == Alignment.TOP) == (tickLayout == TickLayout.INSIDE);
        double sign = down ? 1 : -1;
        Line2D line;
        if (tickShapes.size() > usedTickShapes) {
            line = tickShapes.get(usedTickShapes);
        } else {
            line = new Line2D();
            tickShapes.add(line);
        }
        usedTickShapes++;
        double y1 = lineY + sign * tickOffset;
        line.setLine(x, y1, x, y1 + sign * (length + 1));
    }

    /**
     * Labels (when a label colour is set) and, with storeTicks, ticks of each level whose marks
     * lie within the axis span. A level stops the descent when its average mark gap is not above
     * the minimum tick spacing (countable mappers excepted), and, unless the layouter is a
     * multi-level one, one level past the layouter's deepest level. Finer levels get half-length
     * ticks and the plain label font; the first level uses the key-label font.
     */
    private AbstractAxisLabel[] collectTickLabels(AbstractGraphics g, LinearLabelLayouter layouter, Projector proj,
                                                  Rectangle2D rect, boolean storeTicks) {
        List<AbstractAxisLabel> labels = new ArrayList<AbstractAxisLabel>(50);

        final int minTickSpacing = tickSettings.getMinTickSpacing();
        final int subscaleTickCount = tickSettings.getSubscaleTickCount();
        final boolean highlightMiddleSubtick = tickSettings.getHighlightMiddleSubtick();
        final TickLayout tickLayout = tickSettings.getTickLayout();
        final double tickOffset = tickSettings.getTickOffset();
        final double tickLength = tickSettings.getTickLength();
        final double labelOffset = labelSettings.getLabelOffset();
        final double relativePosition = labelSettings.getRelativeLabelPosition();
        final Color labelColor = textStyle.getColor(AxisTextPaintTags.LABEL);
        final Font labelFont = getFont(AxisTextPaintTags.LABEL);
        final Font keyLabelFont = getFont(AxisTextPaintTags.KEY_LABEL);
        final Locale locale = getChart().getLocale();
        final boolean countable = mapper instanceof CountableAxisMapper;
        final boolean multiLevel = layouter instanceof MultiLevelLabelLayouter;
        final double lineY = lineY(rect);

        final double leftX = proj.project(tempPoint.set(0, 0), tempPoint).x;
        final double rightX = proj.project(tempPoint.set(1, 0), tempPoint).x;

        AxisScale scale = mapper.getScale();
        for (int level = 1; scale != null; level++) {
            if (scale instanceof AnalogAxisScale) {
                ((AnalogAxisScale) scale).setSubscaleTickCount(subscaleTickCount);
            }
            final int n = scale.getMarkCount();
            if (!countable && (rightX - leftX) / (n + 1) <= minTickSpacing) {
                break;
            }
            final boolean keyLevel = level == 1;
            final Font font = keyLevel ? keyLabelFont : labelFont;
            g.setFont(font);
            final FontMetrics metrics = g.getFontMetrics();
            final double length = Math.max(1, keyLevel ? tickLength : Math.floor(tickLength * 0.5));
            final double rotation = labelSettings.getRotationAngle(level);

            double lastTickX = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                tempPoint.set(scale.mapMark(i), 0);
                proj.project(tempPoint, tempPoint);
                final double x = tempPoint.x;
                if (x < leftX - 0.5 || x > rightX + 0.5 || x - lastTickX < minTickSpacing) {
                    continue;
                }
                lastTickX = x;
                if (labelColor != null) {
                    String label = scale.getLabelAt(i, locale);
                    if (label != null) {
                        labels.add(createAxisLabel(label, rect, font, x, relativePosition, tickLength, labelOffset,
                                rotation, metrics, level, i, keyLevel, Orientation.HORIZONTAL));
                    }
                }
                if (storeTicks) {
                    boolean highlight = highlightMiddleSubtick && level > 1
                            && i % subscaleTickCount == subscaleTickCount / 2;
                    addTick(tickLayout, tickOffset, highlight ? 3 * length : length, x, lineY);
                }
            }
            finestVisibleScale = scale;
            if (layouter != null && !multiLevel && level > layouter.getMaxLevel()) {
                break;
            }
            scale = scale.getSubScale();
        }
        return labels.toArray(new AbstractAxisLabel[labels.size()]);
    }

    /**
     * Draws nothing until drawTicksLabels has filled visibleLabels, which then keeps only the
     * labels the layouter left.
     */
    public void drawLabels(AbstractGraphics g, LinearLabelLayouter layouter) {
        if (visibleLabels == null) {
            return;
        }
        final Rectangle2D bounds = getBounds();
        if (layouter != null) {
            layouter.setVisibleRange(bounds.x, bounds.x + bounds.width);
            if (layouter instanceof MultiLevelLabelLayouter) {
                ((MultiLevelLabelLayouter) layouter).setAxisParams(axisOrientation, axisAlign);
            }
            layouter.layout(visibleLabels);
            // The layouter nulls the labels it drops; only the kept ones stay visible.
            int kept = 0;
            for (AbstractAxisLabel label : visibleLabels) {
                if (label != null) {
                    visibleLabels[kept++] = label;
                }
            }
            visibleLabels = Arrays.copyOf(visibleLabels, kept);
        }
        drawLabels(g, visibleLabels);
    }

    /**
     * A title painter set up from the title's settings; alignments not set are centred.
     */
    private RotatedLabelPainter getTitlePainter(AxisTitle pt) {
        TitleSettings ts = pt.getTitleSettings();
        RotatedLabelPainter painter = ts.getTextPaintMode().getPainter();
        painter.setText(pt.getTitle());
        Alignment h = ts.getHorizontalAlignment();
        Alignment v = ts.getVerticalAlignment();
        painter.setHorizontalAlignment(h == null ? Alignment.CENTER : h);
        painter.setVerticalAlignment(v == null ? Alignment.CENTER : v);
        painter.setRotationAngle(ts.getRotationAngle());
        return painter;
    }

    /**
     * Height of the title text plus its offset on both sides; 0 for a null or empty title.
     */
    private double getTitleHeight(AbstractGraphics g, AxisTitle pt) {
        String title = pt.getTitle();
        if (title == null || title.length() == 0) {
            return 0;
        }
        FontMetrics fm = g.getFontMetrics(pt.getFont(AxisTextPaintTags.TITLE));
        return getTitlePainter(pt).getPreferredBounds(fm).height + pt.getTitleSettings().getOffset() * 2;
    }

    /**
     * The title goes on the outer edge of the axis bounds (the bottom of a BOTTOM axis), placed
     * along the plot's width by its horizontal alignment.
     */
    protected void drawTitle(AbstractGraphics g, LinearLabelLayouter layouter, AxisTitle pt) {
        String title = pt.getTitle();
        if (title == null || title.length() == 0) {
            return;
        }
        pt.setParent(this);
        RotatedLabelPainter painter = getTitlePainter(pt);
        g.setFont(pt.getFont(AxisTextPaintTags.TITLE));
        FontMetrics fm = g.getFontMetrics();
        double height = painter.getPreferredBounds(fm).height;
        int offset = pt.getTitleSettings().getOffset();

        Projector2D proj = getProjector();
        double leftX = proj.project(tempPoint.set(0, 0), tempPoint).x;
        double rightX = proj.project(tempPoint.set(1, 0), tempPoint).x;
        Rectangle2D bounds = getBounds();
        double y = axisAlign == Alignment.TOP ? bounds.y + offset : bounds.y + bounds.height - offset - height;

        painter.setRotationPoint(new Point2D());
        Rectangle2D labelRect = painter.findBounds(g, new Rectangle2D(leftX, y, rightX - leftX, height));
        if (layouter != null) {
            layouter.setTitleArea(painter.getFullArea(fm));
        }
        PaintStyle<?> titlePaintStyle = (PaintStyle<?>) pt.getStyle(StyleType.PAINT);
        ShapePainter.paintFill(g, AxisPaintTags.TITLE, titlePaintStyle.getPaintMode(), labelRect, pt.getFullStyle());
        Color color = pt.getTextStyle().getColor(AxisTextPaintTags.TITLE);
        if (color != null) {
            g.setColor(color);
        }
        painter.paint(g, labelRect);

        ChartObjectsMap map = getChart().getContainer().getChartObjectsMap();
        if (!(map instanceof NullChartObjectsMap)) {
            map.mapChartObject(pt, AxisPaintTags.TITLE, labelRect);
            map.mapChartObject(pt, AxisTextPaintTags.TITLE, labelRect);
        }
    }

    public void setStackAxis2DX(Axis2DX axis2dx) {
        stackBaseAxis = axis2dx;
    }

    public Axis2DX getStackAxis2DX() {
        return stackBaseAxis;
    }

    @Override
    public AbstractAxisLabel[] getVisibleLabels() {
        return visibleLabels;
    }

    /**
     * The X axes of the chart with zooming enabled; empty when there is no chart.
     */
    @Override
    protected Axis2D[] getZoomableAxes() {
        ArrayList<Axis2D> axes = new ArrayList<Axis2D>();
        if (getChart() == null) {
            return new Axis2D[0];
        }
        for (Axis2D axis : ((Chart2D) getChart()).getXAxes()) {
            if (axis instanceof Axis2DX && axis.isZoomingEnabled()) {
                axes.add(axis);
            }
        }
        return axes.toArray(new Axis2D[axes.size()]);
    }

    /**
     * The plot band of this axis together with the axis itself.
     */
    @Override
    protected Rectangle2D getActiveArea() {
        Projector proj = getProjector();
        proj.project(tempPoint.set(0, 1), tempPoint);
        final double x1 = tempPoint.x;
        final double y1 = tempPoint.y;
        proj.project(tempPoint.set(1, 0), tempPoint);
        final double x2 = tempPoint.x;
        final double y2 = tempPoint.y;
        if (axisAlign == Alignment.TOP) {
            return new Rectangle2D(x1, y1 - getHeight(), x2 - x1, y2 - y1 + getHeight());
        }
        return new Rectangle2D(x1, y1, x2 - x1, y2 - y1 + getHeight());
    }
}
