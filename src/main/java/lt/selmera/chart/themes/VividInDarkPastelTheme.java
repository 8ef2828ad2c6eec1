/*
 * Supplies the same 23 saturated series colors and white background as the bright pastel theme,
 * but tints the axes, grid and legend with darker blues. getPalette copies the requested number of
 * series colors from the front of the list into a new array. Each axis, grid and legend call
 * builds a new array. Both marker color queries return null.
 */
package lt.selmera.chart.themes;

import lt.selmera.chart.android.stubs.java.awt.Color;

public class VividInDarkPastelTheme extends AbstractColorThemes {

	private static final long serialVersionUID = -7428263077628291369L;
	
	/**
	 * Series colors in hand-out order. getPalette takes a prefix, so the first entries are the
	 * ones small charts use.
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

	public VividInDarkPastelTheme() {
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
		// Copies the first palate_size entries; for example, 2 gives pink and green.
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
		// A mid blue first, then three blacks.
		return new Color[]{new Color(79,135,179),  Color.BLACK,
				Color.BLACK,  Color.BLACK,}; 
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getGridColors()
	 */
	public Color[] getGridColors() {
		// A dark navy first, then the mid blue used first in the axes.
		return new Color[]{new Color(0,68,141),new Color(79,135,179)};
	}

	/**
	 * @see lt.selmera.chart.themes.AbstractColorThemes#getLegendColors()
	 */
	public Color[] getLegendColors() {
		// The navy and mid blue from the grid around a white middle entry, where the bright theme
		// has black.
		return new Color[]{new Color(0,68,141), Color.WHITE,new Color(79,135,179)};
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
