/*
 * Holds one summary card's views: title, nested item grid, per-card empty text, loading spinner
 * and warning icon. SummariesParentAdapter creates it from views it has already looked up, and
 * reads the package-private fields on each bind and attach.
 */
package com.draleto.xray.viewlets.summary;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class SummaryParentViewHolder extends RecyclerView.ViewHolder {
    TextView viewletName;
    RecyclerView childRecyclerView;
    TextView emptyView;
    ProgressBar loadingView;
    ImageView warningView;

    public SummaryParentViewHolder(View itemView, TextView viewletName, RecyclerView recyclerView, TextView emptyView, ProgressBar loadingView, ImageView warningView) {
        super(itemView);
        this.viewletName = viewletName;
        this.childRecyclerView = recyclerView;
        this.emptyView = emptyView;
        this.loadingView = loadingView;
        this.warningView = warningView;
    }
}
