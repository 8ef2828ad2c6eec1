package lt.selmera.chart.legend;

/**
 * How a legend uses the side it is placed on.
 */
public enum LegendLayout {
	/** The legend keeps its preferred size. */
	COMPACT_LAYOUT,
	/** The legend is stretched along its side and spreads its entries over it. */
	EXPANDED_LAYOUT
}
