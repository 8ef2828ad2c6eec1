/*
 * Holds the views of one summary item tile so binding can reach them without repeated lookups. The
 * constructor only stores the views it is given, and the fields are package-private for the
 * adapters in this package.
 */
package com.draleto.xray.viewlets.summary;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

public class SummaryChildViewHolder extends RecyclerView.ViewHolder {
    TextView fieldName;
    /**
     * Nested list inside the tile, bound separately from the tile's own text views.
     */
    RecyclerView secondChildRecyclerView;
    TextView fieldValue;
    TextView valueChanges;
    ViewAnimator sparkline;
    RelativeLayout summaryLayout;

    public SummaryChildViewHolder(View itemView, TextView fieldName, RecyclerView secondChildRecyclerView, TextView fieldValue, TextView valueChanges, ViewAnimator sparkline, RelativeLayout summaryLayout) {
        super(itemView);
        this.fieldName = fieldName;
        this.secondChildRecyclerView = secondChildRecyclerView;
        this.fieldValue = fieldValue;
        this.valueChanges = valueChanges;
        this.sparkline = sparkline;
        this.summaryLayout = summaryLayout;
    }
}
