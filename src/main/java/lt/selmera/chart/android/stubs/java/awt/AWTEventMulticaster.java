/*
 * Chains event listeners into an immutable binary tree, so one listener field can stand for any
 * number of listeners. The static add and remove return the new head of a chain, which the caller
 * must store back into its field. add wraps the existing head and the new listener in a node.
 * remove rebuilds only the nodes above the removed listener. Each node forwards a callback to its
 * first subtree and then its second, so listeners run in the order they were added.
 */
package lt.selmera.chart.android.stubs.java.awt;

import java.util.EventListener;

import lt.selmera.chart.android.stubs.java.awt.event.ActionEvent;
import lt.selmera.chart.android.stubs.java.awt.event.ActionListener;
import lt.selmera.chart.android.stubs.java.awt.event.ComponentEvent;
import lt.selmera.chart.android.stubs.java.awt.event.ComponentListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelListener;

public class AWTEventMulticaster<EventListenerType extends EventListener>
	implements
		EventListener,
		MouseListener,
		MouseMotionListener,
		ActionListener,
		ComponentListener,
		MouseWheelListener {

	/**
	 * The older part of the chain: add always puts the existing head here and the newly added
	 * listener in second.
	 */
	private final EventListenerType first;
	private final EventListenerType second;

	private AWTEventMulticaster(EventListenerType first, EventListenerType second) {
		this.first  = first;
		this.second = second;
	}

	/**
	 * Removes one match by identity, and a direct child match returns the sibling so this node
	 * disappears. Otherwise both subtrees are searched: removing b from ((a,b),c) gives a and c,
	 * which are rebuilt as (a,c).
	 */
	private EventListenerType remove(EventListenerType value) {
		if (first == value) {
			return second;
		}
		if (second == value) {
			return first;
		}
		EventListenerType firstRest = remove(first, value);
		EventListenerType secondRest = remove(second, value);
		// Keeps the same node when the listener was not found in either subtree.
		if (first == firstRest && second == secondRest) { // no change
			return (EventListenerType) this;
		}
		// add drops a null side, so a subtree that became empty collapses instead of leaving a
		// null child.
		@SuppressWarnings("unchecked")
		EventListenerType multicaster = add(firstRest, secondRest);
		return multicaster;
	}

	@SuppressWarnings("unchecked")
	public static <Type extends EventListener> Type add(Type existing, Type added) {
		// Null is the empty chain, so adding to it returns the listener itself without creating a
		// node.
		if (existing == null) {
			return added;
		}
		if (added == null) {
			return existing;
		}
		return (Type) new AWTEventMulticaster<>(existing, added);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <Type extends EventListener> Type remove(Type existing, Type removed) {
		// A match on the whole head empties the chain, and so does removing from an empty chain.
		if (existing == removed || existing == null) {
			return null;
		}
		if (existing instanceof AWTEventMulticaster) {
			Type remove = (Type) ((AWTEventMulticaster) existing).remove((removed));
			return remove;
		}
		// A single listener that is not the removed one is kept unchanged.
		return existing;
	}

	/**
	 * Each dispatch method calls first and then second, recursing through nested nodes.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		((MouseListener) first).mouseClicked(e);
		((MouseListener) second).mouseClicked(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		((MouseListener) first).mouseEntered(e);
		((MouseListener) second).mouseEntered(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		((MouseListener) first).mouseExited(e);
		((MouseListener) second).mouseExited(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		((MouseListener) first).mousePressed(e);
		((MouseListener) second).mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		((MouseListener) first).mouseReleased(e);
		((MouseListener) second).mouseReleased(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		((MouseMotionListener) first).mouseDragged(e);
		((MouseMotionListener) second).mouseDragged(e);
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		((MouseMotionListener) first).mouseMoved(e);
		((MouseMotionListener) second).mouseMoved(e);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		((ActionListener) first).actionPerformed(e);
		((ActionListener) second).actionPerformed(e);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		((ComponentListener) first).componentResized(e);
		((ComponentListener) second).componentResized(e);
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		((MouseWheelListener) first).mouseWheelMoved(e);
		((MouseWheelListener) second).mouseWheelMoved(e);
	}

}
