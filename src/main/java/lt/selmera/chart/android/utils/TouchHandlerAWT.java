/*
 * Turns raw touch events on an AndroidChart view into the chart's own mouse, multitouch and
 * gesture events, all dispatched to the chart's Component. onTouch first passes each event to an
 * Android GestureDetector, whose callbacks here send tap, double-tap, long-press and fling events.
 * It then runs a three-state machine (no touch, single touch, multitouch) over the masked action.
 * One finger's press, drag and release go out as MouseEvents with ids 501, 506 and 502. A
 * two-finger pinch goes out as MultitouchEvents with the same ids, carrying the pointers' centre
 * and edge distance. The chart, last positions and state are fields shared by every call, and
 * onTouch sets the chart before any helper or callback reads it.
 */
package lt.selmera.chart.android.utils;

import android.graphics.PointF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.events.GestureEvent;
import lt.selmera.chart.events.MultitouchEvent;

public class TouchHandlerAWT extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener {
	private static final String LOG_TAG = "TouchHandler";

	private AndroidChart chart;
	/**
	 * Position of the last single-touch event actually dispatched; drags are measured from it, so
	 * small moves add up until one crosses the threshold.
	 */
	private PointF touchCurrent = new PointF();
	/**
	 * Reused output for MultitouchUtils.setTouchCenter, read as the x and y of each
	 * MultitouchEvent.
	 */
	private PointF touchCenter = new PointF();
	/**
	 * Edge distance at the last dispatched pinch event, the baseline for the next change test.
	 */
	private float multitouchDistanceCurrent;
	private GestureDetector gestureDetector;
	/**
	 * Minimum change, in event coordinate units, before a drag or pinch event is sent; shared by
	 * single touch and multitouch.
	 */
	private static float CHANGE_THRESHOLD = 5f;
	/**
	 * A second pointer only starts multitouch when the edge distance is above this; closer
	 * pointers leave the state as it was.
	 */
	private static float MIN_MULTITOUCH_DISTANCE = 20;

	private static final int NO_TOUCH = 0;
	private static final int SINGLE_TOUCH = 1;
	private static final int MULTI_TOUCH = 2;
	private int currentTouchState = NO_TOUCH;

	public TouchHandlerAWT() {
		gestureDetector = new GestureDetector(this);
	}

	private void singleTouchChange(MotionEvent event){
		// touchCurrent moves only when an event is sent, so the test is against the last
		// dispatched point and not the previous raw sample.
		if(AndroidUtils.distance(event.getX(), event.getY(), touchCurrent.x, touchCurrent.y) > CHANGE_THRESHOLD) {
			touchCurrent.set(event.getX(), event.getY());

			Component c = chart.getComponent();
			c.dispatchEvent(new MouseEvent(c, 506,
					(int) event.getEventTime(), 1024,
					(int) touchCurrent.x, (int) touchCurrent.y, 1, false));
			Log.i(LOG_TAG, "Single touch drag");
		}

	}

	private void multitouchChange(MotionEvent event){
		float distance = MultitouchUtils.getTouchEdgeDistance(event);
		// Example: baseline 200 and new distance 204 differ by 4, not over 5, so nothing is sent
		// and the baseline stays 200; a later 206 differs by 6, sends a 506 event and becomes the
		// baseline.
		if(Math.abs(distance - multitouchDistanceCurrent) > CHANGE_THRESHOLD) {
			MultitouchUtils.setTouchCenter(event, touchCenter);

			Component c = chart.getComponent();
			c.dispatchEvent(new MultitouchEvent(c, 506,
					(int) event.getEventTime(), (int) touchCenter.x, (int) touchCenter.y,
					MultitouchUtils.getTouchEdgeDistance(event)));

			Log.i(LOG_TAG, "Multi touch drag");
			multitouchDistanceCurrent = distance;
		}
	}

	/**
	 * Takes raw coordinates so stopMultitouch can restart single touch at the pointer that stays
	 * down, not only at the event's first pointer.
	 */
	private void startSingleTouch(float x, float y, int eventTime) {
		Component c = chart.getComponent();
		touchCurrent.set(x, y);
		c.dispatchEvent(new MouseEvent(c, 501,
				eventTime, 1024,
				(int) touchCurrent.x, (int) touchCurrent.y, 1, false));
		currentTouchState = SINGLE_TOUCH;
		Log.i(LOG_TAG, "Single touch start");
	}

	private void startSingleTouch(MotionEvent event){
		startSingleTouch(event.getX(), event.getY(), (int) event.getEventTime());
	}

	/**
	 * Returns to NO_TOUCH whatever the previous state, with modifiers 0 on the release event.
	 */
	private void stopSingleTouch(MotionEvent event){
		Component c = chart.getComponent();
		touchCurrent.set(event.getX(), event.getY());

		c.dispatchEvent(new MouseEvent(c, 502,
				(int) event.getEventTime(), 0,
				(int) touchCurrent.x, (int) touchCurrent.y, 1, false));
		currentTouchState = NO_TOUCH;
		Log.i(LOG_TAG, "Single touch stop");
	}

	private void startMultitouch(MotionEvent event){
		// A further pointer joining an active pinch is ignored; the pinch keeps its original
		// start.
		if(currentTouchState == MULTI_TOUCH){
			return;
		}

		multitouchDistanceCurrent = MultitouchUtils.getTouchEdgeDistance(event);
		// The distance is stored even when too small, and then state, including a running
		// single-touch drag, carries on unchanged.
		if(multitouchDistanceCurrent > MIN_MULTITOUCH_DISTANCE) {
			Component c = chart.getComponent();
			int eventTime = (int) event.getEventTime();
			// Read before touchCurrent is overwritten, so the 502 release that ends single touch
			// is sent at the last dispatched drag point, not at the new pointer.
			int x = (int) touchCurrent.x;
			int y = (int) touchCurrent.y;
			if(currentTouchState == SINGLE_TOUCH){
				touchCurrent.set(event.getX(), event.getY());
				c.dispatchEvent(new MouseEvent(c, 502,
						eventTime, 0, x, y, 1, false));
			}

			MultitouchUtils.setTouchCenter(event, touchCenter);
			c.dispatchEvent(new MultitouchEvent(c, 501,
					eventTime, (int) touchCenter.x, (int) touchCenter.y,
					MultitouchUtils.getTouchEdgeDistance(event)));

			currentTouchState = MULTI_TOUCH;
			Log.i(LOG_TAG, "Multi touch start");
		}
	}

	private void stopMultitouch(MotionEvent event){
		if(currentTouchState != MULTI_TOUCH){
			return;
		}
		int posCount = event.getPointerCount();
		// With three or more pointers, lifting one still leaves at least two down, so the pinch
		// goes on.
		if(posCount > 2){
			return;
		}
		int actionIndex = event.getAction();
		actionIndex &= MotionEvent.ACTION_POINTER_INDEX_MASK;
		actionIndex = actionIndex >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		Component c = chart.getComponent();
		int eventTime = (int) event.getEventTime();
		MultitouchUtils.setTouchCenter(event, touchCenter);
		c.dispatchEvent(new MultitouchEvent(c, 502,
				eventTime, (int) touchCenter.x, (int) touchCenter.y,
				MultitouchUtils.getTouchEdgeDistance(event)));
		currentTouchState = NO_TOUCH;

		// Two pointers before the lift means one remains: actionIndex 0 lifts pointer 0 so pointer
		// 1 continues, and any other index leaves pointer 0.
		if(posCount == 2) {
			// continue with the pointer that stays down
			int pointerIndex = 0;
			if(actionIndex == 0){
				pointerIndex = 1;
			}

			float x = event.getX(pointerIndex);
			float y = event.getY(pointerIndex);
			// Sends a fresh 501 MouseEvent and sets SINGLE_TOUCH, so later moves become drags of
			// the remaining finger.
			startSingleTouch(x, y, eventTime);

			Log.i(LOG_TAG, "Multi touch became single touch");
		} else {
			Log.i(LOG_TAG, "Multitouch stop");
		}
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		Component c = chart.getComponent();
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Start and end points are both the tap point with zero velocities, the same event shape
		// the fling callback fills fully.
		c.dispatchEvent(new GestureEvent(c, GestureEvent.SINGLE_TAP,
				(int) event.getEventTime(), x, y, x, y, 0, 0));
		Log.i(LOG_TAG, "Single tap gesture");
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		Component c = chart.getComponent();
		int x = (int) event.getX();
		int y = (int) event.getY();
		 c.dispatchEvent(new GestureEvent(c, GestureEvent.DOUBLE_TAP,
					(int) event.getEventTime(), x, y, x, y, 0, 0));
		Log.i(LOG_TAG, "Double tap gesture");
		// Returning false leaves this callback from marking the event handled in
		// gestureDetector.onTouchEvent, so onTouch still runs its own handling.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		Component c = chart.getComponent();
		int x = (int) event.getX();
		int y = (int) event.getY();
		 c.dispatchEvent(new GestureEvent(c, GestureEvent.LONG_PRESS,
					(int) event.getEventTime(), x, y, x, y, 0, 0));
		Log.i(LOG_TAG, "Long press gesture");
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
						   float velocityX, float velocityY) {
		Component c = chart.getComponent();
		// Start point from the down event; end point and time from the event that ended the fling.
		c.dispatchEvent(new GestureEvent(c, GestureEvent.FLING,
				(int) event2.getEventTime(), (int) event1.getX(),
				(int) event1.getY(), (int) event2.getX(),
				(int) event2.getY(), velocityX, velocityY));
		Log.i(LOG_TAG, "Fling gesture " + velocityX + " " + velocityY);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!(v instanceof AndroidChart)){
			return false;
		}
		// Set on every event; all helpers and gesture callbacks read the chart from this field.
		chart = (AndroidChart) v;

		// An event the detector reports as handled skips the state machine below.
		if(gestureDetector.onTouchEvent(event)){
			return true;
		}

		// ACTION_MASK drops the pointer index bits so POINTER_DOWN and POINTER_UP match whichever
		// pointer changed.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				startSingleTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves in NO_TOUCH, such as after a cancel, send nothing.
				if(currentTouchState == SINGLE_TOUCH){
					singleTouchChange(event);
				} else if(currentTouchState == MULTI_TOUCH){
					multitouchChange(event);
				}

				break;
			case MotionEvent.ACTION_UP:
				stopSingleTouch(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startMultitouch(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				stopMultitouch(event);
				break;
			// A cancel ends the active mode with a 502 event of its own kind and never resumes
			// single touch.
			case MotionEvent.ACTION_CANCEL:
				if(currentTouchState == SINGLE_TOUCH){
					stopSingleTouch(event);
				} else if(currentTouchState == MULTI_TOUCH){
					Component c = chart.getComponent();
					MultitouchUtils.setTouchCenter(event, touchCenter);
					c.dispatchEvent(new MultitouchEvent(c, 502,
							(int) event.getEventTime(), (int) touchCenter.x, (int) touchCenter.y,
							MultitouchUtils.getTouchEdgeDistance(event)));
					currentTouchState = NO_TOUCH;
				}
				break;
		}

		// Returning true keeps the view receiving the rest of the event stream.
		return true;
	}

	public boolean isTouching(){
		return currentTouchState != NO_TOUCH;
	}
}
