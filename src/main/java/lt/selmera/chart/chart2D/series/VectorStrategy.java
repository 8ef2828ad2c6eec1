package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

/**
 * Vector series drawing strategy: each vector is a line with an arrow head at its end. The head's
 * barbs make arrowAngle degrees with the line; its notch lies innerArrowHeadPosition of the way
 * from the tip to the middle of the barbs (1 gives a plain triangle).
 */
public class VectorStrategy implements Serializable {

	private static final long serialVersionUID = 5873043290455290722L;

	protected double arrowAngle = 30;
	protected double innerArrowHeadPosition = 1;

	public double getArrowAngle() {
		return arrowAngle;
	}

	public double getInnerArrowHeadPosition() {
		return innerArrowHeadPosition;
	}
}
