/*
 * The adapter keeps a master list of suggestions apart from the list the ArrayAdapter shows. The
 * filter matches against the master list, and publishResults replaces the shown list with the
 * matches. The master list is locked on itself because performFiltering runs on a filter worker
 * thread while addItems may run on another thread.
 */
package com.draleto.xray.views.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for an auto-complete field. An empty text shows every suggestion, any other text
 * the suggestions that start with it, ignoring case. Items added with addItems show from the next
 * filtering.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<String> {

    private final List<String> allItems;

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> matches = new ArrayList<>();
            // A null constraint counts as empty, and every item starts with "". Both sides are
            // lower-cased in the root locale, so "Ab" matches "abc" and "ABD".
            String prefix = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
            synchronized (allItems) {
                for (String item : allItems) {
                    if (item.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Turning off notify-on-change stops clear and addAll from each notifying. The single
            // notifyDataSetChanged call then notifies once and turns notify-on-change back on.
            setNotifyOnChange(false);
            clear();
            addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public CustomAutoCompleteAdapter(Context context, int resource, ArrayList<String> objects) {
        // Both lists are separate copies of the argument, so later changes to the caller's list
        // affect neither of them.
        super(context, resource, new ArrayList<>(objects));
        allItems = new ArrayList<>(objects);
    }

    /**
     * Adds the suggestions not yet held.
     */
    public void addItems(List<String> items) {
        synchronized (allItems) {
            for (String item : items) {
                // contains keeps duplicates out of the master list.
                if (!allItems.contains(item)) {
                    allItems.add(item);
                }
            }
        }
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }
}
