package lt.selmera.chart.mapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

/**
 * Specific version of the LabelAxisMapper which allows for a number of labels
 * to represent a single axis value in a form of a hierarchical groups.
 */
public class GroupedLabelsAxisMapper extends CountableAxisMapper {

	private static final long serialVersionUID = -8533976299424481321L;

	private LabelsGroup labels;
	private AxisScale scale;
	private final AxisMapperRange range;
	private final AxisMapperRangeListener rangeListener = new RangeListener();

	/**
	 * Creates a mapper with keys and a range.
	 * 
	 * @param labels
	 *            Registers keys in a mapper.
	 * @param viewRange
	 *            defines a range in which keys are visible when mapped.
	 */
	public GroupedLabelsAxisMapper(LabelsGroup labels, AxisMapperRange viewRange) {
		this.range = viewRange;
		// A null labels group gets a one-level scale. The scale is built from the level present
		// here, and registerKeys rebuilds it from the level of the new labels.
		this.scale = new AxisScaleImpl(labels == null ? 1 : labels.getLevel());
		viewRange.addListener(rangeListener);
		registerKeys(labels);
	}

	/**
	 * Creates a mapper with keys and a default range.
	 * 
	 * @param labels
	 *            Registers keys in a mapper.
	 */
	public GroupedLabelsAxisMapper(LabelsGroup labels) {
		this(labels, new SimpleAxisMapperRange());
	}

	@Override
	public AxisMapperRange getViewRange() {
		return this.range;
	}

	@Override
	public double map(Object value) {
		// Only String keys are accepted, and other types fail the cast. indexOf matches leaf
		// labels only, so a group name is reported as not registered.
		String label = (String) value;
		int keyIndex = this.labels.indexOf(label);
		if (keyIndex < 0) {
			throw new IllegalArgumentException("The label " + value + " is not registered in LabelAxisMapper.");
		}
		double min = range.getMinimum().doubleValue();
		// length scales the view range to [0..1], and step is the width of one leaf. With range
		// [0.5..1] and 4 leaves: length 2, step 0.5, leaf 3 maps to 1.5 + 0.25 - 1 = 0.75, while
		// leaf 1 maps to -0.25, left of the view.
		double length = 1d / (range.getMaximum().doubleValue() - min);
		double step = length / labels.size();
		return (keyIndex * step + step / 2d) - min * length;
	}

	@Override
	public Object mapBack(double position) {
		if (position < 0 || position > 1 || Double.isNaN(position)) {
			throw new IllegalArgumentException("The value to map back must be in range [0..1]");
		}
		double length = 1d / (range.getMaximum().doubleValue() - this.range.getMinimum().doubleValue());
		double step = length / this.labels.size();
		// The upper clamp keeps position 1 on the last leaf: with range [0..1] and 4 leaves, (1 -
		// 0.125) / 0.25 = 3.5 rounds to 4, then drops to 3.
		int keyIndex = (int) Math.min(
				Math.round((position + this.range.getMinimum().doubleValue() * length - step / 2d) / step),
				this.labels.size() - 1);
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
	 * Removes all keys from this mapper.
	 */
	public void unregisterAll() {
		// After clear the group is a bare leaf with its own name, so the mapper still holds one
		// key.
		this.labels.clear();
		fireMappingChanged();
	}

	/**
	 * Replaces the labels group of this mapper.
	 * 
	 * @param labels
	 *            The labels group used by this mapper.
	 */
	public void registerKeys(LabelsGroup labels) {
		this.labels = labels;
		this.scale = new AxisScaleImpl(labels == null ? 1 : labels.getLevel());
		fireMappingChanged();
	}

	@Override
	public String formatKey(Object key) {
		return key.toString();
	}

	class RangeListener implements AxisMapperRangeListener, Serializable {

		private static final long serialVersionUID = -8157171460181925242L;

		@Override
		public void rangeAdjusting(AxisMapperRange source) {
			// While the source is adjusting, only this event notifies. Shifted and changed events
			// notify once the adjustment is over.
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
	 * Scale showing the marks of a single grouping level.
	 */
	class AxisScaleImpl implements AxisScale, Serializable {

		private static final long serialVersionUID = 3382507960966791645L;

		private int groupingLevel;

		AxisScaleImpl(int groupingLevel) {
			this.groupingLevel = groupingLevel;
		}

		@Override
		/**
		 * Maps mark number to axis position
		 */
		public double mapMark(int mark) {
			// Mark 0 is the first group at this level whose center is visible.
			int keyIndex = mark + outOfRangeLowerBoundLabelCount();
			double length = 1d / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			// level1_step is the width of one leaf, and each group spans as many steps as it has
			// leaves. Groups of 2 and 3 leaves on range [0..1]: step 0.2, so mark 1 centers at 0.4
			// + 0.3 = 0.7.
			double level1_step = length / labels.size(1);
			double offset = 0;
			for (int index = 0; index < keyIndex; index++) {
				offset += level1_step * labels.size(groupingLevel, index);
			}
			return (offset + (level1_step * labels.size(groupingLevel, keyIndex) / 2d))
					- range.getMinimum().doubleValue() * length;
		}

		@Override
		/**
		 * Maps axis position to the nearest mark number
		 */
		public int findNearestMark(double position) {
			double length = 1d / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			// Each group spans as many leaf steps as it has leaves, as in mapMark.
			double level1_step = length / labels.size(1);
			double offset = 0;
			int nearest = 0;
			double best = Double.MAX_VALUE;
			for (int index = 0; index < labels.size(groupingLevel); index++) {
				int size = labels.size(groupingLevel, index);
				double center = offset + level1_step * size / 2d - range.getMinimum().doubleValue() * length;
				double distance = Math.abs(position - center);
				if (distance <= best) {
					best = distance;
					nearest = index;
				}
				offset += level1_step * size;
			}
			return nearest - outOfRangeLowerBoundLabelCount();
		}

		@Override
		/**
		 * Returns mark number shown on axis
		 */
		public int getMarkCount() {
			return labels.size(groupingLevel) - outOfRangeLowerBoundLabelCount() - outOfRangeUpperBoundLabelCount();
		}

		@Override
		public String getLabelAt(int tick) {
			return getLabelAt(tick, null);
		}

		@Override
		/**
		 * Returns a String representation of a key of this mark
		 */
		public String getLabelAt(int mark, Locale locale) {
			int keyIndex = mark + outOfRangeLowerBoundLabelCount();
			// A missing name at this level shows as an empty string.
			String value = labels.get(keyIndex, groupingLevel);

			return value == null ? "" : value.toString();
		}

		@Override
		public AxisScale getSubScale() {
			// Level 1 holds the leaves, so it has no finer scale. Each call builds a new scale.
			if (groupingLevel > 1) {
				return new AxisScaleImpl(groupingLevel - 1);
			} else {
				return null;
			}
		}

		// Number of marks lying before the visible range.
		private int outOfRangeLowerBoundLabelCount() {
			double length = 1d / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double level1_step = length / labels.size(1);
			int accumulated = 0;
			int out = 0;
			for (int index = 0; index < labels.size(groupingLevel); index++) {
				int size = labels.size(groupingLevel, index);
				accumulated += size;
				// Stops at the first group whose center is right of the view start, and a center
				// exactly on the start counts as hidden. Range [0.5..1] with groups of 2 and 3
				// leaves: length 2, step 0.4. The first center, 0.4, is below 1 and hidden; the
				// second, 1.4, is not, giving 1.
				if ((range.getMinimum().doubleValue() * length) - accumulated * level1_step + size * level1_step / 2d < 0) {
					break;
				}
				out++;
			}
			return out;
		}

		// Number of marks lying after the visible range.
		private int outOfRangeUpperBoundLabelCount() {
			double length = 1 / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double level1_step = length / labels.size(1);
			int accumulated = 0;
			int out = 0;
			int index = labels.size(groupingLevel) - 1;
			while (index >= 0) {
				int size = labels.size(groupingLevel, index);
				accumulated += size;
				// Mirrors the lower count from the end. (1 - max) * length is the hidden span past
				// the view end.
				if ((1 - range.getMaximum().doubleValue()) * length - accumulated * level1_step + size * level1_step
						/ 2d < 0) {
					break;
				}
				out++;
				index--;
			}
			return out;
		}

		@Override
		/**
		 * Returns a double array of length 2 with the axis positions of the
		 * beginning and the end of the given mark.
		 * 
		 * @param mark
		 *            integer representation of a mark, 0 being the first mark
		 * @return axis positions scaled from 0 to 1
		 */
		public double[] mapMarkTicks(int mark) {
			int keyIndex = mark + outOfRangeLowerBoundLabelCount();
			double length = 1d / (range.getMaximum().doubleValue() - range.getMinimum().doubleValue());
			double level1_step = length / labels.size(1);
			double offset = 0;
			for (int index = 0; index < keyIndex; index++) {
				offset += level1_step * labels.size(groupingLevel, index);
			}
			// Returns a new array each call holding the start and end of the group, e.g. 0.4 and
			// 1.0 for the second group in the mapMark example.
			return new double[] {
					(offset) - range.getMinimum().doubleValue() * length,
					(offset + (level1_step * labels.size(groupingLevel, keyIndex))) - range.getMinimum().doubleValue()
							* length };
		}
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream in) throws IOException {
		try {
			in.defaultReadObject();
			// Rebuilt after reading so the scale takes the level of the deserialized labels.
			scale = new AxisScaleImpl(labels == null ? 1 : labels.getLevel());
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object[] getRegisteredKeys() {
		// Holds group names at every level as well as leaves, in depth-first order, so it can be
		// longer than getLabelCount.
		List<String> labelList = labels.dumpLabels();
		String[] keys = new String[labelList.size()];
		return labelList.toArray(keys);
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
	public int getLabelCount() {
		// Counts leaves only.
		return labels.size();
	}

}
