package lt.selmera.chart.mapper;

/**
 * A sub-range of [0..1]: the part of an axis in view, or of the plot an axis takes.
 */
public interface AxisMapperRange {

	Double getMinimum();

	Double getMaximum();

	void setMinimum(double minimum);

	void setExtent(double extent);

	void setRange(double minimum, double maximum);

	boolean isAdjusting();

	void setIsAdjusting(boolean isAdjusting);

	boolean isMoreZoomAvailable();

	void addListener(AxisMapperRangeListener listener);

	void removeListener(AxisMapperRangeListener listener);
}
