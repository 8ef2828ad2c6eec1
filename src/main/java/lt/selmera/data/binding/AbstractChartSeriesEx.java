package lt.selmera.data.binding;

import lt.selmera.chart.AbstractChartSeries;

/**
 * Data binding extension class for {@link AbstractChartSeries}.
 */
@Deprecated
public abstract class AbstractChartSeriesEx extends AbstractChartSeries {

	private static final long serialVersionUID = -1226395674614120535L;

	// fields
	private DataSource dataSource;
	private DataBinding dataBinding;
	private Long dataRefreshInterval;
	private DataSourceCheckThread dataSourceThread;
	
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Set data source for the binding.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		startDataSourceChecking();
	}

	public DataBinding getDataBinding() {
		return dataBinding;
	}

	/**
	 * Set data binding definition object. This object contains 
	 * mappings from one or more source columns to the model column.
	 */
	public void setDataBinding(DataBinding dataBinding) {
		this.dataBinding = dataBinding;
		startDataSourceChecking();
	}

	public long getDataRefreshInterval() {
		return dataRefreshInterval == null ? 0 : dataRefreshInterval;
	}

	public void setDataRefreshInterval(long dataRefreshInterval) {
		this.dataRefreshInterval = dataRefreshInterval;
		startDataSourceChecking();
	}

	private void startDataSourceChecking() {
		if (dataSource != null && dataBinding != null 
				&& dataRefreshInterval != null) {
			if (dataSourceThread != null && dataSourceThread.isAlive()) {
				dataSourceThread.stopListening();
				dataSourceThread = null;
			}
			dataSourceThread = new DataSourceCheckThread();
			dataSourceThread.setDaemon(true);
			dataSourceThread.start();
		} else {
			if (dataSourceThread != null && dataSourceThread.isAlive()) {
				dataSourceThread.stopListening();
				dataSourceThread = null;
			}
		}
	}
	
	/**
	 * Thread that periodically refreshes the data model once data source, data binding
	 * and {@link AbstractChartSeriesEx#setDataRefreshInterval(long)} are set.
	 */
	class DataSourceCheckThread extends Thread {
		protected volatile boolean stopListening = false;

		public void stopListening() {
			stopListening = true;
		}
		
		@Override
		public synchronized void run() {
			while (!stopListening) {
				try {
					getDataSource().updateDataModel(getDataBinding(), getDataModel());
					wait(dataRefreshInterval);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // while
		}
	}
	
}
