package lt.selmera.util.listener;

/**
 * A list of listeners of one type, read newest first.
 */
public interface ListenerList<E> {

	void addListener(E listener);

	void removeListener(E listener);

	E[] getListeners();
}
