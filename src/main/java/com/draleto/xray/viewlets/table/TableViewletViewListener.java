/*
 * Handles touch events on a table viewlet: tapping a cell shows its text in an indefinite
 * snackbar, and long-pressing a column header opens the sort popup. The snackbar is stored on the
 * TableViewlet so that a later tap on a cell with no text can dismiss it. All other gestures are
 * ignored.
 */
package com.draleto.xray.viewlets.table;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.ITableView;
import com.evrencoskun.tableview.listener.ITableViewListener;
import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.fragments.FragmentDashboard;
import com.draleto.xray.views.CustomSnackbar;

public class TableViewletViewListener implements ITableViewListener {

    private ITableView tableView;
    private TableViewlet tableViewlet;
    private FragmentDashboard.IDelegate delegate;

    public TableViewletViewListener(ITableView tableView, TableViewlet tableViewlet, FragmentDashboard.IDelegate delegate) {
        this.tableView = tableView;
        this.tableViewlet = tableViewlet;
        this.delegate = delegate;
    }

    @Override
    public void onCellClicked(RecyclerView.ViewHolder cellView, int columnPosition, int rowPosition) {
        // Reads the text already bound to the cell view rather than the model, so this is the
        // parsed display text.
        String message = ((TableViewletViewAdapter.TableViewletCellViewHolder) cellView).cell_textview.getText().toString();
        if (message.length() > 0) {
            // The snackbar is indefinite, so it stays until a tap on an empty cell dismisses it;
            // the table's context must be an Activity for the cast to succeed.
            CustomSnackbar snackbar = CustomSnackbar.make((ViewGroup) ((Activity)tableView.getContext()).findViewById(android.R.id.content), Snackbar.LENGTH_INDEFINITE);
            snackbar.setText(message);
            // Stored before showing so that the else branch below can find and dismiss it on a
            // later tap.
            tableViewlet.setSnackbar(snackbar);
            snackbar.show();
        } else {
            // For empty text, the last stored snackbar, if any, is dismissed.
            CustomSnackbar snackbar = tableViewlet.getSnackbar();
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }

    @Override
    public void onCellDoubleClicked(RecyclerView.ViewHolder cellView, int columnPosition, int rowPosition) {

    }

    @Override
    public void onCellLongPressed(RecyclerView.ViewHolder cellView, int columnPosition, int rowPosition) {

    }

    @Override
    public void onColumnHeaderClicked(RecyclerView.ViewHolder columnHeaderView, int columnPosition) {

    }

    @Override
    public void onColumnHeaderDoubleClicked(RecyclerView.ViewHolder columnHeaderView, int columnPosition) {

    }

    @Override
    public void onColumnHeaderLongPressed(RecyclerView.ViewHolder headerView, int columnPosition) {
        // Only the table's own header holder type can back the popup, which reads the holder's
        // adapter position to pick the column.
        if (headerView instanceof TableViewletColumnHeaderViewHolder) {
            ColumnHeaderLongPressPopup popup = new ColumnHeaderLongPressPopup((TableViewletColumnHeaderViewHolder) headerView, tableView, tableViewlet, delegate);
            // show the popup menu.
            popup.show();
        }
    }

    @Override
    public void onRowHeaderClicked(RecyclerView.ViewHolder rowHeaderView, int rowPosition) {

    }

    @Override
    public void onRowHeaderDoubleClicked(RecyclerView.ViewHolder rowHeaderView, int rowPosition) {

    }

    @Override
    public void onRowHeaderLongPressed(RecyclerView.ViewHolder headerView, int rowPosition) {

    }
}
