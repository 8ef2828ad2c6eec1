package lt.selmera.chart.models;

/**
 * Validator of a series' data model. The checks read the model through its array or matrix view.
 */
public class DataModelValidator extends AbstractModelValidator {

	private static final long serialVersionUID = -3914306547306165930L;

	protected final DataModel model;

	public DataModelValidator(DataModel model) {
		this.model = model;
	}

	/**
	 * True when the values of column keys of an array model follow the direction; numbers compare
	 * by value, other values by their natural order. Nulls and matrix models count as sorted.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean isSorted(DataColumnType keys, SortDirection sortDirection) {
		ArrayDataModel array = model != null ? model.castToArray() : null;
		if (array == null || sortDirection == SortDirection.UNSORTED)
			return true;
		Object last = null;
		for (int i = 0; i < array.getPointCount(); i++) {
			Object key = array.getValueAt(keys, i);
			if (key == null)
				continue;
			if (last != null) {
				int c;
				if (last instanceof Number && key instanceof Number)
					c = Double.compare(((Number) last).doubleValue(), ((Number) key).doubleValue());
				else
					c = ((Comparable) last).compareTo(key);
				if (sortDirection == SortDirection.ASCENDING ? c > 0 : c < 0)
					return false;
			}
			last = key;
		}
		return true;
	}

	/**
	 * True when no VALUE of an array model rounds below zero.
	 */
	@Override
	public boolean isStackConsistent() {
		ArrayDataModel array = model != null ? model.castToArray() : null;
		if (array == null)
			return true;
		for (int i = 0; i < array.getPointCount(); i++) {
			Object v = array.getValueAt(DataColumnType.VALUE, i);
			if (v instanceof Number && Math.round(((Number) v).doubleValue()) < 0)
				return false;
		}
		return true;
	}

	/**
	 * Throws IllegalArgumentException at the first null or NaN value of the column, when
	 * validation is on.
	 */
	@Override
	public void validate(DataColumnType type) {
		if (!validate || model == null)
			return;
		ArrayDataModel array = model.castToArray();
		if (array != null) {
			for (int i = 0; i < array.getPointCount(); i++)
				check(array.getValueAt(type, i), type, "point " + i);
			return;
		}
		MatrixDataModel matrix = model.castToMatrix();
		for (int r = 0; r < matrix.getPointCount(MatrixDimensions.ROWS); r++)
			for (int c = 0; c < matrix.getPointCount(MatrixDimensions.COLUMNS); c++)
				check(matrix.getValueAt(type, r, c), type, "row " + r + ", column " + c);
	}

	private static void check(Object value, DataColumnType type, String where) {
		if (value == null || (value instanceof Number && Double.isNaN(((Number) value).doubleValue())))
			throw new IllegalArgumentException("The " + type + " value at " + where + " is null or NaN.");
	}
}
