/*
 * Three outcomes for how many objectives were met, each labelled with its own constant name.
 */
package com.draleto.xray.data.enums;

public enum ObjectivesMet {
    ALL("ALL"), PARTIAL("PARTIAL"), NONE("NONE");

    private String label;

    // Constructor
    ObjectivesMet(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
