/*
 * Stores chart values column by column: the ordinal of each DataColumnType indexes an ArrayList in
 * data, and element i of each list belongs to point i. Constructors and the add methods fill those
 * lists and then call determineDimensions, which looks at the first element of slot 0 and chooses
 * MATRIX when that element is an array or collection (a row of values per point) and ARRAY
 * otherwise. Getters and setters check the dimensions first, ask any DataModelColumn registered
 * for the type, and fall back to data; setValueAt, add, remove and removeAll notify listeners
 * through fireDataChanged.
 */
package lt.selmera.chart.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class is a basic implementation of {@link DataModel}.<br>
 * {@link ChartDataModel} supports both Martix and Array data dimensions. {@link ChartDataModel} dimensions are determined
 * automatically by checking data model internal objects. It there is a collection of objects inside 
 * data model, this data model is considered as Matrix otherwise Array.
 * <p>
 * All internal storage objects are represented by Java Collections.
 * It should be very easy to implement any other interface which is based on lists or collections.
 *
 *
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ChartDataModel extends AbstractDataModel {

    private static final long serialVersionUID = 5734688049398536401L;

    public ChartDataModel() {
        // One slot per enum constant, so every column ordinal is a valid index after this
        // constructor, and empty lists let add append without null checks.
        int length = DataColumnType.values().length;
        data = new ArrayList[length];


        //create array for all defined data types.
        for (int i = 0; i < length; i++) {
            data[i] = new ArrayList();
        }
    }

    /**
     * Depricated use {@link ChartDataModel#ChartDataModel()} instead.
     * @param length
     *            length of value type array. When automatically data value
     *            types, data type number is defined by {@link DataColumnType}
     *            number.
     */
    @Deprecated
    public ChartDataModel(int length) {
        // The length argument is ignored; the model always gets one slot per DataColumnType.
        this();
    }

    public ChartDataModel(DataColumnType[] valType, Object[][] values) {
        this();
        // values holds rows, so the number of column types is compared with the number of rows;
        // two types with a single row throws.
        validate(valType, values.length);

        // Each row is one point whose i-th element is appended to the column valType[i], through
        // the same add that fires events, although no listener can be registered yet.
        for (Object[] v : values) {
            add(valType, v);
        }

        determineDimensions();

    }

    /**
     * Validation method for constructor parameters
     * @param valType
     * @param length
     */
    private void validate(DataColumnType[] valType, int length) {
        // Null or empty type arrays are rejected before any data is touched.
        if (valType == null || valType.length == 0) {
            throw new IllegalArgumentException(
                    "The data value types was not defined in valType array.");
        }

        // Example: three types with two value lists throws; two types with three lists passes, and
        // the Collection constructors, which loop over valType, ignore the third list.
        if (valType.length > length) {
            throw new IllegalArgumentException(
                    "The data value type array is not valid: data model column count is less than data type number.");
        }
    }

    /**
     * Validation method for construcotr parameters
     * @param length
     */
    private void validate(int length) {
        // Only zero is rejected; a null argument already fails with NullPointerException when its
        // length or size is read.
        if (length == 0) {
            throw new IllegalArgumentException(
                    "The data model is empty. Use another constructor.");
        }
    }

    public ChartDataModel(Object[][] values) {
        this();

        validate(values.length);

        // Replaces the per-type array built by this(): here slots are positional, so row i becomes
        // the column whose ordinal is i, and the slot count equals values.length rather than the
        // number of column types.
        data = new ArrayList[values.length];

        for (int i = 0; i < values.length; i++) {
            data[i] = new ArrayList();
            Collections.addAll(data[i], values[i]);
        }

        determineDimensions();
    }

    public ChartDataModel(Collection<?>[] values) {
        this();

        // Same positional layout, but without the emptiness check, so an empty array leaves zero
        // slots and determineDimensions falls back to ARRAY.
        data = new ArrayList[values.length];

        for (int i = 0; i < values.length; i++) {
            data[i] = new ArrayList();
            data[i].addAll(values[i]);
        }

        determineDimensions();
    }

    public ChartDataModel(DataColumnType[] valType, Collection<?>[] values) {
        this();

        validate(valType, values.length);

        for (int i = 0; i < valType.length; i++) {

            // The slot is chosen by ordinal, so values[i] lands under valType[i] whatever the
            // order of types; slots for types not named keep the empty lists from this().
            data[valType[i].ordinal()] = new ArrayList();
            data[valType[i].ordinal()].addAll(values[i]);
        }

        determineDimensions();
    }

    public ChartDataModel(DataColumnType[] valType, Collection<?> values) {
        this();

        validate(valType, values.size());

        // The collection's iteration order decides which element belongs to which type: element i
        // goes to valType[i].
        Object[] vArray = values.toArray();

        for (int i = 0; i < valType.length; i++) {
            addValues(valType[i].ordinal(), vArray[i]);
        }

        determineDimensions();

    }

    // Replaces the slot with a fresh list and copies each element of o, which must be an array or
    // a collection; anything else, null included, throws IllegalArgumentException.
    private void addValues(int col, Object o) {
        data[col] = new ArrayList();
        Object[] values;

        if (o instanceof Object[]) {
            values = (Object[]) o;
        } else if (o instanceof Collection) {
            values = ((Collection) o).toArray();
        } else {
            throw new IllegalArgumentException(
                    "The data type iside the data column colllection wasn't recognized. Use either collection or array.");
        }

        for (Object v : values) {
            data[col].add(v);
        }
    }

    public ChartDataModel(Collection<?> values) {
        this();

        validate(values.size());

        Object[] vArray = values.toArray();
        // Positional like the Object[][] constructor: element i fills the slot with ordinal i,
        // while data keeps its full per-type length from this().
        for (int i = 0; i < vArray.length; i++) {
            addValues(i, vArray[i]);
        }

        determineDimensions();

    }

    // Only the first element of slot 0 is inspected, so the shape follows whatever column sits at
    // ordinal 0; no slots or an empty slot 0 gives ARRAY.
    private void determineDimensions() {

        if (data == null || data.length <= 0 || data[0].isEmpty()) {
            dimensions = DataModelDimensions.ARRAY;
            return;
        }

        Object o = data[0].get(0);
        if (o instanceof Object[] || o instanceof Collection) {
            dimensions = DataModelDimensions.MATRIX;
        } else {
            dimensions = DataModelDimensions.ARRAY;
        }
    }

    // ROWS returns the point count (size of slot 0) and COLUMNS the length of the first point's
    // row; e.g. slot 0 holding [[1,2,3],[4,5,6]] gives 2 rows and 3 columns. COLUMNS is refused
    // for ARRAY models, while ROWS works for both shapes, which removeAll relies on.
    @Override
    public int getPointCount(MatrixDimensions dims) {

        if (dims == MatrixDimensions.COLUMNS && dimensions != DataModelDimensions.MATRIX) {
            throw new IllegalArgumentException(
                    "Your data model is not a matrix. This is used only for matrix data models.");
        }

        if (data == null || data.length == 0 || data[0] == null) {
            return 0;
        }

        if (dims == MatrixDimensions.ROWS) {
            return data[0].size();
        } else if (dims == MatrixDimensions.COLUMNS) {

            // Only the first row is measured, so rows of other lengths are not reflected in the
            // result.
            Object o = data[0].get(0);

            if (o instanceof Collection) {
                return ((Collection) o).size();
            } else if (o instanceof Object[]) {
                return ((Object[]) o).length;
            } else {
                throw new IllegalArgumentException(
                        "Can't access matrix columns. Wrong type, it should be array or collection.");
            }


        } else {
            // A null dims reaches this branch and yields 0.
            return 0;
        }
    }

    @Override
    public Object getValueAt(DataColumnType valType, int y, int x) {

        if (dimensions == DataModelDimensions.ARRAY) {
            throw new IllegalArgumentException(
                    "Wrong data model dimensions, this is an array model, you can't acces it as a matrix.");
        }

        // A registered DataModelColumn answers for this type, even for cells that also exist in
        // data.
        DataModelColumn c = columns.get(valType);
        if (c != null) {
            return c.getValue(y, x, this);
        }

        ArrayList<?> obj;
        Object o;
        // A type whose ordinal lies beyond the slot count, possible after the positional
        // constructors, and an empty column both read as null instead of throwing.
        if (data.length > valType.ordinal()) {

            obj = data[valType.ordinal()];

            if (obj.size() <= 0) {
                return null;
            }

            o = obj.get(y);
        } else {
            return null;
        }

        // List is tested before the general Collection so indexed access is used; other
        // collections are copied to an array on every read, and the cell order is their iteration
        // order.
        if (o instanceof Object[]) {
            return ((Object[]) o)[x];
        } else if (o instanceof List) {
            return ((List) o).get(x);
        } else if (o instanceof Collection) {
            return ((Collection) o).toArray()[x];
        }

        throw new IllegalArgumentException(
                "The data type iside the data column colllection wasn't recognized. Use either collection or array.");

    }

    @Override
    public Object getValueAt(DataColumnType valType, int x) {

        if (dimensions == DataModelDimensions.MATRIX) {
            throw new IllegalArgumentException(
                    "Wrong data model dimensions, this is a matrix model, you can't acces it as an array.");
        }

        DataModelColumn c = columns.get(valType);
        if (c != null) {
            return c.getValue(x, this);
        }

        List o;
        if (data.length > valType.ordinal()) {
            o = (List) data[valType.ordinal()];
            // An out-of-range x returns null instead of throwing, so shorter columns read as null
            // past their end.
            if (x < 0 || x >= o.size()) {
                return null;
            }

            return o.get(x);
        } else {
            return null;
        }
    }

    @Override
    public int getPointCount() {

        // Only ARRAY models are accepted, and the count comes from slot 0 alone.
        if (dimensions != DataModelDimensions.ARRAY) {
            throw new IllegalArgumentException(
                    "Wrong data model dimensions, this is not array data model, it is used only for array data models.");
        }
        if (data != null && data.length > 0 && data[0] != null) {
            return data[0].size();
        } else {
            return 0;
        }

    }

    @Override
    public void setValueAt(DataColumnType valType, int x, Object value) {

        if (dimensions == DataModelDimensions.MATRIX) {
            throw new IllegalArgumentException(
                    "Wrong data model dimensions, this is a matrix model, you can't acces it as an array.");
        }

        DataModelColumn c = columns.get(valType);
        // A registered column stores the value itself; data is left untouched and no event is
        // fired.
        if (c != null) {
            c.setValue(x, value);
            return;
        }

        // Snapshot of every column at x before the write, sent with the event as the old values;
        // slots shorter than x+1 leave null.
        Object[] oldd = new Object[getValuesInPoint()];
        for (int s = 0; s < data.length; s++) {
            if (data[s].size() > x) {
                oldd[s] = data[s].get(x);
            }
        }

        ArrayList dat;
        if (data[valType.ordinal()] == null) {
            data[valType.ordinal()] = new ArrayList();
        }

        dat = data[valType.ordinal()];

        // Writing past the end pads the column with nulls: with size 2 and x 4, indices 2 to 4 are
        // added as null, then index 4 is set.
        if (x >= dat.size()) {
            for (int i = dat.size(); i <= x; i++) {
                dat.add(null);
            }
        }

        dat.set(x, value);

        fireDataChanged(new ArrayDataModelChangeEvent(this,
                DataModelChangeEvent.DataModelEvent.CHANGED, x, x, oldd));
    }

    @Override
    public void setValueAt(DataColumnType valType, int y, int x, Object value) {

        if (dimensions == DataModelDimensions.ARRAY) {
            throw new IllegalArgumentException(
                    "Wrong data model dimensions, this is an array model, you can't acces it as a matrix.");
        }

        ArrayList obj;
        // Unlike the array setter, registered columns are not consulted here and no old values go
        // into the event.
        obj = (ArrayList) data[valType.ordinal()];
        Object o = obj.get(y);

        // Arrays and lists are written in place, so the row object already stored under y is
        // modified.
        if (o instanceof Object[]) {
            ((Object[]) o)[x] = value;
        } else if (o instanceof List) {
            ((List) o).set(x, value);
        } else if (o instanceof Collection) {
            // Other collections cannot be set by index, so the row is copied into a new ArrayList,
            // changed there and stored back under y in place of the original object.
            ArrayList t = new ArrayList();
            t.addAll((Collection) o);
            t.set(x, value);
            data[valType.ordinal()].set(y, t);
        } else {
            throw new IllegalArgumentException(
                    "The data type iside the data column colllection wasn't recognized. Use either collection or array.");
        }

        fireDataChanged(new MatrixDataModelChangeEvent(this,
                DataModelChangeEvent.DataModelEvent.CHANGED, y, y, x));

    }

    /**
     * Adds special constructor value array. Array content should comply to previous
     * configuration of the data model. If it is not so, then IndexOutOfBoundsException should be thrown and
     * ArrayIndexOutOfBounds exception and NullPointerException should occur if all the values are
     * not initialised in the model.
     * <p> This is why you should always check the data model content before add.
     * @param values
     */
    public void add(Object[] values) {

        // values[i] goes to slot i, that is positionally by ordinal, so the array must follow the
        // slot order.
        int len = values.length;

        for (int i = 0; i < len; i++) {
            data[i].add(values[i]);
        }

        // Example: slot 0 had 4 points and now has 5, so the ADDED event covers index 4 to 4;
        // determineDimensions runs again because the first point added fixes the shape.
        int index = data[0].size() - 1;
        determineDimensions();

        switch (dimensions) {

            case ARRAY:
                fireDataChanged(new ArrayDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.ADDED, index, index));
                break;

            case MATRIX:
                fireDataChanged(new MatrixDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.ADDED, index, index));
                break;
        }

    }

    /**
     * Adds key with values. Points can be added in this way only if no points were added by all previous methods
     * (indexed data model with no values are not supported)
     * @param key plot identifier (plot name)
     * @param values series value array.
     */
    public void addKeyValues(Object key, Object[] values) {
        // VALUE receives a new list copied from values, one list per key; whether this makes the
        // model a MATRIX depends on which column occupies slot 0.
        add(new DataColumnType[]{DataColumnType.KEY, DataColumnType.VALUE}, new Object[]{key, new ArrayList<Object>(Arrays.asList(values))});
    }

    /**
     * Checks if data model contains key. Point identifier.
     * @param key
     * @return true if contains, otherwise false
     */
    public boolean containsKey(Object key){
        if(data.length == 0)
            return false;
        // Searches slot 0 only, comparing with equals, so it finds keys only when they are stored
        // at ordinal 0.
        return data[0].contains(key);
    }

    /**
     * Special case of add method. Now we can work with only one value type.
     * @param valType
     * @param values
     */
    public void add(DataColumnType[] valType, Object[] values) {

        int len = values.length;

        // With a single KEY type and an array as first element, every element of values is
        // appended as its own key entry; e.g. values {[1,2],[3,4]} appends two entries, not one.
        if (valType.length == 1 && valType[0] == DataColumnType.KEY && len > 0 && values[0] instanceof Object[]) {

            int pos = valType[0].ordinal();
            for (Object str : values) {
                data[pos].add(str);
            }
        } else {
            // Otherwise values[i] goes to the column named by valType[i], so valType must be at
            // least as long as values.
            for (int i = 0; i < len; i++) {
                data[valType[i].ordinal()].add(values[i]);
            }
        }

        // The index is read from slot 0 whichever columns were appended, so an add that skips slot
        // 0 reports slot 0's last index, or -1 when slot 0 is empty.
        int index = data[0].size() - 1;
        determineDimensions();
        switch (dimensions) {

            case ARRAY:
                fireDataChanged(new ArrayDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.ADDED, index, index));
                break;

            case MATRIX:
                fireDataChanged(new MatrixDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.ADDED, index, index));
                break;
        }

    }

    public void remove(int index) {
		
		// jar tracks the slot index because the loop is a for-each; null or too-short slots leave
		// null in the old values and are skipped.
		Object[] olvalues = new Object[getValuesInPoint()];
		
		int jar = 0;
		for(ArrayList dat : data){
			
			if(dat != null && dat.size() > index)
				olvalues[jar] = dat.remove(index);
			
			jar++;
		}

        // Dimensions are not recomputed here, so removing the last point keeps the shape reported
        // by the last determineDimensions call.
        switch (dimensions) {

            case ARRAY:
                fireDataChanged(new ArrayDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.DELETED, index, index,olvalues));
                break;
            case MATRIX:
                fireDataChanged(new MatrixDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.DELETED, index, index,olvalues));
                break;
        }
    }

    public void removeAll() {
        // The count is taken before clearing so the DELETED event spans 0 to count-1, which is 0
        // to -1 for an empty model; ROWS is used because it works for both shapes.
        int point_count = getPointCount(MatrixDimensions.ROWS);

        for (ArrayList dat : data) {
            dat.clear();
        }

        switch (dimensions) {

            case ARRAY:
                fireDataChanged(new ArrayDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.DELETED, 0, point_count - 1));
                break;
            case MATRIX:
                fireDataChanged(new MatrixDataModelChangeEvent(this,
                        DataModelChangeEvent.DataModelEvent.DELETED, 0, point_count - 1));
                break;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // On finalization listeners are dropped and every slot is emptied and set to null, then
        // Object's finalization runs.
        dispose();
        super.finalize();
    }

    /**
     * Checks if model contains specified data type.
     * @param type
     * @return
     */
    @Override
    public boolean hasColumn(DataColumnType type) {
        // A type counts as present when its slot holds at least one value or a DataModelColumn is
        // registered for it; an empty list alone does not count.
        if ((data.length > type.ordinal() && data[type.ordinal()] != null && !data[type.ordinal()].isEmpty())
                || columns.containsKey(type)) {
            return true;
        }
        return false;
    }

}
