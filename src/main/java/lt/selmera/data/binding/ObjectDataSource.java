/*
 * Fills the innermost ChartDataModel from a list of Java objects, reading each mapped source
 * column through the object's public no-argument getter, found by reflection. Start record and
 * limit select a slice of list indexes. The filter condition is accepted but ignored, and
 * getFilterCondition always returns null.
 */
package lt.selmera.data.binding;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.StackedDataModel;

/**
 * Data source for data stored in some Object structure.
 */
public class ObjectDataSource extends DataSource implements Filterable {

	private int startRecordIdx = 0;
	private Integer dataLimit;
	private List<?> dataList;

	public ObjectDataSource(List<?> list) {
		if (list == null) {
			throw new IllegalArgumentException("Data list argument cannot be null.");
		}
		
		this.dataList = list;
	}

	public List<?> getDataList() {
		return dataList;
	}

	public void setDataList(List<?> dataList) {
		if (dataList == null) {
			throw new IllegalArgumentException("Data list argument cannot be null.");
		}
		
		this.dataList = dataList;
	}
	
	@Override
	public void updateDataModel(DataBinding dataBinding, DataModel model) {
		if (dataList == null) {
			return;
		}
		
		List<DataMap> mappings = dataBinding.getMappings();
		
		// resolving model depending on model passed
		ChartDataModel model2 = null;
		
		// Model resolution matches the other sources: a ChartDataModel is used directly, or the
		// innermost model of nested StackedDataModels; the model found is cleared before filling.
		// Otherwise nothing is added.
		if (model != null) {
			if (model instanceof ChartDataModel) {
				model2 = (ChartDataModel)model;
				model2.removeAll();
			} else if (model instanceof StackedDataModel) {
				DataModel m = ((StackedDataModel)model).getModel();
				// find ChartDataModel
				while (m != null) {
					if (m instanceof StackedDataModel) {
						StackedDataModel sdm = (StackedDataModel)m;
						m = sdm.getModel();
					} else {
						break;
					}
				}
				
				if (m != null && m instanceof ChartDataModel) {
					model2 = (ChartDataModel)m;
					model2.removeAll();
				}
			}
		}
		
		if (model2 == null) {
			return;
		}
		
		// With 10 items, start 3 and limit 4, the loop covers indexes 3 to 6. Limit 20 is clamped
		// to the list size, giving 3 to 9. A start at or past the list size adds no rows.
		int endIdx = dataList.size();
		
		if (dataLimit != null) {
			endIdx = Math.min(endIdx, startRecordIdx + dataLimit);
		}
		
		// Column types are computed once and shared by every row.
		DataColumnType[] columns = generateColumnTypesFromMappings(mappings);
		
		for (int i = startRecordIdx; i < endIdx; ++i) {
			Object obj = dataList.get(i);
			Object []values = new Object[mappings.size()];
			
			for (int k = 0; k < mappings.size(); ++k) {
				DataMap map = mappings.get(k);
				// retrieving value from getter method
				Class<?> cls = obj.getClass();
				// Source column "price" becomes getter "getPrice"; an empty source column name
				// makes substring throw.
				String getMethodName = "get" + map.getSourceColumn().substring(0, 1).toUpperCase() 
					+ map.getSourceColumn().substring(1); 
				try {
					Method m = cls.getMethod(getMethodName);
					if (!Modifier.isPublic(m.getModifiers())) {
						throw new RuntimeException(new Exception());
					}
					values[k] = m.invoke(obj);
				} catch (Exception e) {
					// A missing getter, or a getter that throws, aborts the whole update with a
					// RuntimeException, leaving the rows already added in the model.
					throw new RuntimeException(e);
				}
			}
			
			model2.add(columns, values);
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
		return null;
	}

	@Override
	public void setFilterCondition(String filterCondition) {
		// ignored.
	}

}
