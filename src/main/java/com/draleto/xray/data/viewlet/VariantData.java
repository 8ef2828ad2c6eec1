/*
 * Pairs a DataType tag with an untyped value and renders the pair as a condition fragment for a
 * query string. getValueAsQueryString picks a format from dataType, then checks the value's
 * runtime class. A null dataType, or a value of the wrong class for its type, yields an empty
 * string.
 */
package com.draleto.xray.data.viewlet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.draleto.xray.data.DataRange;
import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.utils.TimeDataUtils;

public class VariantData {

    /**
     * Read from and written to JSON under the name "data-type".
     */
    @JsonProperty("data-type")
    private DataType dataType;
    /**
     * The expected class depends on dataType: Number, EnumData, Boolean, String, Long, TimeRange
     * or DataRange.
     */
    private Object value;

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Comparisons start with " = " and ranges with a space, so the result can follow a column name
     * directly; INTEGER with 42 gives " = 42", and STRING inserts the text between quotes
     * unchanged.
     */
    public String getValueAsQueryString() {
        if (dataType == null) {
            return "";
        }
        switch (dataType) {
            case DECIMAL:
            case DECIMAL_EXT:
            case INTEGER:
            case INTEGER_EXT:
                if (value instanceof Number) {
                    return " = " + value.toString();
                }
                break;
            case ENUM:
            case ENUM_EXT:
                if (value instanceof EnumData) {
                    return " = '" + (((EnumData)value).getName() != null ? ((EnumData)value).getName() : "") + "'";
                }
                break;
            case BOOLEAN:
            case BOOLEAN_EXT:
                // Only a Boolean true gives "true"; null or any other value gives "false".
                return " = " + ((value != null && value.equals(true)) ? "true" : "false");
            case STRING:
            case STRING_EXT:
                if (value instanceof String) {
                    return " = '" + value + "'";
                }
                break;
            case TIMESTAMP:
            case TIMESTAMP_EXT:
                // A non-Long timestamp falls through to the interval case, which also needs a
                // Long, so it ends with an empty string.
                if (value instanceof Long) {
                    return " = '" + TimeDataUtils.dateToQueryString((Long)value) + "'";
                }
            case TIMEINTERVAL:
            case TIMEINTERVAL_EXT:
                if (value instanceof Long) {
                    return " = '" + TimeDataUtils.timeToQueryString((Long)value) + "'";
                }
                break;
            case RANGE_TIMEINTERVAL:
                if (value instanceof TimeRange) {
                    return " " + TimeDataUtils.timeRangeToQueryString(((TimeRange)value).getBegin(), ((TimeRange)value).getEnd());
                }
                break;
            case RANGE_TIMESTAMP:
                if (value instanceof TimeRange) {
                    return " " + TimeDataUtils.dateRangeToQueryString((TimeRange)value);
                }
                break;
            // Any other type is rendered only if the value is a DataRange.
            default:
                if (value instanceof DataRange) {
                    return " " + ((DataRange)value).toQueryString();
                }
                break;
        }
        return "";
    }

}
