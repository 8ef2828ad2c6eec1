package lt.selmera.data.binding;

/**
 * A data source that can hand on only part of its records: those matching a filter condition,
 * from a start record, up to a limit (null for no limit).
 */
public interface Filterable {

	String getFilterCondition();

	void setFilterCondition(String filterCondition);

	Integer getLimit();

	void setLimit(Integer limit);

	int getStartRecord();

	void setStartRecord(int startRecord);
}
