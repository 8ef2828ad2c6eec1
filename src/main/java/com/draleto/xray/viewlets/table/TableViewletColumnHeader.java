package com.draleto.xray.viewlets.table;

import androidx.core.util.Pair;

/**
 * Column header model holding the column's header and its label.
 */
public class TableViewletColumnHeader {
    private Pair<String, String> mData;

    public TableViewletColumnHeader(Pair<String, String> data) {
        mData = data;
    }

    public Pair<String, String> getData() {
        return mData;
    }
}
