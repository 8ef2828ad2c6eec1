/*
 * A data model that fills null key, value and extent entries with values derived from neighbouring
 * complete points, extending the 2D pseudo model with a Z mapper and the EXTENT column. For
 * stacked models, isValueNull and calculateNullValue walk the layers from the bottom up to this
 * model. calculateNullPointValue finds the nearest complete points before and after the missing
 * entry. It then either interpolates linearly through calculatedValue or, at the ends of the
 * series, repeats the nearer neighbour's value. A null result means no value could be derived.
 */
package lt.selmera.chart.chart3D;

import java.io.Serializable;

import lt.selmera.chart.chart2D.PseudoArrayDataModel;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.StackedDataModel;

public class PseudoArrayDataModel3D extends PseudoArrayDataModel implements Serializable {

    private static final long serialVersionUID = 1235609333829375212L;
    private AxisMapper zMapper;

    /**
     * Creates a pseudo model over the given model.
     *
     * @param model   the parent model
     * @param xMapper the X axis mapper
     * @param yMapper the Y axis mapper
     * @param zMapper the Z axis mapper
     */
    public PseudoArrayDataModel3D(ArrayDataModel model, AxisMapper xMapper, AxisMapper yMapper, AxisMapper zMapper) {
        super(model, xMapper, yMapper);
        this.zMapper = zMapper;
    }

    /**
     * Clears the Z mapper after the base model is disposed.
     */
    @Override
    public void dispose() {
        super.dispose();
        zMapper = null;
    }

    /**
     * For a stack, the point counts as null if any layer from the bottom up to this model has all
     * three columns null at the index. A non-stacked model checks only itself.
     */
    @Override
    public boolean isValueNull(int index) {
        if (model instanceof StackedDataModel) {
            StackedDataModel sm = (StackedDataModel) model;
            while (sm.getBottomModel() != null) sm = sm.getBottomModel();
            while (sm != null) {
                if (sm.getValueAt(DataColumnType.KEY, index) == null &&
                        sm.getValueAt(DataColumnType.VALUE, index) == null &&
                        sm.getValueAt(DataColumnType.EXTENT, index) == null) {
                    return true;
                }
                if (model.equals(sm)) break;
                sm = sm.getTopModel();
            }
            return false;
        } else {
            return model.getValueAt(DataColumnType.KEY, index) == null &&
                    model.getValueAt(DataColumnType.VALUE, index) == null &&
                    model.getValueAt(DataColumnType.EXTENT, index) == null;
        }
    }

    /**
     * Stacked values add up from the bottom layer to this model, using stored values where present
     * and derived ones where not. For example, 3, then a missing value derived as 2, then 4 give
     * 9. If any missing layer value cannot be derived, the whole result is null.
     */
    @Override
    public Object calculateNullValue(ArrayDataModel model, DataColumnType column, int i) {
        if (model instanceof StackedDataModel) {
            Double pointValue = 0.;
            StackedDataModel sm = (StackedDataModel) model;
            while (sm.getBottomModel() != null) sm = sm.getBottomModel();
            while (sm != null) {
                if (sm.getValueAt(column, i) != null) {
                    pointValue += ((Number) sm.getModel().castToArray().getValueAt(column, i)).doubleValue();
                } else {
                    Object nullPointValue = calculateNullPointValue(sm.getModel().castToArray(), column, i);
                    if (nullPointValue == null) {
                        return null;
                    }
                    pointValue += ((Number) nullPointValue).doubleValue();
                }
                if (model.equals(sm)) break;
                sm = sm.getTopModel();
            }
            return pointValue;
        } else {
            return calculateNullPointValue(model, column, i);
        }
    }

    /**
     * Only points with key, value and extent all non-null count as neighbours. When no earlier
     * complete point exists, index1 stays at count - 1, and when no later one exists, index2 stays
     * at 0. This is why "not bracketed" shows up as index1 >= i or i >= index2.
     */
    private Object calculateNullPointValue(ArrayDataModel model, DataColumnType column, int i) {
        Object x, y, z;

        Object x1, y1, z1;
        int count = model.getPointCount();
        int index1 = count - 1;
        int j = i - 1;
        while (j >= 0) {
            x = getX(model, j);
            y = getY(model, j);
            z = getZ(model, j);
            if (x == null || y == null || z == null) {
                j--;
            } else {
                index1 = j;
                break;
            }
        }
        int index2 = 0;
        j = i + 1;
        while (j < count) {
            x = getX(model, j);
            y = getY(model, j);
            z = getZ(model, j);
            if (x == null || y == null || z == null) {
                j++;
            } else {
                index2 = j;
                break;
            }
        }

        x = getX(model, index1);
        y = getY(model, index1);
        z = getZ(model, index1);
        x1 = getX(model, index2);
        y1 = getY(model, index2);
        z1 = getZ(model, index2);
        // KEY entries are only interpolated from the point's known value or extent, and only
        // between two neighbours. They are never copied from an end.
        switch (column) {
            case KEY:
                if ((getX(model, i) != null || (index1 < i && i < index2))) {
                    if (x1 != null && x != null) {
                        if (getX(model, i) == null && getY(model, i) != null)
                            return calculatedValue(xMapper, yMapper, x, x1, y, y1, getY(model, i));
                        else if (getX(model, i) == null && getY(model, i) == null && getZ(model, i) != null)
                            return calculatedValue(xMapper, zMapper, x, x1, z, z1, getZ(model, i));
                    }
                }
                break;
            case VALUE:
                if (y != null && y1 != null) {
                    // At the ends of the series the nearer neighbour's value is repeated. For
                    // example, with 5 points, i = 4 and the previous complete point at 2, index1
                    // is 2 and index2 is 0, so y of point 2 is returned. When there is no
                    // neighbour on either side, nothing is returned.
                    if (getY(model, i) == null && (index1 >= i || i >= index2)) {
                        if (index1 < i && i >= index2)
                            return y;
                        else if (index1 >= i && i < index2)
                            return y1;
                    } else if (getY(model, i) == null && getX(model, i) != null)
                        return calculatedValue(yMapper, xMapper, y, y1, x, x1, getX(model, i));
                    else if (getY(model, i) == null && getX(model, i) == null && getZ(model, i) != null)
                        return calculatedValue(yMapper, zMapper, y, y1, z, z1, getZ(model, i));
                }
                break;
            case EXTENT:
                if (z != null && z1 != null) {
                    // Extent follows the same rules as value: copy the nearer neighbour at the
                    // ends, or interpolate from the point's known key or, failing that, its value.
                    if (getZ(model, i) == null && (index1 >= i || i >= index2)) {
                        if (index1 < i && i >= index2)
                            return z;
                        else if (index1 >= i && i < index2)
                            return z1;
                    } else if (getZ(model, i) == null && getX(model, i) != null)
                        return calculatedValue(zMapper, xMapper, z, z1, x, x1, getX(model, i));
                    else if (getZ(model, i) == null && getX(model, i) == null && getY(model, i) != null)
                        return calculatedValue(zMapper, yMapper, z, z1, y, y1, getY(model, i));
                }
                break;
        }
        return null;
    }

    /**
     * Linear interpolation in mapped space, a = aStart + (aEnd - aStart) * (b - bStart) / (bEnd -
     * bStart), which is then mapped back. For example, a ends mapping to 10 and 20, b ends to 0
     * and 4, and b at 1 give 12.5. A result outside the a range in either direction gives null.
     * This also covers b ends that map to the same position, since the infinite or NaN result
     * fails the range test.
     */
    private Object calculatedValue(AxisMapper aMapper, AxisMapper bMapper, Object aStart, Object aEnd, Object bStart, Object bEnd, Object bValue) {
        double value = (aMapper.map(aEnd) - aMapper.map(aStart)) / (bMapper.map(bEnd) - bMapper.map(bStart)) *
                (bMapper.map(bValue) - bMapper.map(bStart)) + aMapper.map(aStart);
        if (aMapper.map(aStart) >= value && value >= aMapper.map(aEnd) ||
                aMapper.map(aStart) <= value && value <= aMapper.map(aEnd))
            return aMapper.mapBack(value);
        else
            return null;
    }

    /**
     * The Z coordinate of a point is its EXTENT column.
     */
    protected Object getZ(ArrayDataModel model, int i) {
        return model.getValueAt(DataColumnType.EXTENT, i);
    }

    /**
     * Wraps the layer below in a new model with the same three mappers. Returns null for a
     * non-stacked model or the bottom layer.
     */
    @Override
    public PseudoArrayDataModel3D getBottomPseudoModel() {
        PseudoArrayDataModel3D result = null;
        if (model instanceof StackedDataModel && ((StackedDataModel) model).getBottomModel() != null)
            result = new PseudoArrayDataModel3D(((StackedDataModel) model).getBottomModel(), xMapper, yMapper, zMapper);
        return result;
    }
}
