package lt.selmera.chart.style.enums;

import lt.selmera.chart.text.RotatedLabelPainter;

/**
 * How axis labels and titles are painted. Each call of getPainter gives a new painter, since
 * callers set its text and position.
 */
public enum TextPaintMode {

	/** Text turned by the label's rotation angle. */
	ROTATED;

	public RotatedLabelPainter getPainter() {
		return new RotatedLabelPainter();
	}
}
