/*
 * Lists the limit choices of a date filter, each with an integer id and a display string, and
 * converts between the two. EMPTY, with id 0, is a placeholder.
 */
package com.draleto.xray.data.enums;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public enum DateFilterLimit
{
    EMPTY(0, "--Limit--"),
    THIS(1, "This"),
    EARLIEST(2, "Earliest"),
    LAST(3, "Last"),
    LATEST(4, "Latest");

    private DateFilterLimit(int id, String value)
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
        for (DateFilterLimit type : DateFilterLimit.values())
        {
            values.add(type.value);
        }
        return values;
    }

    /**
     * Skips EMPTY by its id of 0, unlike getAllValues.
     */
    public static List<String> getValues()
    {
        List<String> values = new ArrayList<String>();
        for (DateFilterLimit type : DateFilterLimit.values())
            if (type.id > 0)
                values.add(type.value);
        return values;
    }

    /**
     * Returns null when no constant has the id.
     */
    public static DateFilterLimit parse(int intType)
    {
        for (DateFilterLimit type : DateFilterLimit.values())
            if (type.id == intType)
                return type;
        return null;
    }

    /**
     * Compares lowercased strings, so "latest" gives 4. An unmatched string gives 0, the same as
     * EMPTY, and a null one throws NullPointerException.
     */
    public static int parseId(String strType)
    {
        for (DateFilterLimit type : DateFilterLimit.values())
            if (type.value.toLowerCase().equals(strType.toLowerCase()))
                return type.id;
        return 0;
    }
}
