package lt.selmera.chart.chart2D;

import java.io.Serializable;

import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.StackedDataModel;

/**
 * Stands over an array model to fill the points whose KEY or VALUE is null: a missing value is
 * interpolated, in mapped space, between the nearest complete points before and after it.
 */
public class PseudoArrayDataModel implements Serializable {

    private static final long serialVersionUID = -6403360318838016577L;

    protected ArrayDataModel model;

    protected AxisMapper xMapper;

    protected AxisMapper yMapper;

    public PseudoArrayDataModel(ArrayDataModel model, AxisMapper xMapper, AxisMapper yMapper) {
        this.model = model;
        this.xMapper = xMapper;
        this.yMapper = yMapper;
    }

    public void dispose() {
        model = null;
        xMapper = null;
        yMapper = null;
    }

    /**
     * For a stacked model, layers are walked from the bottom up to this one. The point counts as
     * null if any layer has KEY and VALUE both null.
     */
    public boolean isValueNull(int index) {
        if (model instanceof StackedDataModel) {
            StackedDataModel sm = (StackedDataModel) model;
            while (sm.getBottomModel() != null) sm = sm.getBottomModel();
            while (sm != null) {
                if (sm.getValueAt(DataColumnType.KEY, index) == null &&
                        sm.getValueAt(DataColumnType.VALUE, index) == null) {
                    return true;
                }
                if (model.equals(sm)) break;
                sm = sm.getTopModel();
            }
            return false;
        }
        return model.getValueAt(DataColumnType.KEY, index) == null &&
                model.getValueAt(DataColumnType.VALUE, index) == null;
    }

    /**
     * For a stacked model, values are summed bottom up to this layer, null entries filled by
     * interpolation; if any layer cannot be filled, the result is null.
     */
    public Object calculateNullValue(ArrayDataModel model, DataColumnType column, int i) {
        if (model instanceof StackedDataModel) {
            double pointValue = 0;
            StackedDataModel sm = (StackedDataModel) model;
            while (sm.getBottomModel() != null) sm = sm.getBottomModel();
            while (sm != null) {
                ArrayDataModel layer = sm.getModel().castToArray();
                Object value = sm.getValueAt(column, i) != null ? layer.getValueAt(column, i)
                        : calculateNullPointValue(layer, column, i);
                if (value == null) {
                    return null;
                }
                pointValue += ((Number) value).doubleValue();
                if (model.equals(sm)) break;
                sm = sm.getTopModel();
            }
            return pointValue;
        }
        return calculateNullPointValue(model, column, i);
    }

    /**
     * index1 and index2 are the nearest earlier and later points with both X and Y. A VALUE with
     * only one such neighbour repeats it; a KEY is filled only between two.
     */
    private Object calculateNullPointValue(ArrayDataModel model, DataColumnType column, int i) {
        int count = model.getPointCount();
        int index1 = -1;
        for (int j = i - 1; j >= 0; j--) {
            if (getX(model, j) != null && getY(model, j) != null) {
                index1 = j;
                break;
            }
        }
        int index2 = -1;
        for (int j = i + 1; j < count; j++) {
            if (getX(model, j) != null && getY(model, j) != null) {
                index2 = j;
                break;
            }
        }
        Object x = getX(model, i);
        Object y = getY(model, i);
        switch (column) {
            case KEY:
                if (x == null && y != null && index1 >= 0 && index2 >= 0) {
                    return calculatedValue(xMapper, yMapper, getX(model, index1), getX(model, index2),
                            getY(model, index1), getY(model, index2), y);
                }
                break;
            case VALUE:
                if (y == null) {
                    if (index1 >= 0 && index2 >= 0 && x != null) {
                        return calculatedValue(yMapper, xMapper, getY(model, index1), getY(model, index2),
                                getX(model, index1), getX(model, index2), x);
                    }
                    if (index1 >= 0 && index2 < 0) {
                        return getY(model, index1);
                    }
                    if (index2 >= 0 && index1 < 0) {
                        return getY(model, index2);
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Linear interpolation in mapped space: a from aStart to aEnd as b goes from bStart to bEnd.
     * Results outside the a range are null.
     */
    private Object calculatedValue(AxisMapper aMapper, AxisMapper bMapper, Object aStart, Object aEnd,
                                   Object bStart, Object bEnd, Object bValue) {
        double a0 = aMapper.map(aStart);
        double a1 = aMapper.map(aEnd);
        double b0 = bMapper.map(bStart);
        double value = (a1 - a0) / (bMapper.map(bEnd) - b0) * (bMapper.map(bValue) - b0) + a0;
        if (a0 >= value && value >= a1 || a0 <= value && value <= a1)
            return aMapper.mapBack(value);
        return null;
    }

    protected Object getX(ArrayDataModel model, int i) {
        return model.getValueAt(DataColumnType.KEY, i);
    }

    protected Object getY(ArrayDataModel model, int i) {
        return model.getValueAt(DataColumnType.VALUE, i);
    }

    /**
     * The pseudo model of the layer below, for a stacked model that has one; else null.
     */
    public PseudoArrayDataModel getBottomPseudoModel() {
        if (model instanceof StackedDataModel && ((StackedDataModel) model).getBottomModel() != null)
            return new PseudoArrayDataModel(((StackedDataModel) model).getBottomModel(), xMapper, yMapper);
        return null;
    }
}
