package lt.selmera.chart.android.stubs.java.awt;

/**
 * An sRGB colour with alpha, kept as one packed ARGB int (alpha in the top byte). That int is also
 * the colour int an Android Paint or Canvas takes, which getValue returns.
 */
public class Color implements Paint {

	public static final Color white = new Color(255, 255, 255);
	public static final Color WHITE = white;

	public static final Color lightGray = new Color(192, 192, 192);
	public static final Color LIGHT_GRAY = lightGray;

	public static final Color gray = new Color(128, 128, 128);
	public static final Color GRAY = gray;

	public static final Color black = new Color(0, 0, 0);
	public static final Color BLACK = black;

	public static final Color red = new Color(255, 0, 0);
	public static final Color RED = red;

	public static final Color pink = new Color(255, 175, 175);

	public static final Color orange = new Color(255, 200, 0);

	public static final Color yellow = new Color(255, 255, 0);

	public static final Color green = new Color(0, 255, 0);

	public static final Color magenta = new Color(255, 0, 255);

	public static final Color cyan = new Color(0, 255, 255);

	public static final Color blue = new Color(0, 0, 255);

	private final int value;

	/**
	 * An opaque colour. Each component runs from 0 to 255, and a value outside that range throws
	 * IllegalArgumentException.
	 */
	public Color(int r, int g, int b) {
		this(r, g, b, 255);
	}

	public Color(int r, int g, int b, int a) {
		if ((r | g | b | a) < 0 || r > 255 || g > 255 || b > 255 || a > 255) {
			throw new IllegalArgumentException("Color parameter outside of expected range");
		}
		value = a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * Takes red, green and blue from bits 16-23, 8-15 and 0-7. The top byte is ignored and the
	 * colour is opaque, so new Color(0x80FF0000) is opaque red.
	 */
	public Color(int rgb) {
		value = 0xFF000000 | rgb;
	}

	public int getRed() {
		return (value >> 16) & 0xFF;
	}

	public int getGreen() {
		return (value >> 8) & 0xFF;
	}

	public int getBlue() {
		return value & 0xFF;
	}

	/**
	 * The packed ARGB value, e.g. 0xFFFF0000 for opaque red.
	 */
	public int getRGB() {
		return value;
	}

	/**
	 * The Android colour int, the same packed ARGB value as getRGB.
	 */
	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Color && ((Color) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	/**
	 * An opaque colour from hue, saturation and brightness, each from 0 to 1. Only the fraction of
	 * the hue counts, so hue 1.25 is the same as 0.25.
	 */
	public static Color getHSBColor(float hue, float saturation, float brightness) {
		int v = (int) (brightness * 255f + 0.5f);
		if (saturation == 0) {
			return new Color(v << 16 | v << 8 | v);
		}
		float h = (hue - (float) Math.floor(hue)) * 6f;
		int sector = (int) h;
		float f = h - sector;
		int p = (int) (brightness * (1f - saturation) * 255f + 0.5f);
		int q = (int) (brightness * (1f - saturation * f) * 255f + 0.5f);
		int t = (int) (brightness * (1f - saturation * (1f - f)) * 255f + 0.5f);
		int[] rgb;
		switch (sector) {
		case 0:
			rgb = new int[] { v, t, p };
			break;
		case 1:
			rgb = new int[] { q, v, p };
			break;
		case 2:
			rgb = new int[] { p, v, t };
			break;
		case 3:
			rgb = new int[] { p, q, v };
			break;
		case 4:
			rgb = new int[] { t, p, v };
			break;
		default:
			rgb = new int[] { v, p, q };
			break;
		}
		return new Color(rgb[0] << 16 | rgb[1] << 8 | rgb[2]);
	}

	/**
	 * Hue, saturation and brightness (each from 0 to 1) of an RGB colour, written into hsbvals, or
	 * into a new array when hsbvals is null. Pure red gives {0, 1, 1}; a grey has hue and saturation
	 * 0.
	 */
	public static float[] RGBtoHSB(int r, int g, int b, float[] hsbvals) {
		if (hsbvals == null) {
			hsbvals = new float[3];
		}
		int max = Math.max(r, Math.max(g, b));
		int min = Math.min(r, Math.min(g, b));
		float saturation = max == 0 ? 0f : (max - min) / (float) max;
		float hue = 0f;
		if (saturation != 0f) {
			float range = max - min;
			float rc = (max - r) / range;
			float gc = (max - g) / range;
			float bc = (max - b) / range;
			if (r == max) {
				hue = bc - gc;
			} else if (g == max) {
				hue = 2f + rc - bc;
			} else {
				hue = 4f + gc - rc;
			}
			hue /= 6f;
			if (hue < 0) {
				hue += 1f;
			}
		}
		hsbvals[0] = hue;
		hsbvals[1] = saturation;
		hsbvals[2] = max / 255f;
		return hsbvals;
	}
}
