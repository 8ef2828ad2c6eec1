package lt.selmera.chart.style;

import java.io.Serializable;

/**
 * Names one entry of a stylesheet: a property (such as "font" or "background") under a sub-tag of
 * the style ("" for the style's own entries). Two keys with the same property and tag are equal.
 */
public class Key implements Serializable {

	private static final long serialVersionUID = 2404468353125000473L;

	private final String property;
	private final String tag;

	public Key(String property, String tag) {
		this.property = property;
		this.tag = tag;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Key))
			return false;
		Key k = (Key) obj;
		return property.equals(k.property) && tag.equals(k.tag);
	}

	@Override
	public int hashCode() {
		return property.hashCode() * 31 + tag.hashCode();
	}

	@Override
	public String toString() {
		return tag + ":" + property;
	}
}
