/*
 * Tracks a running minimum and maximum over the values fed in. The first non-null Number or Date
 * seeds both with extreme sentinels, so that value replaces them. Object values are compared
 * through ParseUtil.isSmaller. The double setters update only when the stored bound is a Number
 * and the new value passes it by more than the DoubleComparator tolerance.
 */
package lt.selmera.chart.util;

import java.io.Serializable;
import java.util.Date;

public class MinMaxValues implements Serializable{
	
	private static final long serialVersionUID = -8487238401925491620L;

	private Object min = null;
	private Object max = null;
	public MinMaxValues() {
		super();
	}

	public Object getMin() {
		return min;
	}
	
	public void setMin(Object value) {
		initValues(value);
		// A null value leaves initValues doing nothing, and the comparison is handed to
		// ParseUtil.isSmaller.
		if (ParseUtil.isSmaller(value, min)) {
			min = value;
		}		
	}
	public void setMin(double val) {
		initValues();		
		if (min instanceof Number) {
			double d = ((Number)min).doubleValue();
			// A value within epsilon of the current minimum is ignored. For example, with min 5.0,
			// the value 4.999995 leaves min unchanged.
			if (val < d && !DoubleComparator.equals(val, d)) {
				min = val;
			}
		}		
		
	}
	
	public Object getMax() {
		return max;
	}
	
	public void setMax(Object value) {
		initValues(value);
		if (ParseUtil.isSmaller(max, value)) {
			max = value;
		}		
	}	
	public void setMax(double val) {
		initValues();
		if (max instanceof Number) {
			double d = ((Number)max).doubleValue();
			if (val > d && !DoubleComparator.equals(val, d)) {
				max = val;
			}
		}	
	}	
	public void setMinMax(Object value) {
		setMax(value);
		setMin(value);
	}
	public void setMinMax(double value) {
		setMax(value);
		setMin(value);
		
	}	
	public void resetMinMax() {
		min = max = null;
	}
	
	private void initValues(Object value) {
        if (value != null && (min == null || max == null)) {
            if (value instanceof Number) {
                // Sentinels at opposite extremes, so the first value is both below min and above
                // max.
                min = Double.MAX_VALUE;
                max = - Double.MAX_VALUE;
            } else if (value instanceof Date) {
                // Date sentinels are stored as millisecond counts from getTime, not as Date
                // objects.
                min = (new Date(Long.MAX_VALUE)).getTime();
                max = (new Date(-Long.MAX_VALUE)).getTime();
            }
        }
	}
	
	private void initValues() {
        if (min == null || max == null) {
            min = Double.MAX_VALUE;
            max = - Double.MAX_VALUE;
        }
	}

	
}
