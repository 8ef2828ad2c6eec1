package lt.selmera.chart.models;

/**
 * Column types of a data model. The ordinal is the column slot: KEY is 0, VALUE 1, EXTENT 2,
 * EXTRA 3 and EXTRA2 4, and the app fills points by these positions. Columns after VALUE are not
 * stacked. The last ones carry per-point meta data (formats, label, hint, style, bar width).
 */
public enum DataColumnType {
	KEY, VALUE, EXTENT, EXTRA, EXTRA2, DATE_FORMAT, NUMBER_FORMAT, LABEL, HINT, STYLE, BAR_WIDTH;

	/**
	 * Returns the type of column slot index.
	 */
	public static DataColumnType getByIndex(int index) {
		return values()[index];
	}
}
