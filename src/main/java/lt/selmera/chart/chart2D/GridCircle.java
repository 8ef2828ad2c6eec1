/*
 * Draws a radar-style grid: a filled disc of the axis's unit radius, then circle outlines at even
 * fractions of that radius, each optionally registered in the chart-object map. draw passes only
 * the x axis and its depth to drawGrid. drawGrid projects a polar centre and a point at unit
 * radius to find the screen radius, and getCircle turns the centre and an edge point into the
 * circle's bounding ellipse.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.AbstractGrid;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AbstractRadarMapper;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisScale;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.style.tags.GridPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Ellipse2D;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.PolarPoint;
import lt.selmera.math.geom.Primitive;

/**
 * Grid drawn as concentric circles, one per axis mark.
 */
public class GridCircle extends AbstractGrid {

	private static final long serialVersionUID = -2314691841219453406L;

	/**
	 * @param plane
	 * @param xMapper
	 *            x axis
	 * @param yMapper
	 *            y axis
	 */
	public GridCircle(PlaneMapper plane, AxisMapper xMapper, AxisMapper yMapper) {
		super(plane, xMapper, yMapper);
	}

	@Override
	protected void drawGrid(AxisMapper axis, int depth, boolean vertical,
			AbstractGraphics g, Projector projector, GeneralPoint tempPoint1) {
        ChartObjectsMap mapper = getChart().container().getChartObjectsMap();
        // The mapChartObject calls are skipped when the container supplies a NullChartObjectsMap.
        boolean doMap = !(mapper instanceof NullChartObjectsMap);

		// The axis must be an AbstractRadarMapper; any other mapper fails here with a
		// ClassCastException.
		AbstractRadarMapper planeRadar = (AbstractRadarMapper) axis;

		for (int j = 0; j < depth; j++) {
			AxisScale scale = axis.getScale();
			if (scale == null) {
				return;
			}

			PolarPoint polar = new PolarPoint();
			Point2D center = new Point2D();
			Point2D toPoint = new Point2D();
			// A freshly created PolarPoint is projected as the centre; the point at unit radius
			// and angle 0 then fixes the outer radius on screen.
			projector.project(polar, center);
			polar.set(planeRadar.getUnitRadius(), 0);
			projector.project(polar, toPoint);

            Primitive circle = getCircle(center, toPoint);
            // The disc is filled first so the outlines drawn after it stay visible on top.
            ShapePainter.paintFill(g, GridPaintTags.DEFAULT, getPaintMode(), circle, paintStyle.getStyleSheet());
            if (doMap) {
                mapper.mapChartObject(this, GridPaintTags.DEFAULT, circle);
            }

			for (int i = scale.getMarkCount(); i >= 0; i--) {
				// Example: unit radius 100 and 4 marks give radii 100, 75, 50, 25 and 0, outermost
				// first; i = 0 yields a zero-radius circle at the centre.
				polar.set(planeRadar.getUnitRadius() * i / scale.getMarkCount(), 0);
				projector.project(polar, toPoint);
				circle = getCircle(center, toPoint);
				ShapePainter.paintOutline(g, GridPaintTags.DEFAULT, circle, paintStyle.getStyleSheet());
                if (doMap) {
                    mapper.mapChartObject(this, GridPaintTags.DEFAULT, circle);
                }
            }
		}

  	}

	@Override
	public void draw(AbstractGraphics g) {
		// tempPoint1 is passed as null because this drawGrid never reads it; the y axis and its
		// depth play no part.
		drawGrid(getXMapper(), xDepth, false, g, getProjector(), null);
	}

	/**
	 * Example: centre (100,100) and edge point (130,140) give r 50 and the bounding box
	 * (50,50,100,100).
	 */
	private Primitive getCircle(GeneralPoint from, GeneralPoint toPoint) {
        double deltaX = from.getX() - toPoint.getX();
		double deltaY = from.getY() - toPoint.getY();
		double r = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
		return new Ellipse2D(from.getX() - r, from.getY() - r, 2 * r, 2 * r);
	}
}
