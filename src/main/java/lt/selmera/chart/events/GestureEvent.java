package lt.selmera.chart.events;

import lt.selmera.chart.android.stubs.java.awt.Component;

/**
 * A touch event for one gesture. The kind of gesture is held in gestureId, not in the superclass
 * event type. gestureId is not checked against the constants below.
 */
public class GestureEvent extends TouchEvent {
	/** Constant for double tap gesture */
	public static final int DOUBLE_TAP = 304161297;

	/** Constant for single tap gesture */
	public static final int SINGLE_TAP = 304161298;

	/** Constant for fling gesture */
	public static final int FLING = 304161299;

	/** Constant for long press gesture */
	public static final int LONG_PRESS = 304161300;

	private static final long serialVersionUID = 2507337319440431723L;

	private int gestureId;

	private float changeParamX;
	private float changeParamY;

	private int beginX;
	private int beginY;
	private int endX;
	private int endY;

	/**
	 * Constructor for gesture event.
	 * 
	 * @param component
	 *          component that stored event
	 * @param id
	 *          gesture id
	 * @param when
	 *          when was a gesture happened
	 * @param beginX
	 *          gesture begin x position
	 * @param beginY
	 *          gesture begin y position
	 * @param endX
	 *          gesture end x position
	 * @param endY
	 *          gesture end y position
	 * @param changeParamX
	 *          gesture change parameter in axis x
	 * @param changeParamY
	 *          gesture change parameter in axis y
	 */
	public GestureEvent(Component component, int id, long when, int beginX, int beginY, int endX, int endY,
			float changeParamX, float changeParamY) {
		// Every gesture passes the same fixed type code 503 to the superclass. The superclass
		// point is the end position, not the begin position, so code that reads the touch point
		// sees where the gesture finished.
		super(component, 503, when, endX, endY);

		gestureId = id;
		this.changeParamX = changeParamX;
		this.changeParamY = changeParamY;

		this.beginX = beginX;
		this.beginY = beginY;
		this.endX = endX;
		this.endY = endY;
	}

	/**
	 * Constructor for gesture event at a single position.
	 * 
	 * @param component
	 *          component that stored event
	 * @param id
	 *          gesture id
	 * @param when
	 *          when was a gesture happened
	 * @param dragPositionX
	 *          gesture x position
	 * @param dragPositionY
	 *          gesture y position
	 * 
	 */
	public GestureEvent(Component component, int id, long when, int dragPositionX, int dragPositionY) {
		// A single-position gesture has the same begin and end, and both change parameters are
		// zero. For example, a tap at (40, 25) gives beginX = endX = 40 and beginY = endY = 25.
		this(component, id, when, dragPositionX, dragPositionY, dragPositionX, dragPositionY, 0f, 0f);
	}

	/**
	 * Returns current gesture ID.
	 * 
	 * @return gesture ID
	 */
	public int getGestureId() {
		return gestureId;
	}

	/**
	 * Returns gesture begin x position.
	 * 
	 * @return gestures begin x position
	 */
	public int getBeginX() {
		return beginX;
	}

	/**
	 * Returns gesture begin y position.
	 * 
	 * @return gestures begin y position
	 */
	public int getBeginY() {
		return beginY;
	}

	/**
	 * Returns gesture end x position.
	 * 
	 * @return gestures end x position
	 */
	public int getEndX() {
		return endX;
	}

	/**
	 * Returns gesture end y position.
	 * 
	 * @return gestures end y position
	 */
	public int getEndY() {
		return endY;
	}

	/**
	 * Returns gesture change parameter for x axis.
	 * 
	 * @return gesture x change parameter
	 */
	public float getChangeParamX() {
		return changeParamX;
	}

	/**
	 * Returns gesture change parameter for y axis.
	 * 
	 * @return gesture y change parameter
	 */
	public float getChangeParamY() {
		return changeParamY;
	}
}
