package lt.selmera.chart.style.tags;

/**
 * Paint parts of a chart view.
 */
public enum ChartPaintTags implements AbstractPaintTags {

	DEFAULT("");

	private final String tag;

	ChartPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
