package lt.selmera.chart.events;

import java.util.ArrayList;

/**
 * Implements ChartEventListener as well, so one observer can be added as a listener of another and
 * pass events on.
 */
public class EventObserver implements ChartEventListener, EventListenerSupport {

	private ArrayList<ChartEventListener> observers = new ArrayList<ChartEventListener>();

	public void addListener(ChartEventListener eventListener) {
		observers.add(eventListener);
	}

	/**
	 * Only the first equal entry is removed. addListener accepts duplicates, so a listener added
	 * twice stays registered once.
	 */
	public void removeListener(ChartEventListener eventListener) {
		int i = observers.indexOf(eventListener);
		if (i >= 0) {
			observers.remove(i);
		}
	}

	public void removeAllListeners() {
		observers.clear();
	}

	public void fireEvent(final AbstractEvent abstractEvent) {
		// The list is copied once before the loop, so a listener added during delivery is not called
		// for this event.
		ArrayList<ChartEventListener> snapshot = new ArrayList<ChartEventListener>(observers);
		for (int i = 0, n = snapshot.size(); i < n; i++) {
			snapshot.get(i).fireEvent(abstractEvent);
		}
	}
	
	public void dispose(){
		observers.clear();
	}
}
