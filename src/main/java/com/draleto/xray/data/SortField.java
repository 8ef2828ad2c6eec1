package com.draleto.xray.data;

/**
 * A column to sort a viewlet's data by. A null descending flag means no direction is chosen yet.
 */
public class SortField {

    private String field;
    private Boolean descending;

    public SortField(String field, Boolean descending) {
        this.field = field;
        this.descending = descending;
    }

    public String getField() {
        return field;
    }

    public Boolean getDescending() {
        return descending;
    }

    public void setDescending(Boolean descending) {
        this.descending = descending;
    }
}
