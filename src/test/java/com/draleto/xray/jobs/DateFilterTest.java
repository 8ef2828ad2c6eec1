package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draleto.xray.R;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

public class DateFilterTest extends InteractHarness {

    private static final String COUNT = "12 Events count";

    /**
     * Each kind of date filter reloads the dashboard with it, and the server's count follows: 90
     * events in the latest month, none or one today (the newest is 22 hours old), 3 in the latest 2
     * days, 2 from 48 to 25 hours ago.
     */
    @Test
    public void dateFilterReloadsTheDashboardWithTheServersAnswerForIt() throws Exception {
        openSummaries();
        menu(R.id.menu_item_date_filter);
        select(R.id.spinner_date_filter_type, "Predefined");
        select(R.id.spinner_predefined_date_filter, "Today");
        JsonNode todayRows = serverData("v12", "Today", null).get("rows");
        String today = todayRows.size() == 0 ? "none" : "Events Count=" + todayRows.get(0).get("NumberOf").asInt();
        assertTrue(today, today.equals("none") || today.equals("Events Count=1"));
        idleUntil("today's count", () -> today.equals(card(COUNT)));

        select(R.id.spinner_date_filter_type, "Custom");
        select(R.id.spinner_limit, "Latest");
        ((TextView) views(R.id.edit_date_filter_value).get(0)).setText("2");
        select(R.id.spinner_units, "Day");
        // Each pick may reload with the filter so far; the whole filter's count comes last.
        idleUntil("the custom filter's count", () -> "Events Count=3".equals(card(COUNT)));

        select(R.id.spinner_date_filter_type, "Date range");
        pick(R.id.button_from, -48);
        pick(R.id.button_to, -25);
        idleUntil("the range's count", () -> "Events Count=2".equals(card(COUNT)));
    }

    /** With "Every 15 seconds" chosen, the dashboard reloads when 15 s have passed, not before. */
    @Test
    public void autoRefreshReloadsOnItsPeriod() {
        openSummaries();
        menu(R.id.menu_item_auto_refresh);
        long picked = SystemClock.uptimeMillis();
        select(R.id.spinner_auto_refresh_type, "Every 15 seconds");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("Events Count=90", card(COUNT));
        // Task by task up to 16 s after the pick: the refresh task itself shows the card loading
        // again, before any answer of the server can be handled, so each task is checked.
        boolean reloading = false;
        while (!reloading && SystemClock.uptimeMillis() < picked + 16000) {
            if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() == 0) idle();
            else shadowOf(Looper.getMainLooper()).runOneTask();
            reloading = card(COUNT) == null;
        }
        assertTrue(reloading);
        idleUntil("the reloaded count", () -> "Events Count=90".equals(card(COUNT)));
    }

    /** Pulling the summaries down reloads them. */
    @Test
    public void pullToRefreshReloads() {
        openSummaries();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) views(R.id.swipe_summaries_refresh).get(0);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertNotEquals("Events Count=90", card(COUNT));
        idleUntil("the reloaded count", () -> "Events Count=90".equals(card(COUNT)));
        assertTrue(!swipe.isRefreshing());
    }

    /** Typing in the search box keeps only the summary cards whose viewlet name holds the text. */
    @Test
    public void searchFiltersSummaryCards() {
        openSummaries();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_item_search).getActionView();
        search.setQuery("COUNT", false);
        idleUntil("filtered cards", () -> texts(R.id.viewlet_name).equals(List.of(COUNT)));
        search.setQuery("", false);
        idleUntil("all cards", () -> texts(R.id.viewlet_name).equals(List.of("01 Events by severity", COUNT)));
    }

    /**
     * Shows the summaries and lets every job end: a late sparkline answer sets the dashboard's state
     * again, which selects the saved auto-refresh frequency and so undoes a pick not yet handled.
     */
    private void openSummaries() {
        openDashboard("Operations");
        idleUntil("summaries", () -> "Events Count=90".equals(card(COUNT)));
        idleUntilLoaded();
    }

    private void select(int spinner, String label) {
        Spinner s = (Spinner) views(spinner).get(0);
        for (int i = 0; i < s.getAdapter().getCount(); i++)
            if (s.getAdapter().getItem(i).toString().equals(label)) s.setSelection(i);
        for (int i = 0; i < 5; i++) idle();
    }

    /** Picks the time `hours` from now in the date and time dialogs that the button opens. */
    private void pick(int button, int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        views(button).get(0).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
