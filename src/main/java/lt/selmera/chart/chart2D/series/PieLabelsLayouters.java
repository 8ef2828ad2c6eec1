package lt.selmera.chart.chart2D.series;

/**
 * Where a pie series places its slice labels.
 */
public enum PieLabelsLayouters {
	/** Each label centred inside its slice, at 60% of the radius on the slice's middle angle. */
	LABELS_INSIDE
}
