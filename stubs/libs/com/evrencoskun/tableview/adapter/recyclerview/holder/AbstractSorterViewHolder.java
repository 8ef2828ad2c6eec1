/*
 * Stand-in for the TableView library (com.evrencoskun.tableview), which no package registry
 * serves: written for this app from its callers.
 */
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

import androidx.annotation.NonNull;

import com.evrencoskun.tableview.sort.SortState;

/** Column header holder that is told its column's sort state. */
public abstract class AbstractSorterViewHolder extends AbstractViewHolder {

    public AbstractSorterViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Called by the table whenever the header is bound or its column's sort changes. The table
     * keeps the state itself (ITableView.getSortingStatus); subclasses show it.
     */
    public void onSortingStatusChanged(SortState sortState) {
    }
}
