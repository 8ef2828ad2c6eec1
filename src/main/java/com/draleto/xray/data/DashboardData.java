/*
 * Holds one dashboard's name, id, data repository id and list of viewlets, plus a viewlet count
 * that is stored on its own. getUniqueName combines the name with the tail of the id so that
 * dashboards sharing a name can be told apart.
 */
package com.draleto.xray.data;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO describing a dashboard and its viewlets.
 */
@SuppressWarnings("unused")
public class DashboardData {

    private String name;
    private String id;
    private String dataRepositoryID;
    private List<ViewletData> viewlets;
    /**
     * Kept apart from the viewlets list: neither addData nor setViewlets changes it, so it holds
     * only what setViewletsCount was given.
     */
    private Integer viewletsCount;

    public DashboardData() {
        // Do nothing.
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Appends the last eight characters of the id in brackets when the id has at least eight
     * characters, else returns the name alone, which may be null. For example, name "Ops" and id
     * "abcdef0123456789" give "Ops [23456789]".
     */
    public String getUniqueName() {
        return (this.id == null || this.id.length() < 8) ? this.name : (
                this.name + " [" + this.id.substring(id.length() - 8) + "]"
        );
    }

    public List<ViewletData> getViewlets() {
        return this.viewlets;
    }

    public void setViewlets(List<ViewletData> viewlets) {
        this.viewlets = viewlets;
    }

    /**
     * Creates the list on first use. Otherwise it appends to whatever list setViewlets stored, so
     * that same list object grows.
     */
    public void addData(ViewletData viewlet) {

        if (this.viewlets == null) {
            this.viewlets = new ArrayList<>();
        }
        this.viewlets.add(viewlet);
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataRepositoryID() {
        return this.dataRepositoryID;
    }

    public void setDataRepositoryID(String dataRepositoryID) {
        this.dataRepositoryID = dataRepositoryID;
    }

    public Integer getViewletsCount() {
        return this.viewletsCount;
    }

    public void setViewletsCount(Integer viewletsCount) {
        this.viewletsCount = viewletsCount;
    }
}
