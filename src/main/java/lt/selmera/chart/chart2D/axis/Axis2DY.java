/*
 * A vertical chart axis that measures how wide it needs to be, then draws its axis line, tick
 * marks, tick labels and rotated titles. prepare measures labels against the whole chart bounds
 * and stores preferredWidth, totalLabelWidth, maxLabelWidth and verticalInsets; getWidth,
 * getPreferredInsets and drawTitle read these later. collectTickLabels walks the mapper's scale
 * and then each subscale, handing each level to collectScaleTickLabels, which creates labels and
 * can fill a reusable pool of tick lines. drawTicksLabels must run before drawLabels, because
 * drawLabels does nothing while visibleLabels is still null.
 */
package lt.selmera.chart.chart2D.axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.java.awt.Insets;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.axis.layouters.LinearLabelLayouter;
import lt.selmera.chart.chart2D.axis.layouters.MultiLevelLabelLayouter;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.engine.SimpleProjector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AnalogAxisScale;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisScale;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.enums.TickLayout;
import lt.selmera.chart.style.enums.TitlePosition;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.AxisTextPaintTags;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.AxisLabel;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.text.RotatedLabelPainter;
import lt.selmera.chart.util.FormulaPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class Axis2DY extends Axis2D {

    private static final long serialVersionUID = -4400260662093981659L;

    /**
     * Scratch point reused by every projection in this class, each of which overwrites it, so
     * callers read the y value at once before projecting again.
     */
    private Point2D tempPoint = new Point2D(0, 0);

    private Line2D tempLineShape = new Line2D();

    /**
     * Pool of tick lines kept across passes; only the first usedTickShapes entries belong to the
     * current pass, and that count is what gets passed to the painter.
     */
    private ArrayList<Line2D> tickShapes = new ArrayList<Line2D>(20);
    private int usedTickShapes;

    /**
     * Set by prepare: label width, the label offset on both sides, the tick length when ticks are
     * outside, and the widest title.
     */
    protected double preferredWidth;
    protected double labelWidth;
    /**
     * For multi-level layouters this is the width of all levels together, while maxLabelWidth is
     * the widest single level; otherwise the two are equal.
     */
    protected double totalLabelWidth;
    protected double maxLabelWidth;

    /**
     * Only stored and returned here.
     */
    private Axis2DY stackBaseAxis;
    /**
     * Half the layouter's preferred label height rounded up, plus one pixel. For example, a height
     * of 13 gives ceil(6.5) = 7, so 8.
     */
    private double verticalInsets;

    /**
     * Filled by drawTicksLabels and read by drawLabels and getVisibleLabels; it stays null until
     * the first tick pass.
     */
    protected AbstractAxisLabel[] visibleLabels;

    /**
     * The range comes from the mapper's view range, and both mouse listeners get the unit vector
     * (0, 1), the vertical direction.
     */
    public Axis2DY(AxisMapper aMapper, MetaDataModel metaData,
                   DataModel dataModel) {
        super(aMapper, Orientation.VERTICAL, metaData, dataModel);
        range = aMapper.getViewRange();
        mouseListener = new MouseListenerImpl(new Point2D(0, 1), axisOrientation);
        mouseMotionListener = new MouseMotionListenerImpl(new Point2D(0, 1), axisOrientation);
    }

    public Axis2DY(AxisMapper aMapper) {
        this(aMapper, null, null);
    }

    /**
     * Measures without drawing, and does nothing when no chart is attached. Labels are measured
     * against a temporary projector that covers the full chart bounds, not the axis's own
     * projector.
     */
    public void prepare(AbstractGraphics g) {

        if (getChart() == null) {
            return;
        }

        // Rendering hints are set before any font metrics are taken, so the measured sizes match
        // the hints.
        Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());

        final Rectangle2D bounds = getChart().getBounds();

        SimpleProjector2D tmpProj = new SimpleProjector2D();
        tmpProj.setProjectionArea(bounds);

        final Color labelColor = textStyle
                .getColor(AxisTextPaintTags.LABEL);
        // A null label colour means labels are hidden: no label width is counted, and only an
        // outside tick adds to the width.
        if (labelColor != null) {
            LinearLabelLayouter layouter = labelSettings.getLabelLayouter();
            // Works on a clone of the layouter held by labelSettings, so the visible range and
            // prepare calls here act on the copy.
            layouter = layouter == null ? null : (LinearLabelLayouter) layouter.clone();

            if (layouter != null) {
                layouter.setVisibleRange(bounds.y, bounds.y + bounds.height);
                if (layouter instanceof MultiLevelLabelLayouter) {
                    MultiLevelLabelLayouter mLay = (MultiLevelLabelLayouter) layouter;
                    mLay.setAxisParams(axisOrientation, axisAlign);
                    // Passing false collects labels only; the tick-line pool is left alone during
                    // measuring.
                    mLay.prepare(collectTickLabels(g, mLay, tmpProj, bounds,
                            false));
                    totalLabelWidth = mLay.getPreferredWidth();
                    maxLabelWidth = mLay.getMaxLevelLabelSize();
                } else {
                    layouter.prepare(collectTickLabels(g, layouter, tmpProj,
                            bounds, false));
                    maxLabelWidth = totalLabelWidth = layouter
                            .getPreferredWidth();
                }
                verticalInsets = Math
                        .ceil(layouter.getPreferredHeight() * 0.5);
                verticalInsets += 1;
            } else {
                totalLabelWidth = 0.0;
                maxLabelWidth = 0.0;
                verticalInsets = 0.0;
            }

            // The label offset is counted twice, once on each side. For example, labels 40 wide
            // with offset 5 give 50, and an outside tick of length 4 makes 54.
            preferredWidth = totalLabelWidth + labelSettings.getLabelOffset()
                    * 2;

            // A negative label offset can push the sum below zero, so it is clamped.
            if (preferredWidth < 0) {
                preferredWidth = 0;
            }

            if (tickSettings.getTickLayout() == TickLayout.OUTSIDE) {
                preferredWidth += getTickLength();
            }

        } else {
            preferredWidth = 0;
            if (tickSettings.getTickLayout() == TickLayout.OUTSIDE) {
                preferredWidth = getTickLength();
            }
        }

        // Titles do not add up: only the widest extra title width is added to the axis width.
        double titlesWidth = 0.0;
        List<AxisTitle> titles = getTitles();
        int size = titles.size();
        for (int i = 0; i < size; i++) {
            AxisTitle pt = titles.get(i);
            prepareTitle(g, pt);
            double customWidth = getTitleExtraWidth(g, pt);
            titlesWidth = Math.max(titlesWidth, customWidth);
        }
        preferredWidth += titlesWidth;
    }

    /**
     * Fills in only alignments that are still null. Inline titles default to TOP vertically, other
     * titles to CENTER, and horizontal alignment defaults to CENTER.
     */
    private void prepareTitle(AbstractGraphics g, AxisTitle pt) {
        TitleSettings ts = pt.getTitleSettings();
        if (ts.getVerticalAlignment() == null) {
            ts.setVerticalAlignment((ts.getPosition() == TitlePosition.INLINE) ? Alignment.TOP
                    : Alignment.CENTER);
        }
        if (ts.getHorizontalAlignment() == null) {
            ts.setHorizontalAlignment(Alignment.CENTER);
        }
    }

    /**
     * An inline title sits beside the labels, so only the part wider than labels plus offset adds
     * width. For example, labels 40 and offset 5 with a 30-wide title add 0, and a 60-wide title
     * adds 15. Other positions add their full width.
     */
    private double getTitleExtraWidth(AbstractGraphics g, AxisTitle pt) {
        TitleSettings ts = pt.getTitleSettings();

        double customWidth = getTitleWidth(g, pt);
        if (ts.getPosition() == TitlePosition.INLINE) {
            // When labels plus offset is negative, the whole title width counts, clamped at zero.
            if (totalLabelWidth + labelSettings.getLabelOffset() >= 0) {
                customWidth = Math.max(0, customWidth - totalLabelWidth
                        - labelSettings.getLabelOffset());
            } else {
                customWidth = Math.max(0, customWidth);
            }
        }

        return customWidth;
    }

    public double getWidth() {
        return preferredWidth;
    }

    /**
     * Top and bottom get verticalInsets truncated to int; left and right get the label offset.
     */
    public Insets getPreferredInsets() {
        Insets i = new Insets((int) verticalInsets, labelSettings
                .getLabelOffset(), (int) verticalInsets, labelSettings
                .getLabelOffset());
        return i;
    }

    /**
     * Only the counter is reset, so the Line2D objects stay in the pool for reuse.
     */
    private void resetTickShapes() {
        usedTickShapes = 0;
    }

    /**
     * Hands out the next pooled line and grows the pool by one when every line is in use; each
     * call advances usedTickShapes.
     */
    private Line2D getNextTickShape() {
        int size = tickShapes.size();
        if (size > usedTickShapes) {
            return tickShapes.get(usedTickShapes++);
        } else {
            Line2D line = new Line2D();
            tickShapes.add(line);
            usedTickShapes++;
            return line;
        }
    }

    /**
     * LEFT with INSIDE and RIGHT with OUTSIDE draw toward +x from startX; the other two pairings
     * draw toward -x. Any other alignment adds no tick. Each line is one pixel longer than
     * tickLength. For example, LEFT OUTSIDE with startX 100, offset 2 and length 4 runs from x 98
     * to x 93.
     */
    private void addTick(AbstractGraphics g, TickLayout tickLayout,
                         double tickOffset, double tickLength, double startX, double tickY) {

        if ((axisAlign == Alignment.LEFT && tickLayout == TickLayout.INSIDE)
                || (axisAlign == Alignment.RIGHT && tickLayout == TickLayout.OUTSIDE)) {

            Line2D line = getNextTickShape();
            line.x1 = startX + tickOffset;
            line.y1 = tickY;
            line.x2 = line.x1 + tickLength + 1;
            line.y2 = tickY;
        } else if ((axisAlign == Alignment.LEFT && tickLayout == TickLayout.OUTSIDE)
                || (axisAlign == Alignment.RIGHT && tickLayout == TickLayout.INSIDE)) {

            Line2D line = getNextTickShape();
            line.x1 = startX - tickOffset;
            line.y1 = tickY;
            line.x2 = line.x1 - tickLength - 1;
            line.y2 = tickY;
        }
    }

    /**
     * Uses the axis's own projector and bounds, collects labels and ticks in one pass, then paints
     * every pooled tick with a single call.
     */
    protected void drawTicksLabels(AbstractGraphics g,
                                   LinearLabelLayouter layouter) {

        final Projector2D proj = getProjector();
        final Rectangle2D bounds = getBounds();

        resetTickShapes();
        visibleLabels = collectTickLabels(g, layouter, proj, bounds, true);
        ShapePainter.paintOutlines(g, AxisPaintTags.TICKS, tickShapes,
                usedTickShapes, style);
    }

    /**
     * Handles one scale level: walks its marks from the last index down, adds a label for each
     * kept mark, and returns how many kept marks lie inside the axis.
     */
    private int collectScaleTickLabels(AbstractGraphics g, AxisScale scale,
                                       Font keyLabelFont, Font labelFont, Projector proj, int level,
                                       boolean storeTicks, Rectangle2D bounds, boolean drawSubscale,
                                       boolean useLabelFont, List<AbstractAxisLabel> labels) {

        // top and bottom of axis, top from DataModel to screen (low value of y)
        final double topY = proj.project(tempPoint.set(0, 0), tempPoint).y;
        // Projecting data 0 gives the larger screen y (topY, the lower end on screen) and data 1
        // gives the smaller (bottomY).
        final double bottomY = proj.project(tempPoint.set(0, 1), tempPoint).y;

        int labelCount = 0;
        final Locale locale = getChart().getLocale();
        final TickLayout tickLayout = tickSettings.getTickLayout();

        // The tick origin is the left edge of the bounds for RIGHT alignment, and the right edge
        // minus one pixel otherwise.
        final double tickX = axisAlign == Alignment.RIGHT ? bounds.x : (bounds.x
                + bounds.width - 1);

        // Negative infinity means the first mark always passes the spacing test.
        double lastTickY = Double.NEGATIVE_INFINITY;

        final boolean highlightMiddleSubtick = tickSettings
                .getHighlightMiddleSubtick();
        final int subscaleFactor = tickSettings.getSubscaleTickCount();

        double tickY = 0;
        final double minTickSpacing = tickSettings.getMinTickSpacing();
        final double offset = tickSettings.getTickOffset();
        final double labelOffset = labelSettings.getLabelOffset();
        final double labelRotationAngle = labelSettings
                .getRotationAngle(level);
        final Color labelColor = textStyle
                .getColor(AxisTextPaintTags.LABEL);
        final double length = tickSettings.getTickLength();
        final double labelRelLayout = labelSettings
                .getRelativeLabelPosition();
        final double approxLabelHeightAbs = getTickLength();

        double tickLength = length;

        // Dense levels get ticks half as long and are drawn in the plain label font instead of the
        // key font.
        if (useLabelFont) {
            tickLength *= 0.5;
            drawSubscale = false;
        }

        // The tick length never drops below one pixel; for example, a length of 1 halved to 0.5
        // becomes 1.
        if (tickLength < 1d) {
            tickLength = 1d;
        }

        final Font font = drawSubscale ? keyLabelFont : labelFont;
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();

        // Marks closer than minTickSpacing screen pixels to the last kept mark are skipped
        // entirely, with no label and no tick.
        for (int i = scale.getMarkCount() - 1; i >= 0; i--) {

            tempPoint.y = scale.mapMark(i);
            proj.project(tempPoint, tempPoint);
            if (Math.abs(tempPoint.y - lastTickY) < minTickSpacing) {
                continue;
            }
            lastTickY = tempPoint.y;
            tickY = lastTickY;
            // The label is added before the range checks below, so a mark beyond either end still
            // contributes a label.
            if (labelColor != null) {
                String label = scale.getLabelAt(i, locale);
                if (label != null) {
                    labels.add(createAxisLabel(label, bounds, font, tickY,
                            labelRelLayout, approxLabelHeightAbs, labelOffset, labelRotationAngle,
                            metrics, level, i, drawSubscale, Orientation.VERTICAL));
                }
            }

            // The first mark past topY ends the loop, so any marks with lower indices are not
            // looked at.
            if (tickY > topY) {
                // don't go outside of the bounds
                break;
            }

            // is it below bottom?
            if (tickY < bottomY) {
                continue;
            }
            // Counts marks inside the axis, not labels, which can include marks outside it.
            labelCount++;
            if (storeTicks) {
                // With highlighting on, ticks below level 1 whose index modulo the subscale count
                // equals half that count are three times as long. For example, with a count of 10,
                // indices 5, 15 and so on get longer ticks.
                double tickWidth = (highlightMiddleSubtick && level > 1 && (i
                        % subscaleFactor == subscaleFactor / 2)) ? 3 * tickLength
                        : tickLength;
                addTick(g, tickLayout, offset, Math.floor(tickWidth), tickX, tickY);
            }
        }

        return labelCount;
    }

    /**
     * Goes through the scale levels from coarse to fine, numbered from 1, and decides per level
     * which font to use, whether to go deeper, and whether to drop the level's labels.
     */
    private AxisLabel[] collectTickLabels(AbstractGraphics g,
                                          LinearLabelLayouter layouter, Projector proj,
                                          Rectangle2D rect, boolean drawTicks) {
        List<AbstractAxisLabel> labels = new ArrayList<AbstractAxisLabel>(50);

        final int minTickSpacing = tickSettings.getMinTickSpacing();
        final int subscaleTickCount = tickSettings.getSubscaleTickCount();

        final Font mainLabelFont = getFont(AxisTextPaintTags.LABEL);
        Font keyLabelFont = getFont(AxisTextPaintTags.KEY_LABEL);
        boolean useLabelFont = false;
        boolean drawSubscale = true;
        int labelCount = 0;
        final boolean multiLevelLabels = layouter instanceof MultiLevelLabelLayouter;

        final boolean countableAxisMapper = mapper instanceof CountableAxisMapper;

        // top and bottom of axis, top from DataModel to screen (low value of y)
        double topY = proj.project(tempPoint.set(0, 0), tempPoint).y;
        double bottomY = proj.project(tempPoint.set(0, 1), tempPoint).y;

        AxisScale nextScale, scale = mapper.getScale();
        for (int idx = 1; scale != null; idx++) {

            // Analog scales get the subscale tick count before their mark count is read.
            if (scale instanceof AnalogAxisScale) {
                ((AnalogAxisScale) scale).setSubscaleTickCount(subscaleTickCount);
            }
            double diff = topY - bottomY;
            // Estimates even spacing as the axis length over marks plus one. For example, 300
            // pixels and 29 marks give 10; with a minimum of 10 a non-countable mapper stops
            // there.
            double spacing = diff / (scale.getMarkCount() + 1);

            if (!countableAxisMapper && spacing <= minTickSpacing) {
                break;
            }

            // Switches to the plain label font when this level has more than 11 marks beyond the
            // previous level's in-range count; for example, 5 before and 17 now.
            if (labelCount != 0 && scale.getMarkCount() > labelCount + 11) {
                useLabelFont = true;
            }

            // check if subscale may be printed
            if (drawSubscale
                    && (scale.getSubScale() == null
                    || (scale.getSubScale().getMarkCount() > 0 && scale
                    .getSubScale().getLabelAt(0,
                            getChart().getLocale()) == null) || diff
                    / (scale.getSubScale().getMarkCount() + 1) <= minTickSpacing)) {
                drawSubscale = false;
            }

            nextScale = scale;

            int oldLabelCount = labelCount;
            labelCount = collectScaleTickLabels(g, scale, keyLabelFont,
                    mainLabelFont, proj, idx, drawTicks, rect, drawSubscale,
                    useLabelFont, labels);

            // After a level with more than 11 in-range marks, later levels use the main font
            // instead of the key font.
            if (labelCount > 11) {
                keyLabelFont = mainLabelFont;
            }

            // A plain layouter stops once idx passes getMaxLevel(), after that level's labels are
            // collected.
            if (idx > layouter.getMaxLevel() && !multiLevelLabels) {
                break;
            }

            // A finer level with fewer in-range marks than the coarser one is discarded: the last
            // labelCount labels are cut off and finestVisibleScale keeps the earlier level. For
            // example, 14 labels with labelCount 4 keep the first 10.
            if (oldLabelCount > 0 && labelCount > 0) {
                if (oldLabelCount > labelCount) {
                    int size = labels.size();
                    int fullSize = size - labelCount;

                    if (fullSize >= size) {
                        fullSize = size - 1;
                    }

                    labels = labels.subList(0, fullSize);
                    break;
                }
            }

            // Records the finest level whose labels were kept.
            finestVisibleScale = nextScale;
            // The next level uses the plain font if the count grew and either the previous level
            // had marks or this one has more than one. For example, 0 then 1 gives false, and 0
            // then 3 gives true.
            useLabelFont = labelCount > oldLabelCount
                    && (oldLabelCount != 0 || labelCount > 1);
            scale = nextScale.getSubScale();
        }

        return labels.toArray(new AxisLabel[labels.size()]);
    }

    /**
     * Does nothing until drawTicksLabels has filled visibleLabels.
     */
    public void drawLabels(AbstractGraphics g, LinearLabelLayouter layouter) {

        if (visibleLabels == null) {
            return;
        }

        final Rectangle2D bounds = getBounds();

        // On a RIGHT axis the bounds widen by the axis width less the title width plus the tick
        // length, giving labels room to the right of the line.
        if (axisAlign == Alignment.RIGHT) {
            bounds.width += getWidth() - getTitleWidth(g) + tickSettings.getTickLength();
        }

        if (layouter != null) {

            layouter.setVisibleRange(bounds.y, bounds.y + bounds.height);

            if (layouter instanceof MultiLevelLabelLayouter) {

                MultiLevelLabelLayouter mLLayouter = (MultiLevelLabelLayouter) layouter;
                mLLayouter.setAxisParams(axisOrientation, axisAlign);

                // The layout runs before the nested ticks, because the tick lengths come from the
                // level positions that the layout computes.
                mLLayouter.layout(visibleLabels);
                drawMultiLevelTicks(g, mLLayouter, getProjector(), bounds);
            } else {
                layouter.layout(visibleLabels);
            }
        }

        // Paints the laid-out labels through the array overload.
        drawLabels(g, visibleLabels);
    }

    /**
     * Used when nested tick labels used.
     */
    private void drawMultiLevelTicks(AbstractGraphics g, MultiLevelLabelLayouter tickLevel,
                                     Projector proj, Rectangle2D bounds) {
        // Starts a fresh set of pooled ticks; ticks from the earlier pass were already painted.
        resetTickShapes();

        AxisScale scale;

        final double minTickSpacing = tickSettings.getMinTickSpacing();
        final double offset = tickSettings.getTickOffset();
        final double labelOffset = labelSettings.getLabelOffset();
        final TickLayout tl = tickSettings.getTickLayout();

        // Gives the same origins as collectScaleTickLabels for LEFT and RIGHT, tested the other
        // way round.
        final double tickX = axisAlign == Alignment.LEFT ? bounds.x + bounds.width
                - 1 : bounds.x;

        // top and bottom of axis, top from DataModel to screen (low value of y)
        final double topY = proj.project(tempPoint.set(0, 0), tempPoint).y;
        final double bottomY = proj.project(tempPoint.set(0, 1), tempPoint).y;
        scale = mapper.getScale();

        final Locale locale = getChart().getLocale();

        // draw ticks
        for (int idx = 1; scale != null; idx++) {
            final int n = scale.getMarkCount();
            final double diff = topY - bottomY;
            // The same density test as collectTickLabels, but with no exemption for countable
            // mappers.
            final double beforeTickY = diff / (n + 1);

            if (beforeTickY <= minTickSpacing) {
                break;
            }

            for (int i = n - 1; i >= 0; i--) {
                tempPoint.y = scale.mapMark(i);
                proj.project(tempPoint, tempPoint);
                if (tempPoint.y > topY) {
                    break;
                }

                if (tempPoint.y < bottomY) {
                    continue;
                }

                // Screen positions of this label level from the layout; -1 means the level was not
                // placed, and such marks get no tick.
                final int top = tickLevel.getTopPos(idx);
                final int bottom = tickLevel.getBottomPos(idx);

                if ((scale.getLabelAt(i, locale) == null) || (top == -1)
                        || (bottom == -1)) {
                    continue;
                }

                double shapesDst;

                // top/bottom - obtained label screen positions
                if (axisAlign == Alignment.RIGHT) {
                    // Each tick reaches from the axis to the edge of its label level, less both
                    // offsets. For example, RIGHT with top 150, bounds.x 100, offset 2 and label
                    // offset 5 gives 43, and LEFT with tickX 99 and bottom 60 gives 32.
                    shapesDst = top - bounds.x;
                } else {
                    shapesDst = tickX - bottom;
                }
                shapesDst -= offset + labelOffset;
                // ensure that not below 0
                shapesDst = Math.max(0, shapesDst);

                shapesDst = Math.floor(shapesDst);

                addTick(g, tl, offset, shapesDst, tickX, tempPoint.y);
            }

            scale = scale.getSubScale();
        }

        ShapePainter.paintOutlines(g, AxisPaintTags.TICKS, tickShapes,
                usedTickShapes, style);
    }

    /**
     * Draws a vertical line through the mapped value coordinate, moved by bounds.width - 1 on a
     * LEFT axis, then registers the axis bounds under the AXIS tag in the chart's object map.
     */
    protected void drawAxis(AbstractGraphics g) {
        Rectangle2D bounds = getBounds();

        final Projector2D proj = getProjector();

        double topY = proj.project(tempPoint.set(0, 0), tempPoint).y;
        double bottomY = proj.project(tempPoint.set(0, 1), tempPoint).y;

        double x = getMappedValueCoord();
        if (axisAlign == Alignment.LEFT) {
            tempLineShape.setLine(bounds.width + x - 1, topY, x + bounds.width
                    - 1, bottomY);
        } else {
            tempLineShape.setLine(x, topY, x, bottomY);
        }

        ShapePainter.paintOutline(g, AxisPaintTags.AXIS, tempLineShape, style);
        getChart().container().getChartObjectsMap().mapChartObject(this,
                AxisPaintTags.AXIS, bounds);
    }

    /**
     * Forces a rotation of -90 degrees (in radians) on every title set here, replacing any angle
     * already set.
     */
    public void setTitle(int idx, AxisTitle title) {
        title.getTitleSettings().setRotationAngle(Math.toRadians(-90));
        super.setTitle(idx, title);
    }

    /**
     * Draws nothing for a null or empty title. The painter's rotation point object is reused and
     * reset before the title is measured.
     */
    protected void drawTitle(AbstractGraphics g, LinearLabelLayouter layouter,
                             AxisTitle pt) {

        Rectangle2D rect;
        double titleW;

        String titleValue = pt.getTitle();
        if (titleValue == null || titleValue.length() == 0) {
            return;
        }

        pt.setParent(this);
        TitleSettings ts = pt.getTitleSettings();
        RotatedLabelPainter titlePainter = ts
                .getTextPaintMode().getPainter();
        titlePainter.setText(titleValue);
        titlePainter.setHorizontalAlignment(ts.getHorizontalAlignment());
        titlePainter.setVerticalAlignment(ts.getVerticalAlignment());

        titlePainter.setRotationAngle(ts.getRotationAngle());

        Point2D rotationPoint = titlePainter.getRotationPoint();

        if (rotationPoint == null) {
            rotationPoint = new Point2D();
        }

        rotationPoint.set(0, 0);
        titlePainter.setRotationPoint(rotationPoint);

        // getTitleWidth counts the offset twice, so subtracting it once below leaves one offset as
        // margin.
        int availableSize = (int) (titleW = getTitleWidth(g, pt));

        int customOffset = ts.getOffset();
        int tickLength = getTickLength();
        int goe = customOffset;
        // The distance from the axis to the outer edge of labels and outside ticks, clamped at
        // zero.
        double outerOffset = totalLabelWidth + labelSettings.getLabelOffset();

        if (tickSettings.getTickLayout() == TickLayout.OUTSIDE) {
            outerOffset += tickLength;
        }

        if (outerOffset < 0) {
            outerOffset = 0;
        }

        double dMinY = 0;
        double dMaxY = 0;
        double x;

        rect = getBounds();
        rect.width = availableSize - customOffset;

        Font font = pt.getFont(AxisTextPaintTags.TITLE);
        g.setFont(font);
        g.setColor(pt.textStyle.getColor(AxisTextPaintTags.TITLE));

        // An inline RIGHT title starts after the outside tick and the offset; an inline LEFT title
        // is aligned right inside the axis width. For example, mapped 300, tick 4 and offset 3 put
        // a RIGHT title at 307.
        if (ts.getPosition() == TitlePosition.INLINE) {
            double labelsOuterOffset;

            if (tickSettings.getTickLayout() == TickLayout.OUTSIDE) {
                labelsOuterOffset = getTickLength();
            } else {
                labelsOuterOffset = 0;
            }

            if (axisAlign == Alignment.RIGHT) {
                x = mappedValueCoord + labelsOuterOffset + goe;
            } else {
                x = mappedValueCoord - labelsOuterOffset + getWidth()
                        - titleW;
            }
        } else {

            // Non-inline titles sit beyond the labels on RIGHT axes, for example 300 + 49 +
            // offset, and at the mapped coordinate plus offset on LEFT axes.
            x = mappedValueCoord;

            if (axisAlign == Alignment.RIGHT) {
                x += outerOffset;
            }
            x += goe;
        }

        rect.x = x;

        final Projector2D proj = getProjector();
        // Data 0 maps to dMinY, the lower end on screen with the larger y; data 1 maps to dMaxY,
        // the upper end.
        proj.project(pt2D1.set(0, 0), pt2D1);
        dMinY = pt2D1.y;
        proj.project(pt2D2.set(1.0, 1.0), pt2D2);
        dMaxY = pt2D2.y;

        final ChartObjectsMap chartObjectsMap = getChart().container()
                .getChartObjectsMap();
        // Object mapping is skipped when the map is a NullChartObjectsMap.
        final boolean objectMapping = !(chartObjectsMap instanceof NullChartObjectsMap);

        PaintStyle titlePaintStyle = (PaintStyle) pt.getStyle(StyleType.PAINT);
        if (titlePaintStyle.getPaintMode(AxisPaintTags.TITLE) == PaintMode.IMAGE_PAINT) {
            Image image = titlePaintStyle.getBackgroundImageStyle(
                    AxisPaintTags.TITLE).getBackgroundImage();
            if (image != null) {
                Rectangle2D imageRect = rect;

                ShapePainter.paint(g, AxisPaintTags.TITLE, titlePaintStyle
                                .getPaintMode(AxisPaintTags.TITLE), imageRect,
                        pt.getFullStyle());

                if (objectMapping) {
                    chartObjectsMap.mapChartObject(pt, AxisPaintTags.TITLE,
                            imageRect);
                }

            } else {

                // With no background image, the title text is rendered as a formula image; a null
                // image only prints a message to standard error.
                String mathFormula = titleValue;

                if (mathFormula != null) {

                    image = FormulaPainter.getImage(mathFormula, ts
                                    .getRotationAngle(), paintStyle
                                    .getForeground(AxisPaintTags.TITLE),
                            font.getSize());

                    if (image != null) {

                        Rectangle2D imageRect = new Rectangle2D(rect);
                        imageRect.height = image.getHeight(null);

                        // TOP puts the image at the upper end of the axis, BOTTOM ends it at the
                        // lower end, and anything else centres it within rect.
                        if (ts.getVerticalAlignment() == Alignment.TOP) {
                            imageRect.y = dMaxY;
                        } else if (ts.getVerticalAlignment() == Alignment.BOTTOM) {
                            imageRect.y = dMinY - imageRect.height;
                        } else {
                            imageRect.y += rect.height * 0.5 - imageRect.height
                                    * 0.5;
                        }

                        // The image area goes to the layouter, whose visible range then starts
                        // below the image.
                        layouter.setTitleArea(new Area(imageRect));

                        layouter.setVisibleRange(rect.y + imageRect.height, rect.y
                                + rect.height);

                        g.drawImage(image, imageRect.x, imageRect.y, null);

                        if (objectMapping) {
                            chartObjectsMap.mapChartObject(pt,
                                    AxisTextPaintTags.TITLE, imageRect);
                            chartObjectsMap.mapChartObject(pt,
                                    AxisPaintTags.TITLE, imageRect);
                        }
                    } else {
                        System.err
                                .println("You don't have JMathTeX library to paint formulas.");
                    }
                }

            }
        } else {

            if (titleValue != null && titlePainter != null) {
                // The title box spans the whole vertical extent of the axis. The painter measures
                // the rotated text there; TOP and BOTTOM then override its y, while the centred
                // case keeps the painter's position.
                rect.y = dMaxY;
                rect.height = dMinY - dMaxY;

                rotationPoint = titlePainter.getRotationPoint();
                if (rotationPoint == null) {
                    rotationPoint = new Point2D();
                }
                rotationPoint.set(rect.x, rect.y);
                titlePainter.setRotationPoint(rotationPoint);

                Rectangle2D labelRect = titlePainter.findBounds(g, rect);

                if (ts.getVerticalAlignment() == Alignment.TOP) {
                    labelRect.y = dMaxY;
                } else if (ts.getVerticalAlignment() == Alignment.BOTTOM) {
                    labelRect.y = dMinY - labelRect.height;
                }

                Area area = titlePainter.getFullArea(g.getFontMetrics());
                // The full text area is painted as a background before the text, with the rotation
                // point moved to the label corner.
                layouter.setTitleArea(area);
                ShapePainter.paint(g, AxisTextPaintTags.TITLE, titlePaintStyle.getPaintMode(AxisPaintTags.TITLE),
                        area, pt.getFullStyle());
                rotationPoint.set(labelRect.x, labelRect.y);

                titlePainter.setRotationPoint(rotationPoint);

                titlePainter.paint(g, labelRect);

                if (objectMapping) {
                    chartObjectsMap.mapChartObject(pt, AxisPaintTags.TITLE,
                            labelRect);
                    chartObjectsMap.mapChartObject(pt,
                            AxisTextPaintTags.TITLE, labelRect);
                }
            }
        }
    }

    /**
     * Only forwards to Chart2D charts; any other chart is ignored.
     */
    @Deprecated
    public static void setStackedYAxisMargin(Chart<Projector2D> chart, float margin) {
        if (chart instanceof Chart2D) {
            ((Chart2D) chart).setStackedYAxisMargin(margin);
        }
    }

    public void setStackAxis2DY(Axis2DY axis2dy) {
        stackBaseAxis = axis2dy;
    }

    public Axis2DY getStackAxis2DY() {
        return stackBaseAxis;
    }

    @Override
    public AbstractAxisLabel[] getVisibleLabels() {
        return visibleLabels;
    }

    /**
     * Without a chart the result is empty; otherwise the chart must be a Chart2D, and only its Y
     * axes with zooming enabled are returned.
     */
    @Override
    protected Axis2D[] getZoomableAxes() {
        ArrayList<Axis2D> axis2ds = new ArrayList<Axis2D>();

        if (getChart() == null) {
            return new Axis2D[0];
        }

        Axis2D[] yAxes = ((Chart2D) getChart()).getYAxes();
        for (Axis2D axis : yAxes) {
            if (axis instanceof Axis2DY && axis.isZoomingEnabled()) {
                axis2ds.add(axis);
            }
        }
        return axis2ds.toArray(new Axis2D[axis2ds.size()]);
    }

    @Override
    protected Rectangle2D getActiveArea() {
        // Projects the data corners (0, 1) and (1, 0) and widens the rectangle by the axis width
        // toward the axis side. For example, x from 100 to 400 with width 50 gives x 50 and width
        // 350 for LEFT.
        Projector proj = getProjector();
        proj.project(tempPoint.set(0, 1), tempPoint);
        final double x1 = tempPoint.x;
        final double y1 = tempPoint.y;
        proj.project(tempPoint.set(1, 0), tempPoint);
        final double x2 = tempPoint.x;
        final double y2 = tempPoint.y;

        final Rectangle2D jrect;
        if (axisAlign == Alignment.RIGHT) {
            jrect = new Rectangle2D(x1, y1, x2 - x1 + getWidth(), y2 - y1);
        } else {
            jrect = new Rectangle2D(x1 - getWidth(), y1, x2 - x1 + getWidth(), y2 - y1);
        }
        return jrect;
    }

    /**
     * The widest of all titles, or 0 when there are none.
     */
    public int getTitleWidth(AbstractGraphics g) {
        int result = 0;

        List<AxisTitle> titles = getTitles();
        int size = titles.size();
        for (int i = 0; i < size; i++) {
            AxisTitle pt = titles.get(i);
            result = Math.max(result, getTitleWidth(g, pt));
        }

        return result;
    }

    /**
     * Title width plus the offset on both sides. In image mode this is the background image width,
     * or failing that the formula image width; otherwise it is the width of the rotated text's
     * preferred bounds, truncated to int.
     */
    private int getTitleWidth(AbstractGraphics g, AxisTitle pt) {
        String title = pt.getTitle();
        TitleSettings ts = pt.getTitleSettings();
        RotatedLabelPainter titlePainter = ts.getTextPaintMode().getPainter();

        int result = 0;

        int goe = ts.getOffset() * 2;

        if (paintStyle.getPaintMode(AxisPaintTags.TITLE) == PaintMode.IMAGE_PAINT) {
            int imageSize = 0;

            if (getPaintStyle().getBackgroundImageStyle(AxisPaintTags.TITLE)
                    .getBackgroundImage() != null) {
                Image image = getPaintStyle().getBackgroundImageStyle(
                        AxisPaintTags.TITLE).getBackgroundImage();
                if (image == null) {
                    return goe;
                }
                imageSize = image.getWidth(null);
            } else {
                // A null title gives 0; a formula that yields no image gives just the doubled
                // offset.
                if (title == null) {
                    return 0;
                }
                String mathFormula = title;

                Image image = FormulaPainter.getImage(mathFormula, ts
                                .getRotationAngle(), paintStyle
                                .getForeground(AxisPaintTags.TITLE),
                        getFont(AxisTextPaintTags.TITLE).getSize());

                if (image == null) {
                    return goe;
                }
                imageSize = image.getWidth(null);
            }
            result = imageSize + goe;

        } else {
            if (title == null || title.length() == 0) {
                return 0;
            }
            Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());

            titlePainter.setText(title);
            titlePainter.setHorizontalAlignment(ts.getHorizontalAlignment());
            titlePainter.setVerticalAlignment(ts.getVerticalAlignment());
            titlePainter.setRotationAngle(ts.getRotationAngle());
            Point2D rotationPoint = titlePainter.getRotationPoint();

            if (rotationPoint == null) {
                rotationPoint = new Point2D();
            }
            rotationPoint.set(0, 0);
            titlePainter.setRotationPoint(rotationPoint);

            g.setFont(getFont(AxisTextPaintTags.TITLE));
            FontMetrics lfm = g
                    .getFontMetrics(getFont(AxisTextPaintTags.TITLE));

            result = (int) (goe + titlePainter.getPreferredBounds(lfm).width);

        }

        return result;
    }

}
