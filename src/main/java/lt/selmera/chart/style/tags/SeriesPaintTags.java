package lt.selmera.chart.style.tags;

/**
 * Paint parts of a series. FOCUS holds the look of focused (selected) data points.
 */
public enum SeriesPaintTags implements AbstractPaintTags {

	DEFAULT(""),
	FOCUS("focus");

	private final String tag;

	SeriesPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
