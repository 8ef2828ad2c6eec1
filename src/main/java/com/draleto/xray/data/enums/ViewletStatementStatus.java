/*
 * Three statement result levels, each labelled with exactly its constant name.
 */
package com.draleto.xray.data.enums;

public enum ViewletStatementStatus {

    SUCCESS("SUCCESS"),
    WARNING("WARNING"),
    ERROR("ERROR")
    ;

    private String label;

    // Constructor
    ViewletStatementStatus(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
