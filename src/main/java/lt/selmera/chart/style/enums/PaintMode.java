package lt.selmera.chart.style.enums;

/**
 * How ShapePainter fills a shape: with the background colour, with the gradient colours, with the
 * background image, or with hatch lines in the foreground colour over the background colour.
 */
public enum PaintMode {
	FILL_PAINT,
	GRADIENT_PAINT,
	IMAGE_PAINT,
	HATCH_PAINT
}
