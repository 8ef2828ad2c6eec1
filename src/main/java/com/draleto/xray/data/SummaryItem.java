/*
 * One labelled value in a summary. fieldName is the text shown, and fullFieldName is the
 * "::"-joined path that Summary uses to find sparkline data. An item may also carry a sparkline
 * and nested child items, which share this type. Summary.createSummary never sets displayName.
 */
package com.draleto.xray.data;

import com.draleto.xray.data.viewlet.SparklineData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SummaryItem {
    private String fieldName;
    /**
     * The path form of the name, such as "Open::Count". It can differ from fieldName when a
     * "number of" label was reworded for display.
     */
    private String fullFieldName;
    private String displayName;
    private String fieldValue;
    private SparklineData sparklineData;
    private List<SummaryItem> innerSummaryItems;

    public SummaryItem() {
    }

    /**
     * The full name starts equal to the field name. Summary uses this constructor for its three
     * objectives totals.
     */
    public SummaryItem(String fieldName, String fieldValue) {
        this.fieldName = fieldName;
        this.fullFieldName = fieldName;
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public SparklineData getSparklineData() {
        return sparklineData;
    }

    public void setSparklineData(SparklineData sparklineData) {
        this.sparklineData = sparklineData;
    }

    public List<SummaryItem> getInnerSummaryItems() {
        return innerSummaryItems;
    }

    public void setInnerSummaryItems(List<SummaryItem> innerSummaryItems) {
        this.innerSummaryItems = innerSummaryItems;
    }

    /**
     * Creates the list on first use. After setInnerSummaryItems(null), the next call starts a
     * fresh list.
     */
    public void addInnerSummaryItem(SummaryItem summaryItem) {
        if (this.innerSummaryItems == null) {
            this.innerSummaryItems = new ArrayList<>();
        }
        this.innerSummaryItems.add(summaryItem);
    }

    /**
     * Compares all six fields with null-safe checks. The inner lists are compared with
     * List.equals, so nested children are compared in order, each by this same method, and
     * hashCode covers the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SummaryItem that = (SummaryItem) obj;
        if ((this.fieldName == null && that.fieldName != null)
                || this.fieldName != null && !this.fieldName.equals(that.fieldName)) {
            return false;
        }
        if ((this.fullFieldName == null && that.fullFieldName != null)
                || this.fullFieldName != null && !this.fullFieldName.equals(that.fullFieldName)) {
            return false;
        }
        if ((this.displayName == null && that.displayName != null)
                || this.displayName != null && !this.displayName.equals(that.displayName)) {
            return false;
        }
        if ((this.fieldValue == null && that.fieldValue != null)
                || this.fieldValue != null && !this.fieldValue.equals(that.fieldValue)) {
            return false;
        }
        if ((this.sparklineData == null && that.sparklineData != null)
                || this.sparklineData != null && !this.sparklineData.equals(that.sparklineData)) {
            return false;
        }
        if ((this.innerSummaryItems == null && that.innerSummaryItems != null)
                || this.innerSummaryItems != null && !this.innerSummaryItems.equals(that.innerSummaryItems)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, fullFieldName, displayName, fieldValue, sparklineData, innerSummaryItems);
    }
}
