package lt.selmera.chart.style.tags;

/**
 * Text parts of an axis. TITLE and LABEL share their sub-tags with AxisPaintTags, so a title's text and its background live under one name.
 */
public enum AxisTextPaintTags implements AbstractPaintTags {

	TITLE("title"),
	KEY_LABEL("keyLabel"),
	LABEL("label");

	private final String tag;

	AxisTextPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
