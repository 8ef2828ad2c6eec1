package lt.selmera.chart.util;

import java.util.HashSet;
import java.util.Set;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.style.Style;

/**
 * Focus (selection) of chart elements, kept in their styles: a whole element is focused through
 * its own entry "focused", single data points through the set "focusedIndices" of their series.
 * ShapePainter paints what is focused with the style's "focus" entries.
 */
public final class StyleUtils {

	private static final String FOCUSED = "focused";
	private static final String FOCUSED_INDICES = "focusedIndices";

	private StyleUtils() {
	}

	public static String getIntegerString(int value) {
		return Integer.toString(value);
	}

	/**
	 * True when the element of style is focused as a whole, or its point index is.
	 */
	public static boolean isFocused(int index, Style style) {
		if (style == null)
			return false;
		if (Boolean.TRUE.equals(style.getObject(FOCUSED)))
			return true;
		Object indices = style.getObject(FOCUSED_INDICES);
		return indices instanceof Set && ((Set<?>) indices).contains(Integer.valueOf(index));
	}

	/**
	 * Focuses or unfocuses a data point (an IndexedChartElementEntity) or a whole chart object.
	 * Returns false, changing nothing, for an entity that has no style.
	 */
	public static boolean setFocused(ChartEntity entity, boolean focused) {
		if (entity instanceof IndexedChartElementEntity) {
			Style style = getStyle(entity.getParentEntity());
			if (style == null)
				return false;
			Set<Integer> indices = new HashSet<Integer>();
			Object old = style.getObject(FOCUSED_INDICES);
			if (old instanceof Set) {
				for (Object o : (Set<?>) old)
					indices.add((Integer) o);
			}
			Integer index = Integer.valueOf(((IndexedChartElementEntity) entity).getIndex());
			if (focused)
				indices.add(index);
			else
				indices.remove(index);
			style.setObject(FOCUSED_INDICES, indices);
			return true;
		}
		Style style = getStyle(entity);
		if (style == null)
			return false;
		style.setObject(FOCUSED, Boolean.valueOf(focused));
		return true;
	}

	private static Style getStyle(Object entity) {
		if (entity instanceof AbstractChartObject)
			return ((AbstractChartObject<?>) entity).getStyle();
		return null;
	}
}
