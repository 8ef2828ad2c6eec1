/*
 * Lists the statement kinds. Each constant holds a mixed-case label, read through getLabel. No
 * lookup from a label back to a constant is given here.
 */
package com.draleto.xray.data.enums;

public enum StatementType {

    GET("Get"),
    COMPARE("Compare"),
    UPSERT("Upsert"),
    DELETE("Delete"),
    SUBSCRIBE("Subscribe"),
    UNSUBSCRIBE("Unsubscribe"),
    /**
     * The only label that drops the underscore, so name() is "SIGN_IN" but getLabel() is "SignIn".
     */
    SIGN_IN("SignIn"),
    USE("Use"),
    COMPUTE("Compute"),
    CREATE("Create"),
    ALTER("Alter"),
    DROP("Drop"),
    RESET("Reset"),
    ENABLE("Enable"),
    DISABLE("Disable"),
    GRANT("Grant"),
    REVOKE("Revoke"),
    FIND("Find"),
    UPDATE("Update"),
    INSERT("Insert"),
    LOAD("Load"),
    TRAIN("Train"),
    PURGE("Purge"),
    INVOKE("Invoke"),
    CHAIN("Chain")
    ;

    /**
     * Set once in the constructor.
     */
    private String label;

    // Constructor
    StatementType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }
}
