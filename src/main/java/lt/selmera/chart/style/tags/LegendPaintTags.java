/*
 * Fixed set of legend paint tags, each carrying its tag string, with DEFAULT returned as the
 * default tag by every constant.
 */
package lt.selmera.chart.style.tags;

public enum LegendPaintTags implements AbstractPaintTags {

	DEFAULT(""),
	FOCUS("focus"),
	LABEL("label"),
	NULL("null"),
	SHADOW("shadow");

	private final String tag;

	LegendPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}

	public AbstractPaintTags getDefaultTag() {
		return DEFAULT;
	}
}
