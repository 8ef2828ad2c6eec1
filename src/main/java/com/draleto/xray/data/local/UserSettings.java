package com.draleto.xray.data.local;

import com.draleto.xray.data.enums.ColorPallete;
import com.draleto.xray.utils.ProjectPreferenceUtils;

import java.util.Objects;

/**
 * A Pojo to store User settings.
 */
public class UserSettings {

    private String dateFilter;
    private Boolean showCyclingData;
    private Boolean autologin;
    private Boolean filterEmptyDashboards;
    private Boolean hideSharedDashboards;
    private ColorPallete lineColor;
    private Integer maxSummaryItems;
    private Integer sparklineThickness;
    private Integer maxRowsPerPage;

    /**
     * Get selected date filter
     *
     * @return Date filter
     */
    public String getDateFilter() {
        // Null and empty both fall back to "Latest Month", so this never returns null or an empty
        // string.
        if (dateFilter == null || dateFilter.isEmpty()) {
            // Return Latest Month as default value
            return ProjectPreferenceUtils.SETTINGS_DEFAULT_DATE_FILTER;
        } else {
            return dateFilter;
        }
    }

    /**
     * Set date filter
     *
     * @param dateFilter Date filter
     */
    public void setDateFilter(String dateFilter) {
        this.dateFilter = dateFilter;
    }

    /**
     * Check to show cycling data
     *
     * @return true if cycling data is to be shown
     */
    public Boolean getShowCyclingData() {
        // Unset means true.
        return showCyclingData != null ? showCyclingData : ProjectPreferenceUtils.SETTINGS_DEFAULT_SHOW_CYCLING_DATA;
    }

    /**
     * Set status of show cycling data
     *
     * @param showCyclingData status of show cycling data
     */
    public void setShowCyclingData(Boolean showCyclingData) {
        this.showCyclingData = showCyclingData;
    }

    /**
     * Check if user has opted for autologin
     *
     * @return autologin status
     */
    public Boolean getAutologin() {
        // Unset means false.
        return autologin != null ? autologin : ProjectPreferenceUtils.SETTINGS_DEFAULT_AUTO_LOGIN;
    }

    /**
     * Set status of autologin
     *
     * @param autologin status of autologin
     */
    public void setAutologin(Boolean autologin) {
        this.autologin = autologin;
    }

    /**
     * Check if user has opted to filter empty dashboards
     *
     * @return filter empty dashboard status
     */
    //by default filters out empty dashboards
    public Boolean getFilterEmptyDashboards() {
        // Unset means true.
        return filterEmptyDashboards != null ? filterEmptyDashboards : ProjectPreferenceUtils.SETTINGS_DEFAULT_HIDE_EMPTY_DASHBOARDS;
    }

    /**
     * Set status of filter empty dashboards
     *
     * @param filterEmptyDashboards status of filter empty dashboards
     */
    public void setFilterEmptyDashboards(Boolean filterEmptyDashboards) {
        this.filterEmptyDashboards = filterEmptyDashboards;
    }

    /**
     * Check if user has opted to hide shared dashboards
     *
     * @return hide shared dashboard status
     */
    //by default hides shared dashboards
    public Boolean getHideSharedDashboards() {
        // Unset means true.
        return hideSharedDashboards != null ? hideSharedDashboards : ProjectPreferenceUtils.SETTINGS_DEFAULT_HIDE_SHARED_DASHBOARDS;
    }

    /**
     * Set status of hide shared dashboards
     *
     * @param hideSharedDashboards status of hide shared dashboards
     */
    public void setHideSharedDashboards(Boolean hideSharedDashboards) {
        this.hideSharedDashboards = hideSharedDashboards;
    }

    /**
     * Get color for sparklines or line charts
     *
     * @return color for sparklines or line charts
     */
    public ColorPallete getLineColor() {
        // Unset falls back to ProjectPreferenceUtils.SETTINGS_DEFAULT_SPARKLINE_COLOR.
        return lineColor != null ? lineColor : ProjectPreferenceUtils.SETTINGS_DEFAULT_SPARKLINE_COLOR;
    }

    /**
     * Set color for sparklines or line charts
     *
     * @param sparklineColor color for sparklines or line charts
     */
    public void setLineColor(ColorPallete sparklineColor) {
        this.lineColor = sparklineColor;
    }

    /**
     * Get max number of summary items to be shown
     *
     * @return max number of summary items
     */
    public Integer getMaxSummaryItems() {
        // Unset means 20. Stored values are not range-checked.
        return maxSummaryItems != null ? maxSummaryItems : ProjectPreferenceUtils.SETTINGS_DEFAULT_MAX_SUMMARY_ITEMS;
    }

    /**
     * Set the max number of summary items to be shown
     *
     * @param maxSummaryItems max number of summary items
     */
    public void setMaxSummaryItems(Integer maxSummaryItems) {
        this.maxSummaryItems = maxSummaryItems;
    }

    /**
     * Get thickness of sparklines or line charts
     *
     * @return the thickness of sparklines or line charts
     */
    public Integer getSparklineThickness() {
        // Unset means 5.
        return sparklineThickness != null ? sparklineThickness : ProjectPreferenceUtils.SETTINGS_DEFAULT_SPARKLINE_THICKNESS;
    }

    /**
     * Get max number of rows to be shown on a page for a viewlet
     *
     * @return max number of rows per viewlet
     */
    public Integer getMaxRowsPerPage() {
        // Unset means 100. Stored values are not range-checked.
        return maxRowsPerPage != null ? maxRowsPerPage : ProjectPreferenceUtils.SETTINGS_DEFAULT_MAX_ROWS_PER_PAGE;
    }

    /**
     * Set the thickness for sparklines/ line charts
     *
     * @param sparklineThickness thickness of sparklines/ line charts
     */
    public void setSparklineThickness(Integer sparklineThickness) {
        this.sparklineThickness = sparklineThickness;
    }

    /**
     * Set the max number of rows to be shown on the page for a viewlet
     *
     * @param maxRowsPerPage max number of rows per page
     */
    public void setMaxRowsPerPage(Integer maxRowsPerPage) {
        // Passing null makes the getter return its default of 100 again.
        this.maxRowsPerPage = maxRowsPerPage;
    }

    @Override
    public boolean equals(Object obj) {
        // There is no same-instance shortcut; an instance still equals itself through the field
        // checks.
        if (obj == null || getClass() != obj.getClass())
            return false;
        UserSettings settings = (UserSettings) obj;
        // Raw fields are compared, not getter results. An unset value and its explicit default
        // differ: a null showCyclingData is not equal to TRUE, though both getters return true.
        if ((dateFilter == null && settings.dateFilter != null) || (dateFilter != null && !dateFilter.equals(settings.dateFilter)))
            return false;
        if ((showCyclingData == null && settings.showCyclingData != null) || (showCyclingData != null && !showCyclingData.equals(settings.showCyclingData)))
            return false;
        if ((autologin == null && settings.autologin != null) || (autologin != null && !autologin.equals(settings.autologin)))
            return false;
        if ((filterEmptyDashboards == null && settings.filterEmptyDashboards != null) || (filterEmptyDashboards != null && !filterEmptyDashboards.equals(settings.filterEmptyDashboards)))
            return false;
        if ((hideSharedDashboards == null && settings.hideSharedDashboards != null) || (hideSharedDashboards != null && !hideSharedDashboards.equals(settings.hideSharedDashboards)))
            return false;
        if ((lineColor == null && settings.lineColor != null) || (lineColor != null && !lineColor.equals(settings.lineColor)))
            return false;
        if ((maxSummaryItems == null && settings.maxSummaryItems != null) || (maxSummaryItems != null && !maxSummaryItems.equals(settings.maxSummaryItems)))
            return false;
        if ((sparklineThickness == null && settings.sparklineThickness != null) || (sparklineThickness != null && !sparklineThickness.equals(settings.sparklineThickness)))
            return false;
        // Same null-aware rule in one expression: both null, or both set and equal.
        return (maxRowsPerPage != null || settings.maxRowsPerPage == null) && (maxRowsPerPage == null || maxRowsPerPage.equals(settings.maxRowsPerPage));
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares. The order differs from equals, which
        // does not affect consistency.
        return Objects.hash(dateFilter, showCyclingData, filterEmptyDashboards, hideSharedDashboards, autologin, lineColor, maxSummaryItems, sparklineThickness, maxRowsPerPage);
    }
}
