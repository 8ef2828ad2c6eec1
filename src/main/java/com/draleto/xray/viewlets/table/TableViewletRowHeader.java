/*
 * Wraps the row index that TableViewlet assigns so the table library can sort and identify rows;
 * both the id and the content come from that one value.
 */
package com.draleto.xray.viewlets.table;

import com.evrencoskun.tableview.sort.ISortableModel;

public class TableViewletRowHeader implements ISortableModel {
    private Object mData;

    public TableViewletRowHeader(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public String getId() {
        // For the Integer row index this gives ids such as "0"; null data would throw here.
        return mData.toString();
    }

    @Override
    public Object getContent() {
        return mData;
    }
}
