/*
 * Paints bars whose ends come from VALUE (or KEY) combined with an EXTENT offset, instead of
 * starting at the axis zero. drawPrimitive reads KEY, VALUE and EXTENT for one index and calls
 * drawNoData when any of them is null. It stops early when getBarBoundaries returns null.
 * Otherwise it draws the shape, optionally with a per-point STYLE override, and registers the
 * drawn area in the hot-spot and chart-object maps. getBarTop and getBarBottom give the two bar
 * ends in mapped axis coordinates. Orientation selects the y axis for VERTICAL and the x axis for
 * anything else.
 */
package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.AbstractBarSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.Styles;
import lt.selmera.chart.style.enums.Shapes;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.geom.Primitive;

/**
 * Strategy for painting series of bars that are floating meaning that bar base ends a zero value of their value axis.
 * Bottom of bars is set to the top of bar with lower value on the same category.
 *
 */
public class FloatingBarStrategy extends BarStrategy {

    public void drawPrimitive(final AbstractGraphics graphics,
                              final int index, final Projector projector, final HotSpotMap hotSpotMap,
                              final boolean noData, final Object base, final AbstractBarSeries series) {
        Object x = model.getValueAt(DataColumnType.KEY, index);
        Object y = model.getValueAt(DataColumnType.VALUE, index);
        Object barBase = model.getValueAt(DataColumnType.EXTENT, index);
        // A Styles object from STYLE metadata replaces both the series style and the series paint
        // mode, but only for this bar.
        Styles extraStyle = (Styles) SeriesHelper.getMetaData(metaModel, model, DataColumnType.STYLE, index);
        if (x == null || y == null || barBase == null) {
            drawNoData(graphics, index, projector, noData, x, y, hotSpotMap);
            return;
        }
        // A null result means no bar bounds exist for this index, so nothing is drawn or mapped.
        if (getBarBoundaries(index, base) == null) {
            return;
        }
        Style s = extraStyle != null ? extraStyle.getStyle() : style;
        shape.draw(index, graphics, projector, mapper, s, extraStyle != null ? extraStyle.getPaintStyle().getPaintMode() : series.getPaintMode());
        Primitive area = shape.getShape();

        // Hot-spot mapping is skipped for a NullHotSpotMap. The chart-object map always receives
        // the area, and it also gets FOCUS when the chosen style marks this index as focused.
        if (!(hotSpotMap instanceof NullHotSpotMap)) {
            hotSpotMap.mapEntity(new IndexedChartElementEntity(series, metaModel, model, index), area);
        }
        ChartObjectsMap objMap = series.getChart().container().getChartObjectsMap();
        objMap.mapChartObject(series, SeriesPaintTags.DEFAULT, area);
        if (StyleUtils.isFocused(index, s)) {
            objMap.mapChartObject(series, SeriesPaintTags.FOCUS, area);
        }
    }

    /**
     * Returns the bar top value, used during calculating the bounds of the bar.
     *
     * @param index of the bar, top value which is calculated.
     *
     * @return top value of the bar.
     */
    public double getBarTop(int index) {
        return getBarTopValue(index, model.getValueAt(DataColumnType.EXTENT, index));
    }

    protected double getBarTopValue(int index, Object extent) {
        double y, zeroLevel;
        switch (orientation) {
            case VERTICAL:
                // For a linear mapper, summing three mapped values and subtracting twice the
                // mapped zero gives the mapped position of value + extent + baseValue. Example:
                // zero maps to 0.2, value to 0.5, extent to 0.3, baseValue to 0.2, so the result
                // is 1.0 - 0.4 = 0.6.
                y = yMapper.map(model.getValueAt(DataColumnType.VALUE, index)) + yMapper.map(extent) + yMapper.map(baseValue);
                zeroLevel = getZeroValue(yMapper);
                break;
            case HORIZONTAL:
            default:
                y = xMapper.map(model.getValueAt(DataColumnType.KEY, index)) + xMapper.map(extent) + xMapper.map(baseValue);
                zeroLevel = getZeroValue(xMapper);
        }
        return y - 2 * zeroLevel;
    }

    public double getBarBottom(int index, Object base) {
        double barBottom, barHeight;
        Object extent = model.getValueAt(DataColumnType.EXTENT, index);
        switch (orientation) {
            case VERTICAL:
                // Starts from getBottomBarTop for this index and base, then adds the mapped extent
                // and base. barHeight holds the mapped zero, not a height.
                barBottom = getBottomBarTop(index, DataColumnType.VALUE, yMapper, base) + yMapper.map(extent) + yMapper.map(base);
                barHeight = getZeroValue(yMapper);
                break;
            case HORIZONTAL:
            default:
                barBottom = getBottomBarTop(index, DataColumnType.KEY, xMapper, base) + xMapper.map(extent) + xMapper.map(base);
                barHeight = getZeroValue(xMapper);
        }
        // Subtracting the mapped zero twice removes the extra offsets of the two added mapped
        // terms, as in getBarTopValue.
        double y = barBottom - 2 * barHeight;
        return y;
    }

    @Override
    public Shape2D getDefaultShape() {
        return Shapes.BAR_SHAPE.getShape();
    }

    private static final long serialVersionUID = -4332956510238874344L;
}
