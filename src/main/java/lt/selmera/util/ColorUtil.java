package lt.selmera.util;

/**
 * Packs and unpacks colours held as 0xAARRGGBB ints.
 */
public final class ColorUtil {

	private ColorUtil() {
	}

	public static int alpha(int argb) {
		return argb >>> 24;
	}

	public static int red(int argb) {
		return (argb >> 16) & 0xFF;
	}

	public static int green(int argb) {
		return (argb >> 8) & 0xFF;
	}

	public static int blue(int argb) {
		return argb & 0xFF;
	}

	/**
	 * Each channel is clamped to 0..255, so a summed alpha of 300 gives 255.
	 */
	public static int argb(int a, int r, int g, int b) {
		return clamp(a) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
	}

	/**
	 * An opaque colour.
	 */
	public static int rgb(int r, int g, int b) {
		return argb(255, r, g, b);
	}

	/**
	 * Luminance of the colour, 0..255, weighting red 30%, green 59% and blue 11%; alpha is
	 * ignored. White gives 255.
	 */
	public static int gray(int argb) {
		return (red(argb) * 30 + green(argb) * 59 + blue(argb) * 11) / 100;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}
}
