package lt.selmera.chart.mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

/**
 * Maps each registered key to the center of its own equal slot on the axis, in registration order.
 */
public class LabelAxisMapper extends CountableAxisMapper {

	private static final long serialVersionUID = -8533976299424481321L;

	private ArrayList<Object> labels = new ArrayList<Object>();

	private AxisScale scale;
	private final AxisMapperRange range;
	private final AxisMapperRangeListener rangeListener = new RangeListener();
	private Object[] tempKeysArray;

	public LabelAxisMapper() {
		this.range = new SimpleAxisMapperRange();
		this.range.addListener(rangeListener);
		this.scale = new AxisScaleImpl();
	}

	/**
	 * Creates a mapper with keys and a range.
	 * 
	 * @param keys
	 *            Registers keys in a mapper.
	 * @param viewRange
	 *            defines a range in which keys are visible when mapped.
	 */
	public LabelAxisMapper(Object[] keys, AxisMapperRange viewRange) {
		this.range = viewRange;
		this.range.addListener(rangeListener);
		this.scale = new AxisScaleImpl();
		// keys must not be null.
		registerKeys(keys);
	}

	/**
	 * Creates a mapper with keys and a default range.
	 * 
	 * @param keys
	 *            Registers keys in a mapper.
	 */
	public LabelAxisMapper(Object[] keys) {
		this(keys, new SimpleAxisMapperRange());
	}

	@Override
	public AxisMapperRange getViewRange() {
		return this.range;
	}

	@Override
	public double map(Object value) {
		// Keys match by equals.
		int keyIndex = this.labels.indexOf(value);
		if (keyIndex < 0) {
			throw new IllegalArgumentException("The label " + value + " is not registered in LabelAxisMapper.");
		}
		double min = this.range.getMinimum().doubleValue();
		double length = 1d / (this.range.getMaximum().doubleValue() - min);
		// Four keys on range [0..1]: step 0.25, so key 1 sits at 0.375. On [0.5..1]: length 2 and
		// step 0.5, so key 1 sits at -0.25, outside the view.
		double step = length / this.labels.size();
		return (keyIndex * step + step / 2d) - min * length;
	}

	@Override
	public Object mapBack(double position) {
		if (position < 0 || position > 1 || Double.isNaN(position)) {
			throw new IllegalArgumentException("The value to map back must be in range [0..1]");
		}
		double length = 1d / (this.range.getMaximum().doubleValue() - this.range.getMinimum().doubleValue());
		double step = length / this.labels.size();
		// Position 1 with four keys gives 3.5, which rounds to 4 and is clamped to 3.
		int keyIndex = (int) Math.min(
				Math.round((position + this.range.getMinimum().doubleValue() * length - step / 2d) / step),
				this.labels.size() - 1);
		// With no keys the arithmetic yields NaN, which rounds to 0 and is clamped to -1, so an
		// empty mapper returns null.
		if (keyIndex < 0 || keyIndex >= this.labels.size()) {
			return null;
		}

		return this.labels.get(keyIndex);
	}

	@Override
	public AxisScale getScale() {
		return this.scale;
	}

	/**
	 * Registers a new key in this mapper.
	 */
	public void registerKey(Object key) {
		if (key == null || key.equals("")) {
			throw new IllegalArgumentException("The key cannot be null or an empty string.");
		}
		// Duplicates are rejected here, while registerKeys skips them silently.
		if (this.labels.contains(key)) {
			throw new IllegalArgumentException("The key already exists in the mapper.");
		}
		this.labels.add(key);
		fireMappingChanged();
	}

	public void unregisterKey(Object key) {
		if (key == null || key.equals("")) {
			throw new IllegalArgumentException("The key cannot be null or an empty string.");
		}
		if (!this.labels.contains(key)) {
			throw new IllegalArgumentException("The key doesn't exist in the mapper.");
		}
		// Removes the first equal key.
		this.labels.remove(key);
		fireMappingChanged();
	}

	public void unregisterKeys(Object[] keys) {
		int oldSize = labels.size();
		// Validates and removes one key at a time. A failing key leaves the earlier ones removed
		// and still fires an event for them. A key listed twice fails on its second occurrence.
		try {
			for (Object key : keys) {
				if (key == null || key.equals("")) {
					throw new IllegalArgumentException("The key cannot be null or an empty string.");
				}
				if (!this.labels.contains(key)) {
					throw new IllegalArgumentException("The key doesn't exist in the mapper.");
				}
				this.labels.remove(key);
			}
		} finally {
			// Fires only if something was removed, so an empty array is silent.
			if (this.labels.size() != oldSize) {
				fireMappingChanged();
			}
		}
	}

	/**
	 * Removes all keys from this mapper.
	 */
	public void unregisterAll() {
		this.labels.clear();
		fireMappingChanged();
	}

	/**
	 * Adds the keys that are not yet registered to this mapper.
	 * 
	 * @param freshKeys
	 *            An array of keys will be added to the existing mapper.
	 */
	public void registerKeys(Object[] freshKeys) {
		int oldSize = labels.size();
		for (Object key : freshKeys) {
			// A null or empty key throws after earlier keys are already added, and no event is
			// fired.
			if (key == null || key.equals("")) {
				throw new IllegalArgumentException("The key cannot be null or an empty string.");
			}
			if (!this.labels.contains(key)) {
				this.labels.add(key);
			}
		}
		// One event for the whole batch, and none if every key was already registered.
		if (labels.size() != oldSize) {
			fireMappingChanged();
		}
	}

	@Override
	public String formatKey(Object key) {
		return key.toString();
	}

	class RangeListener implements AxisMapperRangeListener, Serializable {

		private static final long serialVersionUID = -8157171460181925242L;

		@Override
		public void rangeAdjusting(AxisMapperRange source) {
			fireMappingChanged();
		}

		@Override
		public void rangeShifted(AxisMapperRange source) {
			if (!source.isAdjusting()) {
				fireMappingChanged();
			}
		}

		@Override
		public void rangeChanged(AxisMapperRange source) {
			if (!source.isAdjusting()) {
				fireMappingChanged();
			}
		}
	}

	/**
	 * Scale with one mark per registered key.
	 */
	class AxisScaleImpl implements AxisScale, Serializable {

		private static final long serialVersionUID = 3382507960966791645L;

		private double tempMarkTickArray[];

		@Override
		/**
		 * Maps mark number to axis position
		 */
		public double mapMark(int mark) {
			// Mark 0 is the first key whose center lies inside the view.
			int keyIndex = mark + outOfRangeLowerBoundLabelCount();
			double length = 1 / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double step = length / labels.size();
			return (keyIndex * step + step / 2d) - range.getMinimum().doubleValue() * length;
		}

		@Override
		/**
		 * Maps axis position to the nearest mark number
		 */
		public int findNearestMark(double position) {
			double length = 1 / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double step = length / labels.size();
			return (int) Math.round((position + range.getMinimum().doubleValue() * length - step / 2) / step)
					- outOfRangeLowerBoundLabelCount();
		}

		@Override
		/**
		 * Returns mark number shown on axis
		 */
		public int getMarkCount() {
			return labels.size() - outOfRangeLowerBoundLabelCount() - outOfRangeUpperBoundLabelCount();
		}

		@Override
		public String getLabelAt(int mark) {
			int keyIndex = mark + outOfRangeLowerBoundLabelCount();
			return labels.get(keyIndex).toString();
		}

		@Override
		/**
		 * Returns a String representation of a key of this mark
		 */
		public String getLabelAt(int mark, Locale locale) {
			int keyIndex = mark + outOfRangeLowerBoundLabelCount();
			return labels.get(keyIndex).toString();
		}

		// Number of marks lying before the visible range.
		private int outOfRangeLowerBoundLabelCount() {
			double length = 1 / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double step = length / labels.size();
			// A center exactly on the view start counts as hidden. Four keys on [0.5..1]: length
			// 2, step 0.5, and (1 - 0.25) / 0.5 = 1.5 truncates to 1, plus 1 gives 2 hidden keys.
			if (range.getMinimum().doubleValue() * length - step / 2d < 0) {
				return 0;
			}
			return (int) ((range.getMinimum().doubleValue() * length - step / 2d) / step) + 1;
		}

		// Number of marks lying after the visible range.
		private int outOfRangeUpperBoundLabelCount() {
			double length = 1 / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double step = length / labels.size();
			// Same as the lower count, measured from the view end.
			if ((1 - range.getMaximum().doubleValue()) * length - step / 2d < 0) {
				return 0;
			}
			return (int) (((1 - range.getMaximum().doubleValue()) * length - step / 2d) / step) + 1;
		}

		@Override
		public AxisScale getSubScale() {
			return null;
		}

		@Override
		/**
		 * Returns a reused double array of length 1 with the axis position at
		 * which a tick for the given mark should be drawn.
		 * 
		 * @param mark
		 *            integer representation of a mark, 0 being the first mark
		 * @return axis position scaled from 0 to 1
		 */
		public double[] mapMarkTicks(int mark) {
			// Each call overwrites the array returned by the previous one, so callers must read it
			// before asking again.
			if (tempMarkTickArray == null) {
				tempMarkTickArray = new double[1];
			}
			tempMarkTickArray[0] = mapMark(mark);
			return tempMarkTickArray;
		}
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException {
		try {
			in.defaultReadObject();
			scale = new AxisScaleImpl();
		} catch (ClassNotFoundException e) {
			throw new IOException("Cannot read LabelAxisMapper: " + e.getMessage(), e);
		}
	}

	@Override
	public double getPreferredHeight(AbstractGraphics g, AbstractTextPainter painter) {
		Object[] keys = getRegisteredKeys();
		double pref = 0;
		for (Object key : keys) {
			double textHeigh = getTextHeigh(g, painter, key, null);
			pref = Math.max(textHeigh, pref);
		}
		return pref;
	}

	@Override
	public double getPreferredWidth(AbstractGraphics g, AbstractTextPainter painter) {
		Object[] keys = getRegisteredKeys();
		double pref = 0;
		for (Object key : keys) {
			double textHeigh = getTextWidth(g, painter, key, null);
			pref = Math.max(textHeigh, pref);
		}
		return pref;
	}

	@Override
	public Object[] getRegisteredKeys() {
		int size = labels.size();
		// The array is reused while the key count is unchanged, so a returned array is overwritten
		// by later calls.
		if (tempKeysArray == null || tempKeysArray.length != size) {
			tempKeysArray = new Object[size];
		}
		return labels.toArray(tempKeysArray);
	}

	@Override
	public int getLabelCount() {
		return labels.size();
	}

}
