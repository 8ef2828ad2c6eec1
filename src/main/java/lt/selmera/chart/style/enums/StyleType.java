package lt.selmera.chart.style.enums;

/**
 * The parts of an element's style that StyleEditorEntity.getStyle hands out.
 */
public enum StyleType {
	TEXT,
	PAINT,
	BACKGROUNDIMG,
	GRADIENT,
	HATCH
}
