/*
 * A plain holder for the database field behind a chart axis, read from JSON with unknown
 * properties ignored. equals and hashCode compare name and type together and handle nulls, so two
 * fields with equal names and types, or both null, count as the same set element or map key.
 */
package com.draleto.xray.data.viewlet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * The database field behind a chart axis (see AxisData).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DbField {

    private String name;
    private String type;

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

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DbField that = (DbField) o;
        return Objects.equals(name, that.name) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }
}
