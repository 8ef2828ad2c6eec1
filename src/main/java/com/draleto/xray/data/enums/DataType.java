/*
 * Enumerates the value types a field can hold and resolves one from a label, a constant name, an
 * ordinal or any object. A static map filled once at class load backs the string lookup.
 * getType(int) indexes values() instead, and getType(Object) dispatches to one of the two by the
 * argument's runtime class.
 */
package com.draleto.xray.data.enums;

import java.util.HashMap;
import java.util.Map;

public enum DataType {
    STRING("S"), STRING_EXT("STRING"), STRING_ARR("STRING[]"), MAP_STRING("MAP(STRING)"), 
    INTEGER("I"), INTEGER_EXT("INTEGER"), INTEGER_ARR("INTEGER[]"), MAP_INTEGER("MAP(INTEGER)"), RANGE_INTEGER("RANGE(INTEGER)"),
    DECIMAL("D"), DECIMAL_EXT("DECIMAL"), DECIMAL_ARR("DECIMAL[]"), MAP_DECIMAL("MAP(DECIMAL)"), RANGE_DECIMAL("RANGE(DECIMAL)"),
    BOOLEAN("B"), BOOLEAN_EXT("BOOLEAN"), BOOLEAN_ARR("BOOLEAN[]"), MAP_BOOLEAN("MAP(BOOLEAN)"), 
    TIMESTAMP("T"), TIMESTAMP_EXT("TIMESTAMP"), TIMESTAMP_ARR("TIMESTAMP[]"), MAP_TIMESTAMP("MAP(TIMESTAMP)"), RANGE_TIMESTAMP("RANGE(TIMESTAMP)"),
    TIMEINTERVAL("V"), TIMEINTERVAL_EXT("TIMEINTERVAL"), TIMEINTERVAL_ARR("TIMEINTERVAL[]"), MAP_TIMEINTERVAL("MAP(TIMEINTERVAL)"), RANGE_TIMEINTERVAL("RANGE(TIMEINTERVAL)"),
    VARIANT("A"), VARIANT_EXT("VARIANT"), 
    ENUM("E"), ENUM_EXT("ENUM"), ENUM_ARR("ENUM[]"), 
    MAP("M"), MAP_EXT("MAP"), 
    BINARY("X"), BINARY_EXT("BINARY"),
    RANGE("R");

    private String label;
    /**
     * Later puts replace earlier ones. STRING first puts "STRING" for its own name, then
     * STRING_EXT's label "STRING" overwrites that key, so getType("STRING") yields STRING_EXT.
     */
    static private final Map<String, DataType> labelMap = new HashMap<>();
    static {
        for (DataType st: DataType.values()) {
            labelMap.put(st.label, st);
            labelMap.put(st.toString(), st);
        }
        // Aliases are added after the loop and, like all keys, match case-sensitively, so "INT"
        // finds nothing.
        labelMap.put("int", INTEGER);
        labelMap.put("dec", DECIMAL);
        labelMap.put("str", STRING);
        labelMap.put("bool", BOOLEAN);
    }
    
    DataType(String label) {
        this.label = label;
    }
    
    public String getLabel() {
        return label;
    }
    
    /**
     * Only the single-value integer, decimal, timestamp and time-interval types count; their
     * array, map and range forms return false.
     */
    public boolean isNumeric() {
        switch (this) {
        case INTEGER:
        case INTEGER_EXT:
        case DECIMAL:
        case DECIMAL_EXT:
        case TIMESTAMP:
        case TIMESTAMP_EXT:
        case TIMEINTERVAL:
        case TIMEINTERVAL_EXT:
            return true;
        default:
            return false;
        }
    }
    
    static public DataType getType(String s) {
        // Any letter case of "UUID" resolves to STRING before the map is consulted.
        if ("UUID".equalsIgnoreCase(s)) 
            return STRING;
        
        // Returns null for any string that is not a key in the map.
        return labelMap.get(s);
    }
    
    static public DataType getType(int i) {
        DataType[] arr = DataType.values();
        // Ordinals follow declaration order, 0 to 37 for the 38 constants, so inserting or
        // reordering constants changes what stored integers resolve to.
        if((i<0)||(i>=arr.length)){
            throw new IndexOutOfBoundsException("Invalid DataType ordinal value '"+i+"' (range: 0-"+(arr.length-1)+")");
        }
        return arr[i];
    }
    
    /**
     * Null gives null, and a DataType is returned as is.
     */
    static public DataType getType(Object id) {
        if (id == null)
            return null;
        if (id instanceof DataType)
            return (DataType)id;
        // Fractions truncate via intValue, so 2.9 resolves to ordinal 2, STRING_ARR; every other
        // object is looked up by its toString text.
        if (id instanceof Number) 
            return getType(((Number)id).intValue());
        
        return getType(id.toString());
    }
}
