package com.draleto.xray.data;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * POJO describing a repository as listed by the server. The dashboards list is filled by the
 * client once the repository's dashboards are loaded, and is null until then.
 */
@SuppressWarnings("unused")
public class RepositoryData {

    private String id;
    private String name;
    private String organizationName;
    private Boolean global;
    private List<DashboardData> dashboardDataList;

    public RepositoryData() {
        // Do nothing.
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * The wrapper type lets a missing flag read as null.
     */
    @JsonProperty("global")
    public Boolean isGlobal() {
        return global;
    }

    @JsonProperty("global")
    @JsonAlias({"isGlobal"})
    public void setGlobal(Boolean global) {
        this.global = global;
    }

    @JsonIgnore
    public List<DashboardData> getDashboardDataList() {
        return dashboardDataList;
    }

    @JsonIgnore
    public void setDashboardDataList(List<DashboardData> dashboardDataList) {
        this.dashboardDataList = dashboardDataList;
    }
}
