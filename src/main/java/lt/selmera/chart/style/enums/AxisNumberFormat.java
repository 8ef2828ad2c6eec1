package lt.selmera.chart.style.enums;

/**
 * How a logarithmic axis writes its numbers: plainly or in powers of ten.
 */
public enum AxisNumberFormat {
	DECIMAL,
	EXPONENTIAL
}
