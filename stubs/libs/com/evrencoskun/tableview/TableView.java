/*
 * Stand-in for the TableView library (com.evrencoskun.tableview), which no package registry
 * serves: written for this app from its callers.
 */
package com.evrencoskun.tableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractSorterViewHolder;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.evrencoskun.tableview.listener.ITableViewListener;
import com.evrencoskun.tableview.sort.ISortableModel;
import com.evrencoskun.tableview.sort.SortState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A table over RecyclerViews. Left: the corner view above a vertical list of row headers. Right,
 * in one horizontal scroller: a horizontal list of column headers above a vertical list of rows,
 * each row a line of cells. Every column is as wide as its widest header or cell, every row as
 * high as its highest cell, so headers and cells line up; the row headers scroll with the rows.
 */
public class TableView extends LinearLayout implements ITableView {

    private final LinearLayout rowHeaderColumn;
    private final FrameLayout cornerContainer;
    private final RecyclerView rowHeaderRecycler;
    private final RecyclerView columnHeaderRecycler;
    private final RecyclerView cellRecycler;
    // Parent that cell views are created in for measuring; rows are LinearLayouts as well.
    private final LinearLayout measureParent;

    private AbstractTableAdapter<Object, Object, Object> adapter;
    private ITableViewListener listener;

    private List<?> columnHeaders = Collections.emptyList();
    private List<?> rowHeaders = Collections.emptyList();
    private List<? extends List<?>> cells = Collections.emptyList();
    // Displayed row position -> index into rowHeaders and cells.
    private final List<Integer> rowOrder = new ArrayList<>();

    private int sortedColumn = -1;
    private SortState sortState = SortState.UNSORTED;

    // Below 0: as wide as the widest row header.
    private int rowHeaderWidth = -1;
    private int measuredRowHeaderWidth;
    private int headerHeight;
    private int[] columnWidths = new int[0];
    // By index into cells.
    private int[] rowHeights = new int[0];
    private boolean syncingScroll;

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        rowHeaderColumn = new LinearLayout(context);
        rowHeaderColumn.setOrientation(VERTICAL);
        cornerContainer = new FrameLayout(context);
        rowHeaderRecycler = createList(context, RecyclerView.VERTICAL);
        rowHeaderColumn.addView(cornerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        rowHeaderColumn.addView(rowHeaderRecycler, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(rowHeaderColumn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        HorizontalScrollView scroller = new HorizontalScrollView(context);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        columnHeaderRecycler = createList(context, RecyclerView.HORIZONTAL);
        cellRecycler = createList(context, RecyclerView.VERTICAL);
        body.addView(columnHeaderRecycler, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        body.addView(cellRecycler, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
        scroller.addView(body, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scroller, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        measureParent = new LinearLayout(context);

        columnHeaderRecycler.setAdapter(new ColumnHeaderAdapter());
        rowHeaderRecycler.setAdapter(new RowHeaderAdapter());
        cellRecycler.setAdapter(new RowAdapter());

        // Rows and row headers have the same heights, so scrolling one by dy keeps them aligned.
        RecyclerView.OnScrollListener sync = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (syncingScroll || dy == 0) {
                    return;
                }
                syncingScroll = true;
                (recyclerView == cellRecycler ? rowHeaderRecycler : cellRecycler).scrollBy(0, dy);
                syncingScroll = false;
            }
        };
        cellRecycler.addOnScrollListener(sync);
        rowHeaderRecycler.addOnScrollListener(sync);
    }

    private static RecyclerView createList(Context context, int orientation) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        return list;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(AbstractTableAdapter<?, ?, ?> tableAdapter) {
        adapter = (AbstractTableAdapter<Object, Object, Object>) tableAdapter;
        adapter.setTableView(this);
        cornerContainer.removeAllViews();
        View corner = adapter.onCreateCornerView(cornerContainer);
        if (corner != null) {
            cornerContainer.addView(corner, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        refresh();
    }

    public void setTableViewListener(ITableViewListener tableViewListener) {
        listener = tableViewListener;
    }

    /** Called by AbstractTableAdapter.setAllItems; the current sort applies to the new rows. */
    public void setAllItems(List<?> columnHeaderItems, List<?> rowHeaderItems, List<? extends List<?>> cellItems) {
        columnHeaders = columnHeaderItems != null ? columnHeaderItems : Collections.emptyList();
        rowHeaders = rowHeaderItems != null ? rowHeaderItems : Collections.emptyList();
        cells = cellItems != null ? cellItems : Collections.<List<?>>emptyList();
        orderRows();
        refresh();
    }

    /**
     * Orders the rows (row headers and cells together) by the content of the column's cells:
     * natural order, reversed for DESCENDING; UNSORTED restores the given order. Only one column
     * is sorted at a time.
     */
    public void sortColumn(int column, SortState state) {
        sortedColumn = column;
        sortState = state;
        orderRows();
        refresh();
    }

    /** Width of the row header column in pixels; 0 hides the row headers. */
    public void setRowHeaderWidth(int width) {
        rowHeaderWidth = width;
        refresh();
    }

    @Override
    public RecyclerView getColumnHeaderRecyclerView() {
        return columnHeaderRecycler;
    }

    @Override
    public SortState getSortingStatus(int column) {
        return column == sortedColumn ? sortState : SortState.UNSORTED;
    }

    @Override
    public void remeasureColumnWidth(int column) {
        // Widths depend on each other only through the row heights, so all are measured again.
        refresh();
    }

    private void orderRows() {
        rowOrder.clear();
        for (int i = 0; i < cells.size(); i++) {
            rowOrder.add(i);
        }
        if (sortState == SortState.UNSORTED || sortedColumn < 0 || sortedColumn >= columnHeaders.size()) {
            return;
        }
        Comparator<Integer> byContent = (a, b) -> compareContent(contentOf(a), contentOf(b));
        // List.sort is stable: equal rows keep their given order.
        rowOrder.sort(sortState == SortState.DESCENDING ? byContent.reversed() : byContent);
    }

    private Object contentOf(int row) {
        Object cell = cells.get(row).get(sortedColumn);
        return cell instanceof ISortableModel ? ((ISortableModel) cell).getContent() : cell;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareContent(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private void refresh() {
        measureAll();
        setSize(rowHeaderColumn, rowHeaderWidth >= 0 ? rowHeaderWidth : measuredRowHeaderWidth,
                LayoutParams.MATCH_PARENT);
        setSize(cornerContainer, LayoutParams.MATCH_PARENT, headerHeight);
        columnHeaderRecycler.getAdapter().notifyDataSetChanged();
        rowHeaderRecycler.getAdapter().notifyDataSetChanged();
        cellRecycler.getAdapter().notifyDataSetChanged();
    }

    /** Binds every header and cell once into spare holders to find column widths and row heights. */
    private void measureAll() {
        int columns = columnHeaders.size();
        columnWidths = new int[columns];
        rowHeights = new int[cells.size()];
        headerHeight = 0;
        measuredRowHeaderWidth = 0;
        if (adapter == null) {
            return;
        }
        SparseArray<AbstractViewHolder> headerHolders = new SparseArray<>();
        SparseArray<AbstractViewHolder> rowHeaderHolders = new SparseArray<>();
        SparseArray<AbstractViewHolder> cellHolders = new SparseArray<>();

        for (int column = 0; column < columns; column++) {
            int type = adapter.getColumnHeaderItemViewType(column);
            AbstractViewHolder holder = headerHolders.get(type);
            if (holder == null) {
                holder = adapter.onCreateColumnHeaderViewHolder(columnHeaderRecycler, type);
                ensureParams(holder.itemView);
                headerHolders.put(type, holder);
            }
            bindColumnHeader(holder, column);
            measure(holder.itemView);
            columnWidths[column] = holder.itemView.getMeasuredWidth();
            headerHeight = Math.max(headerHeight, holder.itemView.getMeasuredHeight());
        }

        for (int position = 0; position < rowOrder.size(); position++) {
            int row = rowOrder.get(position);
            int type = adapter.getRowHeaderItemViewType(position);
            AbstractViewHolder holder = rowHeaderHolders.get(type);
            if (holder == null) {
                holder = adapter.onCreateRowHeaderViewHolder(rowHeaderRecycler, type);
                ensureParams(holder.itemView);
                rowHeaderHolders.put(type, holder);
            }
            bindRowHeader(holder, position);
            measure(holder.itemView);
            measuredRowHeaderWidth = Math.max(measuredRowHeaderWidth, holder.itemView.getMeasuredWidth());
            rowHeights[row] = holder.itemView.getMeasuredHeight();

            for (int column = 0; column < columns; column++) {
                type = adapter.getCellItemViewType(column);
                holder = cellHolders.get(type);
                if (holder == null) {
                    holder = adapter.onCreateCellViewHolder(measureParent, type);
                    ensureParams(holder.itemView);
                    cellHolders.put(type, holder);
                }
                bindCell(holder, column, position);
                measure(holder.itemView);
                columnWidths[column] = Math.max(columnWidths[column], holder.itemView.getMeasuredWidth());
                rowHeights[row] = Math.max(rowHeights[row], holder.itemView.getMeasuredHeight());
            }
        }
    }

    private static void measure(View view) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
    }

    private static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    private void bindColumnHeader(AbstractViewHolder holder, int column) {
        adapter.onBindColumnHeaderViewHolder(holder, columnHeaders.get(column), column);
        if (holder instanceof AbstractSorterViewHolder) {
            ((AbstractSorterViewHolder) holder).onSortingStatusChanged(getSortingStatus(column));
        }
        // Every holder is bound UNSELECTED in this stub, so nothing ever shows as selected, unlike
        // the TableView library, which tracks a selected cell, row or column and marks its holders
        // SELECTED.
        holder.setSelected(AbstractViewHolder.SelectionState.UNSELECTED);
    }

    private void bindRowHeader(AbstractViewHolder holder, int position) {
        adapter.onBindRowHeaderViewHolder(holder, rowHeaders.get(rowOrder.get(position)), position);
        holder.setSelected(AbstractViewHolder.SelectionState.UNSELECTED);
    }

    private void bindCell(AbstractViewHolder holder, int column, int position) {
        adapter.onBindCellViewHolder(holder, cells.get(rowOrder.get(position)).get(column), column, position);
        holder.setSelected(AbstractViewHolder.SelectionState.UNSELECTED);
    }

    /** Views are given sizes through their layout params, so every one needs some. */
    private static void ensureParams(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private class ColumnHeaderAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        @Override
        public int getItemCount() {
            return columnHeaders.size();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getColumnHeaderItemViewType(position);
        }

        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AbstractViewHolder holder = adapter.onCreateColumnHeaderViewHolder(parent, viewType);
            ensureParams(holder.itemView);
            holder.itemView.setOnClickListener(v -> {
                int column = holder.getBindingAdapterPosition();
                if (listener != null && column != RecyclerView.NO_POSITION) {
                    listener.onColumnHeaderClicked(holder, column);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                int column = holder.getBindingAdapterPosition();
                if (listener == null || column == RecyclerView.NO_POSITION) {
                    return false;
                }
                listener.onColumnHeaderLongPressed(holder, column);
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            bindColumnHeader(holder, position);
            setSize(holder.itemView, columnWidths[position], headerHeight);
        }
    }

    private class RowHeaderAdapter extends RecyclerView.Adapter<AbstractViewHolder> {
        @Override
        public int getItemCount() {
            return rowOrder.size();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getRowHeaderItemViewType(position);
        }

        @NonNull
        @Override
        public AbstractViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            AbstractViewHolder holder = adapter.onCreateRowHeaderViewHolder(parent, viewType);
            ensureParams(holder.itemView);
            holder.itemView.setOnClickListener(v -> {
                int row = holder.getBindingAdapterPosition();
                if (listener != null && row != RecyclerView.NO_POSITION) {
                    listener.onRowHeaderClicked(holder, row);
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                int row = holder.getBindingAdapterPosition();
                if (listener == null || row == RecyclerView.NO_POSITION) {
                    return false;
                }
                listener.onRowHeaderLongPressed(holder, row);
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position) {
            bindRowHeader(holder, position);
            setSize(holder.itemView, LayoutParams.MATCH_PARENT, rowHeights[rowOrder.get(position)]);
        }
    }

    /** One line of cells; its cell holders are made by the table adapter, one per column. */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final List<AbstractViewHolder> cellHolders = new ArrayList<>();
        final List<Integer> cellTypes = new ArrayList<>();

        RowHolder(LinearLayout row) {
            super(row);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public int getItemCount() {
            return rowOrder.size();
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(HORIZONTAL);
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return new RowHolder(row);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder rowHolder, int position) {
            LinearLayout row = (LinearLayout) rowHolder.itemView;
            int columns = columnHeaders.size();
            while (rowHolder.cellHolders.size() > columns) {
                int last = rowHolder.cellHolders.size() - 1;
                rowHolder.cellHolders.remove(last);
                rowHolder.cellTypes.remove(last);
                row.removeViewAt(last);
            }
            for (int column = 0; column < columns; column++) {
                int type = adapter.getCellItemViewType(column);
                if (column == rowHolder.cellHolders.size()) {
                    rowHolder.cellHolders.add(createCell(rowHolder, column, type));
                    rowHolder.cellTypes.add(type);
                    row.addView(rowHolder.cellHolders.get(column).itemView);
                } else if (rowHolder.cellTypes.get(column) != type) {
                    row.removeViewAt(column);
                    rowHolder.cellHolders.set(column, createCell(rowHolder, column, type));
                    rowHolder.cellTypes.set(column, type);
                    row.addView(rowHolder.cellHolders.get(column).itemView, column);
                }
                AbstractViewHolder cell = rowHolder.cellHolders.get(column);
                bindCell(cell, column, position);
                setSize(cell.itemView, columnWidths[column], rowHeights[rowOrder.get(position)]);
            }
        }

        private AbstractViewHolder createCell(RowHolder rowHolder, int column, int viewType) {
            LinearLayout row = (LinearLayout) rowHolder.itemView;
            AbstractViewHolder cell = adapter.onCreateCellViewHolder(row, viewType);
            if (cell.itemView.getLayoutParams() == null) {
                cell.itemView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            cell.itemView.setOnClickListener(v -> {
                int position = rowHolder.getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onCellClicked(cell, column, position);
                }
            });
            cell.itemView.setOnLongClickListener(v -> {
                int position = rowHolder.getBindingAdapterPosition();
                if (listener == null || position == RecyclerView.NO_POSITION) {
                    return false;
                }
                listener.onCellLongPressed(cell, column, position);
                return true;
            });
            return cell;
        }
    }
}
