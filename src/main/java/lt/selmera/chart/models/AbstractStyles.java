package lt.selmera.chart.models;

import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;

/**
 * The style set that a point carries as its STYLE meta data.
 */
public abstract class AbstractStyles {

	public abstract Style getStyle();

	public abstract PaintStyle getPaintStyle();
}
