/*
 * Paints a rectangular chart grid: a background over the plane's unit square, filled bands between
 * axis marks, one line per mark tick, and an outline. draw projects the plane corners (0,0) and
 * (1,1) through the projector to get the screen rectangle, may narrow the clip, then calls
 * drawGrid for the y axis and then the x axis, so vertical lines paint over horizontal ones.
 * drawGrid walks an axis scale and its sub-scales to the given depth and hands each level to a
 * countable or an analog routine. Both routines use mapMarker to turn a mark value into a line
 * across the whole plane. The temp points, rectangle and line are reused between calls.
 */
package lt.selmera.chart.chart2D;

import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.AbstractGrid;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisScale;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.style.tags.GridPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class Grid extends AbstractGrid {

	private static final long serialVersionUID = 5146293028082152281L;

	/**
	 * Scratch points kept across draw calls; tempPoint1 is also handed to drawGrid, where
	 * mapMarker overwrites it as plane-mapping scratch.
	 */
	private Point2D tempPoint1;
	private Point2D tempPoint2;

	private Rectangle2D drawRect;
	/**
	 * When either is false, draw trims one pixel off that edge of the grid rectangle in the clip.
	 */
	private boolean drawTop = true;
	private boolean drawBottom = true;
	private Rectangle2D tempClipRect;

	public Grid(AxisMapper xMapper, AxisMapper yMapper) {
		super(new PlaneMapper2D(), xMapper, yMapper);
	}

	public Grid(PlaneMapper plane, AxisMapper xMapper, AxisMapper yMapper) {
		super(plane, xMapper, yMapper);
	}


    private Rectangle2D tempRect;
    private Line2D tempLine;

    @Override
	public void draw(AbstractGraphics g) {
        ChartObjectsMap chartObjectsMap = getChart().container().getChartObjectsMap();

		Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());

		if (getChart().isDraftMode())
			Graphics2DFallback.strategy.setAntialiasing(g, false);

		Projector projector = getProjector();
		if (tempPoint1 == null)
			tempPoint1 = new Point2D();
		// mapper.map gives the plane point for the plane coordinates and projector.project writes
		// its screen position; the two unit-square corners frame drawRect.
		projector.project(mapper.map(0, 0, tempPoint1), tempPoint1);
		if (tempPoint2 == null)
			tempPoint2 = new Point2D();
		projector.project(mapper.map(1, 1, tempPoint2), tempPoint2);
		if (drawRect == null)
			drawRect = new Rectangle2D(tempPoint1, tempPoint2);
		else
			drawRect.setFrame(tempPoint1, tempPoint2);

		Rectangle2D oldClip = null;
		if (!drawBottom || !drawTop) {
			oldClip = g.getClipBounds();
			// Example: drawTop false and drawBottom true give delta1 1 and delta2 0, so the clip
			// starts one pixel lower and is one pixel shorter, keeping the bottom edge.
			int delta1 = drawTop ? 0 : 1;
			int delta2 = drawBottom ? 0 : 1;
			if (tempClipRect == null)
				tempClipRect = new Rectangle2D();
			tempClipRect.setFrame(drawRect.x, drawRect.y + delta1,
					drawRect.width, drawRect.height - delta1 - delta2);
			// Intersected with the caller's clip so the narrowed area stays inside it; oldClip is
			// put back at the end of draw.
			g.setClip(oldClip.createIntersection(tempClipRect));
		}

		// When the grid lies outside the clip, background and outline are skipped, while grid
		// lines still go through their own per-line clip tests.
		boolean isClipInGrid = g.getClipBounds().intersects(drawRect);
		if (isClipInGrid) {
			// background color
			ShapePainter.paintFill(g, GridPaintTags.DEFAULT, getPaintMode(), drawRect,
					style);
            chartObjectsMap.mapChartObject(this, GridPaintTags.DEFAULT, drawRect);
		}

		// grid lines
		if (yMapper != null)
			drawGrid(yMapper, yDepth, false, g, projector, tempPoint1);
		if (xMapper != null)
			drawGrid(xMapper, xDepth, true, g, projector, tempPoint1);

		// contour
        if (isClipInGrid && paintStyle.getForeground(GridPaintTags.OUTLINE) != null) {
            ShapePainter.paintOutline(g, GridPaintTags.OUTLINE, drawRect, style);
            chartObjectsMap.mapChartObject(this, GridPaintTags.OUTLINE, drawRect);
        }

		// restore old clip
		if (oldClip != null)
			g.setClip(oldClip);
	}

	/**
	 * Level j uses the scale reached by j calls to getSubScale, ending at depth levels or at a
	 * null sub-scale. Before a level with more than two marks is drawn, the screen gap between the
	 * first ticks of marks 0 and 1 is measured; under 7 pixels the method returns, skipping that
	 * level and every finer one. Example: horizontal lines at y 100 and 105 are 5 apart, so
	 * nothing more is drawn for this axis.
	 */
	@Override
	protected void drawGrid(AxisMapper axis, int depth, boolean vertical,
							AbstractGraphics g, Projector projector, GeneralPoint tempPoint1) {
		Point2D point1 = new Point2D();
		Point2D point2 = new Point2D();
		AxisScale scale = axis.getScale();
		Point2D point1neg = new Point2D();
		Point2D point2neg = new Point2D();

		for (int j = 0; (j < depth) && (scale != null); j++, scale = scale
				.getSubScale()) {
			if (scale.getMarkCount() > 2) {
				mapMarker(vertical, projector, tempPoint1, point1, point2,
						scale.mapMarkTicks(0)[0]);
				// Keeps mark 0's endpoints while point1 and point2 move on to mark 1, giving the
				// two lines whose gap is tested.
				point1neg = new Point2D(point1);
				point2neg = new Point2D(point2);
				mapMarker(vertical, projector, tempPoint1, point1, point2,
						scale.mapMarkTicks(1)[0]);

				// skip grid lines that would be drawn too densely
				if (!vertical && Math.abs(point2neg.y - point2.y) < 7)
					return;

				if (vertical && Math.abs(point2neg.x - point2.x) < 7)
					return;
			}

            if (axis instanceof CountableAxisMapper) {
                drawGridForCountableAxis(depth, vertical, g, projector, tempPoint1, point1, point2, scale, point1neg, point2neg, j);
            } else {
                drawGridForAnalogAxis(depth, vertical, g, projector, tempPoint1, point1, point2, scale, point1neg, point2neg, j);
            }

			if (j + 1 == depth) {
				break;
			}

		}
	}

	/**
	 * Bands are filled only at the deepest level and only for odd i, between mark i-1 and mark i;
	 * with five marks they cover 0–1 and 2–3 and leave 1–2 and 3–4 empty, and draft mode skips
	 * them.
	 */
	private void drawGridForAnalogAxis(int depth, boolean vertical, AbstractGraphics g, Projector projector, GeneralPoint tempPoint1, Point2D point1, Point2D point2, AxisScale scale, Point2D point1neg, Point2D point2neg, int j) {
        if (tempRect == null) {
			tempRect = new Rectangle2D();
		}
	    if (tempLine == null) {
			tempLine = new Line2D(0, 0, 0, 0);
		}

        Rectangle2D clipRect = g.getClipBounds();
		for (int i = 0; i < scale.getMarkCount(); i++) {
			// A mark can carry several ticks; each tick becomes one line, and the first tick
			// places the band.
			double[] marks = scale.mapMarkTicks(i);
			mapMarker(vertical, projector, tempPoint1, point1, point2, marks[0]);

			int pos;
			if ((j + 1 == depth) && (i % 2 == 1)) {
				double[] marksNeg = scale.mapMarkTicks(i - 1);
				mapMarker(vertical, projector, tempPoint1, point1neg, point2neg,
                        marksNeg[0]);

				if (!getChart().isDraftMode()) {
					paintBars(vertical, g, point1, point2, point1neg, point2neg);
				}
				pos = 0;
			} else {
				pos = 0;
			}

			int endPoint = marks.length;
			// When a mark's first tick equals the previous mark's last tick, that shared line is
			// drawn once. This reads the previous mark at its own last tick.
			if (endPoint > 1 && i > 0
					&& scale.mapMarkTicks(i-1)[scale.mapMarkTicks(i-1).length - 1] == marks[0]) {
				pos = 1;
			}

			while (pos < endPoint) {
				mapMarker(vertical, projector, tempPoint1, point1, point2, marks[pos]);
                double x = Math.min(point1.x, point2.x);
                double y = Math.min(point1.y, point2.y);
                // The +1 keeps an exactly horizontal or vertical line from having zero width or
                // height in the clip test: a line from (10,50) to (300,50) tests as rectangle
                // (10,50,291,1).
                double w = Math.abs(point2.x - point1.x) + 1;
                double h = Math.abs(point2.y - point1.y) + 1;
                tempRect.setFrame(x, y, w, h);
                if (clipRect.intersects(tempRect)) {
					GridPaintTags tag = vertical ? GridPaintTags.VERTICAL
							: GridPaintTags.HORIZONTAL;

                    tempLine.setLine(point1.x, point1.y, point2.x, point2.y);
                    ShapePainter.paintOutline(g, tag, tempLine, style);
				}

				pos++;
			}
		}
	}

    /**
     * Lines are drawn as in the analog case, but bands come from a separate first pass whose index
     * range may reach past the regular marks.
     */
    private void drawGridForCountableAxis(int depth, boolean vertical, AbstractGraphics g, Projector projector, GeneralPoint tempPoint1, Point2D point1, Point2D point2, AxisScale scale, Point2D point1neg, Point2D point2neg, int j) {
        Rectangle2D clipRect = g.getClipBounds();
        if (tempRect == null) {
			tempRect = new Rectangle2D();
		}
	    if (tempLine == null) {
			tempLine = new Line2D(0, 0, 0, 0);
		}

        // probe whether the scale provides marks outside its regular range
        int startM = 1, endM;
        // An exception from a probe is read as no such mark and only narrows the band range;
        // mapMarkTicks(-1) succeeding sets startM to 0.
        try {
            scale.mapMarkTicks(-1);
            startM = 0;
        } catch (Exception e) {
        }
        try {
            // Example: with 5 marks and index 6 readable, endM is 6, so i reaches 5, which is odd,
            // and one more band is filled from mark 4 out to index 5 beyond the last regular mark.
            scale.mapMarkTicks(scale.getMarkCount() + 1);
            endM = scale.getMarkCount() + 1;
        } catch (Exception e) {
            endM = scale.getMarkCount();
        }

        // calculate negative gridlines
        for (int i = startM; i < endM; i++) {
            double[] marks = scale.mapMarkTicks(i);
            mapMarker(vertical, projector, tempPoint1, point1, point2, marks[0]);

            if ((j + 1 == depth) && (i % 2 == 1)) {
                double[] marksNeg = scale.mapMarkTicks(i - 1);
                mapMarker(vertical, projector, tempPoint1, point1neg, point2neg,
                        marksNeg[0]);

                // In draft mode the loop stops at the first band it would paint, so no bands are
                // filled.
                if (getChart().isDraftMode()) {
                    break;
                }
                paintBars(vertical, g, point1, point2, point1neg, point2neg);
            }
        }

		// Lines use only the regular marks 0 to getMarkCount()-1, even when the band pass went
		// further.
		for (int i = 0; i < scale.getMarkCount(); i++) {
			double[] marks = scale.mapMarkTicks(i);

            int pos = 0;
			int endPoint = marks.length;
			if (endPoint > 1 && i > 0
					&& scale.mapMarkTicks(i-1)[scale.mapMarkTicks(i-1).length - 1] == marks[0]) {
				pos = 1;
			}

			while (pos < endPoint) {
				mapMarker(vertical, projector, tempPoint1, point1, point2, marks[pos]);
                double x = Math.min(point1.x, point2.x);
                double y = Math.min(point1.y, point2.y);
                double w = Math.abs(point2.x - point1.x) + 1;
                double h = Math.abs(point2.y - point1.y) + 1;
                tempRect.setFrame(x, y, w, h);
                if (clipRect.intersects(tempRect)) {
					GridPaintTags tag = vertical ? GridPaintTags.VERTICAL
							: GridPaintTags.HORIZONTAL;

                    tempLine.setLine(point1.x, point1.y, point2.x, point2.y);
                    ShapePainter.paintOutline(g, tag, tempLine, style);
				}

				pos++;
			}
		}
	}

	/**
	 * Vertical bands start at the previous mark's x and span to the current mark over the line's
	 * height; horizontal bands start at the current mark's first point with height equal to the
	 * gap to the previous mark. Nothing is filled unless the tag has a background, or if the band
	 * misses the clip; tempRect is overwritten, and the line loops reset it before each use.
	 */
	private void paintBars(boolean vertical, AbstractGraphics g, Point2D point1, Point2D point2, Point2D point1neg, Point2D point2neg) {
        if (vertical) {
			if (paintStyle.getBackground(GridPaintTags.VERTICAL) != null) {
				if (tempRect == null) {
					tempRect = new Rectangle2D(point1neg.x, point2neg.y, Math.abs(point1neg.x - point1.x), Math.abs(point2.y - point1.y));
				} else {
					tempRect.setFrame(point1neg.x, point2neg.y, Math.abs(point1neg.x - point1.x), Math.abs(point2.y - point1.y));
				}
				if (g.getClipBounds().intersects(tempRect)) {
					ShapePainter.paintFill(g, GridPaintTags.VERTICAL,
							getPaintMode(), tempRect, style);
				}
			}
		} else {
			if (paintStyle.getBackground(GridPaintTags.HORIZONTAL) != null) {
				if (tempRect == null) {
					tempRect = new Rectangle2D(point1.x, point1.y, Math.abs(point2.x - point1.x), Math.abs(point1.y - point1neg.y));
				} else {
					tempRect.setFrame(point1.x, point1.y, Math.abs(point2.x - point1.x), Math.abs(point1.y - point1neg.y));
				}
				if (g.getClipBounds().intersects(tempRect)) {
					ShapePainter.paintFill(g, GridPaintTags.HORIZONTAL,
							getPaintMode(), tempRect, style);
				}
			}
		}
	}

	/**
	 * Holds mark on one plane axis and uses 0 and 1 on the other, so the two projected points end
	 * a line spanning the whole grid; with vertical false the mark is the y value and the line is
	 * horizontal.
	 */
	private void mapMarker(boolean vertical, Projector projector, GeneralPoint tempPoint1, Point2D point1, Point2D point2, double mark) {
		if (!vertical) {
			projector.project(mapper.map(0, mark, tempPoint1), point1);
			projector.project(mapper.map(1, mark, tempPoint1),
					point2);
		} else {
			projector.project(mapper.map(mark, 0, tempPoint1),
							point1);
			projector.project(mapper.map(mark, 1, tempPoint1),
							point2);
		}
	}
}
