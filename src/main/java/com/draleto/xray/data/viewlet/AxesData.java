/*
 * Holds six lists of AxisData, one per chart axis role: x, y, collatedBy, stackedBy, title and
 * value. It is a mutable bean whose setters store the caller's list reference as given, so later
 * changes to that list show through the getter. equals and hashCode both cover all six lists, so
 * two instances with element-wise equal lists behave as one key in hashed collections.
 */
package com.draleto.xray.data.viewlet;

import java.util.List;
import java.util.Objects;

public class AxesData {

    private List<AxisData> x;
    private List<AxisData> y;
    private List<AxisData> collatedBy;
    private List<AxisData> stackedBy;
    private List<AxisData> title;
    private List<AxisData> value;

    public List<AxisData> getX() {
        return x;
    }

    public void setX(List<AxisData> x) {
        this.x = x;
    }

    public List<AxisData> getY() {
        return y;
    }

    public void setY(List<AxisData> y) {
        this.y = y;
    }

    public List<AxisData> getCollatedBy() {
        return collatedBy;
    }

    public void setCollatedBy(List<AxisData> collatedBy) {
        this.collatedBy = collatedBy;
    }

    public List<AxisData> getStackedBy() {
        return stackedBy;
    }

    public void setStackedBy(List<AxisData> stackedBy) {
        this.stackedBy = stackedBy;
    }

    public List<AxisData> getTitle() {
        return title;
    }

    public void setTitle(List<AxisData> title) {
        this.title = title;
    }

    public List<AxisData> getValue() {
        return value;
    }

    public void setValue(List<AxisData> value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AxesData that = (AxesData) obj;
        if (!(this.x == null && that.x == null) && !(this.x != null && this.x.equals(that.x))) {
            return false;
        }
        if (!(this.y == null && that.y == null) && !(this.y != null && this.y.equals(that.y))) {
            return false;
        }
        if (!(this.collatedBy == null && that.collatedBy == null) && !(this.collatedBy != null && this.collatedBy.equals(that.collatedBy))) {
            return false;
        }
        if (!(this.stackedBy == null && that.stackedBy == null) && !(this.stackedBy != null && this.stackedBy.equals(that.stackedBy))) {
            return false;
        }
        if (!(this.title == null && that.title == null) && !(this.title != null && this.title.equals(that.title))) {
            return false;
        }
        return (this.value == null && that.value == null) || (this.value != null && this.value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances share a hash;
        // Objects.hash counts a null field as zero.
        return Objects.hash(x, y, collatedBy, stackedBy, title, value);
    }
}
