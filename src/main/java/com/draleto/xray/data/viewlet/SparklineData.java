/*
 * Holds a labelled series of y values keyed by x for a sparkline and derives summary figures from
 * it: the change between the lowest-x and highest-x points, that change as a percentage, and the
 * minimum, maximum and average, each also available as a display string. Points go into a HashMap
 * that addXYValue creates on first use, so until a point is added every derived getter returns
 * null. The string forms depend on the type given to setYValueType: time-interval types are
 * rendered through TimeDataUtils.timeToLabelString, other types through locale-formatted numbers,
 * and a null type makes every string getter return null.
 */
package com.draleto.xray.data.viewlet;

import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.utils.TimeDataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SparklineData {

    private String label;
    private DataType yValueType;
    /**
     * One y per x; null until the first addXYValue call.
     */
    private HashMap<Double, Number> xyValues;

    public SparklineData() {
    }

    public SparklineData(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setYValueType(DataType yValueType) {
        this.yValueType = yValueType;
    }

    /**
     * Returns a fresh copy in HashMap iteration order, not sorted by x, so callers that need the
     * first or last x sort the copy themselves.
     */
    public List<Double> getXValues() {
        if (xyValues == null) {
            return null;
        } else {
            return new ArrayList<>(xyValues.keySet());
        }
    }

    public List<Number> getYValues() {
        if (xyValues == null) {
            return null;
        } else {
            return new ArrayList<>(xyValues.values());
        }
    }

    /**
     * A repeated x overwrites the earlier y; a null y is stored, skipped by min, max and average,
     * but makes the difference null when it sits at the first or last x.
     */
    public void addXYValue(Double x, Number y) {
        if (xyValues == null) {
            xyValues = new HashMap<>();
        }
        xyValues.put(x, y);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object.
     */
    public HashMap<Double, Number> getXYValues() {
        return xyValues;
    }

    /**
     * Subtracts the y at the smallest x from the y at the largest x, ignoring points in between;
     * for example {1:10, 2:20, 3:4} gives 4 - 10 = -6, and a single point gives 0.
     */
    public Number getValueDifference() {
        Number difference;

        if (xyValues == null || xyValues.isEmpty()) {
            return null;
        }

        List<Double> keyList = getXValues();
        Collections.sort(keyList);

        Number d0 = xyValues.get(keyList.get(0));
        Number d1 = xyValues.get(keyList.get(keyList.size() - 1));

        if (d0 == null || d1 == null) {
            return null;
        }

        difference = d1.doubleValue() - d0.doubleValue();
        return difference;
    }

    public String getValueDifferenceStr() {
        String retStr = null;
        String valueStr = null;
        Double percentDiff = getPercentDifference();

        if (yValueType != null) {
            switch (yValueType) {
                case TIMEINTERVAL:
                case TIMEINTERVAL_EXT:
                    // A null difference is formatted as 0 here, but the check below still returns
                    // null in that case.
                    valueStr = TimeDataUtils.timeToLabelString(getValueDifference() != null ? getValueDifference().longValue() : 0);
                    break;
                default:
                    valueStr = String.format(Locale.getDefault(), "%.0f", getValueDifference());
                    break;
            }
        }

        // Null when no yValueType is set, when there are no points, or when an end-point y is
        // null.
        if (valueStr == null || getValueDifference() == null || getPercentDifference() == null) {
            retStr = null;
        } else if (getValueDifference().doubleValue() > 0) {
            // Infinity comes from a first y of 0, and then the percentage is left out.
            if (percentDiff != Double.POSITIVE_INFINITY) {
                retStr = String.format(Locale.getDefault(), "\u25B2 +" + valueStr + " (%.2f%%)", percentDiff);
            } else {
                retStr = "\u25B2 +" + valueStr;
            }
        } else if (getValueDifference().doubleValue() < 0) {
            // The percentage is already positive for a drop, so the arrow shows the direction; 10
            // to 5 gives "▼ -5 (50.00%)", the minus coming from valueStr.
            if (percentDiff != Double.POSITIVE_INFINITY) {
                retStr = String.format(Locale.getDefault(), "\u25BC " + valueStr + " (%.2f%%)", percentDiff);
            } else {
                retStr = "\u25BC " + valueStr;
            }
        } else {
            // A zero difference is shown with "(0%)" instead of the computed percentage.
            if(getValueDifference().doubleValue() < 0.0001 && getValueDifference().doubleValue() > -1* 0.0001) {
                retStr = valueStr + " (0%)";
            }else{
                retStr = String.format(Locale.getDefault(), valueStr + " (%.2f%%)", percentDiff);
            }
        }

        return retStr;
    }

    /**
     * Returns the change relative to the first y, times 100, and flips the sign when the change is
     * negative; 10 to 5 gives (-5 / 10) * (-1) * 100 = 50.
     */
    public Double getPercentDifference() {
        Double percentDif = null;

        if (xyValues == null || xyValues.isEmpty()) {
            return null;
        }

        List<Double> keyList = getXValues();
        Collections.sort(keyList);

        Number d0 = xyValues.get(keyList.get(0));
        Number d1 = xyValues.get(keyList.get(keyList.size() - 1));

        if (d0 == null || d1 == null) {
            return null;
        }

        // With a first y of 0 and a non-zero change, both branches yield positive infinity, and 0
        // / 0 yields NaN.
        Number difference = getValueDifference();
        if (difference == null) {
            return null;
        } else if (difference.doubleValue() >= 0) {
            percentDif = ((d1.doubleValue() - d0.doubleValue()) / d0.doubleValue()) * 100;
        } else {
            percentDif = ((d1.doubleValue() - d0.doubleValue()) / d0.doubleValue()) * (-1) * 100;
        }
        return percentDif;
    }

    /**
     * Starts from an Integer sentinel that is replaced by a Double on the first smaller value, so
     * the equals check below tells whether any y was taken. The result is null if every y is null
     * or none is below Integer.MAX_VALUE.
     */
    public Double getMinValue() {
        Double retVal = null;
        Number min = Integer.MAX_VALUE;

        if (xyValues == null || xyValues.isEmpty()) {
            return null;
        }
        List<Number> yValues = getYValues();
        for (int i = 0; i < yValues.size(); i++) {
            if (yValues.get(i) != null && yValues.get(i).doubleValue() < min.doubleValue()) {
                min = yValues.get(i).doubleValue();
            }
        }
        if (!min.equals(Integer.MAX_VALUE)) {
            retVal = min.doubleValue();
        }

        return retVal;
    }

    /**
     * The "%.0f" format rounds to a whole number, while time types pass the value through
     * longValue, which truncates.
     */
    public String getMinValueStr() {
        String retStr = null;
        Number min = getMinValue();

        if (min != null && yValueType != null) {
            switch (yValueType) {
                case TIMEINTERVAL:
                case TIMEINTERVAL_EXT:
                    retStr = TimeDataUtils.timeToLabelString(min.longValue());
                    break;
                default:
                    retStr = String.format(Locale.getDefault(), "%.0f", min);
                    break;
            }
        }

        return retStr;
    }

    /**
     * Mirrors getMinValue with an Integer.MIN_VALUE sentinel; the result is null if every y is
     * null or none is above it.
     */
    public Double getMaxValue() {
        Double retVal = null;
        Number max = Integer.MIN_VALUE;

        if (xyValues == null || xyValues.isEmpty()) {
            return null;
        }
        List<Number> yValues = getYValues();
        for (int i = 0; i < yValues.size(); i++) {
            if (yValues.get(i) != null && yValues.get(i).doubleValue() > max.doubleValue()) {
                max = yValues.get(i).doubleValue();
            }
        }
        if (!max.equals(Integer.MIN_VALUE)) {
            retVal = max.doubleValue();
        }

        return retVal;
    }

    public String getMaxValueStr() {
        String retStr = null;
        Number max = getMaxValue();

        if (max != null && yValueType != null) {
            switch (yValueType) {
                case TIMEINTERVAL:
                case TIMEINTERVAL_EXT:
                    retStr = TimeDataUtils.timeToLabelString(max.longValue());
                    break;
                default:
                    retStr = String.format(Locale.getDefault(), "%.0f", max);
                    break;
            }
        }

        return retStr;
    }

    public Number getAverageValue() {
        Number average = null;
        // no average for fewer than two points or for a timeinterval / timeinterval_ext yValueType
        if (xyValues == null || xyValues.size() < 2 || yValueType == DataType.TIMEINTERVAL || yValueType == DataType.TIMEINTERVAL_EXT) {
            return average;
        }

        Number total = null;

        List<Double> keyList = getXValues();
        Collections.sort(keyList);
        // The step between x values is taken from the last two sorted keys only.
        double incrementVal = keyList.get(keyList.size() - 1) - keyList.get(keyList.size() - 2);
        // For keys 0, 1, 2, 3 this gives ((3 + 1) - 0) / 1 + 1 = 5, so y values summing to 20
        // average to 4.0.
        double numPossibleKeys = ((keyList.get(keyList.size() - 1) + 1) - keyList.get(0)) / incrementVal + 1;

        // Null y values add nothing to the total, but the divisor does not shrink for them.
        for (Number y : getYValues()) {
            if (y != null) {
                if (total == null) {
                    total = y.doubleValue();
                } else {
                    total = total.doubleValue() + y.doubleValue();
                }
            }
        }
        if (total != null) {
            average = total.doubleValue() / numPossibleKeys;
        }

        return average;
    }

    /**
     * Unlike min and max, the average keeps two decimals.
     */
    public String getAverageValueStr() {
        String retStr = null;
        Number averageVal = getAverageValue();

        if (averageVal != null && yValueType != null) {
            switch (yValueType) {
                case TIMEINTERVAL:
                case TIMEINTERVAL_EXT:
                    retStr = TimeDataUtils.timeToLabelString(averageVal.longValue());
                    break;
                default:
                    retStr = String.format(Locale.getDefault(), "%.2f", averageVal);
                    break;
            }
        }

        return retStr;
    }

    /**
     * Compares label, type and map null-safely, with no identity shortcut; hashCode uses the same
     * three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SparklineData t = (SparklineData) o;
        if (label == null && t.label != null || label != null && !label.equals(t.label)) {
            return false;
        }
        if (yValueType == null && t.yValueType != null || yValueType != null && !yValueType.equals(t.yValueType)) {
            return false;
        }
        if (xyValues == null && t.xyValues != null || xyValues != null && !xyValues.equals(t.xyValues)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, yValueType, xyValues);
    }

}
