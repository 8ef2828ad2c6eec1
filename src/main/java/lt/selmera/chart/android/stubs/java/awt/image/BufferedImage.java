package lt.selmera.chart.android.stubs.java.awt.image;

import android.graphics.Bitmap;

import lt.selmera.chart.android.stubs.java.awt.Image;

/**
 * An image whose pixels are held in an Android Bitmap.
 */
public class BufferedImage extends Image {

	public BufferedImage(Bitmap bitmap) {
		super(bitmap);
	}

	/**
	 * A new, fully transparent image. Every type is kept as an ARGB_8888 bitmap, which holds
	 * TYPE_INT_ARGB and TYPE_4BYTE_ABGR pixels exactly.
	 */
	public BufferedImage(int width, int height, int imageType) {
		super(width, height);
	}
}
