package lt.selmera.chart.style.enums;

/**
 * What the legend entries of a pie show. CUSTOM_LABELS uses the labels the data gives.
 */
public enum PieLegendFormat {
	CUSTOM_LABELS
}
