/*
 * Shared base for the array and matrix data models: it keeps one value list per column slot in
 * data, an EnumMap of DataModelColumn entries, the listener list and the current dimensions.
 * Subclasses fill data and set dimensions, and castToArray and castToMatrix return this only when
 * dimensions matches the requested view. fireDataChanged hands each event to the registered
 * listeners unless suspendListeners was called.
 */
package lt.selmera.chart.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import lt.selmera.util.listener.DefaultListenerList;

/**
 * This class implements operations common for {@link ArrayDataModel} and {@link MatrixDataModel}.
 * <p>Holds information about the data model dimensions - is it an array dimension or matrix dimension.
 * <p>Holds column mapping
 * <p>Enables data listeners
 *
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractDataModel implements ArrayDataModel, MatrixDataModel, Serializable{

	private static final long serialVersionUID = -7572171651621104564L;

	/**
	 * Slots may be null or empty lists, which is why getValuesInPointEx and getValuesInPoint can
	 * disagree.
	 */
	protected ArrayList<Object>[] data;		
	protected Map<DataColumnType,DataModelColumn> columns = new EnumMap<DataColumnType, DataModelColumn>(DataColumnType.class);
	protected boolean suspended = false;
	protected final DefaultListenerList<ChartDataModelListener> dataListeners = new DefaultListenerList<ChartDataModelListener>(new ChartDataModelListener[0]);
	protected DataModelDimensions dimensions = DataModelDimensions.ARRAY;
	
	
	@Override
	public void addListener(ChartDataModelListener lt) {
		if(lt != null)
			dataListeners.addListener(lt);
	}

	@Override
	public void removeListener(ChartDataModelListener lt) {
		if(lt != null)
			dataListeners.removeListener(lt);
	}

	@Override
	public DataModelDimensions getAddressDimensions() {
		return dimensions;
	}

	@Override
	public int getValuesInPoint() {
		if(data != null)
			return data.length;
		else
			return 0;
	}
	
	/**
	 * Counts only slots holding at least one value, while getValuesInPoint counts every slot; e.g.
	 * three slots with sizes 2, 0 and null give 1 here and 3 there.
	 */
	int getValuesInPointEx(){
		if(data != null){
			int valpt = 0;
			for(ArrayList a : data){
				if(a != null && a.size() > 0)
					valpt++;
			}
			return valpt;
		}
		else
			return 0;
	}

	@Override
	public ArrayDataModel castToArray() {
		if(dimensions == DataModelDimensions.ARRAY)
			return this;
		else return null;
	}

	@Override
	public MatrixDataModel castToMatrix() {
		if(dimensions == DataModelDimensions.MATRIX)
			return this;
		else return null;
	}
	
	@Override
	public void fireDataChanged(DataModelChangeEvent evt){
		
		// While suspended, events are dropped rather than queued, so resumeListeners does not
		// replay changes made in the meantime.
		if(suspended)
			return;
		ChartDataModelListener[] lts = dataListeners.getListeners();
		for(ChartDataModelListener l : lts)
			l.modelChanged(evt);
	}

	@Override
	public void addColumn(DataColumnType columnType,DataModelColumn column) {
		// In ChartDataModel a column registered here is asked before data for that type, in both
		// getters and in the array setter.
		columns.put(columnType, column);
	}
	
	@Override
	public void dispose() {
		dataListeners.removeAllListeners();
		// Data and its slots may be null. Afterwards every slot is null, so the model
		// holds no values.
		if(data != null)
		for(int i = 0; i < data.length; i++){
			if(data[i] != null)
				data[i].clear();
			data[i] = null;
		}
	}
	
	public void suspendListeners(){
		suspended = true;
	}
	
	public void resumeListeners(){
		suspended = false;
	}

	public Map<DataColumnType, DataModelColumn> getColumns() {
		return columns;
	}

	public void setColumns(Map<DataColumnType, DataModelColumn> columns) {
		this.columns = columns;
	}
}
