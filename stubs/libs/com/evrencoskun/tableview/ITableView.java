/*
 * Stand-in for the TableView library (com.evrencoskun.tableview), which no package registry
 * serves: written for this app from its callers.
 */
package com.evrencoskun.tableview;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.sort.SortState;

/** What holders, listeners and popups may ask of a table. */
public interface ITableView {
    /** The horizontal list of column headers; adapter position = column index. */
    RecyclerView getColumnHeaderRecyclerView();

    SortState getSortingStatus(int column);

    void remeasureColumnWidth(int column);

    Context getContext();
}
