/*
 * Describes one axis entry as a mutable bean with header, label, name and type strings, a DbField
 * and a list of field names. The class is deprecated, so uses of it draw compiler warnings, while
 * AxesData still holds lists of it. equals and hashCode both span all six fields, so equal entries
 * always hash alike.
 */
package com.draleto.xray.data.viewlet;

import java.util.List;
import java.util.Objects;

@Deprecated
public class AxisData {

    private String header;
    private String label;
    private String name;
    private String type;
    private DbField dbField;
    private List<String> fields;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DbField getDbField() {
        return dbField;
    }

    public void setDbField(DbField dbField) {
        this.dbField = dbField;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AxisData that = (AxisData) obj;
        if(!(this.header == null && that.header == null) && !(this.header != null && this.header.equals(that.header))) {
            return false;
        }
        if(!(this.label == null && that.label == null) && !(this.label != null && this.label.equals(that.label))) {
            return false;
        }
        if(!(this.name == null && that.name == null) && !(this.name != null && this.name.equals(that.name))) {
            return false;
        }
        if(!(this.type == null && that.type == null) && !(this.type != null && this.type.equals(that.type))) {
            return false;
        }
        if(!(this.dbField == null && that.dbField == null) && !(this.dbField != null && this.dbField.equals(that.dbField))) {
            return false;
        }
        return (this.fields == null && that.fields == null) || (this.fields != null && this.fields.equals(that.fields));
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, keeping the hash consistent with it.
        return Objects.hash(header, label, name, type, dbField, fields);
    }
}
