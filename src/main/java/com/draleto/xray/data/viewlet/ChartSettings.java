/*
 * Bundles a chart's legend, axes, data-field mapping and an optional group percentage into one
 * mutable bean. equals and hashCode cover all four fields and defer to Legend, AxesData and
 * ChartSettingsData for the nested parts, so two settings match only when the whole nested
 * structure matches.
 */
package com.draleto.xray.data.viewlet;

import com.draleto.xray.data.Legend;

import java.util.Objects;

public class ChartSettings {
    private Legend legend;
    private AxesData axes;
    private ChartSettingsData data;
    /**
     * Boxed so it can stay null when unset; equality goes through Double.equals, which treats NaN
     * as equal to NaN and 0.0 as unequal to -0.0.
     */
    private Double groupPercent;

    public Legend getLegend() {
        return legend;
    }

    public void setLegend(Legend legend) {
        this.legend = legend;
    }

    public AxesData getAxes() {
        return axes;
    }

    public void setAxes(AxesData axes) {
        this.axes = axes;
    }

    public ChartSettingsData getData() {
        return data;
    }

    public void setData(ChartSettingsData data) {
        this.data = data;
    }

    public Double getGroupPercent() {
        return groupPercent;
    }

    public void setGroupPercent(Double groupPercent) {
        this.groupPercent = groupPercent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ChartSettings that = (ChartSettings) obj;
        if(!(this.legend == null && that.legend == null) && !(this.legend != null && this.legend.equals(that.legend))) {
            return false;
        }
        if(!(this.axes == null && that.axes == null) && !(this.axes != null && this.axes.equals(that.axes))) {
            return false;
        }
        if(!(this.data == null && that.data == null) && !(this.data != null && this.data.equals(that.data))) {
            return false;
        }
        return (this.groupPercent == null && that.groupPercent == null) || (this.groupPercent != null && this.groupPercent.equals(that.groupPercent));
    }

    @Override
    public int hashCode() {
        // Covers the same four fields as equals, keeping the hash consistent with it.
        return Objects.hash(legend, axes, data, groupPercent);
    }
}
