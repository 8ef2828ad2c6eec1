/*
 * Draws bars as a waterfall, where each bar starts where the run of earlier bars ended, and can
 * add one extra bar showing the running total. getBarTop and getBarBottom compute the plain bar
 * ends and then shift them by getPreviousBarTop. That method adds up the mapped lengths of every
 * earlier non-null point in the topmost stacked model. draw lets the base strategy paint the
 * ordinary bar. When the total is visible and a title is set, drawCumulativeValue then builds a
 * total bar from getCumulativeValue sums and registers it in the hot-spot and chart-object maps.
 * Vertical bars read the VALUE column through yMapper, and horizontal bars read the KEY column
 * through xMapper.
 */
package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.AbstractBarSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.chart2D.IndexedClipList;
import lt.selmera.chart.chart2D.engine.Transformation;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.StackedDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.geom.Primitive;

/**
 * Waterfall bar filling strategy. Draws filled bars graphics starting from the end point of previous bar.
 * Allows to draw cumulative value of accumulated bars.
 *
 */
public class WaterfallBarStrategy extends BarStrategy {

    private static final long serialVersionUID = 4198773348317787884L;
    /**
     * Axis value handed to the cross-axis mapper to place the total bar; while null, draw never
     * paints the total bar.
     */
    private Object cumulativeTitle;
    private boolean cumulativeValueVisible = false;

    /**
     * Vertical example: with the zero and base both mapping to 0 and values mapping to 10, 5 and
     * -3, the top of bar 2 is -3 plus an offset of 15, giving 12. Any orientation other than
     * VERTICAL takes the horizontal path.
     */
    @Override
    public double getBarTop(int index) {
        switch (orientation) {
            case VERTICAL:
                double y1 = yMapper.map(model.getValueAt(DataColumnType.VALUE, index)) +
                        yMapper.map(baseValue) - getZeroValue(yMapper);
                // Bar 0 has nothing before it. Later bars are lifted by the summed lengths of the
                // bars before them.
                if (index != 0) y1 += getPreviousBarTop(model, DataColumnType.VALUE, yMapper, index);
                return y1;
            case HORIZONTAL:
            default:
                double x1 = xMapper.map(model.getValueAt(DataColumnType.KEY, index)) +
                        xMapper.map(baseValue) - getZeroValue(xMapper);
                if (index != 0) x1 += getPreviousBarTop(model, DataColumnType.KEY, xMapper, index);
                return x1;
        }
    }

    /**
     * Rejects indices outside the model, a null base, and a numeric base that is NaN, infinite or
     * exactly plus or minus Double.MAX_VALUE. It then applies the same waterfall offset as
     * getBarTop, so both ends of a bar move by the same amount.
     */
    @Override
    public double getBarBottom(int index, final Object base) {
        if (index < 0 || index >= model.getPointCount()) {
            throw new IllegalArgumentException("Index must be positive or zero.");
        }
        if (base == null) {
            throw new IllegalArgumentException("Base value can't be null.");
        }
        if (base instanceof Number) {
            Number b = (Number) base;
            if (Double.isInfinite(b.doubleValue()) || Double.isNaN(b.doubleValue()) || Math.abs(b.doubleValue()) == Double.MAX_VALUE) {
                throw new IllegalArgumentException("Base value must be finite number between (-Double.MAX_VALUE..Double.MAX_VALUE).");
            }
        }
        switch (orientation) {
            case VERTICAL:
                double y1 = getBottomBarTop(index, DataColumnType.VALUE, yMapper, base) +
                        yMapper.map(base) - getZeroValue(yMapper);
                if (index != 0) y1 += getPreviousBarTop(model, DataColumnType.VALUE, yMapper, index);
                return y1;
            case HORIZONTAL:
            default:
                double x1 = getBottomBarTop(index, DataColumnType.KEY, xMapper, base) +
                        xMapper.map(base) - getZeroValue(xMapper);
                if (index != 0) x1 += getPreviousBarTop(model, DataColumnType.KEY, xMapper, index);
                return x1;
        }
    }

    /**
     * Recursive sum: each call steps back to the nearest earlier point whose column value is
     * non-null, adds that point's mapped length, and recurses from there. The result covers every
     * non-null point before the given index, and it is 0 for index 0 or when all earlier values
     * are null. Because it always reads the topmost stacked model, every layer of a stack is
     * shifted by the top layer's totals.
     */
    private double getPreviousBarTop(ArrayDataModel model, final DataColumnType column,
                                     AxisMapper mapper, int index) {
        index = index - 1;
        if (index >= 0) {
            if (model instanceof StackedDataModel) {
                while (((StackedDataModel) model).getTopModel() != null) {
                    model = ((StackedDataModel) model).getTopModel();
                }
            }
            // Null points are skipped, so they add nothing to the running offset.
            while (index >= 0 && model.getValueAt(column, index) == null) {
                index--;
            }
            if (index >= 0) {
                switch (orientation) {
                    case VERTICAL:
                        // The zero value is subtracted so the result is a length rather than an
                        // absolute screen position. The recursion then continues from this point.
                        return (mapper.map(model.getValueAt(column, index)) - getZeroValue(yMapper)) +
                                getPreviousBarTop(model, column, mapper, index);
                    case HORIZONTAL:
                    default:
                        return (mapper.map(model.getValueAt(column, index)) - getZeroValue(xMapper)) +
                                getPreviousBarTop(model, column, mapper, index);
                }
            }
        }
        return 0;
    }

    /**
     * Sets cumulative value title.
     *
     * @param cumulativeTitle Axis position at which the cumulative value bar is drawn.
     */
    public void setCumulativeValueTitle(Object cumulativeTitle) {
        this.cumulativeTitle = cumulativeTitle;
    }

    /**
     * Sets cumulative value visibility. If visible and a title is set, the cumulative value bar is drawn
     * at the title's axis position.
     *
     * @param cumulativeValueVisible Cumulative value visibility.
     */
    public void setCumulativeValueVisible(boolean cumulativeValueVisible) {
        this.cumulativeValueVisible = cumulativeValueVisible;
    }

    /**
     * Returns if cumulative value will be displayed.
     *
     * @return If cumulative value will be displayed.
     */
    public boolean isCumulativeValueVisible() {
        return cumulativeValueVisible;
    }

    @Override
    public void draw(AbstractGraphics graphics, Projector projector, PlaneMapper pMapper,
                     HotSpotMap map, boolean useBaseline, Style style, int index, int groupsCount,
                     Object baseline, float x, float y, AbstractBarSeries series, IndexedClipList clipList,
                     ColorMapper colorMapper) {
        super.draw(graphics, projector, pMapper, map, useBaseline, style, index, groupsCount, baseline,
                x, y, series, clipList, colorMapper);
        if (cumulativeValueVisible && cumulativeTitle != null) {
            drawCumulativeValue(graphics, projector, map, baseline, series);
        }
    }

    /**
     * The total bar gets index getPointCount(), one past the last real point, and that index is
     * used for drawing, focus and the hot-spot entity. Its thickness is copied from the last real
     * bar.
     */
    private void drawCumulativeValue(AbstractGraphics graphics, final Projector projector,
                                     final HotSpotMap map, final Object baseline, final AbstractBarSeries<?> series) {
        int index = model.getPointCount();
        ArrayDataModel model1 = model;
        double cumulativeBottom = 0.0;
        // Walks down the bottom models and adds up each one's total, excluding this model itself,
        // so a stacked total bar starts on top of the layers beneath it.
        while (model1 instanceof StackedDataModel) {
            if (((StackedDataModel) model1).getBottomModel() == null) break;
            model1 = ((StackedDataModel) model1).getBottomModel();
            cumulativeBottom += getCumulativeValue(model1);
        }
        double cumulativeHeight = 0.0;
        cumulativeHeight += getCumulativeValue(model);
        double barThickness = getBarWidth(index - 1);
        Transformation t = getBarTransformation(size, barThickness);
        switch (orientation) {
            case VERTICAL:
                // Spans from the mapped baseline plus the lower layers' total, for this model's
                // total length, centred on the title position.
                double y_1 = yMapper.map(baseline) + cumulativeBottom;
                double y2 = y_1 + cumulativeHeight;
                double x1 = xMapper.map(cumulativeTitle);
                shape.setBounds(x1 - barThickness / 2, y_1, barThickness, y2 - y_1);
                shape.transform(t);
                break;
            case HORIZONTAL:
                double x_1 = cumulativeBottom + xMapper.map(baseline);
                double x2 = x_1 + cumulativeHeight;
                double y1 = yMapper.map(cumulativeTitle);
                // The rectangle is laid out upright, barThickness wide and the total length tall,
                // and is then turned by -90 degrees into a horizontal bar.
                shape.setBounds(x_1, y1 + barThickness / 2, barThickness, x2 - x_1);
                shape.transform(t);
                Transformation t2 = new Transformation(Math.toRadians(-90));
                shape.transform(t2);
        }
        // The outline is captured before drawing and is used as the clickable area in both maps.
        final Primitive barShape = shape.getShape();
        shape.draw(index, graphics, projector, mapper, style, series.getPaintMode());
        // A NullHotSpotMap takes no entities, so building one is skipped.
        if (!(map instanceof NullHotSpotMap)) {
            map.mapEntity(new IndexedChartElementEntity(series, metaModel, model, index), barShape);
        }
        ChartObjectsMap chartObjectsMap = series.getChart().container().getChartObjectsMap();
        chartObjectsMap.mapChartObject(series, SeriesPaintTags.DEFAULT, barShape);
        if (StyleUtils.isFocused(index, style)) {
            chartObjectsMap.mapChartObject(series, SeriesPaintTags.FOCUS, barShape);
        }
    }

    /**
     * Sums the mapped lengths of the points whose key and value are both non-null, measured from
     * the axis zero. For example, values mapping to 10, 5 and -3 with the zero at 0 give 12.
     * Unlike getPreviousBarTop, a point is also skipped when the other column is null. An empty
     * model gives 0.
     */
    private double getCumulativeValue(final ArrayDataModel model) {
        double cumulative = 0.0;
        for (int i = 0; i < model.getPointCount(); i++) {
            Object x = model.getValueAt(DataColumnType.KEY, i);
            Object y = model.getValueAt(DataColumnType.VALUE, i);
            if (x != null && y != null) {
                switch (orientation) {
                    case VERTICAL:
                        cumulative += yMapper.map(y) - getZeroValue(yMapper);
                        break;
                    case HORIZONTAL:
                        cumulative += xMapper.map(x) - getZeroValue(xMapper);
                }
            }
        }
        return cumulative;
    }
}
