/*
 * Holds the outcome of processing one statement: a status label, the parsed statement, its JSON
 * form and a list of variable strings. Two getters substitute defaults: a null status reads as the
 * SUCCESS label of ViewletStatementStatus, and a null parsed statement reads as a new
 * FullParsedStatement. equals and hashCode use the raw fields, so an object with a null status
 * differs from one whose status is set to the SUCCESS label, although getStatus returns the same
 * value for both.
 */
package com.draleto.xray.data.viewlet;

import com.draleto.xray.data.enums.ViewletStatementStatus;

import java.util.List;
import java.util.Objects;

public class ViewletStatement {

    private String status;
    private FullParsedStatement fullParsedStatement;
    private String fullParsedStatementJson;
    private List<String> variableStrings;

    public String getStatus() {
        return status == null ? ViewletStatementStatus.SUCCESS.getLabel(): status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * When the field is null, each call builds a new instance that is not stored, so changes made
     * to it are lost unless passed to setFullParsedStatement.
     */
    public FullParsedStatement getFullParsedStatement() {
        return fullParsedStatement==null? new FullParsedStatement(): fullParsedStatement;
    }

    public void setFullParsedStatement(FullParsedStatement fullParsedStatement) {
        this.fullParsedStatement = fullParsedStatement;
    }

    public String getFullParsedStatementJson() {
        return fullParsedStatementJson;
    }

    public void setFullParsedStatementJson(String fullParsedStatementJson) {
        this.fullParsedStatementJson = fullParsedStatementJson;
    }

    public List<String> getVariableStrings() {
        return variableStrings;
    }

    public void setVariableStrings(List<String> variableStrings) {
        this.variableStrings = variableStrings;
    }

    /**
     * Compares all four fields null-safely, with no identity shortcut.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ViewletStatement t = (ViewletStatement) o;
        if (status == null && t.status != null || status != null && !status.equals(t.status)) {
            return false;
        }
        if (fullParsedStatement == null && t.fullParsedStatement != null || fullParsedStatement != null && !fullParsedStatement.equals(t.fullParsedStatement)) {
            return false;
        }
        if (fullParsedStatementJson == null && t.fullParsedStatementJson != null || fullParsedStatementJson != null && !fullParsedStatementJson.equals(t.fullParsedStatementJson)) {
            return false;
        }
        if (variableStrings == null && t.variableStrings != null || variableStrings != null && !variableStrings.equals(t.variableStrings)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same four raw fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(status, fullParsedStatement, fullParsedStatementJson, variableStrings);
    }

}
