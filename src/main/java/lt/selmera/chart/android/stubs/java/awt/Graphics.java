/*
 * Abstract set of drawing calls in integer pixel coordinates: copying and disposing a context,
 * translating, colour and font state, clipping, lines, filled rectangles, text and images. Each
 * subclass supplies every operation.
 */
package lt.selmera.chart.android.stubs.java.awt;

import lt.selmera.chart.android.stubs.java.awt.image.ImageObserver;
import lt.selmera.math.geom.Rectangle2D;

/**
 * The basic drawing operations in integer coordinates. Graphics2D does them on an Android Canvas.
 */
public abstract class Graphics {

	protected Graphics() {
	}

	public abstract Graphics create();

	public abstract void dispose();

	public abstract void translate(int x, int y);

	public abstract Color getColor();

	public abstract void setColor(Color c);

	public abstract Font getFont();

	public abstract FontMetrics getFontMetrics();

	public abstract FontMetrics getFontMetrics(Font f);

	public abstract void setClip(int x, int y, int width, int height);

	public abstract void clipRect(int x, int y, int width, int height);

	/**
	 * The clip bounds come back as lt.selmera.math.geom.Rectangle2D, not the awt stub geom type
	 * that Font uses.
	 */
	public abstract Rectangle2D getClipBounds();

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void fillRect(int x, int y, int width, int height);

	public abstract void drawString(String str, int x, int y);

	/**
	 * The boolean result and the observer follow the AWT drawImage signature; their meaning rests
	 * with each subclass.
	 */
	public abstract boolean drawImage(Image img, int x, int y, ImageObserver observer);

	public abstract boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer);
}
