/*
 * Builds arrays of colors for chart styles: getPalette picks one builder per constant, and each
 * builder returns a new array of the requested length. The default palette repeats eight fixed
 * colors and blends past them, the surface palette samples or stretches a fixed 20-step
 * blue-to-red ramp, and the density, gray and contour palettes compute each entry from its index.
 */
package lt.selmera.chart.style.enums;

import lt.selmera.chart.android.stubs.java.awt.Color;

public enum ColorPalette implements StyleObject {

	DEFAULT_SURFACE_PALETTE,
	DEFAULT_PALETTE,
	GREY_PALETTE,
	DEFAULT_CONTOUR_PALETTE,
	DEFAULT_DENSITY_PALETTE;

	/**
	 * DEFAULT_PALETTE has no case of its own and reaches the default branch, as would any constant
	 * without a case.
	 */
	public Color[] getPalette(int numOfColors) {
		switch(this) {
		case DEFAULT_SURFACE_PALETTE:
			return createDefaultSurfacePalette(numOfColors);
		case DEFAULT_DENSITY_PALETTE:
			return createDefaultDensityPalette(numOfColors);
		case GREY_PALETTE:
			return createGrayPalette(numOfColors);
		case DEFAULT_CONTOUR_PALETTE:
			return createContourPallete(numOfColors);
		default:
			return createDefaultPalette(numOfColors);
		}
	}

	private static Color[] createDefaultPalette(int aNumOfColors) {
		Color[] defaultColors = new Color[8];
		defaultColors[0] = Color.red;
		defaultColors[1] = Color.green;
		defaultColors[2] = Color.blue;
		defaultColors[3] = Color.yellow;
		defaultColors[4] = Color.cyan;
		defaultColors[5] = Color.orange;
		defaultColors[6] = Color.magenta;
		defaultColors[7] = Color.pink;
		Color[] colorArray = new Color[aNumOfColors];

		// Divisor for the blend factor below; for 20 colors it is ceil(20/8) = 3.
		double numOfAddedColors = Math.ceil(aNumOfColors / (double)defaultColors.length);
		for(int i = 0; i < aNumOfColors; i++) {
			if(i < defaultColors.length)
				colorArray[i] = defaultColors[i];
			else {
				Color color1 = defaultColors[i % defaultColors.length];
				Color color2 = defaultColors[(i + 1) % defaultColors.length];
				// Blends the packed integers from getRGB as a whole rather than channel by
				// channel; for i = 8 with 20 colors, color1 is red, color2 is green and the factor
				// is 8/3.
				int newColorRGB = (int)(color1.getRGB() + (color2.getRGB() - color1.getRGB()) * ((double)i / numOfAddedColors));
				colorArray[i] = new Color(newColorRGB);
			}
		}
		return colorArray;
	}

	private static Color[] createDefaultSurfacePalette(int aNumOfColors) {

		int numOfDefaultColors = 20;
		Color[] colorArray = new Color[numOfDefaultColors];
		colorArray[0] = new Color(0, 0, 131);
		colorArray[1] = new Color(0, 0, 179);
		colorArray[2] = new Color(0, 0, 189);
		colorArray[3] = new Color(0, 19, 227);
		colorArray[4] = new Color(0, 67, 255);
		colorArray[5] = new Color(0, 115, 255);
		colorArray[6] = new Color(0, 163, 255);
		colorArray[7] = new Color(0, 211, 255);
		colorArray[8] = new Color(0, 255, 255);
		colorArray[9] = new Color(47, 255, 207);
		colorArray[10] = new Color(95, 255, 159);
		colorArray[11] = new Color(143, 255, 111);
		colorArray[12] = new Color(191, 255, 63);
		colorArray[13] = new Color(239, 255, 15);
		colorArray[14] = new Color(255, 223, 0);
		colorArray[15] = new Color(255, 175, 0);
		colorArray[16] = new Color(255, 127, 0);
		colorArray[17] = new Color(255, 75, 0);
		colorArray[18] = new Color(255, 31, 0);
		colorArray[19] = new Color(255, 0, 0);

		Color[] resultedColorArray = new Color[aNumOfColors];

		if(aNumOfColors < numOfDefaultColors) {
			// Integer step through the ramp: 5 colors give step 4 and entries 0, 4, 8, 12, 16,
			// while 11 to 19 colors give step 1 and take the first entries in order.
			int addedColorsStep = numOfDefaultColors / aNumOfColors;
			if(addedColorsStep > 1)
				for(int i = 0; i < aNumOfColors; i++) 
					resultedColorArray[i] = colorArray[i * addedColorsStep];				
			else
				System.arraycopy(colorArray, 0, resultedColorArray, 0, aNumOfColors);
		} else {
			int numOfAddedColors = aNumOfColors - numOfDefaultColors;
			// Midpoints to insert after each default color, rounded up: 5 extra colors give 1, 25
			// give 2.
			double numOfAddedColorsStep = Math.ceil(numOfAddedColors / 20D);
			int red, green, blue;
			// Filling from the last slot keeps red at the end: for 25 colors, slots 24, 22, 20, 18
			// and 16 get defaults 19 to 15, each followed by a midpoint, and the rest are plain
			// copies.
			int colorIndex = aNumOfColors - 1;
			int defaultColorIndex = numOfDefaultColors - 1;
			// fills the result from the end, inserting midpoint colors between neighbouring default colors
			while(colorIndex >= 0) {
				resultedColorArray[colorIndex--] = colorArray[defaultColorIndex--];
				// The labelled block lets the break below leave the insertion once every extra
				// color is placed, after which the loop only copies defaults.
				endloop: if(numOfAddedColors != 0) {
					// Each midpoint in one gap comes from the same pair, so with a step of 2 the
					// gap holds two equal colors.
					for(int i = 0; i < numOfAddedColorsStep; i++) {
						if(defaultColorIndex >= 0) {
							red = nextInt(colorArray[defaultColorIndex + 1].getRed(), colorArray[defaultColorIndex].getRed());
							blue = nextInt(colorArray[defaultColorIndex + 1].getBlue(), colorArray[defaultColorIndex].getBlue());
							green = nextInt(colorArray[defaultColorIndex + 1].getGreen(), colorArray[defaultColorIndex].getGreen());
						} else {
							// Past the first default the midpoint is taken with black; for 40
							// colors the first entry becomes (0, 0, 65), ahead of (0, 0, 131).
							red = nextInt(colorArray[defaultColorIndex + 1].getRed(), 0);
							blue = nextInt(colorArray[defaultColorIndex + 1].getBlue(), 0);
							green = nextInt(colorArray[defaultColorIndex + 1].getGreen(), 0);
						}
						resultedColorArray[colorIndex--] = new Color(red, green, blue);
						numOfAddedColors--;
						if(numOfAddedColors == 0)
							break endloop;
					}
				}
			}
		}
		return resultedColorArray;
	}

	/**
	 * Creates a density palette by interpolating hue, saturation and brightness
	 * across the given number of colors.
	 * 
	 * @param aNumOfColors - number of colors in the palette
	 * @return array of colors for a palette
	 */
	public static Color[] createDefaultDensityPalette(int aNumOfColors) {
		Color[] ret = new Color[aNumOfColors];
		float[] firstColor = new float[] { 120/256F, 250/256F, 10/256F};
		float[] lastColor = new float[] { 45/256F, 240/256F, 255/256F};
		float[] hsb = new float[3];
		float mul;
		for(int i = 0; i < aNumOfColors; i++) {
			mul = i/((float)(aNumOfColors - 1));
			// Adding 1 to the end hue makes the hue move forward through 1 and wrap: it runs from
			// 120/256 = 0.469 to 1.176, and the last hue becomes 0.176 after the subtraction
			// below.
			hsb[0] = firstColor[0] + mul * (lastColor[0]+1 - firstColor[0]);
			// Saturation runs from 240/256 up to 250/256, while brightness rises from 10/256 to
			// 255/256.
			hsb[1] = lastColor[1] + mul * (firstColor[1] - lastColor[1]);
			hsb[2] = firstColor[2] + mul * (lastColor[2] - firstColor[2]);
			if(hsb[0] > 1F)
				hsb[0] -= 1F;
			ret[i] = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		}
		return ret;
	}

	/**
	 * Creates a gray color palette.
	 *
	 * @param aNumOfColors - number of colors in the palette
	 * @param startMul - gray level of the first color, from 0F (black) to 1F (white)
	 * @param endMul - gray level of the last color, from 0F (black) to 1F (white)
	 * @return array of gray colors for a palette
	 */
	private static Color[] createGrayPalette(int aNumOfColors, float startMul, float endMul) {
		Color[] ret = new Color[aNumOfColors];
		// The gray level is interpolated linearly and truncated to an int; with the defaults and 3
		// colors the levels are 127, 191 and 255 on all three channels.
		for(int i = 0; i < aNumOfColors; i++)
			ret[i] = new Color((int)((startMul + i * (endMul - startMul)/(aNumOfColors - 1)) * 255F), (int)((startMul + i * (endMul - startMul)/(aNumOfColors - 1)) * 255F), (int)((startMul + i * (endMul - startMul)/(aNumOfColors - 1)) * 255F));
		return ret;
	}

	/**
	 * Creates a gray color palette.
	 * 
	 * @param aNumOfColors - number of colors in the palette
	 * @return array of gray colors for a palette
	 */
	private static Color[] createGrayPalette(int aNumOfColors) {
		return createGrayPalette(aNumOfColors, 0.5F, 1F);
	}


	private static Color[] createContourPallete(int aNumOfColors) {
		Color[] ret = new Color[aNumOfColors];
		// Divides by aNumOfColors, not aNumOfColors - 1, so hue and brightness stop one step short
		// of 0 and 1: 4 colors give hues 0.8, 0.6, 0.4, 0.2 and brightness 0.5, 0.625, 0.75,
		// 0.875.
		for(int i = 0; i < aNumOfColors; i++)
			ret[i] = Color.getHSBColor(0.8F - i*0.8F/aNumOfColors, 1F, 0.5F + i*0.5F/aNumOfColors);
		return ret;
	}

	/**
	 * Integer midpoint of two values in either order, rounded down toward the smaller:
	 * nextInt(131, 0) is 65.
	 */
	public static int nextInt(int i1, int i2){
		int max = Math.max(i1, i2);
		int min = Math.min(i1, i2);
		return min + (max - min)/2;
	}
}
