package lt.selmera.chart.view;

import lt.selmera.chart.engine.View;
import lt.selmera.chart.style.tags.LabeledChartPaintTags;

/**
 * A chart with a title above it and, like any {@link DecoratedView}, optional views (such as a
 * legend) on its sides. The title view takes space only once a title is set.
 */
public class LabeledChart extends DecoratedView<LabeledChartPaintTags> {

	private static final long serialVersionUID = 5817301286405462311L;

	private final LabelView<LabeledChartPaintTags> titleView;

	public LabeledChart(View chart) {
		super(chart);
		this.style.setTag("labeledChart");
		this.titleView = new LabelView<LabeledChartPaintTags>(null);
	}

	/**
	 * Shows text (lines split at '\n') centred above the chart.
	 */
	public void setTitle(String title) {
		this.titleView.setText(title);
		if (this.topView != this.titleView) {
			setTopView(this.titleView);
		}
		invalidate();
	}

	public LabelView<LabeledChartPaintTags> getTitleView() {
		return this.titleView;
	}
}
