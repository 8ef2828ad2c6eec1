package lt.selmera.chart.style.enums;

/**
 * Direction in which an axis, a bar or a legend runs.
 */
public enum Orientation {
	HORIZONTAL,
	VERTICAL
}
