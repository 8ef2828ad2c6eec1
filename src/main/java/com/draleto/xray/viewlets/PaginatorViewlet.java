/*
 * Adds paging state to a viewlet: a current page number and a sort field that callers set and
 * read, plus an abstract hook for the views-counter text built from int arguments.
 */
package com.draleto.xray.viewlets;

import com.draleto.xray.data.SortField;

public abstract class PaginatorViewlet extends Viewlet {

    protected int currentPage;

    protected SortField sortField;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public abstract String getViewletViewsCounterText(int... arr);

    public void setSortField(SortField sortField) {
        this.sortField = sortField;
    }

    public SortField getSortField() {
        return sortField;
    }
}
