/*
 * Checks that touching dashboard values shows their drill-down. Each test opens a dashboard
 * through InteractHarness, then finds its targets in one of two ways: as shown views by id, or as
 * chart entities located in the chart's hot-spot map. It sends synthetic touches to those targets.
 * It then compares either the newest snackbar's text or the pixels of the chart drawn before and
 * after. The chart tests depend on chart() drawing the chart once, since hotSpots and bounds read
 * only what that drawing put into the map.
 */
package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.draleto.xray.R;

import org.junit.Test;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.engine.AbstractLegend;
import lt.selmera.math.geom.Rectangle2D;

public class DrillDownTest extends InteractHarness {

    /** A summary value, a table cell and a tree node each show their drill-down in a snackbar. */
    @Test
    public void tappingSummaryTableAndTreeValuesShowsTheirDrillDown() {
        openDashboard("Operations");
        idleUntil("summaries", () -> texts(R.id.field_name).contains("ERROR"));
        // The value view is chosen at the index where the name list holds ERROR, so name and value
        // views must be collected in the same order. The touch at (5, 5) lands near the value's
        // top-left corner.
        touch(views(R.id.field_value).get(texts(R.id.field_name).indexOf("ERROR")), 5, 5);
        assertEquals("Get Event where Severity = 'ERROR'", snackbar(R.id.snackbar_text));

        next();
        // The click goes to the matching cell's parent view rather than to the cell itself.
        int message = texts(R.id.cell_data).indexOf("slow response");
        ((View) views(R.id.cell_data).get(message).getParent()).performClick();
        assertEquals("slow response", snackbar(R.id.snackbar_text));

        for (int i = 0; i < 3; i++) next();
        idleUntil("the tree's nodes", () -> texts(R.id.tree_node_text).contains("7s 100ms : login"));
        // The layout touched is the one a place before the login text's index in the text list.
        touch(views(R.id.tree_node_layout).get(texts(R.id.tree_node_text).indexOf("7s 100ms : login") - 1), 5, 5);
        assertEquals("Get Activity where ActivityID = 'a-a8'", snackbar(R.id.snackbar_text));
    }

    /** Touching a drawn bar shows its key and value; the snackbar's details action shows its query. */
    @Test
    public void tappingAChartElementShowsItsValueAndDrillDown() {
        openDashboard("Analytics");
        AndroidChart chart = chart();
        // The first indexed element in the list returned by hotSpots, boxed by probing the chart's
        // points.
        Rectangle2D bar = bounds(chart, hotSpots(chart, IndexedChartElementEntity.class).get(0));
        tap(chart, bar);
        // The bar's text holds the key on one line and the value on the next.
        assertEquals("ServerName: cache01\navgElapsed: 3s 118ms 182μs", snackbar(R.id.snackbar_text));
        // The details action puts up a new snackbar, and snackbar returns the newest one, so this
        // reads the query and not the value text.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals("Get Event where ServerName = 'cache01'", snackbar(R.id.snackbar_text));
    }

    /** Touching a legend entry selects its series: the chart is drawn with the entry framed. */
    @Test
    public void touchingALegendEntrySelectsItsSeries() {
        openDashboard("Operations");
        idleUntil("summaries", () -> texts(R.id.field_name).contains("ERROR"));
        for (int i = 0; i < 3; i++) next();
        AndroidChart chart = chart();
        Rectangle2D entry = bounds(chart, hotSpots(chart, AbstractLegend.LegendEntryEntity.class).get(0));
        Bitmap before = render(chart);
        tap(chart, entry);
        // Framing the entry must change more than 50 pixels inside its box. The second tap
        // unselects the entry and must restore every pixel in the box.
        assertTrue(differing(before, render(chart), entry) > 50);
        tap(chart, entry);
        assertEquals(0, differing(before, render(chart), entry));
    }

    /** Spreading two fingers on the chart zooms in: the bars are drawn longer. */
    @Test
    public void pinchingAChartZoomsIn() {
        openDashboard("Analytics");
        AndroidChart chart = chart();
        Rectangle2D bar = bounds(chart, hotSpots(chart, IndexedChartElementEntity.class).get(0));
        Bitmap before = render(chart);
        // Fingers start 50 px either side of the centre and end 250 px out, so their spread grows
        // from 100 to 500 px.
        pinch(chart, chart.getWidth() / 2f, chart.getHeight() / 2f, 50, 250);
        // Sixty idle passes let the chart finish redrawing before it is rendered again.
        for (int i = 0; i < 60; i++) idle();
        Bitmap after = render(chart);
        Rectangle2D zoomed = bounds(chart, hotSpots(chart, IndexedChartElementEntity.class).get(0));
        // The first bar must come out more than 20% wider. For example, a width of 40 must become
        // more than 48. The message shows both widths.
        assertTrue(bar.width + " -> " + zoomed.width, zoomed.width > bar.width * 1.2);
        assertTrue(differing(before, after, new Rectangle2D(0, 0, chart.getWidth(), chart.getHeight())) > 1000);
    }

    /**
     * Counts the pixels inside r whose colour differs between a and b, starting at x = (int) r.x
     * and stopping before r.x + r.width. For example, r = (10, 20, 4, 2) compares 4 × 2 = 8
     * pixels. Both bitmaps must cover r, because getPixel throws outside a bitmap.
     */
    private static int differing(Bitmap a, Bitmap b, Rectangle2D r) {
        int n = 0;
        for (int x = (int) r.x; x < r.x + r.width; x++)
            for (int y = (int) r.y; y < r.y + r.height; y++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }
}
