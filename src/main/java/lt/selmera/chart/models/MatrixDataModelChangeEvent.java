package lt.selmera.chart.models;

/**
 * A change of the rows from startRow to endRow, both included, of a matrix data model. The column
 * is -1 when whole rows changed.
 */
public class MatrixDataModelChangeEvent extends DataModelChangeEvent {

	protected final int startRow;
	protected final int endRow;
	protected final int column;

	public MatrixDataModelChangeEvent(DataModel source, DataModelEvent action, int startRow, int endRow) {
		this(source, action, startRow, endRow, -1, null);
	}

	public MatrixDataModelChangeEvent(DataModel source, DataModelEvent action, int startRow, int endRow,
			int column) {
		this(source, action, startRow, endRow, column, null);
	}

	public MatrixDataModelChangeEvent(DataModel source, DataModelEvent action, int startRow, int endRow,
			Object[] oldValues) {
		this(source, action, startRow, endRow, -1, oldValues);
	}

	public MatrixDataModelChangeEvent(DataModel source, DataModelEvent action, int startRow, int endRow,
			int column, Object[] oldValues) {
		super(source, action, oldValues);
		this.startRow = startRow;
		this.endRow = endRow;
		this.column = column;
	}
}
