/*
 * Base for axis mapper ranges: keeps the adjusting flag and a listener list, and offers three
 * notifications, adjusting, shifted and changed. Each one passes this range to every registered
 * listener, and subclasses decide when shifts and changes fire.
 */
package lt.selmera.chart.mapper;

import java.io.Serializable;

import lt.selmera.util.listener.DefaultListenerList;

public abstract class AbstractAxisMapperRange implements AxisMapperRange, Serializable {
	
	private static final long serialVersionUID = -1332930186589431498L;
	private boolean isAdjusting;
	final private DefaultListenerList<AxisMapperRangeListener> rangeListeners = new DefaultListenerList<AxisMapperRangeListener>(
			new AxisMapperRangeListener[0]);

	public void addListener(AxisMapperRangeListener listener) {
		// Null listeners are ignored.
		if (listener != null) {
			rangeListeners.addListener(listener);
		}
	}

	public void removeListener(AxisMapperRangeListener listener) {
		if (listener != null) {
			rangeListeners.removeListener(listener);
		}
	}

	public boolean isAdjusting() {
		return isAdjusting;
	}

	/**
	 * Fires the adjusting event on every call, even when the flag does not change.
	 */
	public void setIsAdjusting(boolean isAdjusting) {
		this.isAdjusting = isAdjusting;
		fireRangeAdjusting();
	}

	protected void fireRangeAdjusting() {
		for (AxisMapperRangeListener listener : rangeListeners.getListeners()) {
			listener.rangeAdjusting(this);
		}
	}

	protected void fireRangeShifted() {
		for (AxisMapperRangeListener listener : rangeListeners.getListeners()) {
			listener.rangeShifted(this);
		}
	}

	protected void fireRangeChanged() {
		for (AxisMapperRangeListener listener : rangeListeners.getListeners()) {
			listener.rangeChanged(this);
		}
	}
 
}
