package lt.selmera.chart.models;

/**
 * A change of the points from startIndex to endIndex, both included, of an array data model.
 */
public class ArrayDataModelChangeEvent extends DataModelChangeEvent {

	protected final int startIndex;
	protected final int endIndex;

	public ArrayDataModelChangeEvent(DataModel source, DataModelEvent action, int startIndex, int endIndex) {
		this(source, action, startIndex, endIndex, null);
	}

	public ArrayDataModelChangeEvent(DataModel source, DataModelEvent action, int startIndex, int endIndex,
			Object[] oldValues) {
		super(source, action, oldValues);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}
}
