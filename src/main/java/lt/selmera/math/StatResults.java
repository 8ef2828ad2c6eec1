/*
 * Holds summary statistics for a data set (maximum, minimum, mean, standard deviation, variance
 * and median); each value starts as NaN until it is set.
 */
package lt.selmera.math;

public class StatResults {

	private Double max;
	private Double min;
	private Double mean;
	private Double stdev;
	private Double variance;
	private Double median;
	
	/**
	 * NaN marks a statistic that has not been computed yet; the setters are protected, so only
	 * this package or subclasses fill the values in.
	 */
	public StatResults() {
		max = Double.NaN;
		min = Double.NaN;
		mean = Double.NaN;
		stdev = Double.NaN;
		variance = Double.NaN;
		median = Double.NaN;
	}

	public Double getMax() {
		return max;
	}
	
	protected void setMax(Double max) {
		this.max = max;
	}
	
	public Double getMin() {
		return min;
	}
	
	protected void setMin(Double min) {
		this.min = min;
	}
	
	public Double getMean() {
		return mean;
	}
	
	protected void setMean(Double mean) {
		this.mean = mean;
	}
	
	public Double getStdev() {
		return stdev;
	}
	
	protected void setStdev(Double stdev) {
		this.stdev = stdev;
	}
	
	public Double getVariance() {
		return variance;
	}
	
	protected void setVariance(Double variance) {
		this.variance = variance;
	}
	
	public Double getMedian() {
		return median;
	}
	
	protected void setMedian(Double median) {
		this.median = median;
	}
	
}
