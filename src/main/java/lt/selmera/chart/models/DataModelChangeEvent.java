/*
 * Carries one data model notification: the source model, the action (added, deleted or changed)
 * and optionally the values the point held before, in slot order. The shorter constructors leave
 * the action and old values null.
 */
package lt.selmera.chart.models;

public class DataModelChangeEvent {
	
	protected DataModel source;
	protected final DataModelEvent action;
	protected Object[] olddValues;
	
	public DataModelChangeEvent(DataModel source){
		this(source,null,null);
	}
	
	public DataModelChangeEvent(DataModel source,DataModelEvent action){
		this(source,action,null);
	}
	
	public DataModelChangeEvent(DataModel source,DataModelEvent action,Object[] oldvals){
		this.source = source;
		this.action = action;
		this.olddValues = oldvals;
	}
	
	public DataModelEvent getAction(){
		return action;
	}
	
	public DataModel getSource(){
		return source;
	}
	
	public Object[] getOldValues(){
		return olddValues;
	}
	
	public enum DataModelEvent{
		ADDED, DELETED, CHANGED;
	}

}
