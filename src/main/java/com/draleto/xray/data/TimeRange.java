/*
 * A time interval with Long bounds that hide the inherited Object bounds. The getters, the date
 * accessors and toString all read these Long fields.
 */
package com.draleto.xray.data;

import com.draleto.xray.utils.TimeDataUtils;

import java.sql.Date;

public class TimeRange extends DataRange {
    private Long begin;
    private Long end;

    public TimeRange() {
    }

    public TimeRange(Long begin, Long end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public Long getBegin() {
        return begin;
    }

    public void setBegin(Long begin) {
        this.begin = begin;
    }

    @Override
    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    /**
     * The stored value is divided by 1000 to give the milliseconds java.sql.Date expects, so
     * 1500000 becomes 1500 ms. A null begin throws when unboxed.
     */
    public Date getBeginDate() {
        return new Date(this.begin/1000);
    }

    public Date getEndDate() {
        return new Date(this.end/1000);
    }

    /**
     * The label text comes entirely from TimeDataUtils.dateRangeToLabelString.
     */
    @Override
    public String toString() {
        return TimeDataUtils.dateRangeToLabelString(this);
    }

}
