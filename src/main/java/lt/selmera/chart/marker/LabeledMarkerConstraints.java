package lt.selmera.chart.marker;

import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.engine.Projector;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Constraints of a marker that carries a label: besides the entity and location, the bounds the
 * label takes. They start as the label's measured bounds centred on the marker, the label layouter
 * moves them, and applying the constraints hands them to a {@link LabeledMarker}.
 */
public class LabeledMarkerConstraints extends MarkerConstraints {

	private Rectangle2D labelBounds;

	public Rectangle2D getLabelBounds() {
		return labelBounds;
	}

	public void setLabelBounds(Rectangle2D labelBounds) {
		this.labelBounds = labelBounds;
	}

	@Override
	public void applyTo(Marker m, Projector projector) {
		super.applyTo(m, projector);
		if (m instanceof LabeledMarker && labelBounds != null) {
			((LabeledMarker) m).setLabelBounds(labelBounds);
		}
	}
}
