package lt.selmera.data.binding;

import java.util.ArrayList;
import java.util.List;

/**
 * What a data source reads for a series: the source table (or element name) and the mappings of
 * its columns to model columns, in model column order.
 */
public class DataBinding {

	private String table;
	private List<DataMap> mappings = new ArrayList<DataMap>();

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public List<DataMap> getMappings() {
		return mappings;
	}

	public void setMappings(List<DataMap> mappings) {
		this.mappings = mappings;
	}
}
