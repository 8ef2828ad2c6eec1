/*
 * Describes how results are grouped into buckets: a BucketType, an optional calendar unit and an
 * integer amount, plus three mutable long fields for the start, end and size of the resulting
 * buckets. Instances order by type, then calendar unit, then amount, and equals and hashCode
 * follow that same key, so the result fields never affect comparison. toString renders the text
 * form that toJKQLString and toLabelString both return.
 */
package com.draleto.xray.data.viewlet;

public class BucketExpr implements Comparable<BucketExpr> {
    /**
     * Declaration order is the sort order compareTo uses, so reordering these constants changes
     * how buckets sort.
     */
    public enum BucketType {
        DEFAULT, DATE_UNIT, SIZE, COUNT
    }

    protected BucketType type;
    /**
     * Amount of the bucketing; a zero is left out of the toString text.
     */
    protected int value;
    /**
     * This and the next two fields are filled in through setters after construction and play no
     * part in compareTo, equals or hashCode.
     */
    protected long resultBucketStart;
    protected long resultBucketEnd;
    protected long resultBucketSize;
    /**
     * Set only by the three-argument constructor and null otherwise; compareTo ranks a null unit
     * below any non-null one.
     */
    protected UsecCalendar.CalendarField dateUnit;

    public BucketExpr (BucketType type) {
        this.type = type;
    }

    public BucketExpr (BucketType type, UsecCalendar.CalendarField dateUnit, int value) {
        this(type);
        this.dateUnit = dateUnit;
        this.value = value;
    }

    public BucketExpr (BucketType type, int value) {
        this(type);
        this.value = value;
    }

    public BucketType getType() {
        return type;
    }

    public UsecCalendar.CalendarField getCalendarUnit () {
        return dateUnit;
    }

    public int getValue () {
        return value;
    }

    public long getResultBucketStart() {
        return resultBucketStart;
    }

    public void setResultBucketStart(long resultBucketStart) {
        this.resultBucketStart = resultBucketStart;
    }

    public long getResultBucketEnd() {
        return resultBucketEnd;
    }

    public void setResultBucketEnd(long resultBucketEnd) {
        this.resultBucketEnd = resultBucketEnd;
    }

    public long getResultBucketSize() {
        return resultBucketSize;
    }

    public void setResultBucketSize(long resultBucketSize) {
        this.resultBucketSize = resultBucketSize;
    }

    @Override
    public int compareTo(BucketExpr o) {
        // A null argument ranks below this instance instead of throwing.
        if (o == null) {
            return 1;
        }

        int comp;
        
        //type DEFAULT < type DATE_UNIT < type SIZE < type COUNT
        comp = type.ordinal() - o.type.ordinal();
        
        //comp == 0 && dateUnit == null && o.dateUnit == null => equal
        if(comp == 0 && dateUnit == null && o.dateUnit == null){
            comp = 0;
        }
        
        //comp == 0 && dateUnit == null && o.dateUnit != null => this < o (consider non-date less than date)
        else if(comp == 0 && dateUnit == null) {
            // With equal types, a null unit against a non-null one gives -1; comp is then nonzero,
            // so the unit and value checks below are skipped.
            comp = -1;
        }
        
        //comp == 0 && dateUnit != null && o.dateUnit == null => this > o (consider date greater than non-date)
        if(comp == 0 && dateUnit != null && o.dateUnit == null) {
            comp = 1;
        }
        
        //comp == 0 && dateUnit != null && o.dateUnit != null => compare by date unit
        else if(comp == 0 && dateUnit != null) {
            // Example: both DATE_UNIT with the same unit and values 2 and 5 reach the value step
            // below, giving 2 - 5 = -3.
            comp = dateUnit.ordinal() - o.dateUnit.ordinal();
        }
        
        //still equal => compare by value
        if(comp == 0) {
            comp = value - o.value;
        }
        
        return comp;
    }

    @Override
    public int hashCode() {
    	// XORs the type, the unit when present and the value, the same fields compareTo reads, so
    	// instances that compare equal share a hash.
    	int hc = type.hashCode();
    	
    	if(dateUnit != null){
    		hc = hc ^ dateUnit.hashCode();
    	}
    	
    	return hc ^ value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality means compareTo returns 0, so two instances that differ only in result start,
        // end or size are equal.
        return obj instanceof BucketExpr && compareTo((BucketExpr)obj) == 0;
    }

    public String toJKQLString() {
        return toString();
    }

    public String toLabelString() {
        return toJKQLString();
    }

    @Override
    public String toString() {
        String result;
        switch (type) {
            case DATE_UNIT:
                // Example: value 3 gives "BUCKETED BY 3 " followed by the unit; value 0 drops the
                // number but keeps both spaces.
                result = "BUCKETED BY " + (value != 0 ? value : "") + " " + dateUnit;
                break;

            case SIZE:
                // Value 0 leaves a trailing space after SIZE; the COUNT case below behaves the
                // same way.
                result = "BUCKETED BY SIZE " + (value != 0 ? value : "");
                break;

            case COUNT:
                result = "BUCKETED BY COUNT " + (value != 0 ? value : "");
                break;
                
            default:
                // DEFAULT ignores both value and unit in its text.
                result = "BUCKETED";
        }

        return result;
    }
}
