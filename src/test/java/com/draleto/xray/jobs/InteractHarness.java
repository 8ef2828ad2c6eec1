/*
 * Drives the repository screen from tests. openDashboard selects a tab by its shown label, and
 * dashboard() finds the pager's current page. views, texts and card then walk only the shown views
 * below that page, in layout order. Touch helpers build MotionEvents, hand them straight to a
 * view, then idle so the main looper handles what follows. Chart helpers draw a chart into a
 * bitmap so that its hot-spot map is filled, then locate entities by probing points. serverData
 * fetches a viewlet's JSON over HTTP on another thread.
 */
package com.draleto.xray.jobs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.engine.SimpleHotSpotMap;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/** Helpers for the dashboard interaction jobs: the shown dashboard's views, touches, menu, snackbars. */
abstract class InteractHarness extends AppHarness {

    /** Logs in to demo$acme and shows the dashboard tab of that name. */
    protected void openDashboard(String name) {
        openRepository("demo$acme");
        TabLayout tabs = view(R.id.sliding_tabs);
        // Every tab whose label equals name is selected. If none matches, the current tab stays
        // selected.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text_tab_name)).getText().toString().equals(name))
                tabs.getTabAt(i).select();
        idle();
    }

    /** The root view of the dashboard shown in the repository's pager. */
    protected View dashboard() {
        ViewPager2 pager = view(R.id.viewpager);
        // ViewPager2's FragmentStateAdapter tags each page "f" + its item id, which equals the
        // position under default ids. This lookup therefore finds the page now shown, and f is
        // null if that page is not attached.
        Fragment f = screen().getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        return f.getView();
    }

    /** The shown views of the given id in the shown dashboard. */
    protected List<View> views(int id) {
        // collect walks depth-first with children in index order, so views(id) and texts(id) list
        // the same views in the same order and their indices line up.
        List<View> out = new ArrayList<>();
        collect(dashboard(), id, out);
        return out;
    }

    /**
     * Casts every view found to TextView, so id must belong to text views; otherwise a
     * ClassCastException is thrown.
     */
    protected List<String> texts(int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(id)) out.add(((TextView) v).getText().toString());
        return out;
    }

    /**
     * What the summary card of the named viewlet shows: "name=value, ..." for its items, "none" for
     * its empty text, null while it loads or is not shown.
     */
    protected String card(String viewletName) {
        for (View name : views(R.id.viewlet_name)) {
            if (!((TextView) name).getText().toString().equals(viewletName)) continue;
            // The card's root is taken as two levels above the name view, and everything below it
            // is searched.
            View root = (View) name.getParent().getParent();
            List<View> found = new ArrayList<>();
            collect(root, R.id.loading_view, found);
            if (!found.isEmpty()) return null;
            // found is reused here: it is still empty, because a non-empty list returned above.
            collect(root, R.id.text_empty, found);
            if (!found.isEmpty()) return "none";
            List<View> names = new ArrayList<>(), values = new ArrayList<>();
            collect(root, R.id.field_name, names);
            collect(root, R.id.field_value, values);
            List<String> items = new ArrayList<>();
            // Pairs the i-th name with the i-th value. For example, names [ERROR, WARN] with
            // values [3, 5] give "ERROR=3, WARN=5".
            for (int i = 0; i < names.size(); i++)
                items.add(((TextView) names.get(i)).getText() + "=" + ((TextView) values.get(i)).getText());
            // A card with neither items nor empty text reads as null, the same as one still
            // loading.
            return items.isEmpty() ? null : String.join(", ", items);
        }
        return null;
    }

    /**
     * A view that is not shown is skipped together with its whole subtree. Views are added parent
     * first, then children by index.
     */
    private static void collect(View v, int id, List<View> out) {
        if (!v.isShown()) return;
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** Steps to the next viewlet once the shown one has loaded, and waits for its data; the first step leaves the summaries. */
    protected void next() {
        // Waits before clicking so the button belongs to a loaded viewlet. It then waits again for
        // the next viewlet's data.
        idleUntilLoaded();
        views(R.id.viewlet_next).get(0).performClick();
        idle();
        idleUntilLoaded();
    }

    /** The text of the newest snackbar shown, once the snackbar has come in. */
    protected String snackbar(int textId) {
        // Forty idle passes give the snackbar time to come in before its text is read.
        for (int i = 0; i < 40; i++) idle();
        List<View> found = new ArrayList<>();
        // Searches from the activity's content root rather than the dashboard, so views outside
        // the dashboard page are found too.
        collect(activity.findViewById(android.R.id.content), textId, found);
        // The last match in walk order is taken as the newest. When nothing matches, the result is
        // null.
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    protected void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A hidden item fails the test here rather than having its action run.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The chart shown in the dashboard, drawn once so that its hot-spot map holds what it drew. */
    protected AndroidChart chart() {
        // Waits until a chart is shown and laid out with a nonzero width, because render needs a
        // nonzero bitmap size.
        idleUntil("a chart", () -> !chartViews().isEmpty() && chartViews().get(0).getWidth() > 0);
        AndroidChart chart = chartViews().get(0);
        render(chart);
        return chart;
    }

    private List<AndroidChart> chartViews() {
        List<AndroidChart> out = new ArrayList<>();
        // Collects shown views whose id is View.NO_ID, so a chart carrying an id is not found
        // here.
        for (View v : views(View.NO_ID)) if (v instanceof AndroidChart) out.add((AndroidChart) v);
        return out;
    }

    protected static Bitmap render(View v) {
        // Draws the view into an ARGB_8888 bitmap of its size. Any call to this also refreshes a
        // chart's hot-spot map.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    protected void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time and point, 50 ms apart, and use meta state 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Two fingers put down `from` px either side of (x, y) and moved out to `to` px, then lifted. */
    protected void pinch(View v, float x, float y, float from, float to) {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone, at x − from.
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y, from, 1));
        // The second finger goes down; its pointer index 1 is shifted into the action's index
        // bits.
        v.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from, 2));
        // Five moves spread both fingers evenly. For from = 50 and to = 250, the half-spread goes
        // 90, 130, 170, 210, 250.
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(event(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, x, y, from + (to - from) * i / 5, 2));
        // The second finger lifts at full spread, then the first lifts alone at x − to.
        v.dispatchTouchEvent(event(t, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to, 2));
        v.dispatchTouchEvent(event(t, t + 160, MotionEvent.ACTION_UP, x, y, to, 1));
        idle();
    }

    /**
     * Pointer 0 sits at x − half and pointer 1 at x + half on the same y, with ids 0 and 1,
     * pressure 1 and size 1.
     */
    private static MotionEvent event(long down, long time, int action, float x, float y, float half, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -half : half);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments give meta state 0, button state 0, precision 1 on both axes,
        // device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Requires the chart's map to be a SimpleHotSpotMap. It takes every entity intersecting the
     * chart's full area and keeps those of the given type.
     */
    protected static List<Object> hotSpots(AndroidChart chart, Class<?> type) {
        List<Object> out = new ArrayList<>();
        for (Object e : ((SimpleHotSpotMap) chart.getHotSpotMap())
                .findEntitiesIntersecting(new Rectangle2D(0, 0, chart.getWidth(), chart.getHeight())))
            if (type.isInstance(e)) out.add(0, e);
        return out;
    }

    /** The box of the points whose hot spot is the entity. */
    protected static Rectangle2D bounds(AndroidChart chart, Object entity) {
        // Minimums start at Double.MAX_VALUE and maximums at −1. If no probed point matches, the
        // box comes out with a negative width and height.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -1, y1 = -1;
        // Probes every second pixel, so the box's edges can be off by one pixel.
        for (int x = 0; x < chart.getWidth(); x += 2)
            for (int y = 0; y < chart.getHeight(); y += 2)
                if (chart.getHotSpotMap().findEntityAt(new Point2D(x, y)) == entity) {
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                }
        // For hits at x 10..20 and y 4..8, the result is Rectangle2D(10, 4, 10, 4); the width and
        // height span from the first to the last probed hit.
        return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
    }

    protected void tap(AndroidChart chart, Rectangle2D r) {
        // Touches the box's centre. For example, (10, 4, 10, 4) gives the point (15, 6).
        touch(chart, (float) (r.x + r.width / 2), (float) (r.y + r.height / 2));
    }

    /** The stand-in server's own answer for a viewlet of demo$acme, asked for off the main thread. */
    protected JsonNode serverData(String viewlet, String dateFilter, String modifiers) throws Exception {
        String url = "http://" + server.url() + "/rest/repositories/" + URLEncoder.encode("demo$acme", StandardCharsets.UTF_8)
                + "/viewlets/" + viewlet + "/data?token=" + server.token()
                + "&dateFilter=" + URLEncoder.encode(dateFilter, StandardCharsets.UTF_8) + "&timezone="
                + URLEncoder.encode(TimeZone.getDefault().getID(), StandardCharsets.UTF_8)
                + (modifiers == null ? "" : "&modifiers=" + URLEncoder.encode(modifiers, StandardCharsets.UTF_8));
        // The request runs on a new single-thread executor and get() blocks until it ends. A
        // failure comes back wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection throws from getInputStream for a 4xx or 5xx answer.
            // try-with-resources closes the stream after parsing.
            try (InputStream in = c.getInputStream()) {
                return new ObjectMapper().readTree(in);
            }
        }).get();
    }
}
