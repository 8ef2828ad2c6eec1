/*
 * Describes each viewlet kind with a numeric id, a supported flag and a per-page row limit. parse
 * turns a stored id back into its constant.
 */
package com.draleto.xray.data.enums;

/**
 * Enum representing the various Viewlet Types
 */
public enum ViewletType {

    /**
     * Id 0 is the only unsupported type, and its row limit is zero.
     */
    INVALID(0, false, 0),
    SUMMARY(1, true, 5000),
    BARCHART(2, true, 100),
    COLCHART(3, true, 100),
    LINECHART(4, true, 500),
    PIECHART(5, true, 5000),
    STACKCHART(6, true, 5000),
    HISTOGRAM(7, true, 100),
    AREACHART(8, true, 500),
    TABLE(9, true, 100),
    TREE(10, true, 100),
    RAW(11, true, 5000);

    // Fields
    private final int id;
    private final boolean isSupported;
    private final int maxRowsPerPage;
    /**
     * Cached copy of values(), filled on the first parse call so later calls reuse one array.
     */
    private static ViewletType[] allValues;

    // Constructor
    ViewletType(int id, boolean isSupported, int maxRowsPerPage) {
        this.id = id;
        this.isSupported = isSupported;
        this.maxRowsPerPage = maxRowsPerPage;
    }

    public int getId() {
        return id;
    }

    public boolean isSupported() {
        return isSupported;
    }

    public int getMaxRowsPerPage() {
        return maxRowsPerPage;
    }

    // Get a ViewletType from Id
    public static ViewletType parse(int id) {
        if (allValues == null) {
            allValues = ViewletType.values();
        }
        // The ids run 0 to 11 without repeats, so at most one constant can match.
        for (ViewletType type : allValues) {
            if (type.getId() == id) {
                return type;
            }
        }
        // Unknown ids return null: parse(12) gives null, but parse(0) gives INVALID.
        return null;
    }
}
