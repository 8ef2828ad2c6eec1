/*
 * Carries the parts of one parsed query statement: its type label, item type, selected fields,
 * limit, filter lists, grouping, display, compute, sort, range, relatives and set names, plus a
 * chain of further statements. Most members are plain accessors that store and return the caller's
 * references. Grouping is handled differently: setGroupByFields copies its input into a list of
 * its own while stripping a Properties('...') wrapper, and isGroupByObjectives and
 * getGroupByObjectivesNames scan that stored list for entries starting with the objectives field
 * label. equals and hashCode compare the statement's fields with null-safe, order-sensitive
 * checks.
 */
package com.draleto.xray.data.viewlet;

import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.StatementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FullParsedStatement {
    /**
     * Kept as a text label rather than a StatementType value; isSubscribe compares it against the
     * SUBSCRIBE label.
     */
    private String statementType;
    private ItemType itemType;
    private List<String> fields;
    private String limitExpr;
    private List<String> forFilters;
    private List<String> thatFilters;
    private List<String> whereFilters;
    private List<String> containingFilters;
    private List<String> groupByJKQLStr;
    /**
     * Filled only through setGroupByFields, so its entries are already unwrapped when the
     * objectives helpers read them.
     */
    private List<String> groupByFields;
    private String showAs;
    private String computeFunction;
    private List<String> sortFields;
    private RangeField rangeField;
    private String relativesExpr;
    private List<String> relativesItemFilters;
    private List<String> setNames;
    private List<FullParsedStatement> stmtChain;

    public boolean isSubscribe(){
    	// An unset type is never a subscribe; String.equals makes the match exact and
    	// case-sensitive.
    	return statementType != null && statementType.equals(StatementType.SUBSCRIBE.getLabel());
    }

    public String getStatementType() {
        return statementType;
    }

    public void setStatementType(String statementType) {
        this.statementType = statementType;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public String getLimitExpr() {
        return limitExpr;
    }

    public void setLimitExpr(String limitExpr) {
        this.limitExpr = limitExpr;
    }

    public List<String> getForFilters() {
        return forFilters;
    }

    public void setForFilters(List<String> forFilters) {
        this.forFilters = forFilters;
    }

    public List<String> getThatFilters() {
        return thatFilters;
    }

    public void setThatFilters(List<String> thatFilters) {
        this.thatFilters = thatFilters;
    }

    public List<String> getWhereFilters() {
        return whereFilters;
    }

    public void setWhereFilters(List<String> whereFilters) {
        this.whereFilters = whereFilters;
    }

    public List<String> getContainingFilters() {
        return containingFilters;
    }

    public void setContainingFilters(List<String> containingFiltersJKQLStr) {
        this.containingFilters = containingFiltersJKQLStr;
    }

    public List<String> getGroupByJKQLStr() {
        return groupByJKQLStr;
    }

    /**
     * Stored as given: unlike groupByFields, these entries go through no unwrapping.
     */
    public void setGroupByJKQLStr(List<String> groupByJKQLStr) {
        this.groupByJKQLStr = groupByJKQLStr;
    }
    
    
    /**
     * Returns true at the first non-null entry that starts with the objectives label; returns
     * false for a null list, an empty list, or a list with no such entry.
     */
    public boolean isGroupByObjectives ()
    {
  	  if(groupByFields == null)
  	  {
  		  return false;
  	  }
  	  
  	  for(String groupByField : groupByFields)
  	  {
  		  if(groupByField  != null && groupByField.startsWith(FieldType.OBJECTIVES.getLabel()))
  		  {
  			  return true;
  		  }
  	  }
  	
  	  return false;
    }
    
    public List<String> getGroupByObjectivesNames ()
    {
  	  // Builds a new list on each call, so callers may change it without touching the stored
  	  // grouping; it is empty when nothing matches.
  	  List<String> groupByObjectives = new ArrayList<String> ();
  	  if(groupByFields == null)
  	  {
  		 return groupByObjectives; 
  	  }
  	  
  	  for(String groupByField : groupByFields)
  	  {
  		  if(groupByField != null && groupByField.startsWith(FieldType.OBJECTIVES.getLabel()))
  		  {
  			  // Uses the same prefix test as isGroupByObjectives and keeps list order; extracting
  			  // the name is left to ViewletUtils.parseObjectiveName.
  			  groupByObjectives.add(ViewletUtils.parseObjectiveName(groupByField));	  			
  		  }
  	  }
  	  
  	  return groupByObjectives;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(List<String> groupByFields) {
  	  // Each call appends to any list already held instead of replacing it, and a null argument
  	  // leaves the current list unchanged; null elements are kept as they are.
  	  if(groupByFields != null)
  	  {
  		  for(String field : groupByFields)
  		  {
            // Unwrap Properties('name') to the bare property name
            if (field != null && field.startsWith("Properties('") && field.endsWith("')")) {
              // Twelve is the length of Properties(' so the substring starts at the property name
              // and ends before the final '); for example, Properties('host') becomes host.
              field = field.substring(12, field.lastIndexOf("')"));
            }
  			  // The list is created on the first element added, so on a fresh instance an empty
  			  // argument leaves the field null.
  			  if(this.groupByFields == null)
  			  {
  				  this.groupByFields = new ArrayList<String>();
  			  }

  			  // Elements are copied into this object's own list, so later changes to the argument
  			  // list do not reach it.
  			  this.groupByFields.add(field);
  		  }
  	  }
    }

    public String getShowAs() {
        return showAs;
    }

    public void setShowAs(String showAs) {
        this.showAs = showAs;
    }

    public String getComputeFunction() {
        return computeFunction;
    }

    public void setComputeFunction(String computeFunction) {
        this.computeFunction = computeFunction;
    }

    public List<String> getSortFields() {
        return sortFields;
    }

    public void setSortFields(List<String> sortFields) {
        this.sortFields = sortFields;
    }

    public RangeField getRangeField() {
        return rangeField;
    }

    public void setRangeField(RangeField rangeField) {
        this.rangeField = rangeField;
    }

    public String getRelativesExpr() {
        return relativesExpr;
    }

    public void setRelativesExpr(String relativesExpr) {
        this.relativesExpr = relativesExpr;
    }

    public List<String> getRelativesItemFilters() {
        return relativesItemFilters;
    }

    public void setRelativesItemFilters(List<String> relativesItemFilters) {
        this.relativesItemFilters = relativesItemFilters;
    }

    public List<String> getSetNames() {
        return setNames;
    }

    public void setSetNames(List<String> setName) {
        this.setNames = setName;
    }

    public List<FullParsedStatement> getStmtChain() {
        return stmtChain;
    }

    public void setStmtChain(List<FullParsedStatement> stmtChain) {
        this.stmtChain = stmtChain;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            // Requires the exact same class, then compares each field null-safely: lists by
            // List.equals in element order, itemType by enum identity and rangeField by
            // RangeField's own equals.
            return false;
        }
        FullParsedStatement that = (FullParsedStatement) obj;
        if(!(this.statementType == null && that.statementType == null) && !(this.statementType != null && this.statementType.equals(that.statementType))) {
            return false;
        }
        if(!(this.itemType == null && that.itemType == null) && !(this.itemType != null && this.itemType.equals(that.itemType))) {
            return false;
        }
        if(!(this.fields == null && that.fields == null) && !(this.fields != null && this.fields.equals(that.fields))) {
            return false;
        }
        if(!(this.limitExpr == null && that.limitExpr == null) && !(this.limitExpr != null && this.limitExpr.equals(that.limitExpr))) {
            return false;
        }
        if(!(this.forFilters == null && that.forFilters == null) && !(this.forFilters != null && this.forFilters.equals(that.forFilters))) {
            return false;
        }
        if(!(this.thatFilters == null && that.thatFilters == null) && !(this.thatFilters != null && this.thatFilters.equals(that.thatFilters))) {
            return false;
        }
        if(!(this.whereFilters == null && that.whereFilters == null) && !(this.whereFilters != null && this.whereFilters.equals(that.whereFilters))) {
            return false;
        }
        if(!(this.containingFilters == null && that.containingFilters == null) && !(this.containingFilters != null && this.containingFilters.equals(that.containingFilters))) {
            return false;
        }
        if(!(this.groupByJKQLStr == null && that.groupByJKQLStr == null) && !(this.groupByJKQLStr != null && this.groupByJKQLStr.equals(that.groupByJKQLStr))) {
            return false;
        }
        if(!(this.groupByFields == null && that.groupByFields == null) && !(this.groupByFields != null && this.groupByFields.equals(that.groupByFields))) {
            return false;
        }
        if(!(this.showAs == null && that.showAs == null) && !(this.showAs != null && this.showAs.equals(that.showAs))) {
            return false;
        }
        if(!(this.computeFunction == null && that.computeFunction == null) && !(this.computeFunction != null && this.computeFunction.equals(that.computeFunction))) {
            return false;
        }
        if(!(this.sortFields == null && that.sortFields == null) && !(this.sortFields != null && this.sortFields.equals(that.sortFields))) {
            return false;
        }
        if(!(this.rangeField == null && that.rangeField == null) && !(this.rangeField != null && this.rangeField.equals(that.rangeField))) {
            return false;
        }
        if(!(this.relativesExpr == null && that.relativesExpr == null) && !(this.relativesExpr != null && this.relativesExpr.equals(that.relativesExpr))) {
            return false;
        }
        if(!(this.relativesItemFilters == null && that.relativesItemFilters == null) && !(this.relativesItemFilters != null && this.relativesItemFilters.equals(that.relativesItemFilters))) {
            return false;
        }
        return (this.setNames == null && that.setNames == null) || (this.setNames != null && this.setNames.equals(that.setNames));
    }

    @Override
    public int hashCode() {

        // Hashes the same fields that equals compares, in the same order, keeping the two
        // consistent.
        return Objects.hash(statementType, itemType, fields, limitExpr,
                forFilters, thatFilters, whereFilters, containingFilters, groupByJKQLStr, groupByFields,
                showAs, computeFunction, sortFields, rangeField, relativesExpr, relativesItemFilters, setNames);
    }
}
