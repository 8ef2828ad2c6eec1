/*
 * Checks each viewlet kind on the Operations dashboard against answers fetched directly with
 * serverData for the same viewlet ids: the summary cards, the paged and sortable table, the tree,
 * the raw JSON and the charts. Each test first saves a rows-per-page value through
 * LocalPersistence, then opens the dashboard and waits for the summaries before moving on with
 * next, the viewlet buttons or the tabs. Lookups are scoped by dashboardView and shownViewlet, the
 * current child of the viewlet animator. The helpers texts, find and node walk the view tree
 * recursively, and seriesPixels renders a view into a bitmap to prove that a chart drew coloured
 * series.
 */
package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.draleto.xray.R;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.storage.LocalPersistence;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.tabs.TabLayout;

import lt.selmera.chart.android.AndroidChart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Each viewlet kind of a dashboard shows what the stand-in server computed from its stored rows. */
public class ViewletsTest extends InteractHarness {

    /**
     * Modifiers for serverData that group v12's rows by StartTime with default bucketing and
     * replace set, which gives the points the sparkline should plot.
     */
    private static final String SPARKLINE = "{\"groupBy\":{\"replace\":true,\"fields\":[{\"groupField\":"
            + "{\"field\":\"StartTime\",\"alias\":null},\"bucketed\":{\"unit\":null,\"type\":\"DEFAULT\",\"value\":0}}]}}";

    /** Summary cards: the server's counts, the change and min/max/average texts of the sparkline fetched through metadata. */
    @Test
    public void summaryCardsShowServerValuesAndSparklines() throws Exception {
        // One hundred rows per page, so no viewlet here needs to page.
        openDashboard("Operations", 100);
        idleUntil("summaries", () -> texts(dashboardView(R.id.recycler_view_summaries)).contains("Events Count"));
        List<String> shown = texts(dashboardView(R.id.recycler_view_summaries));
        // A summary lists each name followed by its count, so the text just after a severity's
        // name must equal that row's NumberOf.
        for (JsonNode row : serverData("v01", "Latest Month", null).get("rows")) {
            int at = shown.indexOf(row.get("Severity").get("name").asText());
            assertEquals(row.get("NumberOf").asText(), shown.get(at + 1));
        }
        // The Events Count card's total is the NumberOf of v12's single ungrouped row.
        int total = serverData("v12", "Latest Month", null).get("rows").get(0).get("NumberOf").asInt();
        assertEquals(String.valueOf(total), shown.get(shown.indexOf("Events Count") + 1));

        // The change is the last point minus the first; for points 10, 14, 6, 12 it is 2.
        JsonNode trend = serverData("v12", "Latest Month", SPARKLINE).get("rows");
        List<Integer> ys = new ArrayList<>();
        trend.forEach(r -> ys.add(r.get("NumberOf").asInt()));
        int change = ys.get(ys.size() - 1) - ys.get(0);
        // The value_changes text cycles between the change, max, min and average texts, so
        // distinct non-empty texts are gathered until four have been seen.
        Set<String> cycled = new HashSet<>();
        idleUntil("the change, max, min and average texts", () -> {
            String text = ((TextView) summaryCard("Events Count").findViewById(R.id.value_changes)).getText().toString();
            if (!text.isEmpty()) cycled.add(text);
            return cycled.size() >= 4;
        });
        View card = summaryCard("Events Count");
        // A rise reads "▲ +n", a fall reads "▼ " followed by the negative number (for -3, "▼ -3"),
        // and no change reads "0 (0%)"; only the start is matched, since more text may follow.
        String arrow = change > 0 ? "\u25B2 +" + change : change < 0 ? "\u25BC " + change : "0 (0%)";
        assertTrue(cycled + " has " + arrow, cycled.stream().anyMatch(t -> t.startsWith(arrow)));
        // The max and min texts are the label string with the number appended directly, so they
        // must match exactly; only the average's prefix is checked.
        assertTrue(cycled.contains(activity.getString(R.string.summary_max) + ys.stream().max(Integer::compare).get()));
        assertTrue(cycled.contains(activity.getString(R.string.summary_min) + ys.stream().min(Integer::compare).get()));
        assertTrue(cycled.stream().anyMatch(t -> t.startsWith(activity.getString(R.string.summary_avg))));

        ViewAnimator sparkline = card.findViewById(R.id.summary_sparkline);
        assertEquals(View.VISIBLE, sparkline.getVisibility());
        // The sparkline's first child must draw at least one opaque saturated pixel.
        assertTrue(seriesPixels(sparkline.getChildAt(0)) > 0);
    }

    /**
     * Table: no page bar while the summaries show; rows of the server's pages through the
     * paginator, and a header's sort popup sorts on the server.
     */
    @Test
    public void tablePagesAndSortsOnTheServer() throws Exception {
        // Twenty-five rows per page, so the table spreads over four pages.
        openDashboard("Operations", 25);
        idleUntil("summaries", () -> texts(dashboardView(R.id.recycler_view_summaries)).contains("Events Count"));
        idleUntilLoaded();
        // The page bar stays hidden while the summaries viewlet is shown.
        assertEquals(View.GONE, dashboardView(R.id.viewlet_paginator).getVisibility());
        dashboardView(R.id.viewlet_next).performClick();
        idleUntil("table rows", () -> !eventIds().isEmpty());
        assertEquals("02 Events", ((TextView) dashboardView(R.id.text_viewlet_name)).getText().toString());
        assertEquals("4", ((TextView) dashboardView(R.id.pages_count)).getText().toString());
        // Page one is rows 1 to 25 on the server; the table may lay out fewer rows than it holds,
        // so only a prefix is compared.
        assertShownPrefixOf(serverIds("{\"range\":{\"startRow\":1,\"rowCount\":25}}"));

        dashboardView(R.id.next_page).performClick();
        // The first id must match row 26, so the wait doesn't end while page one's rows are still
        // shown under the new page number; the unchecked variant is used because the lambda can't
        // throw checked exceptions.
        idleUntil("page 2", () -> ((TextView) dashboardView(R.id.current_page)).getText().toString().equals("2") && !eventIds().isEmpty()
                && eventIds().get(0).equals(serverIdsUnchecked("{\"range\":{\"startRow\":26,\"rowCount\":25}}").get(0)));
        assertShownPrefixOf(serverIds("{\"range\":{\"startRow\":26,\"rowCount\":25}}"));

        // A long press on the first column's header opens the sort popup.
        RecyclerView headers = ((com.evrencoskun.tableview.TableView) shownViewlet()).getColumnHeaderRecyclerView();
        assertTrue(headers.getChildAt(0).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.sort_ascending), popup.getMenu().getItem(0).getTitle().toString());
        // The popup's listener is called through its shadow with the first item, which is sort
        // ascending.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // Sorting ascending on the first column puts e-001 first and resets the table to page one.
        idleUntil("sorted page 1", () -> !eventIds().isEmpty() && eventIds().get(0).equals("e-001"));
        assertEquals("1", ((TextView) dashboardView(R.id.current_page)).getText().toString());
        List<String> ascending = new ArrayList<>();
        // Builds e-001 to e-025 with three-digit zero padding.
        for (int i = 1; i <= 25; i++) ascending.add(String.format("e-%03d", i));
        assertShownPrefixOf(ascending);
    }

    /** Tree: the root nodes, and expanding a node shows the children loaded for it from the server. */
    @Test
    public void treeExpandsNodesWithTheirChildren() {
        openDashboard("Operations", 100);
        idleUntil("summaries", () -> texts(dashboardView(R.id.recycler_view_summaries)).contains("Events Count"));
        // Four steps past the summaries reach the tree viewlet.
        for (int i = 0; i < 4; i++) next();
        idleUntil("tree roots", () -> node("checkout") != null);
        // Children aren't shown before their parent is expanded.
        assertEquals(null, node("validate cart"));
        node("checkout").findViewById(R.id.tree_node_expand_collapse_button).performClick();
        // The wait also needs charge card's expand button enabled, since it is expanded next.
        idleUntil("children of checkout, charge card expandable", () -> node("charge card") != null && node("validate cart") != null
                && node("charge card").findViewById(R.id.tree_node_expand_collapse_button).isEnabled());
        node("charge card").findViewById(R.id.tree_node_expand_collapse_button).performClick();
        idleUntil("children of charge card", () -> node("send receipt") != null);
        // A node outside the two expanded branches stays absent.
        assertEquals(null, node("dump database"));
    }

    /** Raw: the server's whole answer as JSON text, the last viewlet of the dashboard. */
    @Test
    public void rawShowsTheServersJson() throws Exception {
        openDashboard("Operations", 100);
        idleUntil("summaries", () -> texts(dashboardView(R.id.recycler_view_summaries)).contains("Events Count"));
        // Five steps past the summaries reach the raw viewlet, the dashboard's last one.
        for (int i = 0; i < 5; i++) next();
        idleUntil("raw text", () -> texts(shownViewlet()).stream().anyMatch(t -> t.contains("e-0")));
        assertEquals("11 Errors", ((TextView) dashboardView(R.id.text_viewlet_name)).getText().toString());
        ObjectNode shown = (ObjectNode) new ObjectMapper().readTree(texts(shownViewlet()).get(0));
        ObjectNode expected = (ObjectNode) serverData("v11", "Latest Month", null);
        // dateFilter is dropped from both sides, so only the rest of the answer has to match.
        shown.remove("dateFilter");
        expected.remove("dateFilter");
        assertEquals(expected, shown);
    }

    /**
     * Charts: next and previous step through the line, area, bar, stacked, pie charts and the
     * histogram, and each draws its series in pixels of one clear colour over much of its area.
     */
    @Test
    public void chartsDrawTheirSeriesStepByStep() {
        openDashboard("Operations", 100);
        idleUntil("summaries", () -> texts(dashboardView(R.id.recycler_view_summaries)).contains("Events Count"));
        // One step from the summaries reaches the first chart.
        next();
        assertChartDrawn("03 Events per day", R.id.viewlet_next);
        assertChartDrawn("08 Average time per day", R.id.viewlet_next);

        ((TabLayout) view(R.id.sliding_tabs)).getTabAt(0).select();
        idleUntil("bar chart", () -> shownViewlet() instanceof AndroidChart);
        assertChartDrawn("05 Average time per server", 0);
        assertChartDrawn("06 Severity per day", R.id.viewlet_next);
        assertChartDrawn("07 Top servers", R.id.viewlet_next);
        assertChartDrawn("09 Response times", R.id.viewlet_next);
        // Previous goes back from the response times chart to the top servers chart.
        assertChartDrawn("07 Top servers", R.id.viewlet_previous);
    }

    /**
     * With a button id, loading is awaited and the button clicked; with 0 the shown viewlet is
     * checked as it stands. The wait needs the right name, a laid-out chart and some series
     * pixels, and the final check needs over a fiftieth of its area, e.g. more than 10000 pixels
     * for a 1000 by 500 chart.
     */
    private void assertChartDrawn(String name, int button) {
        if (button != 0) {
            idleUntilLoaded();
            dashboardView(button).performClick();
        }
        idleUntil(name, () -> ((TextView) dashboardView(R.id.text_viewlet_name)).getText().toString().equals(name)
                && shownViewlet() instanceof AndroidChart && shownViewlet().getWidth() > 0 && seriesPixels(shownViewlet()) > 0);
        View chart = shownViewlet();
        assertTrue(name, seriesPixels(chart) > chart.getWidth() * chart.getHeight() / 50);
    }

    /** Pixels of the most used clear colour (not grey, black or white) that the view draws, e.g. a series. */
    private static int seriesPixels(View v) {
        // Callers make sure the width is positive before calling, since a bitmap needs a non-zero
        // size.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++) {
                int c = bmp.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Only opaque pixels whose channels spread by more than 60 count: (200, 40, 40)
                // spreads 160 and counts, while grey (128, 128, 128) spreads 0 and doesn't.
                if (Color.alpha(c) == 255 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60) counts.merge(c, 1, Integer::sum);
            }
        // The result is the pixel count of the single most frequent colour, or 0 when none
        // qualified.
        return counts.values().stream().max(Integer::compare).orElse(0);
    }

    /**
     * Saves the rows-per-page value before the dashboard opens, creating default settings when
     * none were saved yet.
     */
    private void openDashboard(String name, int rowsPerPage) {
        LocalPersistence persistence = new LocalPersistence(RuntimeEnvironment.getApplication());
        UserSettings settings = persistence.getUserSettings();
        if (settings == null) settings = new UserSettings();
        settings.setMaxRowsPerPage(rowsPerPage);
        persistence.setUserSettings(settings);
        openDashboard(name);
    }

    /**
     * Scoping the lookup to the dashboard keeps ids elsewhere on the screen from matching.
     */
    private <T extends View> T dashboardView(int id) {
        return dashboard().findViewById(id);
    }

    private View shownViewlet() {
        return ((ViewAnimator) dashboardView(R.id.viewlet_view)).getCurrentView();
    }

    /** The summary card whose name is the given text. */
    private View summaryCard(String name) {
        // Gathers every summary card and returns the one whose field_name text equals the name,
        // failing the test if none does.
        List<View> out = new ArrayList<>();
        find(dashboardView(R.id.recycler_view_summaries), R.id.summary_layout, out);
        for (View v : out)
            if (((TextView) v.findViewById(R.id.field_name)).getText().toString().equals(name)) return v;
        throw new AssertionError("no card " + name);
    }

    /** The shown tree row whose text ends with the given node name, or null. */
    private View node(String name) {
        View tree = shownViewlet();
        // Null while the animator shows no view, so waits can poll this safely.
        if (tree == null) return null;
        List<View> rows = new ArrayList<>();
        find(tree, R.id.tree_node_layout, rows);
        for (View row : rows)
            if (row.isShown() && ((TextView) row.findViewById(R.id.tree_node_text)).getText().toString().endsWith(": " + name)) return row;
        return null;
    }

    /**
     * Depth-first and preorder, and v itself is included when its id matches.
     */
    private static void find(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }

    private List<String> eventIds() {
        View table = shownViewlet();
        if (table == null) return List.of();
        // Empty when no viewlet is shown; otherwise the visible texts of the form e- followed by
        // digits, in view-tree order.
        return texts(table).stream().filter(t -> t.matches("e-\\d+")).collect(Collectors.toList());
    }

    private void assertShownPrefixOf(List<String> expected) {
        List<String> shown = eventIds();
        // An empty table fails at once, and a table showing more ids than expected fails the
        // equality.
        assertFalse(shown.isEmpty());
        assertEquals(expected.subList(0, Math.min(expected.size(), shown.size())), shown);
    }

    private List<String> serverIds(String modifiers) throws Exception {
        List<String> ids = new ArrayList<>();
        // The EventID of each row of the table viewlet v02 for Latest Month with the given range
        // modifiers.
        serverData("v02", "Latest Month", modifiers).get("rows").forEach(r -> ids.add(r.get("EventID").asText()));
        return ids;
    }

    private List<String> serverIdsUnchecked(String modifiers) {
        try {
            return serverIds(modifiers);
        } catch (Exception e) {
            // Rethrows any failure as an AssertionError so lambdas in waits can call this.
            throw new AssertionError(e);
        }
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A null or non-visible view is skipped together with its whole subtree; the rest is
        // collected in preorder.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
