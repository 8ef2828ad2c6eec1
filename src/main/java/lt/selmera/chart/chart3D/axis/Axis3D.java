package lt.selmera.chart.chart3D.axis;

import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.math.geom.Line3D;
import lt.selmera.math.geom.Point3D;

/**
 * Axis of a 3D chart. It holds the mapper of its direction and draws the axis line along one
 * edge of the unit cube, from 0 to 1 in that direction.
 */
public class Axis3D extends AbstractChartObject<AxisPaintTags> {

	private static final long serialVersionUID = 2620785385471049935L;

	protected final AxisMapper mapper;
	/** 0 for X, 1 for Y, 2 for Z. */
	protected final int direction;

	public Axis3D(AxisMapper mapper, int direction) {
		this.mapper = mapper;
		this.direction = direction;
		style.setTag("axis3D");
	}

	public AxisMapper getMapper() {
		return mapper;
	}

	@Override
	public int getSortPosition() {
		return AXIS_SORT_POSITION;
	}

	@Override
	public void draw(AbstractGraphics g) {
		if (!isVisible() || getChart() == null) return;
		Projector3D projector = (Projector3D) getChart().projector();
		Point3D end = new Point3D(direction == 0 ? 1 : 0, direction == 1 ? 1 : 0, direction == 2 ? 1 : 0);
		Point3D start = new Point3D();
		projector.project(start, start);
		projector.project(end, end);
		g.setColor(style.getForeground());
		g.draw(new Line3D(start.x, start.y, start.z, end.x, end.y, end.z));
	}
}
