package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.draleto.xray.R;
import com.draleto.xray.views.EditVariablesDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.AndroidChart;

public class VariablesTest extends InteractHarness {

    /**
     * The Servers dashboard's viewlet has an unset variable, so its dialog opens and offers the
     * server names that the server holds; applying web01 reloads the column chart with web01's
     * column alone, and the menu's variables item opens the dialog again with that value.
     */
    @Test
    public void applyingAVariableValueReloadsTheViewletWithIt() {
        openDashboard("Servers");
        idleUntil("variables dialog", () -> ShadowDialog.getLatestDialog() instanceof EditVariablesDialog);
        EditVariablesDialog dialog = (EditVariablesDialog) ShadowDialog.getLatestDialog();
        assertEquals("server", ((TextView) dialog.findViewById(R.id.variable_name)).getText().toString());
        MultiAutoCompleteTextView value = dialog.findViewById(R.id.edit_variable_value);
        idleUntil("offered values", () -> value.getAdapter() != null && value.getAdapter().getCount() > 0);
        assertEquals(List.of("cache01", "db01", "web01", "web02"), items(value.getAdapter()));

        value.setText("web01");
        dialog.findViewById(R.id.button_apply).performClick();
        AndroidChart chart = chart();
        List<Object> columns = hotSpots(chart, IndexedChartElementEntity.class);
        assertEquals(1, columns.size());
        tap(chart, bounds(chart, columns.get(0)));
        assertEquals("ServerName: web01\nEvents Count: 24", snackbar(R.id.snackbar_text));

        menu(R.id.menu_item_modify_variables);
        EditVariablesDialog again = (EditVariablesDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals("web01", ((TextView) again.findViewById(R.id.edit_variable_value)).getText().toString());
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i).toString());
        return out;
    }
}
