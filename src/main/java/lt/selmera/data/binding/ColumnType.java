package lt.selmera.data.binding;

/**
 * Type a source column's text or value is read as.
 */
public enum ColumnType {
	BOOLEAN, DATETIME, DOUBLE, INTEGER, STRING
}
