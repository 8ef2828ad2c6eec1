package lt.selmera.chart.style.enums;

/**
 * Placement of an element or text inside the space given to it.
 */
public enum Alignment {
	TOP,
	RIGHT,
	LEFT,
	BOTTOM,
	CENTER
}
