package lt.selmera.chart.style;

/**
 * Width-to-height ratio a contour series keeps for its plot: none, 4:3 (AUTO) or the golden ratio
 * (INVERSE_GOLD).
 */
public enum AspectRatio {
	NONE,
	AUTO,
	INVERSE_GOLD
}
