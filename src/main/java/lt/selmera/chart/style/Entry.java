package lt.selmera.chart.style;

import java.io.Serializable;

/**
 * A value that knows the stylesheet key it is kept under.
 */
public class Entry implements Serializable {

	private static final long serialVersionUID = -3169526315417011286L;

	protected Key key;

	public Entry(Key key) {
		this.key = key;
	}
}
