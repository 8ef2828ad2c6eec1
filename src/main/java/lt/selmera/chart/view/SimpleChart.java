package lt.selmera.chart.view;

import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * A plain composite of views, each kept at the bounds it was given, so they can be placed (and
 * dragged, see ActiveChartPlugin) freely over one another.
 */
public class SimpleChart<E extends AbstractPaintTags> extends CompositeView<E> {

	private static final long serialVersionUID = 4071326951280735913L;

	public SimpleChart() {
		this.style.setTag("simpleChart");
	}
}
