package lt.selmera.chart.android.stubs.java.awt.event;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.Point;

/**
 * A pointer event on a component, with the AWT ids: 500 clicked, 501 pressed, 502 released, 503
 * moved, 504 entered, 505 exited, 506 dragged, 507 wheel. The position is in the component's pixel
 * coordinates. The modifiers are the AWT extended masks, e.g. 1024 while the first button is down.
 * A listener that has handled the event consumes it, so the next listeners can leave it alone.
 */
public class MouseEvent extends ComponentEvent {

	private static final long serialVersionUID = -991214153494842848L;

	protected int modifiers;

	protected int x;

	protected int y;

	protected int clickCount;

	protected boolean consumed;

	public MouseEvent(Component source, int id, long when, int modifiers, int x, int y, int clickCount,
			boolean popupTrigger) {
		super(source, id);
		this.modifiers = modifiers;
		this.x = x;
		this.y = y;
		this.clickCount = clickCount;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * A new Point on each call, so changing it leaves the event as it is.
	 */
	public Point getPoint() {
		return new Point(x, y);
	}

	public int getClickCount() {
		return clickCount;
	}

	public int getModifiersEx() {
		return modifiers;
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}
}
