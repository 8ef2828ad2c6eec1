package lt.selmera.chart.style.tags;

/**
 * Paint parts of a labeled chart and its title view.
 */
public enum LabeledChartPaintTags implements AbstractPaintTags {

	DEFAULT("");

	private final String tag;

	LabeledChartPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
