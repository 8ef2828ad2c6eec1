/*
 * Maps integer ids to auto-refresh intervals and display labels, and turns a stored id back into a
 * constant, with NONE as the fallback.
 */
package com.draleto.xray.data.enums;

import java.util.ArrayList;
import java.util.List;

public enum AutoRefreshFrequency {
    NONE(0, 0, "None"),
    FIFTEEN_SECONDS(1, 15, "Every 15 seconds"),
    THIRTY_SECONDS(2, 30, "Every 30 seconds"),
    MINUTE(3, 60, "Every minute");

    private int id;
    /**
     * Interval that matches the label, e.g. 60 for MINUTE ("Every minute"); NONE carries 0.
     */
    private int duration;
    private String label;

    AutoRefreshFrequency(int id, int duration, String label) {
        this.id = id;
        this.duration = duration;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    public int getDuration() { return this.duration; }

    public String getLabel() {
        return  label;
    }

    /**
     * Labels come back in declaration order, so index i matches values()[i], and, because ids run
     * 0 to 3 with no gaps, also id i.
     */
    public static List<String> getAllLabels() {
        List<String> list = new ArrayList<String>();
        for (AutoRefreshFrequency frequency : AutoRefreshFrequency.values()) {
            list.add(frequency.label);
        }
        return list;
    }

    /**
     * Linear scan over four constants; an unknown id such as 7 or -1 returns NONE instead of null
     * or an exception.
     */
    public static AutoRefreshFrequency parse(int id) {
        for (AutoRefreshFrequency autoRefreshFrequency : AutoRefreshFrequency.values()) {
            if (autoRefreshFrequency.id == id) {
                return autoRefreshFrequency;
            }
        }
        return NONE;
    }
}
