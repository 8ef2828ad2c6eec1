/*
 * Shows a two-item sort menu when a table column header is long-pressed, hiding whichever
 * direction the column is already sorted in. TableViewletViewListener builds and shows it. A
 * choice asks the dashboard delegate to sort that column, records the column's name and direction
 * on the TableViewlet as its SortField, and remeasures the column width.
 * TableViewlet.createViewlet reapplies that recorded SortField when it rebuilds the table.
 */
package com.draleto.xray.viewlets.table;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.sort.SortState;
import com.draleto.xray.R;
import com.draleto.xray.data.SortField;
import com.draleto.xray.fragments.FragmentDashboard;

public class ColumnHeaderLongPressPopup extends PopupMenu implements PopupMenu.OnMenuItemClickListener {

    /**
     * These are used as menu item ids and also, in changeMenuItemVisibility, as a menu position.
     */
    private static final int DESCENDING = 2;
    private static final int ASCENDING = 1;

    private ITableView tableView;
    private Context mContext;
    private TableViewlet tableViewlet;
    private int mXPosition;
    private TableViewletColumnHeaderViewHolder viewHolder;
    private FragmentDashboard.IDelegate delegate;

    public ColumnHeaderLongPressPopup(TableViewletColumnHeaderViewHolder viewHolder, ITableView tableView, TableViewlet tableViewlet, FragmentDashboard.IDelegate delegate) {
        super(viewHolder.itemView.getContext(), viewHolder.itemView);
        this.viewHolder = viewHolder;
        this.tableView = tableView;
        this.tableViewlet = tableViewlet;
        mContext = viewHolder.itemView.getContext();

        // The adapter position is the column index used for the sort status, the delegate call and
        // the column name lookup.
        mXPosition = this.viewHolder.getBindingAdapterPosition();
        // Replaces the passed holder with the one the column header RecyclerView currently has
        // bound at that same position.
        this.viewHolder = (TableViewletColumnHeaderViewHolder) tableView.getColumnHeaderRecyclerView()
                .findViewHolderForAdapterPosition(mXPosition);
        this.delegate = delegate;

        initialize();
    }

    private void initialize() {
        createMenuItem();
        changeMenuItemVisibility();
        setOnMenuItemClickListener(this);
    }

    private void createMenuItem() {
        // Ascending is added with order 0 and descending with order 1, so menu position 0 is
        // ascending and position 1 is descending.
        getMenu().add(Menu.NONE, ASCENDING, Menu.NONE, mContext.getString(R.string.sort_ascending));
        getMenu().add(Menu.NONE, DESCENDING, 1, mContext.getString(R.string.sort_descending));
    }

    private void changeMenuItemVisibility() {
        // Retrieves the Sorting status of this column.
        SortState sortingStatus = tableView.getSortingStatus(mXPosition);

        // getItem takes a position, not an id, so for a descending column getItem(ASCENDING) means
        // position 1, the descending entry. For an ascending column, position 0 hides the
        // ascending entry, and an unsorted column keeps both.
        if (sortingStatus != SortState.UNSORTED) {
            // Means this column has been sorted.
            if (sortingStatus == SortState.DESCENDING) {
                // So, Disable DESC sorting button.
                getMenu().getItem(ASCENDING).setVisible(false);
            } else if (sortingStatus == SortState.ASCENDING) {
                // So, Disable ASC sorting button.
                getMenu().getItem(0).setVisible(false);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Column names from ViewletData share their index with the table columns; the switch below
        // fills in the direction.
        SortField sortField = new SortField(tableViewlet.getViewletData().getNames().get(mXPosition), null);

        switch (item.getItemId()) {
            case ASCENDING:
                delegate.sortTable(tableViewlet, mXPosition, SortState.ASCENDING);
                sortField.setDescending(false);
                break;

            case DESCENDING:
                delegate.sortTable(tableViewlet, mXPosition, SortState.DESCENDING);
                sortField.setDescending(true);
                break;
        }
        // Stored so that a later createViewlet can restore this sort by looking the name up among
        // the column names again.
        tableViewlet.setSortField(sortField);

        // Recalculate the corresponding column width according to sorted data.
        tableView.remeasureColumnWidth(mXPosition);

        return true;
    }
}
