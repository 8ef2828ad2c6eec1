/*
 * Implements ChartObjectsMap with empty bodies, so drawing code can call mapChartObject on every
 * painted object whether mapping is on or off. getInstance hands out one shared object; sharing
 * works because the class keeps no state besides its constants.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;

/**
 * Used while object mapping is off: records nothing and finds nothing.
 */
public class NullChartObjectsMap implements ChartObjectsMap, Serializable {

	private static final long serialVersionUID = -3521146311750405208L;

	private static final NullChartObjectsMap instance = new NullChartObjectsMap();

	public static ChartObjectsMap getInstance() {
		return instance;
	}

	public void clear() {
	}

	public void mapChartObject(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag, Primitive aShape) {
	}

	public void mapChartObject(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag, Primitive aShape, int id) {
	}

	/**
	 * Always null, so a point lookup never finds an object; callers must treat null as no hit.
	 */
	public TaggedChartObject findChartObjectAt(Point2D aPoint) {
		return null;
	}
}
