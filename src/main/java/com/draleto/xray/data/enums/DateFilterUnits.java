package com.draleto.xray.data.enums;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public enum DateFilterUnits
{
    /**
     * EMPTY (id 0) is the unselected placeholder. getValues drops it, and parseId falls back to
     * its id. The other labels end a custom date filter, as in "Latest 5 Day".
     */
    EMPTY(0, "--Units--"),
    MINUTE(1, "Minute"),
    HOUR(2, "Hour"),
    DAY(3, "Day"),
    WEEK(4, "Week"),
    MONTH(5, "Month"),
    YEAR(6, "Year");

    private DateFilterUnits(int id, String value)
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
        for (DateFilterUnits type : DateFilterUnits.values())
        {
            values.add(type.value);
        }
        return values;
    }

    public static List<String> getValues()
    {
        List<String> values = new ArrayList<String>();
        for (DateFilterUnits type : DateFilterUnits.values())
            if (type.id > 0)
                values.add(type.value);
        return values;
    }

    /**
     * Matches the display value ignoring case. Unknown text yields 0 (EMPTY).
     */
    public static int parseId(String strType)
    {
        for (DateFilterUnits type : DateFilterUnits.values())
            if (type.value.equalsIgnoreCase(strType))
                return type.id;
        return 0;
    }
}
