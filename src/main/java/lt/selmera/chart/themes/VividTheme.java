/*
 * Supplies the same 23 saturated series colors on a white background, with only black and white
 * for the axes, grid and legend. getPalette copies the requested number of series colors from the
 * front of the list into a new array. Each axis, grid and legend call builds a new array. Both
 * marker color queries return null.
 */
package lt.selmera.chart.themes;

import lt.selmera.chart.android.stubs.java.awt.Color;

public class VividTheme extends AbstractColorThemes {

	private static final long serialVersionUID = -455427785905996210L;

	/**
	 * Series colors in hand-out order. getPalette takes a prefix, so the order decides which
	 * colors appear first.
	 */
	private Color[] vivid = 
		{
		 new Color (255,0,255), // 1 - pink
		 new Color (0,255,0), // 2 - green
		 new Color (255,255,0), // 3 - yellow
		 new Color (0,255,249), // 4 - cyan
		 new Color (255,123,0), // 5 - orange
		 new Color (156,0,255), // 6 - violet
		 new Color (205,255,0), // 7 - light green
		 new Color (22,196,246), // 8 - blue
		 new Color (255,208,0), // 9
		 new Color (0,168,0), // 10
		 new Color (255,85,0), // 11
		 new Color (153,0,162), // 12
		 new Color (0,208,200), // 13
		 new Color (236,16,170), // 14
		 new Color (0,0,255), // 15
		 new Color (0,207,0), // 16
		 new Color (153,0,0), // 17
		 new Color (198,228,44), // 18
		 new Color (128,128,255), // 19
		 new Color (255,102,255), // 20
		 new Color (0,255,154), // 21
		 new Color (227,102,0), // 22
		 new Color (255,234,36) // 23
		};

	public VividTheme() {
		// Equals the length of vivid. A palate_size above 23 makes System.arraycopy throw
		// IndexOutOfBoundsException, and a negative one makes the allocation throw
		// NegativeArraySizeException.
		palette_size = 23;
	}
	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getPalette(int)
	 */
	public Color[] getPalette(int palate_size) {
		Color[] palette = new Color[palate_size];
		// Copies the first palate_size entries; for example, 4 gives pink, green, yellow and cyan.
		System.arraycopy(vivid, 0, palette, 0, palate_size);
		return palette;
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getBackgroundColor()
	 */
	public Color getBackgroundColor() {
		return Color.WHITE;
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getAxesColors()
	 */
	public Color[] getAxesColors() {
		// All four entries are black.
		return new Color[]{ Color.BLACK,  Color.BLACK,
				 Color.BLACK,  Color.BLACK,}; 
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getGridColors()
	 */
	public Color[] getGridColors() {
		// White first, then black.
		return new Color[]{ Color.WHITE,  Color.BLACK};
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getLegendColors()
	 */
	public Color[] getLegendColors() {
		// White, then two blacks.
		return new Color[]{Color.WHITE,  Color.BLACK, Color.BLACK};
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getMarkerColors()
	 */
	public Color[] getMarkerColors() {
		return null;
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getMarkerLineColors()
	 */
	public Color[] getMarkerLineColors() {
		return null;
	}	
}
