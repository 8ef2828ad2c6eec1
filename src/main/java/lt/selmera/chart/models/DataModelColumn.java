/*
 * Supplies values for one column type outside the model's lists: a default value plus sparse
 * overrides, keyed by point index for array models and by row, then column, for matrix models.
 * ChartDataModel asks it before its own data when one is registered for the type.
 */
package lt.selmera.chart.models;

import java.io.Serializable;
import java.util.HashMap;

public class DataModelColumn implements Serializable {

    private static final long serialVersionUID = 7657067708687748593L;

    protected Object defaultValue = null;

    protected HashMap<Integer, Object> constantValues = new HashMap<Integer, Object>();
    protected HashMap<Integer, HashMap<Integer, Object>> matrixValues = new HashMap<Integer, HashMap<Integer, Object>>();

    public DataModelColumn() {
    }

    public DataModelColumn(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the override stored for x, else the default; the model argument is not read, and an
     * override stored as null is still returned because containsKey decides.
     */
    public Object getValue(int x, ArrayDataModel model) {

        if (constantValues.containsKey(x)) {
            return constantValues.get(x);
        }
        return defaultValue;
    }

    public Object getValue(int y, int x, MatrixDataModel model) {

        if (!matrixValues.containsKey(y)) {
            return defaultValue;
        }

        HashMap<Integer, Object> hm = matrixValues.get(y);
        if (hm.containsKey(x)) {
            return hm.get(x);
        }

        return defaultValue;
    }

    /**
     * Creates the row map for y on first write, so rows and cells never written fall back to the
     * default.
     */
    public void setValue(int y, int x, Object value) {
        if (matrixValues.containsKey(y)) {
            HashMap<Integer, Object> hm = matrixValues.get(y);
            hm.put(x, value);
        } else {
            HashMap<Integer, Object> hm = new HashMap<Integer, Object>();
            hm.put(x, value);
            matrixValues.put(y, hm);
        }
    }

    public void setValue(int x, Object value) {
        constantValues.put(x, value);
    }
}
