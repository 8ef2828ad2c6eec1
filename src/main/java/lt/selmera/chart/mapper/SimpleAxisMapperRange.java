package lt.selmera.chart.mapper;

import lt.selmera.chart.util.DoubleComparator;
import lt.selmera.chart.util.NumberUtil;

/**
 * A SimpleAxisMapperRange is useful for non numeric axises in a Chart,
 * as its range is normalized and always lies within (0...1),
 * and the range can only be moved within that to simulate "zooming".
 * Methods for manipulation of the Range are almost the same as in a numeric AxisMapperRange,
 * except for setRange and related methods, which will only
 * set the range within (0...1) because of normalized Range.
 */

public class SimpleAxisMapperRange 
extends AbstractAxisMapperRange
{
	
	private static final long serialVersionUID = 7488479280452809799L;
	
	private boolean isMoreZoomAvailable=true;
	private double minimum=0;
	private double extent=1;
	
	/** 
	 * Returns current minimum range value
	 */
	public Double getMinimum() 
	{
		return minimum;
	}
	
	/** 
	 * Returns current maximum range value
	 */
	public Double getMaximum() 
	{
		return minimum+extent;
	}
	
	/** 
	 * Sets the minimum range to the specified value.
	 * The extent will stay; if the maximum would reach above 1, then
	 * the minimum is aligned so that the maximum is 1.
	 */
	public void setMinimum(double minimum)
	{
		// Clamps below at 0, then slides back so the maximum stays at or under 1; extent 0.3 with
		// minimum 0.9 gives 0.7.
		if( minimum < 0 ) minimum = 0;
		double len = extent;
		
		this.minimum= (minimum+len > 1 ? 1-len : minimum);
		// Fires even when the minimum ends up unchanged.
		fireRangeShifted();
	}
	
	/**
	 *
	 * Sets range extent to specified extent length.
	 * The extent is at least the smallest double step, and it is reduced
	 * so that the maximum does not exceed 1.
	 */
	public void setExtent(double d) 
	{             
		// The floor comes before the cap, so the cap at 1 - minimum wins if both apply.
		if( d < NumberUtil.getSmallestDoubleStep() ) d = NumberUtil.getSmallestDoubleStep(); 
		if( minimum + d > 1 ) d = 1-minimum;	
		
		boolean changed = false;
		// Compared with tolerance, so an extent change within the comparator's margin fires no
		// event.
		if( !DoubleComparator.equals(extent,d) ) changed = true;
		this.extent = d;
		if( changed ) fireRangeChanged();
	}
	
	/**
	 * 
	 * Sets new range values, and adjusts values if necessary.
	 * The range is clamped between 0 and 1, as range is normalized.
	 * If minimum > maximum, then range maximum will be set to minimum.
	 * NaN, infinite or +/-Double.MAX_VALUE values cause exceptions to be thrown.
	 * The new range must be at least NumberUtil.getSmallestZoomStep() to take effect.
	 */
	public void setRange( double min, double max ) 
	{
		if( Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max) || Double.isInfinite(max) )
	    {
	      throw new IllegalArgumentException("Range values can't be infinite or NaN.");
	    }

	    // Rejected outright rather than clamped, even though the clamping below would bring them
	    // into 0..1.
	    if( max==Double.MAX_VALUE || min==-Double.MAX_VALUE )
	    {
	      throw new IllegalStateException("Invalid range minimum or maximum. "+
	                                      "Range must be between (-Double.MAX_VALUE..Double.MAX_VALUE)");
	    }
				
		// The minimum is clamped into 0..1 first, then the maximum is capped at 1 and raised to
		// the minimum; (-0.2, 1.5) gives (0, 1) and (0.8, 0.5) gives (0.8, 0.8).
		if (min < 0)
		{
			min = 0;
		}
		
		if (min > 1)
		{
			min = 1;
		}
		
		if (max > 1)
		{
			max = 1;
		}
		
		if (max < min)
		{
			max = min;
		}
		
		double currentSpan = max - min;
		// A zero span is widened by one smallest step, downward when possible so the maximum stays
		// in range; only at 0 does it grow upward.
		if( currentSpan == 0 ) 
		{
			double smallestStep=NumberUtil.getSmallestDoubleStep();
			if( max-smallestStep>0 ) min=max-smallestStep;
			else max = min+smallestStep;
			currentSpan = max - min;
		}
		
		boolean changed = false;
		if( !DoubleComparator.equals(extent,currentSpan) ) changed = true;
		
		boolean shifted = false;
		// A move is reported as a shift only when the extent is unchanged; if both change, only
		// rangeChanged fires.
		if( !DoubleComparator.equals(minimum,min) && !changed ) shifted=true;
		
		
		// A span under the smallest zoom step leaves the range untouched and marks that no further
		// zoom is possible.
		if(currentSpan >= NumberUtil.getSmallestZoomStep())
		{
			minimum = min;
			extent = currentSpan;
			if( shifted ) fireRangeShifted();
			if( changed ) fireRangeChanged();
			this.isMoreZoomAvailable=true;
		}
		else 
			this.isMoreZoomAvailable=false;
		
	}
	
	public String toString()
	{
		return "AxisMapperRange["+getMinimum()+", "+getMaximum()+"]";
	}
	
	public boolean isMoreZoomAvailable()
	{
		return isMoreZoomAvailable;
	}
	

	
}
