/*
 * Holds the views of one table column header and keeps them in step with the table's selection and
 * sort state. The sort arrow points up for ascending and down for descending, and is hidden
 * otherwise. After that the header re-wraps its width and requests a new layout.
 * TableViewletViewAdapter creates these holders together with the table view.
 */
package com.draleto.xray.viewlets.table;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractSorterViewHolder;
import com.evrencoskun.tableview.sort.SortState;
import com.draleto.xray.R;

class TableViewletColumnHeaderViewHolder extends AbstractSorterViewHolder {
    final LinearLayout column_header_container;
    final TextView column_header_textview;
    final ImageButton column_header_sort_button;
    final ITableView tableView;

    public TableViewletColumnHeaderViewHolder(View itemView, ITableView tableView) {
        super(itemView);
        this.tableView = tableView;
        column_header_container = itemView.findViewById(R.id.column_header_container);
        column_header_textview = itemView.findViewById(R.id.column_header_textView);
        column_header_sort_button = itemView.findViewById(R.id.column_header_sort_imageButton);
    }

    @Override
    public void setSelected(SelectionState p_nSelectionState) {
        super.setSelected(p_nSelectionState);

        // Both branches are empty, so every selection state ends with the same header background
        // and white text set below.
        if (p_nSelectionState == SelectionState.SELECTED) {
        } else if (p_nSelectionState == SelectionState.UNSELECTED) {
        }
        column_header_container.setBackgroundColor(ContextCompat.getColor(column_header_container.getContext(), R.color.table_viewlet_header_background_color));
        column_header_textview.setTextColor(ContextCompat.getColor(column_header_container.getContext(), R.color.white));
    }

    @Override
    public void onSortingStatusChanged(SortState pSortState) {
        super.onSortingStatusChanged(pSortState);

        // It is necessary to remeasure itself.
        column_header_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The container width was just reset to WRAP_CONTENT so the header can shrink or grow
        // around the arrow now shown or hidden. The requestLayout calls that follow remeasure the
        // text, button, container and item view.
        controlSortState(pSortState);
        column_header_textview.requestLayout();
        column_header_sort_button.requestLayout();
        column_header_container.requestLayout();
        itemView.requestLayout();
    }

    /**
     * Any state other than ascending or descending, such as unsorted, removes the button from
     * layout with GONE so that it takes no space.
     */
    private void controlSortState(SortState pSortState) {
        if (pSortState == SortState.ASCENDING) {
            column_header_sort_button.setVisibility(View.VISIBLE);
            column_header_sort_button.setImageResource(R.drawable.ic_up);
        } else if (pSortState == SortState.DESCENDING) {
            column_header_sort_button.setVisibility(View.VISIBLE);
            column_header_sort_button.setImageResource(R.drawable.ic_down);
        } else {
            column_header_sort_button.setVisibility(View.GONE);
        }
    }
}
