package lt.selmera.chart.util;

import lt.selmera.chart.models.DataColumnType;

/**
 * Thrown when a data model lacks a column that a series needs.
 */
public class MissingColumnException extends RuntimeException {

	private static final long serialVersionUID = -1780713562693519407L;

	public MissingColumnException(DataColumnType column) {
		super("Data model has no " + column + " column");
	}
}
