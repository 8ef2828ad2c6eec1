package lt.selmera.chart.models;

/**
 * How the points of a data model are addressed: by one index or by row and column.
 */
public enum DataModelDimensions {
	ARRAY, MATRIX
}
