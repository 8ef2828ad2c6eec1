package lt.selmera.chart.chart2D.axis.layouters;

import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.text.AbstractAxisLabel;

/**
 * Places the tick labels of one axis along it. prepare measures the labels for the axis size;
 * layout drops (sets to null) the labels that are not to be painted.
 */
public interface LinearLabelLayouter extends Cloneable {

	/**
	 * The area taken by the axis title, which labels should keep clear of; null for none.
	 */
	void setTitleArea(Area a);

	/**
	 * Device coordinates along the axis between which labels may be shown.
	 */
	void setVisibleRange(double start, double stop);

	void setSparseMode(boolean newValue);

	/**
	 * Deepest scale level that gets labels.
	 */
	int getMaxLevel();

	void layout(AbstractAxisLabel[] labels);

	void prepare(AbstractAxisLabel[] labels);

	double getPreferredHeight();

	double getPreferredWidth();

	Object clone();

	@Deprecated
	void dispose();
}
