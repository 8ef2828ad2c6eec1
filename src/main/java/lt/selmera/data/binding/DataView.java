/*
 * Wraps another data source and, on each model update, copies its own filter condition, row limit
 * and start record into the wrapped source before delegating to it, so the filtering and paging
 * settings live in the view rather than the source.
 */
package lt.selmera.data.binding;

import lt.selmera.chart.models.DataModel;

/**
 * Class represents filtered data source. It is based on 
 * some other data source. Supports filterable interface.
 */
@Deprecated
public class DataView extends DataSource implements Filterable {

	private DataSource dataSrc;
	private String filterCondition;
	private Integer dataLimit;
	private int startRecordIdx = 0;
	
	@Override
	public void updateDataModel(DataBinding dataBinding, DataModel model) {
		// Only a Filterable wrapped source is used; with a null or non-filterable source the model
		// is left untouched. The copied values overwrite whatever the wrapped source held.
		if (dataSrc instanceof Filterable) {
			Filterable filterable = (Filterable)dataSrc;
			filterable.setFilterCondition(filterCondition);
			filterable.setLimit(dataLimit);
			filterable.setStartRecord(startRecordIdx);
			dataSrc.updateDataModel(dataBinding, model);
		}
	}

	@Override
	public Integer getLimit() {
		return dataLimit;
	}

	@Override
	public int getStartRecord() {
		return startRecordIdx;
	}

	@Override
	public void setLimit(Integer limit) {
		// Null means no limit, and zero is accepted.
		if (limit != null && limit < 0) {
			throw new IllegalArgumentException("Limit argument cannot be negative.");
		}
		
		this.dataLimit = limit;
	}

	@Override
	public void setStartRecord(int startRecord) {
		if (startRecord < 0) {
			throw new IllegalArgumentException("Start record argument value cannot be negative.");
		}
		
		this.startRecordIdx = startRecord;
	}

	@Override
	public String getFilterCondition() {
		return filterCondition;
	}

	@Override
	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}

	public DataSource getDataSource() {
		return dataSrc;
	}

	public void setDataSource(DataSource dataSrc) {
		this.dataSrc = dataSrc;
	}


}
