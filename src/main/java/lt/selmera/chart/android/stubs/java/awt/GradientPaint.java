package lt.selmera.chart.android.stubs.java.awt;

/**
 * A linear colour gradient from color1 at the start point to color2 at the end point. Past the
 * ends an acyclic gradient keeps the end colours, while a cyclic one runs back and forth.
 */
public class GradientPaint implements Paint {

	private final float startX;
	private final float startY;
	private final Color color1;
	private final float endX;
	private final float endY;
	private final Color color2;
	private final boolean cyclic;

	/**
	 * A null colour throws NullPointerException.
	 */
	public GradientPaint(float x1, float y1, Color color1, float x2, float y2, Color color2, boolean cyclic) {
		if (color1 == null || color2 == null) {
			throw new NullPointerException("Colors cannot be null");
		}
		this.startX = x1;
		this.startY = y1;
		this.color1 = color1;
		this.endX = x2;
		this.endY = y2;
		this.color2 = color2;
		this.cyclic = cyclic;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public float getEndX() {
		return endX;
	}

	public float getEndY() {
		return endY;
	}

	public Color getColor1() {
		return color1;
	}

	public Color getColor2() {
		return color2;
	}

	public boolean isCyclic() {
		return cyclic;
	}
}
