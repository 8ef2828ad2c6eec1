/*
 * Adapts a list of summaries into dashboard cards. Each card has a title, a warning icon, a
 * loading spinner and a nested two-column grid of summary items filled by a SummariesChildAdapter.
 * setData keeps a copy of the list for filtering and shows the given list directly. getFilter
 * narrows the shown list by a case-insensitive name match and swaps it in on publish. Each bind,
 * and each window attach with a valid summary, rebuilds the card's grid layout manager and gives
 * it a fresh child adapter; tapping a card header shows that summary's query in a snackbar that
 * stays until dismissed and is handed to the fragment.
 */
package com.draleto.xray.viewlets.summary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.Summary;
import com.draleto.xray.data.SummaryItem;
import com.draleto.xray.fragments.FragmentDashboard;
import com.draleto.xray.views.CustomSnackbar;

import java.util.ArrayList;
import java.util.List;

public class SummariesParentAdapter extends RecyclerView.Adapter<SummaryParentViewHolder> implements Filterable {

    /**
     * Unfiltered copy taken in setData; the filter always searches this list, never filteredData.
     */
    private List<Summary> data;
    /**
     * List currently shown. Positions from binding, attaching and header clicks index into it, and
     * getItemCount follows its size, or 0 when null.
     */
    private List<Summary> filteredData;
    /**
     * Overwritten by every onCreateViewHolder. Binding and attaching each give the holder its own
     * new child adapter rather than this one.
     */
    private SummariesChildAdapter adapter;
    /**
     * Dashboard-wide message for when no cards are shown. setData casts it to TextView, so when
     * non-null it must be one.
     */
    private View emptyView;
    private FragmentDashboard fragmentDashboard;
    private boolean finishedLoading;

    public SummariesParentAdapter(View emptyView, FragmentDashboard fragmentDashboard) {
        this.emptyView = emptyView;
        this.fragmentDashboard = fragmentDashboard;
    }

    /**
     * Replaces the shown list and drops any active filter, because filteredData becomes the given
     * list itself. While finishedLoading is false the empty view keeps its current visibility.
     * Once it is true, the empty view is shown exactly when the list is null or empty.
     */
    public void setData(List<Summary> data, boolean animate, boolean finishedLoading) {
        // The copy keeps later filtering independent of changes the caller makes to its own list.
        this.data = data == null ? null : new ArrayList<Summary>(data);
        this.filteredData = data;
        this.notifyDataSetChanged();
        // Runs after notifyDataSetChanged so the layout animation plays on the new items.
        if (animate)
            fragmentDashboard.getSummariesRecyclerView().scheduleLayoutAnimation();
        this.finishedLoading = finishedLoading;

        if (emptyView != null) {
            ((TextView) emptyView).setText(R.string.no_summaries_found);

            if (finishedLoading) {
                emptyView.setVisibility(filteredData != null && filteredData.size() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Returns the fragment's summaries, not the data or filteredData held here.
     */
    public List<Summary> getData() {
        return fragmentDashboard.getSummaries();
    }

    @Override
    public SummaryParentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_summaries, viewGroup, false);

        TextView viewletName = (TextView) v.findViewById(R.id.viewlet_name);
        LinearLayout warningHeader = v.findViewById(R.id.summaries_layout);
        RecyclerView childRecyclerView = (RecyclerView) v.findViewById(R.id.list_summaries);
        TextView emptyView = (TextView) v.findViewById(R.id.text_empty);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.loading_view);
        ImageView iconImageView = (ImageView) v.findViewById(R.id.icon_summary_warning);

        this.adapter = new SummariesChildAdapter(emptyView, progressBar, fragmentDashboard);
        childRecyclerView.setAdapter(adapter);

        SummaryParentViewHolder summaryParentViewHolder = new SummaryParentViewHolder(v, viewletName, childRecyclerView, emptyView, progressBar, iconImageView);

        warningHeader.setOnClickListener(view -> {

            // Read at click time because the holder may have been rebound since creation. A
            // negative value means the holder is not bound to a position, and the click is
            // ignored.
            int position = summaryParentViewHolder.getBindingAdapterPosition();

            if (fragmentDashboard.getContext() != null && position >= 0) {
                // Assumes the fragment's context is an Activity; the snackbar attaches to its
                // content root.
                ViewGroup rootView = (ViewGroup) ((Activity) fragmentDashboard.getContext()).findViewById(android.R.id.content);
                String queryDrillDow = filteredData.get(position).getViewletData().getQuery();

                // Only a non-empty query opens a snackbar; null or empty does nothing.
                if (queryDrillDow != null && !queryDrillDow.isEmpty()) {
                    // LENGTH_INDEFINITE: shown until dismissed
                    CustomSnackbar customSnackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                    customSnackbar.setText(filteredData.get(position).getViewletData().getQuery());
                    customSnackbar.show();
                    fragmentDashboard.setSnackbar(customSnackbar);
                }
            }
        });
        return summaryParentViewHolder;
    }

    @Override
    public void onBindViewHolder(SummaryParentViewHolder summaryParentViewHolder, final int i) {
        Summary currentSummary = null;

        if (filteredData != null && i >= 0 && i < filteredData.size()) {
            currentSummary = filteredData.get(i);
        }

        // With no items yet, the spinner follows the fragment's loading flag, and a null flag
        // counts as still loading.
        if (currentSummary == null || currentSummary.getSummaryItems() == null || currentSummary.getSummaryItems().isEmpty()) {
            if (fragmentDashboard.getIsDataLoading() == null) {
                summaryParentViewHolder.loadingView.setVisibility(View.VISIBLE);
            } else {
                summaryParentViewHolder.loadingView.setVisibility(fragmentDashboard.getIsDataLoading().booleanValue() ? View.VISIBLE : View.GONE);
            }
        }

        if (currentSummary != null) {
            // The warning icon and its tooltip appear when variableValuesSet reports false for the
            // fragment's variable map.
            if (currentSummary.getViewletData().variableValuesSet(fragmentDashboard.getVariablesMap())) {
                summaryParentViewHolder.warningView.setVisibility(View.GONE);
            } else {
                summaryParentViewHolder.warningView.setVisibility(View.VISIBLE);
                TooltipCompat.setTooltipText(summaryParentViewHolder.warningView, fragmentDashboard.getContext().getString(R.string.variables_not_set));
            }

            // Items being present always hide the spinner, whatever the loading flag says.
            if (currentSummary.getSummaryItems() != null && !currentSummary.getSummaryItems().isEmpty()) {
                summaryParentViewHolder.loadingView.setVisibility(View.GONE);
            }

            final int finalPosition = i;
            GridLayoutManager layoutManager = new GridLayoutManager(fragmentDashboard.getContext(), 2);
            // Two columns, with an odd last item spanning both. Example: with 5 items, index 4 is
            // even and 5 == 4 + 1, so it gets span 2 and fills its row, while indexes 0 to 3 get
            // span 1. The list is re-read on each call, so a position no longer in the list falls
            // back to span 1.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return filteredData != null && filteredData.size() > finalPosition &&
                            filteredData.get(finalPosition).getSummaryItems() != null && i % 2 == 0 &&
                            filteredData.get(finalPosition).getSummaryItems().size() == (i + 1) ? 2 : 1;
                }
            });
            summaryParentViewHolder.childRecyclerView.setLayoutManager(layoutManager);
            // Child sizes are measured again on every layout instead of being reused from a cache.
            summaryParentViewHolder.childRecyclerView.getLayoutManager().setMeasurementCacheEnabled(false);

            SummariesChildAdapter adapter = new SummariesChildAdapter(summaryParentViewHolder.emptyView, summaryParentViewHolder.loadingView, fragmentDashboard);

            // The child adapter is told whether loading has ended, judged by the spinner being
            // hidden at this point.
            boolean visible = summaryParentViewHolder.loadingView.getVisibility() == View.GONE;
            adapter.setData(currentSummary, currentSummary.getIsValid(), visible);

            summaryParentViewHolder.childRecyclerView.setAdapter(adapter);
            summaryParentViewHolder.viewletName.setText(currentSummary.getSummaryName());
        }
    }

    @Override
    public void onViewAttachedToWindow(SummaryParentViewHolder summaryParentViewHolder) {
        Summary currentSummary = null;

        if (filteredData != null && summaryParentViewHolder.getBindingAdapterPosition() >= 0 && summaryParentViewHolder.getBindingAdapterPosition() < filteredData.size()) {
            currentSummary = filteredData.get(summaryParentViewHolder.getBindingAdapterPosition());
        }

        if (currentSummary == null) {
            return;
        }

        final int finalPosition = summaryParentViewHolder.getBindingAdapterPosition();

        GridLayoutManager layoutManager = new GridLayoutManager(fragmentDashboard.getContext(), 2);
        // Same odd-last-item rule as in binding, except that when any item has more than one inner
        // item, every position spans 2. This gives the whole card a single column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int i) {
                if (filteredData != null && !filteredData.isEmpty() &&
                        filteredData.size() > finalPosition &&
                        filteredData.get(finalPosition) != null &&
                        filteredData.get(finalPosition).getSummaryItems() != null) {
                    for (SummaryItem summaryItem : filteredData.get(finalPosition).getSummaryItems()) {
                        if (summaryItem.getInnerSummaryItems() != null && summaryItem.getInnerSummaryItems().size() > 1) {
                            return 2;
                        }

                    }
                    return i % 2 == 0 &&
                            filteredData.get(finalPosition).getSummaryItems().size() == (i + 1) ? 2 : 1;
                } else {
                    return 1;
                }
            }
        });
        summaryParentViewHolder.childRecyclerView.setLayoutManager(layoutManager);
        summaryParentViewHolder.childRecyclerView.getLayoutManager().setMeasurementCacheEnabled(false);

        // Unlike in binding, the adapter is attached before its data is set.
        SummariesChildAdapter adapter = new SummariesChildAdapter(summaryParentViewHolder.emptyView, summaryParentViewHolder.loadingView, fragmentDashboard);
        summaryParentViewHolder.childRecyclerView.setAdapter(adapter);
        summaryParentViewHolder.viewletName.setText(currentSummary.getSummaryName());
        adapter.setData(currentSummary, currentSummary.getIsValid(), summaryParentViewHolder.loadingView.getVisibility() == View.GONE);

    }

    @Override
    public int getItemCount() {
        return filteredData != null ? filteredData.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Per android.widget.Filter, performFiltering runs on a worker thread and publishResults
        // on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterText = constraint.toString();
                List<Summary> result;
                // An empty constraint restores the full unfiltered list.
                if (filterText.isEmpty()) {
                    result = data;
                } else {
                    List<Summary> filteredList = new ArrayList<>();
                    for (Summary summary : data) {
                        // Case-insensitive substring match on the summary name, so "cpu" keeps
                        // "CPU Usage". Names must be non-null.
                        if (summary.getSummaryName().toLowerCase().contains(filterText.toLowerCase())) {
                            filteredList.add(summary);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown list and redraws every card.
                filteredData = (ArrayList<Summary>) filterResults.values;
                notifyDataSetChanged();

                // The empty message appears only when nothing matches and the summaries list
                // itself is visible.
                if (filteredData.size() < 1 && fragmentDashboard.getSummariesRecyclerView().getVisibility() == View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // A non-empty query also calls goToSummaries on the fragment.
                if (charSequence.length() > 0) {
                    fragmentDashboard.goToSummaries();
                }

            }
        };
    }
}
