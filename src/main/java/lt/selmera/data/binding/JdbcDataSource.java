/*
 * Builds a SELECT from a binding's table and column mappings, adds the optional filter, order and
 * paging clauses held by this object, and runs it over a JDBC connection. It then fills the
 * innermost ChartDataModel with one row per result row, converting each column by its mapped
 * ColumnType. The Filterable setters and setOrder only store values, which take effect in the next
 * updateDataModel call.
 */
package lt.selmera.data.binding;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.StackedDataModel;

/**
 * Data source which uses JDBC to fetch data.
 */
public class JdbcDataSource extends DataSource implements Filterable {

	private int startRecordIdx = 0;
	private Integer dataLimit;
	private Connection connection;
	private String filterCondition;
	private String order;
	
	/**
	 * Construct object with already created connection.
	 */
	public JdbcDataSource(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Construct object with JDBC driver initialization capablities. This
	 * prepares data source for work.
	 * 
	 * @param dbUrl Database URL.
	 * @param driverClassName JDBC driver class name that should be used 
	 * to access database.
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 */
	public JdbcDataSource(String dbUrl, String driverClassName) throws SQLException, ClassNotFoundException {
		try {
			// Instantiating the driver class runs its static initialisation, which is how classic
			// JDBC drivers register with DriverManager. Only ClassNotFoundException is rethrown;
			// other failures are printed and the connection is still attempted.
			Class.forName(driverClassName).newInstance();
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.connection = DriverManager.getConnection(dbUrl);
	}
	
	/**
	 * Construct object with a connection opened for the given database URL.
	 * @param dbUrl Database URL.
	 * @throws SQLException 
	 */
	public JdbcDataSource(String dbUrl) throws SQLException {
		this.connection = DriverManager.getConnection(dbUrl);
	}
	
	@Override
	public void updateDataModel(DataBinding dataBinding, DataModel model) {
		String table = dataBinding.getTable();
		List<DataMap> mappings = dataBinding.getMappings();
		
		// resolving model depending on model passed
		ChartDataModel model2 = null;
		
		// A ChartDataModel is filled directly. A StackedDataModel is unwrapped through nested
		// stacks down to the first non-stacked model, so stacked(stacked(chart)) yields the inner
		// chart model. The ChartDataModel that is found is cleared before filling.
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
		
		StringBuffer query = new StringBuffer("SELECT ");
		
		// With no mappings all columns are selected, but each row's values array is sized by the
		// mappings, so rows are added with no values.
		if (mappings.isEmpty()) {
			query.append("* ");
		} else {
			// Mappings x and y on table t give "SELECT x, y FROM t"; source column names are
			// inserted as written.
			for (int i = 0; i < mappings.size(); ++i) {
				query.append(mappings.get(i).getSourceColumn());
				if (i < mappings.size() - 1) {
					query.append(", ");
				}
			}
		}
		
		query.append(" FROM ");
		query.append(table);
		
		// The filter and order strings are appended verbatim as SQL text.
		if (filterCondition != null) {
			query.append(" WHERE ");
			query.append(filterCondition);
		}
		
		if (getOrder() != null) {
			query.append(" ORDER BY ");
			query.append(this.getOrder());
		}

		// Paging goes into the query in offset, count form: start 10 and limit 5 give " LIMIT
		// 10,5", so the database skips the first ten rows.
		if (dataLimit != null) {
			query.append(" LIMIT ");
			query.append(startRecordIdx);
			query.append(',');
			query.append(dataLimit);
		}
		
		DataColumnType[] columns = generateColumnTypesFromMappings(mappings);
		
		Statement st = null;
		try {
			String queryStr = query.toString();
			st = connection.createStatement();
			ResultSet res = st.executeQuery(queryStr);
			int idx = 0;
			while (res.next()) {
				// without LIMIT the rows before the start record are skipped here
				if (dataLimit != null || idx >= startRecordIdx) {
					Object[] values = new Object[mappings.size()];
					
					for (int i = 0; i < mappings.size(); ++i) {
						values[i] = getResult(res, mappings.get(i)
								.getSourceColumn(), mappings.get(i)
								.getDataType());
					}
					
					model2.add(columns, values);
				} else {
					// idx counts only skipped rows, so with start 2 and no limit the first two
					// rows are dropped and every later row is added.
					++idx;
				}
			}
			
			res.close();
		} catch (SQLException e) {
			// SQL errors are printed and swallowed. The model keeps the rows added before the
			// failure, and the statement is still closed in finally.
			e.printStackTrace();
			return;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Retrieves result from result depending of columnType
	 */
	private Object getResult(ResultSet res, String columnName, ColumnType columnType) throws SQLException {
		
		// The typed getter is chosen by the mapped type. By JDBC rules, getInt, getDouble and
		// getBoolean return 0 or false for SQL NULL, while DATETIME keeps null and otherwise
		// becomes a java.util.Date. A null or other type falls back to getObject.
		if (columnType != null) {
			switch (columnType) {
				case BOOLEAN:
					return res.getBoolean(columnName);
				case DATETIME:
					Timestamp ts = res.getTimestamp(columnName);
					return ts != null ? new Date(ts.getTime()) : null;
				case DOUBLE:
					return res.getDouble(columnName);
				case INTEGER:
					return res.getInt(columnName);
				case STRING:
					return res.getString(columnName);
				default:
					break;
			}
		}
		
		return res.getObject(columnName);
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
		return filterCondition;
	}

	@Override
	public void setFilterCondition(String filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	
}
