/*
 * Wraps one data model and reports each value plus the values of the models stacked beneath it, so
 * series can be drawn on top of each other. setStackedModel links instances into a chain through
 * bottomModel and topModel: reads add the bottom value, and writes subtract it, so the wrapped
 * model keeps only its own increment. Array models stack by position, summing every lower model at
 * the same index, or by key, taking the value from the model directly below whose key column
 * matches. Changes of the wrapped model are fired again as this model's own events, and the mode
 * and key type are kept equal along the whole chain.
 */
package lt.selmera.chart.models;

import java.io.Serializable;
import java.util.Date;

/**
 * Data model, that stack's values of other models on top of themselves.
 * Two modes of stacking are available, when stacking cross models, either by
 * position in array/matrix or by key value.
 */
public class StackedDataModel extends AbstractDataModel implements
		ChartDataModelListener {

	private static final long serialVersionUID = 3821440375502641581L;
	protected DataModel model = null;
	protected ArrayDataModel array = null;
	protected MatrixDataModel matrix = null;
	/**
	 * Both links start as SubValue wrappers holding a null model, so checks go through .model; a
	 * null model means no neighbour on that side.
	 */
	protected SubValue bottomModel = new SubValue(null);
	protected SubValue topModel = new SubValue(null);

	/**
	 * Only array stacks can change this flag; setStackedByValue rejects matrix stacks.
	 */
	protected boolean stackedByValue = false;
	protected DataColumnType keyType = DataColumnType.KEY;

	public StackedDataModel(DataModel model) {
		this.model = model;
		this.array = model.castToArray();
		this.matrix = model.castToMatrix();
		
		// Dimensions are cached here, and the point-count methods check this cached field instead
		// of asking the wrapped model.
		this.dimensions = model.getAddressDimensions();
		// Registering as a listener is what lets modelChanged pass changes of the wrapped model on
		// to this model's listeners.
		this.model.addListener(this);
	}

	public StackedDataModel(DataModel model, DataColumnType keyType) {
		this(model);
		this.keyType = keyType;
	}

	/**
	 * Requires equal address dimensions, and throws if this model has more points, rows or columns
	 * than the argument; a larger argument is accepted. The argument becomes the model on top of
	 * this one, wrapped in a new StackedDataModel if it is not one already, and inherits this key
	 * type; callers must keep using the returned instance.
	 */
	public StackedDataModel setStackedModel(DataModel model) {
		if (this.getAddressDimensions() == model.getAddressDimensions()) {

			ArrayDataModel arr = model.castToArray();
			MatrixDataModel mtrx = model.castToMatrix();

			if (this.getAddressDimensions() == DataModelDimensions.ARRAY) {
				if (this.getPointCount() > arr.getPointCount()) {
					throw new IllegalArgumentException("Point count in the data models do not match.");
				}
			} else if (this.getAddressDimensions() == DataModelDimensions.MATRIX) {
				if (this.getPointCount(MatrixDimensions.ROWS) > mtrx.getPointCount(MatrixDimensions.ROWS)) {
					throw new IllegalArgumentException("Row count in the data models do not match.");
				} else if (this.getPointCount(MatrixDimensions.COLUMNS) > mtrx.getPointCount(MatrixDimensions.COLUMNS)) {
					throw new IllegalArgumentException("Column count in the data models do not match.");
				}
			}

			StackedDataModel stackedModel;

			if (model instanceof StackedDataModel) {
				stackedModel = (StackedDataModel) model;
				stackedModel.bottomModel = new SubValue((DataModel) this);
				this.topModel = new SubValue(model);
				stackedModel.keyType = this.keyType;
			} else {
				stackedModel = new StackedDataModel(model);
				stackedModel.bottomModel = new SubValue((DataModel) this);
				this.topModel = new SubValue(stackedModel);
				stackedModel.keyType = this.keyType;
			}

			return stackedModel;
		} else {
			throw new IllegalArgumentException("Stacking two models with different dimensions is not allowed.");
		}
	}

	public void unstackModel() {

		if (this.bottomModel.model != null) {
			StackedDataModel m = ((StackedDataModel) this.bottomModel.model);
			m.topModel.model = null;
		}

		if (this.bottomModel != null) {
			this.bottomModel.model = null;
		}

		this.keyType = DataColumnType.KEY;
	}

	@Override
	public DataModelDimensions getAddressDimensions() {
		return this.model.getAddressDimensions();
	}

	@Override
	public int getValuesInPoint() {
		return this.model.getValuesInPoint();
	}

	public Object getValueAt(DataColumnType valType, int pointIndex) {
		DataModelColumn column = columns.get(valType);
		Object val;
		if (column != null) {
			val = column.getValue(pointIndex, this);
		} else {

			// The key column, an unlinked model and any column type ordered after VALUE are
			// returned without stacking.
			if ((this.keyType == valType) || (this.bottomModel.model == null)
					|| (valType.ordinal() > DataColumnType.VALUE.ordinal())) {
				val = this.array.getValueAt(valType, pointIndex);
			} else {
				// A null raw value stays null instead of becoming the bottom sum, so missing
				// points are not drawn at the bottom's height.
				if (this.array.getValueAt(valType, pointIndex) != null) {
					val = convertToDouble(this.array.getValueAt(valType,
							pointIndex))

							+ this.getBottomValueAt(valType, pointIndex);
				} else {
					val = null;
				}
			}
		}

		return val;
	}

	public void setValueAt(DataColumnType valType, int pointIndex, Object o) {

		// The old value is read before the write, so the event carries the stacked value the
		// listeners saw before.
		Object oldVal = this.getValueAt(valType, pointIndex);

		if ((this.keyType == valType) || (this.bottomModel.model == null)
				|| (valType.ordinal() > DataColumnType.VALUE.ordinal())) {
			this.array.setValueAt(valType, pointIndex, o);
		} else {
			// Stores the increment, for example 10 written above a bottom sum of 7 stores 3, and
			// getValueAt then returns 3 + 7 = 10.
			this.array.setValueAt(valType, pointIndex, convertToDouble(o)
					- this.getBottomValueAt(valType, pointIndex));
		}

		ArrayDataModelChangeEvent event = new ArrayDataModelChangeEvent(this,
				DataModelChangeEvent.DataModelEvent.CHANGED, pointIndex,
				pointIndex, new Object[] { oldVal });
		this.fireDataChanged(event);
	}

	public Double getBottomValueAt(DataColumnType valType, int pointIndex) {
		Double value = 0d;

		// Column types the bottom model does not hold add nothing.
		if (this.bottomModel.array.getValuesInPoint() > valType.ordinal()) {
			if (this.stackedByValue) {
				/**
				 * Find model and index by searching for matching key column value
				 */

				Object key = this.array.getValueAt(this.keyType, pointIndex);

				// Linear search over the model directly below; if no key matches, the result stays
				// 0.
				for (int i = 0; i < this.bottomModel.array.getPointCount(); i++) {
					Object keyI = this.bottomModel.array.getValueAt(this.keyType, i);
					if (key != null && keyI != null && equals(key, keyI)) {
						value = convertToDouble(this.bottomModel.array
								.getValueAt(valType, i));
						break;
					}
				}
			} else {

				/**
				 * Sum the values of all models below this one
				 */

				StackedDataModel cmodel = this.getBottomModel();
				// By position, each lower model's wrapped array adds its raw value at the same
				// index: with 4 and 3 below and 5 here, getValueAt returns 5 + 7 = 12.
				while (cmodel != null) {
					value = value
							+ convertToDouble(cmodel.array.getValueAt(valType, pointIndex));
					cmodel = cmodel.getBottomModel();
				}
			}
		}

		return value;
	}

	private boolean equals(Object key, Object keyI) {
		boolean equal;
		// The type of the key decides the comparison, and keyI is cast to that type: numbers by
		// double value (Integer 3 equals Double 3.0), dates by milliseconds, strings ignoring
		// case.
		if (key instanceof Number) {
			equal = ((Number) key).doubleValue() == ((Number) keyI).doubleValue();
		} else if (key instanceof Date) {
			Date keySql = (Date) key;
			Date keyISql = (Date) keyI;
			equal = keySql.getTime() == keyISql.getTime();
		} else if (key instanceof String) {
			equal = ((String)key).equalsIgnoreCase((String)keyI);
		} else {
			equal = key.equals(keyI);
		}
		return equal;
	}

	@Override
	public int getPointCount() {
		if (this.dimensions != DataModelDimensions.ARRAY) {
			throw new IllegalArgumentException(
					"Your data model is not an array. This is used only for array data models.");
		} else {
			return this.array.getPointCount();
		}
	}

	public Object getValueAt(DataColumnType valType, int row, int column) {
		Object val;
		// The matrix form has no key column and no by-value mode; it always stacks by row and
		// column.
		if ((this.bottomModel.model == null)
				|| (valType.ordinal() > DataColumnType.VALUE.ordinal())) {
			val = this.matrix.getValueAt(valType, row, column);
		} else {
			if (this.matrix.getValueAt(valType, row, column) != null) {
				val = convertToDouble(this.matrix.getValueAt(valType, row,
						column))
						+ this.getBottomValueAt(valType, row, column);
			} else {
				val = null;
			}
		}

		return val;
	}

	public void setValueAt(DataColumnType valType, int row, int column, Object o) {

		Object oldVal = this.getValueAt(valType, row, column);

		if ((this.bottomModel.model != null)
				&& (valType.ordinal() <= DataColumnType.VALUE.ordinal())) {
			this.matrix.setValueAt(valType, row, column, convertToDouble(o)
					- this.getBottomValueAt(valType, row, column));
		} else {
			this.matrix.setValueAt(valType, row, column, o);
		}

		MatrixDataModelChangeEvent event = new MatrixDataModelChangeEvent(this,
				DataModelChangeEvent.DataModelEvent.CHANGED, row, row, column,
				new Object[] { oldVal });
		this.fireDataChanged(event);
	}

	public Double getBottomValueAt(DataColumnType valType, int row, int column) {
		Double value = 0d;

		if (this.bottomModel.matrix.getValuesInPoint() > valType.ordinal()) {

			/**
			 * Sum the values of all models below this one
			 */

			StackedDataModel cmodel = this.getBottomModel();
			// Sums the wrapped matrix of every model below at the same cell, the same way the
			// array form does by position.
			while (cmodel != null) {
				value = value
						+ convertToDouble(cmodel.matrix.getValueAt(
								valType, row, column));

				cmodel = cmodel.getBottomModel();
			}
		}

		return value;
	}

	@Override
	public int getPointCount(MatrixDimensions vector) {
		if (this.dimensions != DataModelDimensions.MATRIX) {
			throw new IllegalArgumentException(
					"Your data model is not a matrix. This is used only for matrix data models.");
		} else {
			return this.matrix.getPointCount(vector);
		}
	}

	private double convertToDouble(Object o) {
		double d = 0.0d;

		// Nulls and non-numeric values count as 0, so they neither add to nor subtract from a
		// stack.
		if (o != null) {
			if (o instanceof Number) {
				d = ((Number) o).doubleValue();
			}
		}

		return d;
	}

	public StackedDataModel getBottomModel() {
		return ((StackedDataModel) this.bottomModel.model);
	}

	public StackedDataModel getTopModel() {
		return ((StackedDataModel) this.topModel.model);
	}

	public boolean isStackedByValue() {
		return this.stackedByValue;
	}

	public void setStackedByValue(boolean stackedByValue) {
		// Sets the flag here, climbs to the top of the chain, then walks down to the bottom, so
		// every linked model ends with the same mode.
		if (this.dimensions != DataModelDimensions.MATRIX) {
			this.stackedByValue = stackedByValue;

			StackedDataModel cModel = this;

			while (cModel.topModel.model != null) {
				cModel = (StackedDataModel) cModel.topModel.model;
				cModel.stackedByValue = stackedByValue;
			}

			while (cModel.bottomModel.model != null) {
				cModel = (StackedDataModel) cModel.bottomModel.model;
				cModel.stackedByValue = stackedByValue;
			}

			// One event from this model is enough; every stacked value may have changed.
			this.fireDataChanged(new DataModelChangeEvent(this,
					DataModelChangeEvent.DataModelEvent.CHANGED));

		} else {
			throw new IllegalArgumentException(
					"Stacked by value property for stacked matrixes can't be set, since all values are stacked according to matrix position.");
		}
	}

	public void setKeyType(DataColumnType keyType) {
		if (this.dimensions != DataModelDimensions.MATRIX) {
			this.keyType = keyType;

			StackedDataModel cModel = this;

			// The same top-then-bottom walk as setStackedByValue, so all models compare the same
			// key column.
			while (cModel.topModel.model != null) {
				cModel = (StackedDataModel) cModel.topModel.model;
				cModel.keyType = keyType;
			}

			while (cModel.bottomModel.model != null) {
				cModel = (StackedDataModel) cModel.bottomModel.model;
				cModel.keyType = keyType;
			}

			this.fireDataChanged(new DataModelChangeEvent(this,
					DataModelChangeEvent.DataModelEvent.CHANGED));

		} else {
			throw new IllegalArgumentException(
					"Key value for stacked matrixes can't be set, since all values are stacked.");
		}
	}

	public DataModel getModel() {
		return this.model;
	}

	public DataColumnType getKeyType() {
		return this.keyType;
	}

	/**
	 * Holds a linked model with its array and matrix views, which stay null when no model is
	 * linked.
	 */
	private static class SubValue implements Serializable {

		private static final long serialVersionUID = -2782538548510844920L;
		protected DataColumnType valType;
		protected DataModel model;
		private ArrayDataModel array;
		private MatrixDataModel matrix;

		public SubValue(DataModel model) {
			this.model = model;

			if (this.model != null) {
				this.array = model.castToArray();
				this.matrix = model.castToMatrix();
			}
		}
	}

	@Override
	public void modelChanged(DataModelChangeEvent event) {
		// The source is replaced so listeners see the stacked model, not the wrapped one, as the
		// origin.
		event.source = this;
		this.fireDataChanged(event);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Listeners are removed after the parent's dispose, so none are notified of anything
		// afterwards.
		this.dataListeners.removeAllListeners();
	}

	@Override
	public boolean hasColumn(DataColumnType type) {
		return this.model.hasColumn(type);
	}
}
