/*
 * Lists the text paint parts of a marker: a single constant, DEFAULT, whose tag getTag returns.
 */
package lt.selmera.chart.style.tags;

/**
 * Text parts of a marker.
 */
public enum MarkerTextPaintTags implements AbstractPaintTags {

	DEFAULT("");

	private final String tag;

	MarkerTextPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
