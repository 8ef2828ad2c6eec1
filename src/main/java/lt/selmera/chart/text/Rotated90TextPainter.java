package lt.selmera.chart.text;

/**
 * Paints text turned a quarter turn counter-clockwise, reading from bottom to top, as for the
 * title beside a vertical axis.
 */
public class Rotated90TextPainter extends RotatedLabelPainter {

	private static final long serialVersionUID = -3907104405437005946L;

	public Rotated90TextPainter(String text) {
		super(text);
		setRotationAngle(-Math.PI / 2);
	}
}
