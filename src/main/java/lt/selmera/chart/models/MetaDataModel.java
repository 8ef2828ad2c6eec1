package lt.selmera.chart.models;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-point meta data of a series (style, label, hint, formats ...), kept by column type and point
 * index. A point without an entry has null.
 */
public class MetaDataModel implements Serializable {

	private static final long serialVersionUID = 2318823469316482611L;

	private final Map<DataColumnType, Map<Integer, Object>> data = new EnumMap<DataColumnType, Map<Integer, Object>>(
			DataColumnType.class);

	public void setData(DataColumnType type, int index, Object value) {
		Map<Integer, Object> column = data.get(type);
		if (column == null) {
			column = new HashMap<Integer, Object>();
			data.put(type, column);
		}
		column.put(index, value);
	}

	public Object getData(DataColumnType type, int index) {
		Map<Integer, Object> column = data.get(type);
		return column != null ? column.get(index) : null;
	}
}
