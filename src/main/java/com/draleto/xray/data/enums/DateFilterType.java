/*
 * Lists the three kinds of date filter with their ids and display strings and converts between
 * them.
 */
package com.draleto.xray.data.enums;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public enum DateFilterType
{
    PREDEFINED(0, "Predefined"),
    CUSTOM(1, "Custom"),
    DATE_RANGE(2, "Date range");

    private DateFilterType(int id, String value)
    {
        this.id = id;
        this.value = value;
    }

    public int getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    private int id;

    private String value;

    public static List<String> getAllValues()
    {
        List<String> values = new ArrayList<String>();
        for (DateFilterType type : DateFilterType.values())
        {
            values.add(type.value);
        }
        return values;
    }

    /**
     * Returns null for any id other than 0, 1 or 2.
     */
    public static DateFilterType parse(int intType)
    {
        for (DateFilterType type : DateFilterType.values())
            if (type.id == intType)
                return type;
        return null;
    }

    /**
     * Case-insensitive match, so "date range" gives 2. With no placeholder constant, the fallback
     * 0 equals PREDEFINED's id, so an unknown string reads as Predefined; null input throws
     * NullPointerException.
     */
    public static int parseId(String strType)
    {
        for (DateFilterType type : DateFilterType.values())
            if (type.value.toLowerCase().equals(strType.toLowerCase()))
                return type.id;
        return 0;
    }
}
