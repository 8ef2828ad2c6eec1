/*
 * Adapts the inner items of one summary row into tiles showing a field name, its value, a
 * value-changes line and an optional sparkline chart. setData supplies the items together with the
 * owning summary and a row index. Every tile uses these to build the same drill-down query, shown
 * in a snackbar when a text view is released. Binding colours the tile and checks whether the
 * sparkline has enough data. It then either draws the chart or switches the value to a
 * fixed-height, one-line, 28 sp style. When the change and statistics strings number more than
 * one, two chained animations cycle through them on the value-changes line.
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
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.Summary;
import com.draleto.xray.data.SummaryItem;
import com.draleto.xray.fragments.FragmentDashboard;
import com.draleto.xray.utils.ColorUtils;
import com.draleto.xray.viewlets.charts.SummaryLineChart;
import com.draleto.xray.views.CustomSnackbar;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lt.selmera.chart.android.AndroidChart;

class SummariesSecondChildAdapter extends RecyclerView.Adapter<SummarySecondChildViewHolder> {

    /**
     * Items shown, one tile each; null means no tiles.
     */
    protected List<SummaryItem> data;
    private Summary summary;
    /**
     * Passed to buildDrilldownQuery on every release in this adapter, so all tiles produce one
     * shared query.
     */
    private int rowIndex;
    private FragmentDashboard fragmentDashboard;

    public SummariesSecondChildAdapter(FragmentDashboard fragmentDashboard) {
        this.fragmentDashboard = fragmentDashboard;
    }

    /**
     * summary must be set before any tile is released, since the touch listeners dereference it
     * without a check.
     */
    public void setData(List<SummaryItem> data, Summary summary, int rowIndex) {
        this.data = data;
        this.summary = summary;
        this.rowIndex = rowIndex;
        this.notifyDataSetChanged();
    }

    @Override
    public SummarySecondChildViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_inner_summary, viewGroup, false);

        TextView fieldName = (TextView) view.findViewById(R.id.field_name);
        // TextView only runs a marquee while selected, so a long name can scroll if the layout
        // asks for marquee ellipsizing.
        fieldName.setSelected(true);
        // While pressed, the text leaves single-line mode but is capped at one line; release or
        // cancel restores single-line mode. Returning true consumes every event, so the view's own
        // click handling never runs.
        fieldName.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fieldName.setSingleLine(false);
                fieldName.setMaxLines(1);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (fragmentDashboard.getContext() != null) {
                    ViewGroup rootView = (ViewGroup) ((Activity) fragmentDashboard.getContext()).findViewById(android.R.id.content);

                    // Depends only on rowIndex, not on which tile was touched.
                    String queryDrillDow = summary.getViewletData().buildDrilldownQuery(rowIndex);
                    if (queryDrillDow != null && !queryDrillDow.isEmpty()) {
                        // LENGTH_INDEFINITE: shown until dismissed
                        CustomSnackbar customSnackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                        customSnackbar.setText(summary.getViewletData().buildDrilldownQuery(rowIndex));
                        customSnackbar.show();
                        fragmentDashboard.setSnackbar(customSnackbar);
                    }
                }
                fieldName.setSingleLine(true);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                fieldName.setSingleLine(true);
            }
            return true;
        });
        TextView fieldValue = (TextView) view.findViewById(R.id.field_value);
        fieldValue.setSelected(true);
        // getTextSize returns pixels, so this stores the layout's original size in px. Binding
        // restores it after the no-sparkline branch has set 28 sp.
        fieldValue.setTag(R.id.field_value, fieldValue.getTextSize());

        // Same press behaviour as the field name.
        fieldValue.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fieldValue.setSingleLine(false);
                fieldValue.setMaxLines(1);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (fragmentDashboard.getContext() != null) {
                    ViewGroup rootView = (ViewGroup) ((Activity) fragmentDashboard.getContext()).findViewById(android.R.id.content);

                    String queryDrillDow = summary.getViewletData().buildDrilldownQuery(rowIndex);
                    if (queryDrillDow != null && !queryDrillDow.isEmpty()) {
                        // LENGTH_LONG here, unlike LENGTH_INDEFINITE in the field-name listener.
                        CustomSnackbar customSnackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_LONG);
                        customSnackbar.setText(queryDrillDow);
                        customSnackbar.show();
                        fragmentDashboard.setSnackbar(customSnackbar);
                    }
                }
                fieldValue.setSingleLine(true);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                fieldValue.setSingleLine(true);
            }
            return true;
        });

        TextView valueChanges = (TextView) view.findViewById(R.id.value_changes);
        valueChanges.setSelected(true);

        // Same press behaviour again, with a LENGTH_LONG snackbar.
        valueChanges.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                valueChanges.setSingleLine(false);
                valueChanges.setMaxLines(1);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (fragmentDashboard.getContext() != null) {
                    ViewGroup rootView = (ViewGroup) ((Activity) fragmentDashboard.getContext()).findViewById(android.R.id.content);

                    String queryDrillDow = summary.getViewletData().buildDrilldownQuery(rowIndex);
                    if (queryDrillDow != null && !queryDrillDow.isEmpty()) {
                        CustomSnackbar customSnackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_LONG);
                        customSnackbar.setText(summary.getViewletData().buildDrilldownQuery(rowIndex));
                        customSnackbar.show();
                        fragmentDashboard.setSnackbar(customSnackbar);
                    }
                }
                valueChanges.setSingleLine(true);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                valueChanges.setSingleLine(true);
            }
            return true;
        });
        ViewAnimator sparkline = (ViewAnimator) view.findViewById(R.id.summary_sparkline);

        return new SummarySecondChildViewHolder(view, fieldName, fieldValue, valueChanges, sparkline);
    }

    @Override
    public void onBindViewHolder(SummarySecondChildViewHolder summarySecondChildViewHolder, int i) {
        SummaryItem currentSummaryItem = null;

        if (this.data != null && i >= 0 && i < this.data.size()) {
            currentSummaryItem = this.data.get(i);
        }

        if (currentSummaryItem != null) {
            summarySecondChildViewHolder.fieldName.setText(currentSummaryItem.getFieldName());
            int initialColor = ColorUtils.pickColor(currentSummaryItem.getFieldName());
            int fieldNameColor = ColorUtils.manipulateColor(initialColor, 0.8f);
            summarySecondChildViewHolder.fieldName.setBackgroundColor(fieldNameColor);

            // Null or empty values display as "--".
            String fieldVlue = currentSummaryItem.getFieldValue() != null && currentSummaryItem.getFieldValue().length() > 0 ?
                    currentSummaryItem.getFieldValue() : "--";
            summarySecondChildViewHolder.fieldValue.setText(fieldVlue);
            // The value, changes and sparkline areas share one grey-derived background.
            int fieldValueColor = ColorUtils.manipulateColor(Color.GRAY, 0.7f);
            summarySecondChildViewHolder.fieldValue.setBackgroundColor(fieldValueColor);
            summarySecondChildViewHolder.valueChanges.setBackgroundColor(fieldValueColor);
            summarySecondChildViewHolder.sparkline.setBackgroundColor(fieldValueColor);
            // A line needs more than one x key and more than one value.
            boolean showSparkline = this.data.get(i).getSparklineData() != null &&
                    this.data.get(i).getSparklineData().getXYValues() != null &&
                    this.data.get(i).getSparklineData().getXYValues().keySet().size() > 1 &&
                    this.data.get(i).getSparklineData().getXYValues().values().size() > 1;

            // The sparkline is shown only if at least one value is present
            if (showSparkline) {
                boolean hasValue = false;
                // Example: two points whose y values are both null fail this scan and hide the
                // chart.
                for (Number dataValue : this.data.get(i).getSparklineData().getYValues()) {
                    if (dataValue != null) {
                        hasValue = true;
                        break;
                    }
                }
                showSparkline = hasValue;
            }

            // The in and out animations restart each other from onAnimationEnd. Removing the
            // listener before clearing stops a loop left from a previous binding from starting
            // again on this recycled view.
            Animation runningAnimation = summarySecondChildViewHolder.valueChanges.getAnimation();
            if (runningAnimation != null) {
                runningAnimation.setAnimationListener(null);
            }
            summarySecondChildViewHolder.valueChanges.clearAnimation();

            if (showSparkline) {
                summarySecondChildViewHolder.sparkline.setVisibility(View.VISIBLE);
                // Restores the size saved at creation, undoing 28 sp from an earlier binding that
                // had no sparkline.
                summarySecondChildViewHolder.fieldValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) summarySecondChildViewHolder.fieldValue.getTag(R.id.field_value));
                if (summarySecondChildViewHolder.fieldValue.getLayoutParams() != null) {
                    summarySecondChildViewHolder.fieldValue.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // Drops any chart from a previous binding before adding the new one; a null chart
                // leaves the area empty.
                summarySecondChildViewHolder.sparkline.removeAllViews();
                SummaryLineChart summaryChart = new SummaryLineChart(fragmentDashboard.getContext(), this.data.get(i).getSparklineData(), fragmentDashboard.getUserSettings());
                AndroidChart androidChart = summaryChart.createChart(fragmentDashboard.getServiceVersion());
                if (androidChart != null) {
                    summarySecondChildViewHolder.sparkline.addView(androidChart);
                }

                // The difference string's colour follows its arrow: up is green, down is red,
                // anything else is white. A null difference adds no entry.
                String change = summaryChart.getSparklineData().getValueDifferenceStr();
                List<Pair<String, Integer>> valuesList = new LinkedList<>();
                if (change != null) {
                    if (change.contains("▲"))
                        valuesList.add(new Pair<>(change, fragmentDashboard.getResources().getColor(R.color.green)));
                    else if (change.contains("▼"))
                        valuesList.add(new Pair<>(change, fragmentDashboard.getResources().getColor(R.color.red)));
                    else
                        valuesList.add(new Pair<>(change, fragmentDashboard.getResources().getColor(R.color.white)));
                }

                final TextView finalValueChanges = summarySecondChildViewHolder.valueChanges;

                // With cycling data enabled (a null setting counts as off), max, min and average
                // entries follow the change. Each is prefixed by its label and skipped when null.
                if (fragmentDashboard.getUserSettings().getShowCyclingData() != null && fragmentDashboard.getUserSettings().getShowCyclingData()) {
                    String maxStr = summaryChart.getSparklineData().getMaxValueStr();
                    if (maxStr != null)
                        valuesList.add(new Pair<>(fragmentDashboard.getResources().getString(R.string.summary_max) + maxStr, fragmentDashboard.getResources().getColor(R.color.white)));

                    String minStr = summaryChart.getSparklineData().getMinValueStr();
                    if (minStr != null)
                        valuesList.add(new Pair<>(fragmentDashboard.getResources().getString(R.string.summary_min) + minStr, fragmentDashboard.getResources().getColor(R.color.white)));

                    String averageStr = summaryChart.getSparklineData().getAverageValueStr();
                    if (averageStr != null)
                        valuesList.add(new Pair<>(fragmentDashboard.getResources().getString(R.string.summary_avg) + averageStr, fragmentDashboard.getResources().getColor(R.color.white)));
                }

                // Shared by both animation listeners; it carries the cycle's current position
                // across restarts.
                ListIterator<Pair<String, Integer>> it = valuesList.listIterator();
                // Both animations keep alpha at 1, so they act only as timers: in holds each value
                // for 3000 ms, and out adds a 100 ms gap.
                Animation in = new AlphaAnimation(1.0f, 1);
                in.setDuration(3000);

                Animation out = new AlphaAnimation(1.0f, 1);
                out.setDuration(100);

                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        // Each start of in shows the next entry, and after the last one the
                        // iterator is rewound to the first. Example with change, max and min:
                        // change, max, min, change, and so on, each for 3 s.
                        if (it.hasNext()) {
                            Pair<String, Integer> tuple = it.next();
                            finalValueChanges.setText(tuple.first);
                            finalValueChanges.setTextColor(tuple.second);

                        } else {
                            while (it.hasPrevious()) {
                                it.previous();
                            }

                            Pair<String, Integer> tuple = it.next();
                            finalValueChanges.setText(tuple.first);
                            finalValueChanges.setTextColor(tuple.second);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalValueChanges.startAnimation(out);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // When the out animation ends, the in animation starts again and switches the text
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalValueChanges.startAnimation(in);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // Several values are cycled through, a single value is shown as is
                if (valuesList.size() > 1) {
                    // Starting with out means the first in shows the first entry after 100 ms.
                    // With no entries at all, the text is left as it was.
                    summarySecondChildViewHolder.valueChanges.startAnimation(out);
                } else if (valuesList.size() == 1) {
                    summarySecondChildViewHolder.valueChanges.setText(valuesList.get(0).first);
                    summarySecondChildViewHolder.valueChanges.setTextColor(valuesList.get(0).second);
                }
            } else {
                // Without a sparkline, the value takes a fixed height from resources, one line and
                // 28 sp, since setTextSize defaults to scaled pixels.
                summarySecondChildViewHolder.sparkline.setVisibility(View.GONE);
                if (summarySecondChildViewHolder.fieldValue.getLayoutParams() != null) {
                    summarySecondChildViewHolder.fieldValue.getLayoutParams().height = fragmentDashboard.getResources().getDimensionPixelSize(R.dimen.text_view_height);
                }
                summarySecondChildViewHolder.fieldValue.setMaxLines(1);
                summarySecondChildViewHolder.fieldValue.setTextSize(28);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }
}
