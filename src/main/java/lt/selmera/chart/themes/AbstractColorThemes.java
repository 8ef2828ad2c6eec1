package lt.selmera.chart.themes;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.Color;

/**
 * A colour theme: a palette for the series and the colours of background, axes, grid, legend and
 * markers.
 */
public abstract class AbstractColorThemes implements Serializable {

	private static final long serialVersionUID = 1633592547021787493L;

	/** Largest palette getPalette can give. */
	protected int palette_size;

	/** The first count colours of the theme's series palette. */
	public abstract Color[] getPalette(int count);

	public abstract Color getBackgroundColor();

	public abstract Color[] getAxesColors();

	public abstract Color[] getGridColors();

	public abstract Color[] getLegendColors();

	public abstract Color[] getMarkerColors();

	public abstract Color[] getMarkerLineColors();
}
