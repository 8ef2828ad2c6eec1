package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.util.Date;

/**
 * An internal class for representation a range with the add-
 * ed support for updating range with new values.
 *
 */
public final class DateAxisRange implements Range<Date>, Serializable {

	private static final long serialVersionUID = -6408595116326911614L;

	private Date max;
	
	private Date min;
	
	private long range;
	
	public DateAxisRange(Date min, Date max) {
		this.setRange(min, max);
	}
	
	public DateAxisRange(Range<Date> range) {
		this.setRange(range);
	}
	
	public void setRange(Range<Date> range) {
		this.setRange(range.getMinimum(), range.getMaximum());
	}
	
	public void setRange(Date min, Date max) {
		// Only the same Date instance passed twice is rejected. Distinct objects with equal times
		// are accepted and give a range of 0.
		if (min == max) {
			throw new IllegalArgumentException("Min and max must be different");
		}
		if (min.getTime() > max.getTime())  {
			throw new IllegalArgumentException("Min must be before the max ");
		}
		// The given Date objects are stored as they are. The cached length is fixed at this point.
		this.min = min;
		this.max = max;
		this.range = max.getTime() - min.getTime();
	}

	/**
	 * Updates range to reflect the new min and max values.
	 */
	public void updateRange(Date date) {
		// Widens to include the date: 100..200 ms with 250 becomes 100..250; a date inside leaves
		// the range as it is.
		setRange(new Date(Math.min(min.getTime(), date.getTime())), new Date(Math.max(max.getTime(),
				date.getTime())));
	}
	
	/**
	 * Returns a value defining the interval between min
	 * and max.
	 * @return The range
	 */
	public final long getRange() {
		return range;
	}

	@Override
	public final Date getMinimum() {
		return min;
	}

	@Override
	public final Date getMaximum() {
		return max;
	}
	
	public final long getLongMinimum() {
		return min.getTime();
	}

	public final long getLongMaximum() {
		return max.getTime();
	}

	public final boolean inRange(Date date) {
		// Both ends are excluded: min and max themselves return false.
		return date.after(min) && date.before(max);
	}

	@Override
	public String toString() {
		return "DateAxisRange["+ getMinimum() + ", " + getMaximum() + "]";
	}

}
