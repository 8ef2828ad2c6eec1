/*
 * Feeds synthetic Android MotionEvents into an AndroidChart and records every AWT-style mouse,
 * motion, multitouch and gesture callback as a string, in the order it fires. setUp registers
 * listeners that all append to one shared list. The helpers touch and touch2 build one- and
 * two-pointer events that share a single down time. Each test then compares the whole recorded
 * sequence with the expected one. The tap test advances the Robolectric main looper so that the
 * delayed gesture callback runs before the assertion.
 */
package lt.selmera.chart.android;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.events.GestureEvent;
import lt.selmera.chart.events.MultitouchEvent;
import lt.selmera.chart.events.MultitouchListener;

/**
 * Android touches on an AndroidChart reach the chart's listeners as AWT-style events at the
 * touched positions: one finger as mouse presses, drags and releases, two as a multitouch, a tap
 * as a gesture.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidChartTouchTest {

    /**
     * This log is shared by every listener and filled in call order. Tests assert on the full
     * list, so any extra callback, such as a click or a move, makes them fail.
     */
    private final List<String> heard = new ArrayList<String>();
    private AndroidChart view;
    /**
     * Every event of a test uses this one down time, so all the synthetic events read as parts of
     * the same gesture.
     */
    private long downTime;

    @Before
    public void setUp() {
        view = new AndroidChart(new Chart2D(), RuntimeEnvironment.getApplication());
        view.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) { heard.add("clicked " + e.getX() + "," + e.getY()); }
            public void mousePressed(MouseEvent e) { heard.add("pressed " + e.getX() + "," + e.getY()); }
            public void mouseReleased(MouseEvent e) { heard.add("released " + e.getX() + "," + e.getY()); }
            public void mouseEntered(MouseEvent e) { }
            public void mouseExited(MouseEvent e) { }
        });
        view.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) { heard.add("dragged " + e.getX() + "," + e.getY()); }
            public void mouseMoved(MouseEvent e) { heard.add("moved " + e.getX() + "," + e.getY()); }
        });
        view.addMultitouchListener(new MultitouchListener() {
            public void multiTouchBegin(MultitouchEvent e) { heard.add(multi("begin", e)); }
            public void multiTouchChange(MultitouchEvent e) { heard.add(multi("change", e)); }
            public void multiTouchEnd(MultitouchEvent e) { heard.add(multi("end", e)); }
        });
        // The gesture id goes into the entry so the tap test can match it against
        // GestureEvent.SINGLE_TAP.
        view.addGestureListener(e -> heard.add("gesture " + e.getGestureId() + " " + e.getX() + "," + e.getY()));
        downTime = SystemClock.uptimeMillis();
    }

    private static String multi(String what, MultitouchEvent e) {
        // The finger distance is rounded so the log holds whole numbers. For example, fingers at x
        // 100 and 260 on one row log 160.
        return what + " " + e.getX() + "," + e.getY() + " " + Math.round(e.getTouchMaxDistance());
    }

    private void touch(int action, float x, float y) {
        // This builds a single-pointer event with metaState 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event came from MotionEvent's pool and is returned to it once dispatched.
        e.recycle();
    }

    /** A touch with two fingers at the given positions; pointer is the finger going down or up. */
    private void touch2(int action, int pointer, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = { { x0, y0 }, { x1, y1 } };
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // The pointer index is packed into the action's high bits, which POINTER_DOWN and
        // POINTER_UP need to tell which finger changed. For ACTION_MOVE the tests pass 0, which
        // leaves the action unchanged.
        int a = action | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Two pointers are given, with precision 1 and 1, and metaState, buttonState, deviceId,
        // edgeFlags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), a, 2, props, coords, 0, 0, 1, 1,
                0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void oneFingerPressesDragsAndReleasesAtItsPositions() {
        touch(MotionEvent.ACTION_DOWN, 40, 50);
        touch(MotionEvent.ACTION_MOVE, 43, 51);             // within 5 px: no drag yet
        touch(MotionEvent.ACTION_MOVE, 100, 80);
        touch(MotionEvent.ACTION_UP, 100, 80);
        // The small first move leaves no entry, and no click or move entries appear at any point.
        assertEquals(List.of("pressed 40,50", "dragged 100,80", "released 100,80"), heard);
    }

    @Test
    public void aCancelledTouchReleasesWhereItWasCancelled() {
        touch(MotionEvent.ACTION_DOWN, 40, 50);
        touch(MotionEvent.ACTION_CANCEL, 40, 50);           // a scrolling parent takes the touch over
        // The cancel is logged as a release at the position where it arrived.
        assertEquals(List.of("pressed 40,50", "released 40,50"), heard);
    }

    @Test
    public void twoFingersMakeAMultitouchAroundTheirCentre() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch2(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 100, 200, 100);
        touch2(MotionEvent.ACTION_MOVE, 0, 100, 100, 260, 100);
        touch2(MotionEvent.ACTION_POINTER_UP, 1, 100, 100, 260, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // The first finger alone logs a press, and it is released when the second lands. Begin is
        // at the centre of (100,100) and (200,100), which is 150,100, with distance 100. After the
        // move the centre is (100+260)/2 = 180 and the distance is 160, and end repeats those
        // values. The finger that remains then logs a fresh press and release.
        assertEquals(List.of("pressed 100,100", "released 100,100", "begin 150,100 100", "change 180,100 160",
                "end 180,100 160", "pressed 100,100", "released 100,100"), heard);
    }

    @Test
    public void aTapIsAGestureAtItsPosition() {
        touch(MotionEvent.ACTION_DOWN, 70, 60);
        touch(MotionEvent.ACTION_UP, 70, 60);
        // The gesture entry appears only after the main looper is advanced 400 ms, so it follows
        // the release in the log.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("pressed 70,60", "released 70,60", "gesture " + GestureEvent.SINGLE_TAP + " 70,60"), heard);
    }
}
