package com.draleto.xray.views.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A spinner adapter over the caller's list, which stays its backing store: changes made to the
 * list show after notifyDataSetChanged. The item layout (a TextView) also serves the drop-down.
 */
public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    public SpinnerArrayAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        setDropDownViewResource(resource);
    }
}
