/*
 * Names the field that supplies a chart's data and the field that supplies its titles; equals and
 * hashCode both cover the two strings, which compare exactly, case included, with null matching
 * only null.
 */
package com.draleto.xray.data.viewlet;

import java.util.Objects;

public class ChartSettingsData {
    private String dataField;
    private String titleField;

    public String getDataField() {
        return dataField;
    }

    public void setDataField(String dataField) {
        this.dataField = dataField;
    }

    public String getTitleField() {
        return titleField;
    }

    public void setTitleField(String titleField) {
        this.titleField = titleField;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ChartSettingsData that = (ChartSettingsData) obj;
        if(!(this.dataField == null && that.dataField == null) && !(this.dataField != null && this.dataField.equals(that.dataField))) {
            return false;
        }
        return (this.titleField == null && that.titleField == null) || (this.titleField != null && this.titleField.equals(that.titleField));
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataField, titleField);
    }
}
