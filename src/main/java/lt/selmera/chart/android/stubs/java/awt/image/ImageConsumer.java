package lt.selmera.chart.android.stubs.java.awt.image;

import java.util.Hashtable;

/**
 * Receives an image from an ImageProducer: its size, then its pixels, then imageComplete with the
 * status (1 error, 2 one frame done, 3 static image done, 4 aborted).
 */
public interface ImageConsumer {

	void setDimensions(int width, int height);

	void setProperties(Hashtable<?, ?> props);

	void setColorModel(ColorModel model);

	void setHints(int hintflags);

	void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize);

	void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize);

	void imageComplete(int status);
}
