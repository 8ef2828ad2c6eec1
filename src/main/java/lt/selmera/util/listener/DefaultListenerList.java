/*
 * Keeps listeners in a list of strong references guarded by the instance lock, and hands out
 * snapshots as arrays whose runtime type comes from the array given to the constructor. Adding,
 * removing and clearing change the list in place, while getListeners copies it newest first.
 */
package lt.selmera.util.listener;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;

public class DefaultListenerList<E> implements ListenerList<E>, Serializable {

	private static final long serialVersionUID = 5284225816236529491L;
	private Class<?> eventListenerClass;

	private ArrayList<E> listeners;

	public DefaultListenerList(E[] listeners) {
		if (listeners == null)
			throw new IllegalArgumentException("ListenerList can't determine Listener class");
		// The component type of the passed array, even an empty one, fixes the runtime type of
		// every array getListeners returns, so a null array leaves no type and is refused.
		this.eventListenerClass = listeners.getClass().getComponentType();
		this.listeners = new ArrayList<E>();
		Collections.addAll(this.listeners, listeners);
	}

	/** Adds a listener to this list. Duplicates are allowed. */
	public final synchronized void addListener(E listener) {
		listeners.add(listener);
	}

	public final synchronized void removeListener(E listener) {
		// Only the first equal entry is dropped, so a listener added twice stays registered once.
		listeners.remove(listener);
	}

	/**
	 * @return copy of the listener array, most recently added first
	 */
	public final synchronized E[] getListeners() {

		Object[] tempListeners = new Object[listeners.size()];
		E listener;
		int count = 0;
		for (int i = listeners.size() - 1; i >= 0; i--) {
			listener = listeners.get(i);
			tempListeners[count++] = listener;
		}

		@SuppressWarnings("unchecked")
		E[] listeners = (E[]) Array.newInstance(eventListenerClass, count);
		System.arraycopy(tempListeners, 0, listeners, 0, count);
		return listeners;
	}

	public final synchronized void removeAllListeners() {
		listeners.clear();
	}

}
