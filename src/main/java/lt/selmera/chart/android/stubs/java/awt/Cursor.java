package lt.selmera.chart.android.stubs.java.awt;

/**
 * A mouse cursor shape, named by the AWT type numbers (0 default to 13 move). A touch screen shows
 * no cursor, so Component.setCursor leaves the screen as it is.
 */
public class Cursor {

	public static final int DEFAULT_CURSOR = 0;

	public static final int HAND_CURSOR = 12;

	private static final Cursor[] predefined = new Cursor[14];

	protected int type;

	public Cursor(int type) {
		if (type < 0 || type >= predefined.length) {
			throw new IllegalArgumentException("illegal cursor type");
		}
		this.type = type;
	}

	/**
	 * The same object is returned for each type on every call.
	 */
	public static synchronized Cursor getPredefinedCursor(int type) {
		if (type < 0 || type >= predefined.length) {
			throw new IllegalArgumentException("illegal cursor type");
		}
		if (predefined[type] == null) {
			predefined[type] = new Cursor(type);
		}
		return predefined[type];
	}
}
