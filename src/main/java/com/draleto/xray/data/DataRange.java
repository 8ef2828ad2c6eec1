/*
 * Pairs two untyped bounds and renders them as display text or as a "between" clause for a query
 * string.
 */
package com.draleto.xray.data;

import java.util.Locale;

public class DataRange {
    private Object begin;
    private Object end;

    public DataRange() {
    }

    public DataRange(Object begin, Object end) {
        this.begin = begin;
        this.end = end;
    }

    public Object getBegin() {
        return begin;
    }

    public void setBegin(Object begin) {
        this.begin = begin;
    }

    public Object getEnd() {
        return end;
    }

    public void setEnd(Object end) {
        this.end = end;
    }


    @Override
    public String toString() {
        // Two Doubles whose end prints ending in ".99999999" are shown with one decimal in the
        // default locale, so 10.0 and 19.99999999 become "10.0 - 20.0". Any other pair uses each
        // bound's own toString, and a null bound throws.
        if (this.begin instanceof Double && this.end instanceof Double) {
            Double begin = (Double) this.begin;
            Double end = (Double) this.end;

            String value = String.valueOf(end);
            if (value.endsWith(".99999999"))
                return String.format(Locale.getDefault(), "%.1f - %.1f", begin, end);
        }
        return String.format("%s - %s", this.begin.toString(), this.end.toString());
    }

    /**
     * Numbers go in unquoted, as in "between 1 and 5". If either bound is not a Number, both are
     * wrapped in single quotes.
     */
    public String toQueryString() {
        if (this.begin instanceof Number && this.end instanceof Number) {
            return "between " + this.begin.toString() + " and " + this.end.toString();
        } else {
            return "between '" + (this.begin).toString() + "' and '" + (this.end).toString() + "'";
        }
    }
}
