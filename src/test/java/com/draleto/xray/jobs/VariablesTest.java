package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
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

    /**
     * Cancelling the Servers dashboard's variables dialog leaves its only viewlet with the variable
     * unset: the viewlet's name and the warning stand between the previous button and the
     * screen's end, where the next button (gone, as there is one viewlet) would be.
     */
    @Test
    public void cancellingTheVariablesShowsTheNameAndWarningBesideThePreviousButton() {
        openServersWithTheVariableUnset();

        TextView name = (TextView) views(R.id.text_viewlet_name).get(0);
        assertEquals("04 Events per server", name.getText().toString());
        View previous = views(R.id.viewlet_previous).get(0);
        View warning = views(R.id.icon_viewlet_warning).get(0);
        View bar = (View) warning.getParent();
        assertTrue(name.getWidth() > 0);
        assertTrue(previous.getRight() <= name.getLeft() && name.getRight() <= warning.getLeft());
        assertEquals(bar.getWidth() - bar.getPaddingEnd(), warning.getRight());
    }

    /**
     * When the field values for a variable cannot be had and that call ends last, the Overview
     * dashboard still shows its summary's count and its viewlets.
     */
    @Test
    public void aFailedFieldValuesCallStillShowsTheDashboard() {
        server.cutOff("fieldValues");
        openRepository("shared$global&&global");
        idleUntil("variables dialog", () -> ShadowDialog.getLatestDialog() instanceof EditVariablesDialog);
        idleUntilLoaded();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        idle();
        String count = String.valueOf(card("12 Events count"));
        assertTrue(count, count.startsWith("Events Count="));
        next();
        assertEquals(List.of("03 Events per day"), texts(R.id.text_viewlet_name));
    }

    /** Back from the background, the Servers dashboard still reloads its viewlet with a variable applied. */
    @Test
    public void aVariableAppliedAfterTheAppComesBackReloadsTheViewlet() {
        openServersWithTheVariableUnset();
        controller.pause().stop();
        idle();
        controller.restart().resume();                      // restart() also starts the activity
        idleUntilLoaded();

        menu(R.id.menu_item_modify_variables);
        EditVariablesDialog dialog = (EditVariablesDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_variable_value)).setText("web01");
        dialog.findViewById(R.id.button_apply).performClick();
        assertEquals(1, hotSpots(chart(), IndexedChartElementEntity.class).size());
    }

    /** Opens the Servers dashboard and cancels its variables dialog, once loading has ended. */
    private void openServersWithTheVariableUnset() {
        openDashboard("Servers");
        idleUntil("variables dialog", () -> ShadowDialog.getLatestDialog() instanceof EditVariablesDialog);
        idleUntilLoaded();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
        idleUntilLoaded();
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i).toString());
        return out;
    }
}
