/*
 * An ExpandableListView that measures itself against fixed upper bounds instead of the size its
 * parent offers.
 */
package com.draleto.xray.views;

import android.content.Context;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {

    public CustomExpandableListView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignore the given specs and measure with fixed upper bounds
        int expandSpec = MeasureSpec.makeMeasureSpec(960, MeasureSpec.AT_MOST);
        // Both specs are AT_MOST, so the list can be smaller than these bounds but never larger.
        super.onMeasure(expandSpec, MeasureSpec.makeMeasureSpec(100000, MeasureSpec.AT_MOST));
    }
}
