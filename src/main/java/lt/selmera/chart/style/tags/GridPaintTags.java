package lt.selmera.chart.style.tags;

/**
 * Paint parts of a grid: its area, its outline and its vertical and horizontal lines and bands.
 */
public enum GridPaintTags implements AbstractPaintTags {

	DEFAULT(""),
	OUTLINE("outline"),
	VERTICAL("vertical"),
	HORIZONTAL("horizontal");

	private final String tag;

	GridPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
