/*
 * Lists the preset periods a date filter can pick, each with an integer id and a display string,
 * and converts between ids and strings. EMPTY, with id 0, is a placeholder that getValues leaves
 * out while getAllValues keeps it.
 */
package com.draleto.xray.data.enums;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public enum DateFilterPredefined
{
    EMPTY(0, "--"),
    THIS_HOUR(1, "This Hour"),
    LAST_HOUR(2, "Last Hour"),
    TODAY(3, "Today"),
    YESTERDAY(4, "Yesterday"),
    THIS_WEEK(5, "This Week"),
    LAST_WEEK(6, "Last Week"),
    THIS_MONTH(7, "This Month"),
    LAST_MONTH(8, "Last Month"),
    THIS_YEAR(9, "This Year"),
    LAST_YEAR(10, "Last Year");

    private DateFilterPredefined(int id, String value)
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

    /**
     * Returns all eleven display strings in declaration order, the placeholder first.
     */
    public static List<String> getAllValues()
    {
        List<String> values = new ArrayList<String>();
        for (DateFilterPredefined type : DateFilterPredefined.values())
        {
            values.add(type.value);
        }
        return values;
    }

    public static List<String> getValues()
    {
        List<String> values = new ArrayList<String>();
        for (DateFilterPredefined type : DateFilterPredefined.values())
            if (type.id > 0)
                values.add(type.value);
        return values;
    }

    /**
     * Linear search over the ids; an id outside 0 to 10 yields null.
     */
    public static DateFilterPredefined parse(int intType)
    {
        for (DateFilterPredefined type : DateFilterPredefined.values())
            if (type.id == intType)
                return type;
        return null;
    }

    /**
     * Matches regardless of case, so "last week" gives 6. No match gives 0, which cannot be told
     * apart from EMPTY, and null input throws NullPointerException.
     */
    public static int parseId(String strType)
    {
        for (DateFilterPredefined type : DateFilterPredefined.values())
            if (type.value.toLowerCase().equals(strType.toLowerCase()))
                return type.id;
        return 0;
    }
}
