package lt.selmera.chart.style.enums;

/**
 * How the slice labels of a pie are laid out.
 */
public enum PieLabelAlignment {
	HORIZONTAL
}
