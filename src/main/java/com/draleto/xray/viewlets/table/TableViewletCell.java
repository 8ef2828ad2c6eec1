package com.draleto.xray.viewlets.table;

import androidx.core.util.Pair;

import com.evrencoskun.tableview.sort.ISortableModel;

/**
 * Cell model holding the raw value and its display text as a pair.
 */
public class TableViewletCell implements ISortableModel {
    private String mId;
    private Object mData;

    public TableViewletCell(String id, Pair<Object, String> data) {
        mId = id;
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public String getId() {
        return mId;
    }

    /**
     * Numbers and strings sort by their value; any other value sorts by its display text.
     */
    @Override
    public Object getContent() {
        Pair<?, ?> pair = (Pair<?, ?>) mData;
        return pair.first instanceof Number || pair.first instanceof String ? pair.first : pair.second;
    }
}
