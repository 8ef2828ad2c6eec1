package lt.selmera.chart.events;

import lt.selmera.chart.android.stubs.java.awt.Component;

/**
 * A two-finger touch. The event point is the centre of the touching fingers and the touch
 * distance is how far apart the outermost fingers are.
 */
public class MultitouchEvent extends TouchEvent {

	private static final long serialVersionUID = 4399431318532470519L;

	private final float touchMaxDistance;

	public MultitouchEvent(Component source, int id, long when, int centerX, int centerY,
			float touchMaxDistance) {
		super(source, id, when, centerX, centerY);
		this.touchMaxDistance = touchMaxDistance;
	}

	/**
	 * Distance in pixels between the outermost fingers.
	 */
	public float getTouchMaxDistance() {
		return touchMaxDistance;
	}
}
