/*
 * Adapter that turns a Summary's items into dashboard rows. An item with no inner items shows its
 * name, its value and, when the data allows, a sparkline chart with a change line that cycles
 * through its texts. An item with inner items shows a two-column nested grid that
 * SummariesSecondChildAdapter fills instead. setData swaps in the shared data field, which binding
 * and the touch listeners read at event time. Lifting a finger on a row's name, value or change
 * text shows that row's drill-down query in a snackbar that stays open and is handed to the
 * dashboard fragment.
 */
package com.draleto.xray.viewlets.summary;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.Summary;
import com.draleto.xray.data.SummaryItem;
import com.draleto.xray.fragments.FragmentDashboard;
import com.draleto.xray.utils.ColorUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.viewlets.charts.SummaryLineChart;
import com.draleto.xray.views.CustomSnackbar;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lt.selmera.chart.android.AndroidChart;

/**
 * One instance per summary block; the fragment supplied at construction must be non-null because
 * both the constructor and every bind call into it.
 */
public class SummariesChildAdapter extends RecyclerView.Adapter<SummaryChildViewHolder> {
    /**
     * Null until setData is called, and setData may set it back to null; getItemCount then reports
     * 0 rows. The touch listeners read this field when the finger lifts, not when the view was
     * created, so they always see the latest data.
     */
    protected Summary data;
    private FragmentDashboard fragmentDashboard;
    private TextView emptyView;
    private ProgressBar loadingView;

    /**
     * Adds the empty and loading views to the fragment's lists before storing anything else, even
     * when emptyView is null, so the fragment can reach the views of every child adapter it owns.
     */
    SummariesChildAdapter(TextView emptyView, ProgressBar loadingView, FragmentDashboard fragmentDashboard) {
        super();
        this.emptyView = emptyView;
        this.fragmentDashboard = fragmentDashboard;
        fragmentDashboard.getSummaryItemsEmptyViews().add(emptyView);
        this.loadingView = loadingView;
        this.fragmentDashboard.getSummaryItemsLoadingViews().add(loadingView);
    }

    /**
     * Refreshes the rows first and only then adjusts the empty view. With items present the empty
     * view is hidden. With no items it is shown only when shouldShowEmptyView is true, otherwise
     * its visibility is left as it was. The text replacement below does not depend on that branch:
     * a null or false handshake result plus a true answer from VersionUtils.isNewerVersion for
     * "1.2" against the service version is enough.
     */
    public void setData(Summary summary, Boolean queryHandshakeResult, boolean shouldShowEmptyView) {
        data = summary;
        notifyDataSetChanged();
        if(emptyView != null){
            if(data != null && data.getSummaryItems() != null && data.getSummaryItems().size()>0){
                emptyView.setVisibility(View.GONE);
            }
            else {
                if(shouldShowEmptyView) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            if(queryHandshakeResult == null || !queryHandshakeResult){
                if(VersionUtils.isNewerVersion("1.2", fragmentDashboard.getServiceVersion())) { // update viewlet driver message
                    emptyView.setText(R.string.invalid_viewlet);
                }
            }
        }
    }

    /**
     * Builds one row holder. It records the value text's starting size and gives the nested list
     * its own SummariesSecondChildAdapter, which onBindViewHolder later casts back and reuses. It
     * also wires the three touch listeners that share one drill-down path.
     */
    @Override
    public SummaryChildViewHolder onCreateViewHolder( ViewGroup viewGroup, int i) {
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_summary, viewGroup, false);
        TextView fieldName = itemLayoutView.findViewById(R.id.field_name);
        fieldName.setSelected(true); // make field name with long text marquee automatically
        RecyclerView recyclerView = itemLayoutView.findViewById(R.id.list_inner_summaries);
        TextView fieldValue = itemLayoutView.findViewById(R.id.field_value);
        fieldValue.setSingleLine(false);
        fieldValue.setMaxLines(1);
        fieldValue.setSelected(true); // make field value with long text marquee automatically
        // Keeps the inflated text size in pixels, tagged under the view's own id, so a later bind
        // can undo the fixed 28 sp size that the no-sparkline branch applies to a recycled holder.
        fieldValue.setTag(R.id.field_value, fieldValue.getTextSize());
        TextView valueChanges = itemLayoutView.findViewById(R.id.value_changes);
        valueChanges.setSingleLine(false);
        valueChanges.setMaxLines(1);
        valueChanges.setSelected(true); // make value changes with long text marquee automatically
        final ViewAnimator sparkline = itemLayoutView.findViewById(R.id.summary_sparkline);
        RelativeLayout summaryLayout = itemLayoutView.findViewById(R.id.summary_layout);

        // The adapter set here is the one onBindViewHolder casts to SummariesSecondChildAdapter,
        // so putting any other adapter type here would make that cast throw.
        recyclerView.setAdapter(new SummariesSecondChildAdapter(fragmentDashboard));

        final SummaryChildViewHolder summariesViewHolder =
                new SummaryChildViewHolder(itemLayoutView, fieldName, recyclerView,fieldValue, valueChanges, sparkline, summaryLayout);
        // On press the name leaves single-line mode. On lift it shows the drill-down query and
        // goes back to single-line. On cancel it only goes back to single-line. Returning true
        // consumes every event, so the view gets the whole gesture and no ordinary click handling
        // runs.
        fieldName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    fieldName.setSingleLine(false); // show text while pressed
                    fieldName.setMaxLines(1);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    // Read at lift time rather than captured when the holder was made, because
                    // recycling moves the holder between rows. The value goes to
                    // buildDrilldownQuery exactly as returned.
                    int position = summariesViewHolder.getBindingAdapterPosition();
                    if(fragmentDashboard.getContext() != null) {
                        // The context is cast to Activity to reach the window's content root,
                        // which serves as the snackbar parent.
                        ViewGroup view = ((Activity)fragmentDashboard.getContext()).findViewById(android.R.id.content);
                        String drillDownQuery = data.getViewletData().buildDrilldownQuery(position);
                        if(drillDownQuery != null && !drillDownQuery.isEmpty()) {
                            CustomSnackbar snackbar = CustomSnackbar.make(view, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setText(drillDownQuery);
                            snackbar.show();
                            // With LENGTH_INDEFINITE the snackbar stays until dismissed, so the
                            // fragment keeps the reference to close or replace it.
                            fragmentDashboard.setSnackbar(snackbar);
                        }
                    }
                    fieldName.setSingleLine(true); // ellipsize title automatically
                }
                else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    fieldName.setSingleLine(true); // ellipsize title automatically
                }

                return true;
            }
        });
        // Same press, lift and cancel handling as the name view. Here the query is built before
        // the context check, and the two conditions are combined into one test.
        fieldValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    fieldValue.setSingleLine(false); // show text while pressed
                    fieldValue.setMaxLines(1);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    int position = summariesViewHolder.getBindingAdapterPosition();
                    String drillDownQuery = data.getViewletData().buildDrilldownQuery(position);
                    if(fragmentDashboard.getContext() != null && drillDownQuery != null && !drillDownQuery.isEmpty()) {
                        CustomSnackbar snackbar = CustomSnackbar.make((ViewGroup) ((Activity) fragmentDashboard.getContext()).findViewById(android.R.id.content), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setText(drillDownQuery);
                        snackbar.show();
                        fragmentDashboard.setSnackbar(snackbar);
                    }
                    fieldValue.setSingleLine(true); // ellipsize text automatically
                }
                else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    fieldValue.setSingleLine(true); // ellipsize text automatically
                }

                return true;
            }
        });
        // Same drill-down behavior for the change line, so a tap anywhere on the row's texts gives
        // the same query.
        valueChanges.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    valueChanges.setSingleLine(false); // show text while pressed
                    valueChanges.setMaxLines(1);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    int position = summariesViewHolder.getBindingAdapterPosition();
                    String drillDownQuery = data.getViewletData().buildDrilldownQuery(position);
                    if(fragmentDashboard.getContext() != null && drillDownQuery != null && !drillDownQuery.isEmpty()) {
                        CustomSnackbar snackbar = CustomSnackbar.make((ViewGroup) ((Activity) fragmentDashboard.getContext()).findViewById(android.R.id.content), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setText(drillDownQuery);
                        snackbar.show();
                        fragmentDashboard.setSnackbar(snackbar);
                    }
                    valueChanges.setSingleLine(true); // ellipsize text automatically
                }
                else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    valueChanges.setSingleLine(true); // ellipsize text automatically
                }

                return true;
            }
        });

        return summariesViewHolder;
    }

    /**
     * summaryItem stays null when data is null or the position is outside the list. That case
     * falls into the nested-grid branch, which then only hides the flat layout.
     */
    @Override
    public void onBindViewHolder(SummaryChildViewHolder summariesViewHolder, final int listPosition) {

        SummaryItem summaryItem = null;
        if(data != null && listPosition>=0 && listPosition<data.getSummaryItems().size()) {
            summaryItem = data.getSummaryItems().get(listPosition);
        }
        // A flat row is an item whose inner list is null or empty. Any inner items send it to the
        // grid branch.
        if (summaryItem != null && (summaryItem.getInnerSummaryItems() == null || summaryItem.getInnerSummaryItems().isEmpty())) {
            summariesViewHolder.secondChildRecyclerView.setVisibility(View.GONE);
            summariesViewHolder.summaryLayout.setVisibility(View.VISIBLE);

            if (summaryItem.getDisplayName() != null){
                summariesViewHolder.fieldName.setText(summaryItem.getDisplayName());
            } else if (summaryItem.getFieldName() != null){
                summariesViewHolder.fieldName.setText(summaryItem.getFieldName());
            }

            // A null or zero-length value is shown as "--".
            summariesViewHolder.fieldValue.setText(((summaryItem.getFieldValue() != null) && (summaryItem.getFieldValue().length() > 0)) ? summaryItem.getFieldValue() : "--");

            // Determine the color to be used for the field name
            int defaultBackgroundColor;
            int backgroundColor;
            // Objective-grouped statements take their palette from getObjectiveColor, while other
            // statements take it from pickColor; both are keyed on the field name.
            boolean objectiveViewlet = data.getViewletData().getStatement().getFullParsedStatement().isGroupByObjectives();
            final String fieldName = summaryItem.getFieldName();
            if (objectiveViewlet) {
                defaultBackgroundColor = ColorUtils.getObjectiveColor(fieldName);
            } else {
                defaultBackgroundColor = ColorUtils.pickColor(fieldName);
            }

            // A single summary item without inner items gets a black field name background
            if (data.getSummaryItems().size() == 1 && (data.getSummaryItems().get(0).getInnerSummaryItems() == null || data.getSummaryItems().get(0).getInnerSummaryItems().isEmpty())) {
                backgroundColor = Color.BLACK;
            } else {
                backgroundColor = defaultBackgroundColor;
            }

            // The chosen header color goes through manipulateColor with factor 0.8, and the body
            // views all use gray through the same call with 0.5, so every flat row body shares one
            // shade.
            summariesViewHolder.fieldName.setBackgroundColor((ColorUtils.manipulateColor(backgroundColor, 0.8f)));
            summariesViewHolder.summaryLayout.setBackgroundColor(ColorUtils.manipulateColor(Color.GRAY, 0.5f));
            summariesViewHolder.fieldValue.setBackgroundColor(ColorUtils.manipulateColor(Color.GRAY, 0.5f));
            summariesViewHolder.valueChanges.setBackgroundColor(ColorUtils.manipulateColor(Color.GRAY, 0.5f));
            summariesViewHolder.sparkline.setBackgroundColor(ColorUtils.manipulateColor(Color.GRAY, 0.5f));
            // A chart is drawn only with at least two x values, at least two y values and at least
            // one non-null y. For example, y values [null, null] give no sparkline, while [null,
            // 3] give one.
            boolean sparklineValuesExist = false;
            if (data.getSummaryItems().get(listPosition).getSparklineData() != null) {
                if (data.getSummaryItems().get(listPosition).getSparklineData().getXValues() != null
                        && data.getSummaryItems().get(listPosition).getSparklineData().getYValues() != null
                        && data.getSummaryItems().get(listPosition).getSparklineData().getXValues().size() > 1
                        && data.getSummaryItems().get(listPosition).getSparklineData().getYValues().size() > 1) {
                    for (Number y : data.getSummaryItems().get(listPosition).getSparklineData().getYValues()) {
                        if (y != null) {
                            sparklineValuesExist = true;
                            break;
                        }
                    }
                }
            }


            // Clearing the tag first stops any text loop that an earlier binding started on this
            // recycled view, since both animation listeners continue only while the tag is still
            // their own `in`. If no sparkline is drawn, the tag stays null and the old loop ends.
            summariesViewHolder.valueChanges.setTag(R.id.value_changes, null);
            if (sparklineValuesExist) {
                summariesViewHolder.sparkline.setVisibility(View.VISIBLE);
                // Restores the pixel size cached in onCreateViewHolder, undoing a 28 sp size left
                // by an earlier no-sparkline binding.
                summariesViewHolder.fieldValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) summariesViewHolder.fieldValue.getTag(R.id.field_value));
                // A recycled holder may still hold the previous row's chart, so the container is
                // emptied before a new one is added.
                summariesViewHolder.sparkline.removeAllViews();
                SummaryLineChart sparklineView = new SummaryLineChart(fragmentDashboard.getContext(), data.getSummaryItems().get(listPosition).getSparklineData(), fragmentDashboard.getUserSettings());
                // createChart may return null. The container is still made visible but stays
                // empty, and the change texts below are still built.
                final AndroidChart chart = sparklineView.createChart(fragmentDashboard.getServiceVersion());
                if (chart != null) {
                    summariesViewHolder.sparkline.addView(chart);
                }
                String valueDifferenceText = sparklineView.getSparklineData().getValueDifferenceStr();
                List<Pair<String, Integer>> textsList = new LinkedList<>();
                if (valueDifferenceText != null) {
                    // The difference text's color follows its arrow: green for ▲, red for ▼, and
                    // white when neither arrow is present.
                    if (valueDifferenceText.contains("▲")) {
                        textsList.add(new Pair<>(valueDifferenceText, fragmentDashboard.getResources().getColor(R.color.green)));
                    } else if (valueDifferenceText.contains("▼")) {
                        textsList.add(new Pair<>(valueDifferenceText, fragmentDashboard.getResources().getColor(R.color.red)));
                    } else {
                        textsList.add(new Pair<>(valueDifferenceText, fragmentDashboard.getResources().getColor(R.color.white)));
                    }
                }
                final TextView finalValueChanges = summariesViewHolder.valueChanges;
                // A null setting counts as off, so max, min and average are added only when it is
                // explicitly true. Each is added only if its string is non-null.
                if (fragmentDashboard.getUserSettings().getShowCyclingData() != null && fragmentDashboard.getUserSettings().getShowCyclingData()) {
                    String max = sparklineView.getSparklineData().getMaxValueStr();
                    if (max != null) {
                        textsList.add(new Pair<>(fragmentDashboard.getResources().getString(R.string.summary_max) + max, fragmentDashboard.getResources().getColor(R.color.white)));
                    }
                    String min = sparklineView.getSparklineData().getMinValueStr();
                    if (min != null) {
                        textsList.add(new Pair<>(fragmentDashboard.getResources().getString(R.string.summary_min) + min, fragmentDashboard.getResources().getColor(R.color.white)));
                    }
                    String avg = sparklineView.getSparklineData().getAverageValueStr();
                    if (null != avg) {
                        textsList.add(new Pair<>(fragmentDashboard.getResources().getString(R.string.summary_avg) + avg, fragmentDashboard.getResources().getColor(R.color.white)));
                    }
                }
                // A raw iterator shared by both listeners. The casts below are safe because the
                // list only ever holds Pair<String, Integer>.
                final ListIterator textsIterator = textsList.listIterator();
                // Both animations go from alpha 1 to alpha 1, so nothing visibly fades. They act
                // as timers: `in` holds each text for 3000 ms and `out` adds a 100 ms gap before
                // the next `in`.
                final Animation in = new AlphaAnimation(1.0f, 1.0f);
                in.setDuration(3000);
                final Animation out = new AlphaAnimation(1.0f, 1.0f);
                out.setDuration(100);
                in.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Each start of `in` shows the next text. Once the list is used up, the
                        // iterator walks back to the start, so three texts show 1, 2, 3, 1, and so
                        // on. The loop is started only when there are at least two texts, so
                        // next() after the rewind always has an element.
                        if (textsIterator.hasNext()) {
                            Pair<String, Integer> text = (Pair<String, Integer>) textsIterator.next();
                            finalValueChanges.setText(text.first);
                            finalValueChanges.setTextColor(text.second);
                        } else {
                            // rewind to the first text
                            while (textsIterator.hasPrevious()) {
                                textsIterator.previous();
                            }
                            Pair<String, Integer> text = (Pair<String, Integer>) textsIterator.next();
                            finalValueChanges.setText(text.first);
                            finalValueChanges.setTextColor(text.second);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Chains to `out` only while this binding's `in` is still the tag, so
                        // rebinding the holder breaks the cycle.
                        if (finalValueChanges.getTag(R.id.value_changes) == in) {
                            finalValueChanges.startAnimation(out);
                        }
                    }
                });
                out.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hands back to `in` under the same tag check, closing the loop.
                        if (finalValueChanges.getTag(R.id.value_changes) == in) {
                            finalValueChanges.startAnimation(in);
                        }
                    }

                });

                // Tags the view with this binding's `in`, which keeps the loop alive until the
                // next bind replaces or clears the tag.
                summariesViewHolder.valueChanges.setTag(R.id.value_changes, in);
                // With several texts, the loop starts with the short `out` gap, so the first text
                // appears after 100 ms when `in` starts. A single text is set once with no
                // animation.
                if (textsList.size() > 1) {
                    summariesViewHolder.valueChanges.startAnimation(out);
                } else if (textsList.size() == 1) {
                    summariesViewHolder.valueChanges.setText(textsList.get(0).first);
                    summariesViewHolder.valueChanges.setTextColor(textsList.get(0).second);
                }
            } else {
                summariesViewHolder.sparkline.setVisibility(View.GONE);
                // setTextSize(float) uses sp units, so the value is shown at 28 sp when no
                // sparkline is drawn.
                summariesViewHolder.fieldValue.setTextSize((float) 28);
            }
        } else {
            // Grid branch for items with inner items. A null item only hides the flat layout and
            // changes nothing else.
            summariesViewHolder.summaryLayout.setVisibility(View.GONE);
            if(summaryItem != null) {
                // Two columns, and a last item at an even index spans both. For example, with 3
                // inner items index 2 gets span 2 because 2 % 2 == 0 and 3 == 2 + 1. With 4 items
                // every index gets span 1.
                GridLayoutManager manager = new GridLayoutManager(fragmentDashboard.getContext(), 2);
                final SummaryItem finalSummaryItem = summaryItem;
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        if (i % 2 == 0 && finalSummaryItem.getInnerSummaryItems().size() == i + 1) {
                            return 2;
                        }
                        return 1;
                    }
                });

                summariesViewHolder.secondChildRecyclerView.setLayoutManager(manager);
                // Turns off the layout manager's cached child measurements, so the grid is
                // measured again on each layout pass.
                summariesViewHolder.secondChildRecyclerView.getLayoutManager().setMeasurementCacheEnabled(false);

                // Reuses the adapter created with this holder. setData gets the inner items, the
                // whole summary and this row's position, and the same instance is then set on the
                // list again.
                SummariesSecondChildAdapter innerAdapter = (SummariesSecondChildAdapter) summariesViewHolder.secondChildRecyclerView.getAdapter();
                innerAdapter.setData(summaryItem.getInnerSummaryItems(), this.data, listPosition);
                summariesViewHolder.secondChildRecyclerView.setAdapter(innerAdapter);
                // The header color always comes from pickColor on the field name, even for
                // objective-grouped statements, unlike the flat branch. There is no single-item
                // black header here either.
                int backgroundColor = ColorUtils.pickColor(summaryItem.getFieldName());

                summariesViewHolder.fieldName.setBackgroundColor((ColorUtils.manipulateColor(backgroundColor, 0.8f)));
                if (summaryItem.getDisplayName() != null) {
                    summariesViewHolder.fieldName.setText(summaryItem.getDisplayName());
                } else if (summaryItem.getFieldName() != null) {
                    summariesViewHolder.fieldName.setText(summaryItem.getFieldName());
                }
                summariesViewHolder.secondChildRecyclerView.setBackgroundColor(ColorUtils.manipulateColor(Color.GRAY, 0.5f));
                summariesViewHolder.secondChildRecyclerView.setVisibility(View.VISIBLE);
            }
        }
        // Both containers are redrawn because the branch above may have switched which one is
        // visible.
        summariesViewHolder.summaryLayout.invalidate();
        summariesViewHolder.secondChildRecyclerView.invalidate();
    }

    /**
     * Returns 0 rather than throwing when no data or no item list has been set.
     */
    @Override
    public int getItemCount() {
        return (null != data && data.getSummaryItems() != null ? data.getSummaryItems().size() : 0);
    }


}
