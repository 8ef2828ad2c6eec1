package lt.selmera.chart.android.stubs.java.awt.image;

/**
 * How a pixel value maps to a colour. The one model is the default: 32-bit pixels that already are
 * packed ARGB, 8 bits each for alpha, red, green and blue, as in an Android ARGB_8888 bitmap.
 */
public class ColorModel {

	private static final ColorModel RGB_DEFAULT = new ColorModel();

	private ColorModel() {
	}

	public static ColorModel getRGBdefault() {
		return RGB_DEFAULT;
	}

	/**
	 * The pixel as a packed ARGB colour, here the pixel value itself.
	 */
	public int getRGB(int pixel) {
		return pixel;
	}
}
