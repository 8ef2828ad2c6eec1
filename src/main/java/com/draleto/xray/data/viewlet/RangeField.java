/*
 * Holds a statement's row range as boxed integers, so a missing startRow or rowCount stays null
 * rather than 0. equals and hashCode use both values and handle nulls:
 * {"startRow":0,"rowCount":50} equals any other range of 0 and 50, and two ranges with both values
 * null are also equal.
 */
package com.draleto.xray.data.viewlet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * The row range of a parsed statement: {"startRow":0,"rowCount":50}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RangeField {

    private Integer startRow;
    private Integer rowCount;

    public Integer getStartRow() {
        return startRow;
    }

    public void setStartRow(Integer startRow) {
        this.startRow = startRow;
    }

    public Integer getRowCount() {
        return rowCount;
    }

    public void setRowCount(Integer rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RangeField that = (RangeField) o;
        return Objects.equals(startRow, that.startRow) && Objects.equals(rowCount, that.rowCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startRow, rowCount);
    }
}
