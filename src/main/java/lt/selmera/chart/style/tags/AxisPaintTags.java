package lt.selmera.chart.style.tags;

/**
 * Paint parts of an axis. AXIS, the axis line, is the axis style's own default entry.
 */
public enum AxisPaintTags implements AbstractPaintTags {

	AXIS(""),
	TITLE("title"),
	LABEL("label"),
	TICKS("ticks");

	private final String tag;

	AxisPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
