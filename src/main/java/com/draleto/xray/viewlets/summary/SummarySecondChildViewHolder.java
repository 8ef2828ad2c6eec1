/*
 * Holds one inner tile's name, value, changes and sparkline views. SummariesSecondChildAdapter
 * creates it from views it has already looked up and reads the fields directly on every bind.
 */
package com.draleto.xray.viewlets.summary;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

public class SummarySecondChildViewHolder extends RecyclerView.ViewHolder {
    TextView fieldName;
    TextView fieldValue;
    TextView valueChanges;
    ViewAnimator sparkline;

    public SummarySecondChildViewHolder(View itemView, TextView fieldName, TextView fieldValue, TextView valueChanges, ViewAnimator sparkline) {
        super(itemView);
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.valueChanges = valueChanges;
        this.sparkline = sparkline;
    }
}
