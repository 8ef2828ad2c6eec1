/*
 * Order that DataModelValidator.isSorted checks keys against; UNSORTED always passes.
 */
package lt.selmera.chart.models;

public enum SortDirection {
	UNSORTED, ASCENDING, DESCENDING
}
