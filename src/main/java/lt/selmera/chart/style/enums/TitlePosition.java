package lt.selmera.chart.style.enums;

/**
 * Position of an axis title. An INLINE title sits next to the ticks instead of outside the labels.
 */
public enum TitlePosition {
	INLINE
}
