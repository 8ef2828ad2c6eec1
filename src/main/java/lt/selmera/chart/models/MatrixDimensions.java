/*
 * Picks which count, rows or columns, MatrixDataModel.getPointCount returns.
 */
package lt.selmera.chart.models;

public enum MatrixDimensions {
	ROWS, COLUMNS
}
