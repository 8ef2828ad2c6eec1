/*
 * Holds listeners through weak references so that registration alone does not keep them alive,
 * pruning entries whose listeners were collected whenever listeners are added, removed or read.
 * All three operations run under the instance lock and scan from the end, so removing by index
 * never shifts an entry still to be visited.
 */
package lt.selmera.util.listener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class WeakListenerList<E> implements ListenerList<E> {

	private ArrayList<WeakReference<E>> listeners = new ArrayList<WeakReference<E>>();
	private Class<?> eventListenerClass;

	public WeakListenerList(E[] listeners) {
		if (listeners == null)
			throw new IllegalArgumentException("ListenerList can't determine Listener class");
		this.eventListenerClass = listeners.getClass().getComponentType();
		for (E listener : listeners) {
			addListener(listener);
		}
	}

	public final synchronized void addListener(E listener) {
		// drop references whose listeners have been garbage collected
		for (int i = listeners.size() - 1; i >= 0; i--) {
			E listenerRef = listeners.get(i).get();
			if (listenerRef == null)
				listeners.remove(i);
		}
		listeners.add(new WeakReference<E>(listener));
	}

	public final synchronized void removeListener(E listener) {
		for (int i = listeners.size() - 1; i >= 0; i--) {
			E listenerRef = listeners.get(i).get();
			if (listenerRef == null) {
				listeners.remove(i);
			} else if (listenerRef == listener) {
				listeners.remove(i);
				return;
			}
		}
	}

	public final synchronized E[] getListeners() {
		// Only the first count slots get filled because collected listeners are skipped; three
		// entries with one collected give count 2 and a two-element result.
		E[] tempListeners = (E[]) new Object[listeners.size()];
		E listener;
		int count = 0;
		for (int i = listeners.size() - 1; i >= 0; i--) {
			listener = listeners.get(i).get();
			if (listener != null) {
				tempListeners[count++] = listener;
			} else {
				listeners.remove(i);
			}
		}

		E[] listeners = (E[]) Array.newInstance(eventListenerClass, count);
		System.arraycopy(tempListeners, 0, listeners, 0, count);
		return listeners;
	}

}
