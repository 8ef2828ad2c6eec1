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
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.Shapes;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.geom.Primitive;

/**
 * Event painting strategy is similar to FloatingBarStrategy but it is for vertical plane the ranges (or time lines) are painted
 * horizontally and vice versa. The painting at the same place many bars (many keys are the same or when in {@code
 * ArrayDataModel}
 * the bars indices are the same) does not make sense.
 *
 */
public class EventStrategy extends FloatingBarStrategy {

    public EventStrategy() {
        super();
        //Ranges are horizontal by default
        orientation = Orientation.HORIZONTAL;
    }

    /**
     * Unlike FloatingBarStrategy, this does not read per-point STYLE meta data; every bar uses the
     * series style and paint mode.
     */
    @Override
    public void drawPrimitive(final AbstractGraphics graphics,
                              final int index,
                              final Projector projector,
                              final HotSpotMap hotSpotMap,
                              final boolean noData,
                              final Object base,
                              final AbstractBarSeries series) {

        Object x = model.getValueAt(DataColumnType.KEY, index);
        Object y = model.getValueAt(DataColumnType.VALUE, index);
        Object barBase = model.getValueAt(DataColumnType.EXTENT, index);
        // A missing KEY, VALUE or EXTENT draws the no-data mark instead of a bar.
        if (x == null || y == null || barBase == null) {
            drawNoData(graphics, index, projector, noData, x, y, hotSpotMap);
            return;
        }
        // Null boundaries mean nothing is drawn or mapped for this index.
        if (getBarBoundaries(index, base) == null) {
            return;
        }
        shape.draw(index, graphics, projector, mapper, style, series.getPaintMode());
        Primitive area = shape.getShape();

        if (!(hotSpotMap instanceof NullHotSpotMap)) {
            hotSpotMap.mapEntity(new IndexedChartElementEntity(series, metaModel, model, index), area);
        }
        ChartObjectsMap objMap = series.getChart().container().getChartObjectsMap();
        objMap.mapChartObject(series, SeriesPaintTags.DEFAULT, area);
        // The focus mapping is added on top of the default one, so a focused bar is registered
        // under both tags.
        if (StyleUtils.isFocused(index, style)) {
            objMap.mapChartObject(series, SeriesPaintTags.FOCUS, area);
        }
    }

    /**
     * Returns the bar vertical coordinate for given index, takes EXTENT value to consideration.
     *
     * @param index of series element coordinate is sought.
     *
     * @return the bar vertical coordinate.
     */
    public double getBarTop(int index) {
        return getBarTopValue(index, model.getValueAt(DataColumnType.EXTENT, index));
    }

    /**
     * The extent argument is unused. The top is the mapped VALUE when vertical and the mapped KEY
     * otherwise.
     */
    protected double getBarTopValue(int index, Object extent) {
        switch (orientation) {
            case VERTICAL:
                return yMapper.map(model.getValueAt(DataColumnType.VALUE, index));
            case HORIZONTAL:
            default:
                return xMapper.map(model.getValueAt(DataColumnType.KEY, index));
        }
    }

    /**
     * The bottom is the top of the lower bar plus the mapped EXTENT, e.g. 0.3 + 0.2 = 0.5. The
     * local named error holds the EXTENT value.
     */
    public double getBarBottom(int index, Object base) {
        double barHeight, barBottom;
        Object error = model.getValueAt(DataColumnType.EXTENT, index);
        switch (orientation) {
            case VERTICAL:
                barBottom = getBottomBarTop(index, DataColumnType.VALUE, yMapper, base);
                barHeight = yMapper.map(error);
                break;
            case HORIZONTAL:
            default:
                barBottom = getBottomBarTop(index, DataColumnType.KEY, xMapper, base);
                barHeight = xMapper.map(error);
        }
        double y = barBottom + barHeight;
        return y;
    }

    @Override
    public Shape2D getDefaultShape() {
        return Shapes.BAR_SHAPE.getShape();
    }

    private static final long serialVersionUID = -7913906585573285685L;
}
