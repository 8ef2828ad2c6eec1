/*
 * Supplies the TableView library with views for cells and column headers built from the models
 * TableViewlet prepares, while row headers and the corner are empty views. Cells show an optional
 * icon and the display text from each cell's Pair of raw value and text. Column headers show the
 * label from their Pair. Every item kind uses the single view type 0, so recycled holders are
 * reused at any position.
 */
package com.draleto.xray.viewlets.table;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.draleto.xray.R;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.utils.ImageUtils;

public class TableViewletViewAdapter extends
        AbstractTableAdapter<TableViewletColumnHeader, TableViewletRowHeader, TableViewletCell> {

    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_viewlet_cell_layout,
                parent, false);
        return new TableViewletCellViewHolder(layout);
    }

    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, TableViewletCell cellItemModel,
                                     int columnPosition, int rowPosition) {
        // The cast holds because onCreateCellViewHolder only creates this holder type.
        TableViewletCellViewHolder cellViewHolder = (TableViewletCellViewHolder) holder;
        // Bind cell data
        if (cellItemModel.getData() instanceof  Pair<?, ?>) {
            // Only EnumData values get an icon, looked up by their field type and name. Every
            // branch sets the icon's visibility because a recycled holder may still show a
            // previous cell's icon.
            if (((Pair<?, ?>) cellItemModel.getData()).first instanceof EnumData) {
                EnumData enumData = (EnumData) ((Pair<?, ?>) cellItemModel.getData()).first;
                Bitmap bitmap = ImageUtils.getImage(FieldType.getType(enumData.getType()), enumData.getName());
                if (bitmap != null) {
                    cellViewHolder.cell_imageview.setVisibility(View.VISIBLE);
                    cellViewHolder.cell_imageview.setImageBitmap(bitmap);
                } else {
                    cellViewHolder.cell_imageview.setVisibility(View.GONE);
                }
            } else {
                cellViewHolder.cell_imageview.setVisibility(View.GONE);
            }
            // The second element is the text TableViewlet produced with parseLabel, not the raw
            // value.
            cellViewHolder.cell_textview.setText(((Pair<?, String>) cellItemModel.getData()).second);
        }

        // It is a necessary to remeasure itself.
        cellViewHolder.cell_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Resetting the width to WRAP_CONTENT lets a reused holder size itself to the new text
        // instead of keeping an earlier cell's width.
        cellViewHolder.cell_textview.requestLayout();
    }

    @Override
    public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.table_viewlet_column_header_layout,
                parent, false);
        return new TableViewletColumnHeaderViewHolder(layout, getTableView());
    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, TableViewletColumnHeader columnHeaderItemModel, int columnPosition) {
        TableViewletColumnHeaderViewHolder columnHeaderViewHolder = (TableViewletColumnHeaderViewHolder) holder;

        // Bind column data
        if (columnHeaderItemModel.getData() != null) {
            // The label, the second element of the header Pair, is shown; the first element holds
            // the raw header.
            columnHeaderViewHolder.column_header_textview.setText(columnHeaderItemModel.getData().second);
        }

        // It is a necessary to remeasure itself.
        columnHeaderViewHolder.column_header_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        columnHeaderViewHolder.column_header_textview.requestLayout();
    }

    @Override
    public int getCellItemViewType(int position) {
        // With a single view type, every cell is created by onCreateCellViewHolder from the same
        // layout.
        return 0;
    }

    @Override
    public int getColumnHeaderItemViewType(int position) {
        return 0;
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {
        // Row headers are bare Views with nothing to bind, matching the zero row header width set
        // in TableViewlet.
        View view = new View(parent.getContext());
        return new TableViewletRowHeaderViewHolder(view);
    }

    /**
     * Nothing is bound because the row header view has no content.
     */
    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, TableViewletRowHeader rowHeaderItemModel, int rowPosition) {

    }

    @Override
    public View onCreateCornerView(ViewGroup parent) {
        // The corner is an empty view, since there is no row header column for it to head.
        View view = new View(parent.getContext());
        return view;
    }

    @Override
    public int getRowHeaderItemViewType(int position) {
        return 0;
    }


    /**
     * Its three views are looked up once per inflated cell layout and reused on each bind; the
     * listener reads cell_textview to build its snackbar.
     */
    class TableViewletCellViewHolder extends AbstractViewHolder {
        final LinearLayout cell_container;
        final ImageView cell_imageview;
        final TextView cell_textview;

        public TableViewletCellViewHolder(View itemView) {
            super(itemView);
            cell_container = (LinearLayout) itemView.findViewById(R.id.cell_container);
            cell_imageview = (ImageView) itemView.findViewById(R.id.cell_icon);
            cell_textview = (TextView) itemView.findViewById(R.id.cell_data);
        }
    }

    class TableViewletRowHeaderViewHolder extends AbstractViewHolder {

        public TableViewletRowHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
