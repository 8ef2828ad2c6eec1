package lt.selmera.chart.models;

import java.io.Serializable;

/**
 * Holds the validation and key-sort settings. The checks themselves are left to subclasses.
 */
public abstract class AbstractModelValidator implements Serializable {

	private static final long serialVersionUID = 4097525288828440214L;
	/**
	 * Validation is on by default. Sorting is off by default and ascending when enabled.
	 */
	protected boolean validate = true;
	protected boolean sortEnabled = false;
	protected SortDirection sortDirection = SortDirection.ASCENDING;
	/**
	 * Null means no key column has been chosen.
	 */
	protected DataColumnType keyType = null;

	/**
	 * Turns data model validation on/off. By default model validation is on.
	 * 
	 * @param validate
	 *            true for model validation
	 */
	public void setValidationEnabled(boolean validate) {
		this.validate = validate;
	}

	/**
	 * Returns true if data model validation is on, otherwise return false.
	 * 
	 * @return true if data model validation is on, otherwise return false.
	 */
	public boolean isValidationEnabled() {
		return validate;
	}

	/**
	 * Returns sort direction which is used for key sorting.
	 * 
	 * @return sort direction.
	 */
	public SortDirection getSortDirection() {
		return sortDirection;
	}

	/**
	 * Sets sort direction for keys sorting. This setting, takes effect only if
	 * keys are used. If keys are not used, this setting has no effect.
	 */
	public void setSortDirection(SortDirection sortDirection) {
		// Only the setting is stored. Nothing is re-sorted when this is called.
		this.sortDirection = sortDirection;
	}

	/**
	 * Returns true if key sorting is enabled, otherwise false.
	 * 
	 * @return true if key sorting is enabled, otherwise false.
	 */
	public boolean isSortEnabled() {
		return sortEnabled;
	}

	/**
	 * Sets key sort enabled/disabled. If key sort is enabled it takes effect
	 * only if data model stores key columns and is Array dimensions.
	 * 
	 * @param sortEnabled
	 *            true if key sorting is enabled, otherwise false should be set.
	 *            By default this value is set to false.
	 */
	public void setSortEnabled(boolean sortEnabled) {
		// Only the flag changes. Sorting does not run here, so data already in the model keeps its
		// order.
		this.sortEnabled = sortEnabled;
	}

	/**
	 * Returns key type if is specified. Otherwise null is returned.
	 * 
	 * @return key type if is specified. Otherwise null is returned.
	 */
	public DataColumnType getKeyType() {
		return keyType;
	}

	/**
	 * Sets model validator to perform key sorting on this column type.
	 * 
	 * @param keyType
	 */
	public void setKeyType(DataColumnType keyType) {
		// Null is accepted and is returned unchanged by getKeyType.
		this.keyType = keyType;
	}

    /**
     * Returns true if data model data is sorted.
     * @return
     */
    public abstract boolean isSorted(DataColumnType keys, SortDirection sortDirection);

    /**
     * Returns true if data is consistent. This, for stacked series.
     * In series, valid points, when data (or stack) should go up, are Y1 + Y3 > Y2.
     * In this, case, data model is considered as consistent if valid points has their value equal to zero
     * (to  avoid of casting floating point precision problem Math.round( ) is used)
     * @return true is data is consistent (all valid points are > 0)
     * and false if data is inconsistent.
     * (won't happen if data is drawn on other series then those who consists stacked series).
     */
    public abstract boolean isStackConsistent();

	/**
	 * Checks data model values for nulls and NaNs.
	 */
	public abstract void validate(DataColumnType type);
}
