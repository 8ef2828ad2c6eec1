/*
 * Builds the table view for a dashboard viewlet from its ViewletData, or a centered message
 * TextView when the data cannot be shown. createViewlet turns headers and labels into column
 * headers, and turns each row into a row header and a list of cells holding both the raw value and
 * its display text. It then wires TableViewletViewAdapter and TableViewletViewListener and
 * reapplies any saved SortField. Context, data, the warning icon and sortField are inherited
 * fields shared with the popup and listener, which write the sort field and snackbar back.
 */
package com.draleto.xray.viewlets.table;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.util.Pair;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.sort.SortState;
import com.draleto.xray.R;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.fragments.FragmentDashboard;
import com.draleto.xray.viewlets.PaginatorViewlet;

import java.util.ArrayList;
import java.util.List;

public class TableViewlet extends PaginatorViewlet {
    private FragmentDashboard.IDelegate delegate;

    public TableViewlet(Context context,
                        ViewletData viewletData,
                        UserSettings userSettings,
                        ImageView imageWarning,
                        FragmentDashboard.IDelegate delegate) {
        this.context = context;
        this.viewletData = viewletData;
        this.userSettings = userSettings;
        this.imageWarning = imageWarning;
        this.delegate = delegate;
    }


    @Override
    public String getViewletViewsCounterText(int... cursorData) {
        // Needs at least three values, which fill the counter string's three placeholders in
        // order; fewer values or a null context give an empty string.
        if (context != null && cursorData.length >= 3) {
            return context.getString(R.string.table_views_counter, cursorData[0], cursorData[1], cursorData[2]);
        }
        return "";
    }

    public TextView createEmptyViewlet() {
        TextView table = new TextView(context);
        // Defaults to the cannot-render message, and only a non-null but empty row list switches
        // it to the no-data message. Missing data or a wrong viewlet type therefore keep the
        // default.
        table.setText(context.getResources().getString(R.string.error_table_cannot_render));
        if (viewletData != null && viewletData.getRows() != null && viewletData.getRows().size() < 1) {
            table.setText(context.getResources().getString(R.string.error_table_no_data));
        }
        table.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return table;
    }

    @Override
    public View createViewlet(String type) {
        if (context == null) {
            return null;
        }
        // The warning icon is shown with a tooltip when the viewlet's variables have no values and
        // hidden otherwise. This runs before the data check, so it updates even when the empty
        // placeholder is returned.
        if (viewletData != null && imageWarning != null) {
            if (!viewletData.variableValuesSet(null)) {
                TooltipCompat.setTooltipText(imageWarning, context.getString(R.string.variables_not_set));
                imageWarning.setVisibility(View.VISIBLE);
            } else {
                imageWarning.setVisibility(View.GONE);
            }
        }
        if (!isSufficientData(type)) {
            return createEmptyViewlet();
        }
        // The activity's content view is passed only for layout parameters and the view is not
        // attached; the context must be an Activity or the cast fails.
        TableView tableView = (TableView) LayoutInflater.from(context).inflate(R.layout.table_viewlet, (ViewGroup) ((Activity) context).findViewById(android.R.id.content), false);


        List<TableViewletRowHeader> rowHeaderList = new ArrayList<>();
        List<TableViewletColumnHeader> headerList = new ArrayList<>();

        List<List<TableViewletCell>> cellList = new ArrayList<>();

        List rows = viewletData.getRows();
        List headers = viewletData.getHeaders();
        List labels = viewletData.getLabels();
        List<String> columnTypes = viewletData.getTypes();

        // Each NUMBER_OF label in the list is replaced by the item-type-specific text, so column
        // headers show that text instead.
        for (String label : (List<String>) labels) {
            if (label.equals(FieldType.NUMBER_OF.getLabel())) {
                labels.set(labels.indexOf(label), FieldType.formatNumberOfStr(viewletData.getItemType()));
            }
        }

        // Each column header pairs the header at index i with the label at i. The label, as the
        // second element, is what the adapter shows, so labels must be at least as long as
        // headers.
        for (int i = 0; i < headers.size(); i++) {
            headerList.add(new TableViewletColumnHeader(new Pair<>((String) headers.get(i), (String) labels.get(i))));
        }

        for (List row : (List<List>) rows) {
            // Read before the row is added, so rows are numbered 0, 1, 2 in order; with modelName
            // this gives cell ids such as "2-3" for row 2, column 3.
            int rowIndex = cellList.size();
            String modelName = rowIndex + "-";
            rowHeaderList.add(new TableViewletRowHeader(rowIndex));

            List<TableViewletCell> list = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                // Each row needs at least as many entries as there are headers; any extra entries
                // are ignored.
                Object content = row.get(i);
                String text = parseLabel(row.get(i), columnTypes.get(i));

                // The raw value comes first so the adapter can draw an icon for EnumData, and the
                // parsed text comes second.
                Pair<Object, String> data = new Pair<>(content, text);
                String id = modelName + i;
                list.add(new TableViewletCell(id, data));
            }

            cellList.add(list);
        }

        TableViewletViewAdapter tableAdapter = new TableViewletViewAdapter();

        tableView.setAdapter(tableAdapter);
        tableView.setTableViewListener(new TableViewletViewListener(tableView, TableViewlet.this, delegate));
        // Restores the sort chosen in ColumnHeaderLongPressPopup by finding the stored field name
        // among the column names; a null descending flag counts as ascending.
        if (sortField != null) {
            tableView.sortColumn(
                    viewletData.getNames().indexOf(sortField.getField()),
                    sortField.getDescending() != null && sortField.getDescending() ? SortState.DESCENDING : SortState.ASCENDING);
        }

        // The row header column gets zero width, matching the adapter's empty row header views.
        tableView.setRowHeaderWidth(0);

        tableAdapter.setAllItems(headerList, rowHeaderList, cellList);

        return tableView;
    }

    @Override
    public boolean isSufficientData(String type) {
        // The type argument is not consulted; a table needs non-empty rows, headers, an id, a name
        // and the TABLE viewlet type.
        return  viewletData != null
                && viewletData.getRows() != null
                && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType().equals(ViewletType.TABLE);
    }
}
