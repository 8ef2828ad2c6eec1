package lt.selmera.chart.style.enums;

/**
 * Side of the axis line on which the ticks are drawn, or none at all.
 */
public enum TickLayout {
	INVISIBLE,
	OUTSIDE,
	INSIDE
}
