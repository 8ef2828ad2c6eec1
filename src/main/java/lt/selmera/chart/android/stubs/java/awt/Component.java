/*
 * Keeps one listener field per event kind and combines repeated registrations through
 * AWTEventMulticaster, so each field holds null, a single listener or a chain. dispatchEvent
 * routes an event by its type and numeric id to a process method. That method reads the matching
 * field and calls the one callback for that id. The geometry, cursor, colour and painting methods
 * return fixed empty values or do nothing.
 */
package lt.selmera.chart.android.stubs.java.awt;

import lt.selmera.chart.android.stubs.java.awt.event.ComponentEvent;
import lt.selmera.chart.android.stubs.java.awt.event.ComponentListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelListener;
import lt.selmera.chart.android.stubs.java.awt.image.ImageObserver;

public abstract class Component implements ImageObserver {

	private transient ComponentListener  componentListener;
	private transient MouseListener      mouseListener;
	private transient MouseMotionListener mouseMotionListener;
	private transient MouseWheelListener mouseWheelListener;

	/**
	 * Null is ignored so it never enters a chain, and the field is replaced by the head that add
	 * returns.
	 */
	public void addComponentListener(ComponentListener l) {
		if (l == null) {
			return;
		}
		componentListener = AWTEventMulticaster.add(componentListener, l);
	}

	public synchronized void addMouseListener(MouseListener l) {
		if (l == null) {
			return;
		}
		mouseListener = AWTEventMulticaster.add(mouseListener, l);
	}

	public synchronized void addMouseMotionListener(MouseMotionListener l) {
		if (l == null) {
			return;
		}
		mouseMotionListener = AWTEventMulticaster.add(mouseMotionListener, l);
	}

	public synchronized void addMouseWheelListener(MouseWheelListener l) {
		if (l == null) {
			return;
		}
		mouseWheelListener = AWTEventMulticaster.add(mouseWheelListener, l);
	}

	/**
	 * A zero-sized rectangle at the origin, matching getSize, getWidth and getHeight, which are
	 * also zero.
	 */
	public Rectangle getBounds() {
		return new Rectangle(0, 0, 0, 0);
	}

	public Color getBackground() { return null; }

	public Cursor getCursor() { return null; }

	public int getHeight() { return 0; }

	public Dimension getSize() { return new Dimension(0, 0); }

	public int getWidth() { return 0; }

	public void invalidate() { }

	public boolean isShowing() { return true; }

	/**
	 * Removal matches by identity, and a listener that was never added leaves the field unchanged.
	 */
	public void removeComponentListener(ComponentListener l) {
		if (l == null) {
			return;
		}
		componentListener = AWTEventMulticaster.remove(componentListener, l);
	}

	public synchronized void removeMouseListener(MouseListener l) {
		if (l == null) {
			return;
		}
		mouseListener = AWTEventMulticaster.remove(mouseListener, l);
	}

	public synchronized void removeMouseMotionListener(MouseMotionListener l) {
		if (l == null) {
			return;
		}
		mouseMotionListener = AWTEventMulticaster.remove(mouseMotionListener, l);
	}

	public synchronized void removeMouseWheelListener(MouseWheelListener l) {
		if (l == null) {
			return;
		}
		mouseWheelListener = AWTEventMulticaster.remove(mouseWheelListener, l);
	}

	public void repaint() {
	}

	public void setBackground(Color bg) { }

	public void setCursor(Cursor cursor) { }

	/**
	 * Mouse ids are split between processMouseEvent and processMouseMotionEvent, and a mouse id
	 * not listed is dropped. Any other ComponentEvent goes to processComponentEvent, and every
	 * other event type is ignored. For example, id 506 goes to processMouseMotionEvent, which
	 * calls mouseDragged.
	 */
	public void dispatchEvent(AWTEvent e) {
		if (e instanceof MouseEvent) {
			switch (e.getID()) {
			case 501: // pressed
			case 502: // released
				processMouseEvent((MouseEvent) e);
				break;
			case 500: // clicked
			case 504: // entered
			case 505: // exited
				processMouseEvent((MouseEvent) e);
				break;
			case 503: // moved
			case 506: // dragged
				processMouseMotionEvent((MouseEvent) e);
				break;
			}
			// A mouse event stops here whatever its id, so it never reaches the component check
			// below.
			return;
		}
		if (e instanceof ComponentEvent) {
			processComponentEvent((ComponentEvent) e);
			return;
		}
	}

	protected void processMouseEvent(MouseEvent e) {
		// The field is read once into a local, so a listener added or removed during dispatch does
		// not change which chain receives this event.
		MouseListener l = mouseListener;
		if (l != null) {
			switch (e.getID()) {
			case 500: // clicked
				l.mouseClicked(e);
				break;
			case 501: // pressed
				l.mousePressed(e);
				break;
			case 502: // released
				l.mouseReleased(e);
				break;
			case 504: // entered
				l.mouseEntered(e);
				break;
			case 505: // exited
				l.mouseExited(e);
				break;
			}
		}
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		MouseMotionListener l = mouseMotionListener;
		if (l != null) {
			switch (e.getID()) {
			case 503: // moved
				l.mouseMoved(e);
				break;
			case 506: // dragged
				l.mouseDragged(e);
				break;
			}
		}
	}

	protected void processComponentEvent(ComponentEvent e) {
		ComponentListener l = componentListener;
		if (l != null) {
			switch (e.getID()) {
			// Only resize, id 101, is delivered, and any other component id reaches no listener.
			case 101: // resized
				l.componentResized(e);
				break;
			}
		}
	}
}
