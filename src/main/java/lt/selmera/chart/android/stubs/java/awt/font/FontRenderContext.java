package lt.selmera.chart.android.stubs.java.awt.font;

/**
 * The text settings under which text is measured, kept as a copy of the Android Paint that draws
 * it. Font.getStringBounds and getLineMetrics measure with a copy of it carrying their own font.
 */
public class FontRenderContext {

	private final android.graphics.Paint androidPaint;

	public FontRenderContext(android.graphics.Paint paint) {
		androidPaint = new android.graphics.Paint(paint);
	}

	public android.graphics.Paint getAndroidPaint() {
		return androidPaint;
	}
}
