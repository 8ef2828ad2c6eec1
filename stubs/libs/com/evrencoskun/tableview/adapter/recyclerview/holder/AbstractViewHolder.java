/*
 * Stand-in for the TableView library (com.evrencoskun.tableview), which no package registry
 * serves: written for this app from its callers.
 */
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Holder of one header or cell view of a TableView. */
public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

    public enum SelectionState {
        SELECTED,
        UNSELECTED
    }

    public AbstractViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** The table calls this after each bind; the view's selected state follows it. */
    public void setSelected(SelectionState selectionState) {
        itemView.setSelected(selectionState == SelectionState.SELECTED);
    }
}
