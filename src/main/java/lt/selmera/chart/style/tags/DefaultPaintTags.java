package lt.selmera.chart.style.tags;

/**
 * The single paint part of an element that has no others.
 */
public enum DefaultPaintTags implements AbstractPaintTags {

	DEFAULT("");

	private final String tag;

	DefaultPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
