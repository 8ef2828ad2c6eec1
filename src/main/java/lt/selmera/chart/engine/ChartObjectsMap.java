package lt.selmera.chart.engine;

import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;

/**
 * Records which object and paint tag was drawn in which shape, so that a point on the chart can
 * be traced back to the object drawn there.
 */
public interface ChartObjectsMap {

	/**
	 * An object together with the paint tag of the part of it that was drawn.
	 */
	interface TaggedChartObject {

		StyleEditorEntity getChartObject();
	}

	void clear();

	void mapChartObject(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag, Primitive aShape);

	void mapChartObject(StyleEditorEntity aChartObject, AbstractPaintTags aPaintTag, Primitive aShape, int id);

	/**
	 * The object drawn last at aPoint, or null.
	 */
	TaggedChartObject findChartObjectAt(Point2D aPoint);
}
