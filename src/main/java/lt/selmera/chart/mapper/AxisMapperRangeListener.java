package lt.selmera.chart.mapper;

public interface AxisMapperRangeListener {

	/**
	 * The adjusting flag of the range changed.
	 */
	void rangeAdjusting(AxisMapperRange range);

	/**
	 * The range moved and kept its extent.
	 */
	void rangeShifted(AxisMapperRange range);

	/**
	 * The extent of the range changed.
	 */
	void rangeChanged(AxisMapperRange range);
}
