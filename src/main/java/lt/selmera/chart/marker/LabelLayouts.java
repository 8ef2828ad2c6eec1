package lt.selmera.chart.marker;

/**
 * Where a marker's label is put relative to the marker: on one fixed side, or (AUTOMATIC) in the
 * nearest free spot.
 */
public enum LabelLayouts {
	TOP,
	TOP_RIGHT,
	RIGHT,
	BOTTOM_RIGHT,
	BOTTOM,
	BOTTOM_LEFT,
	LEFT,
	TOP_LEFT,
	AUTOMATIC
}
