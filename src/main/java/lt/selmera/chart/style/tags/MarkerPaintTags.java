package lt.selmera.chart.style.tags;

/**
 * Paint parts of a chart marker.
 */
public enum MarkerPaintTags implements AbstractPaintTags {

	DEFAULT("");

	private final String tag;

	MarkerPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
