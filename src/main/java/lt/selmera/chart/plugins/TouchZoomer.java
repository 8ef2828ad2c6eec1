/*
 * Lets touch input zoom and pan a 2D chart by rewriting the view ranges of its X and Y axis
 * mappers, optionally snapping them to a fixed set of zoom levels. A pinch runs multiTouchBegin,
 * which records the touch center, the finger spread and each mapper's starting range.
 * multiTouchChange then rescales those ranges through handleZoom, and multiTouchEnd picks the
 * nearest level. Snaps, double taps and flings compute target ranges in startSnap and set the
 * animating flag, and paint moves each range toward its target on every repaint and clears the
 * flag when done. Presses and new touches cancel a running animation, and draft mode is on while
 * ranges are moving.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.axis.Axis2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.series.ContourSeries;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.events.GestureEvent;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.events.MultitouchEvent;
import lt.selmera.chart.events.MultitouchListener;
import lt.selmera.chart.mapper.AbstractAxisMapper;
import lt.selmera.chart.mapper.AxisMapperRange;
import lt.selmera.chart.style.AspectRatio;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Touch screen chart zoomer.
 */
public class TouchZoomer extends AbstractChartPlugin<Chart2D> implements MouseListener, MouseMotionListener,
		GestureListener, MultitouchListener {
	private static final long serialVersionUID = -3872198447733179962L;

	/**
	 * Default duration in milliseconds of a snap animation; paint divides the elapsed
	 * System.currentTimeMillis time by it.
	 */
	private final static double DEFAULT_ANIMATION_TIME = 500;

	/**
	 * Floor applied by setAnimationLength, so a requested 50 ms becomes 100 ms.
	 */
	private final static double MINIMUM_ANIMATION_TIME = 100;
	
	/**
	 * One snap level. visibleRangeX/Y is the width of the view window on the 0 to 1 scale the snap
	 * code clamps to, and scrollableRangeX/Y is the step to which the window center is rounded
	 * when snapping.
	 */
	public static class ZoomLevel {
		private double visibleRangeX;
		private double visibleRangeY;
		private double scrollableRangeX;
		private double scrollableRangeY;

		public double getVisibleRangeX() {
			return this.visibleRangeX;
		}

		public double getVisibleRangeY() {
			return this.visibleRangeY;
		}
		
		public double getScrollableRangeX() {
			return scrollableRangeX;
		}

		public double getScrollableRangeY() {
			return scrollableRangeY;
		}

		/**
		 * Values are stored as given; validZoomLevels checks them only when snapping is on.
		 */
		public ZoomLevel(double visibleRangeX, double visibleRangeY, double scrollableRangeX, double scrollableRangeY) {
			this.visibleRangeX = visibleRangeX;
			this.visibleRangeY = visibleRangeY;
			this.scrollableRangeX = scrollableRangeX;
			this.scrollableRangeY = scrollableRangeY;
		}
	}

	/** Axis mappers */
	private final AbstractAxisMapper[] mappersX, mappersY;

	/**
	 * Which axes pinch zoom and fling may change. Both are true without snapping; with snapping an
	 * axis is enabled only if the first two levels differ on it.
	 */
	private boolean allowZoomX, allowZoomY;

	/**
	 * Snap levels ordered by nondecreasing visible range; null turns snapping off.
	 */
	private ZoomLevel[] zoomLevels;

	/** Zoom center */
	private Point2D zoomCenter = null;

	/**
	 * Finger spread at pinch start; multiTouchChange divides the current spread by it, so
	 * spreading to twice the distance gives factor 2.
	 */
	private float zoomStartingDistance;

	/**
	 * Per-mapper view minimum and extent captured at pinch start. Every handleZoom call scales
	 * from these, so the factor is always relative to the pinch start. Filled only for axes whose
	 * allowZoom flag is set.
	 */
	private double[] zoomStartXExtent, zoomStartYExtent, zoomStartXMin, zoomStartYMin;

	/**
	 * Gate double tap and fling handling in gesture; both start false.
	 */
	private boolean handleTap, handleFling;

	/** Chart drawing boundaries in current cycle */
	private Rectangle2D chartBounds;

	/**
	 * Wall clock start of the current snap animation, set by startSnap.
	 */
	private long animationStartTime;

	/**
	 * Per-mapper ranges at animation start, the interpolation origins used by paint.
	 */
	private double[] animStartMinX, animStartMaxX, animStartMinY, animStartMaxY;

	/**
	 * Per-mapper target ranges computed by startSnap, already clamped into 0..1.
	 */
	private double[] animEndMinX, animEndMaxX, animEndMinY, animEndMaxY;

	/**
	 * True while paint is interpolating; multiTouchChange, multiTouchEnd and mouseReleased return
	 * early while it is set.
	 */
	private boolean animating;

	/**
	 * Index into zoomLevels of the level being snapped to; set by instantSnapToClosest,
	 * multiTouchEnd and handleDoubleTap.
	 */
	private int currentZoomLevelIndex;

	/**
	 * Whether ranges are snapped to zoomLevels; forced false when levels are null.
	 */
	private boolean doSnap;
	
	private double animationLength = DEFAULT_ANIMATION_TIME;

	/**
	 * Touch zoomer to control {@link Axis2D}s view range changes by multiple
	 * touch input and gestures and constraint range changes to certain levels.
	 * 
	 * @param x
	 *            X-axis
	 * @param y
	 *            Y-axis
	 * @param snap
	 *            <code>true</code> if snap is required, <code>false</code> if
	 *            not
	 * @param levels
	 *            zoom levels (if snap required)
	 */
	public TouchZoomer(final AbstractAxisMapper x, final AbstractAxisMapper y, final ZoomLevel[] levels,
			final boolean snap) {
		// Wrapping each mapper in a one-element array lets the rest of the code handle one or many
		// axes the same way.
		this.mappersX = new AbstractAxisMapper[] { x };
		this.mappersY = new AbstractAxisMapper[] { y };
		this.setZoomLevels(levels, snap);
	}

	/**
	 * Touch zoomer to control Axis2D view range changes by multiple touch input
	 * and gestures.
	 * 
	 * @param x
	 *            X-axes
	 * @param y
	 *            Y-axes
	 * @param levels
	 *            levels of zoom
	 * @param snap
	 *            <code>true</code> if snap to zoom levels should be done
	 *            on-the-fly
	 */
	public TouchZoomer(final AbstractAxisMapper[] x, final AbstractAxisMapper[] y, final ZoomLevel[] levels,
			final boolean snap) {
		// The arrays are copied, so later changes to the caller's arrays do not change which
		// mappers are driven; the mapper objects themselves are shared.
		this.mappersX = new AbstractAxisMapper[x.length];
		this.mappersY = new AbstractAxisMapper[y.length];
		System.arraycopy(x, 0, this.mappersX, 0, x.length);
		System.arraycopy(y, 0, this.mappersY, 0, y.length);
		this.setZoomLevels(levels, snap);
	}

	/**
	 * Touch zoomer to control Axis2D view range changes by multiple touch input
	 * and gestures.
	 * 
	 * @param axisX
	 *            X-axis
	 * @param axisY
	 *            Y-axis
	 * @param levels
	 *            levels of zoom
	 * @param snap
	 *            <code>true</code> if snap to zoom levels should be done
	 *            on-the-fly
	 */
	public TouchZoomer(final Axis2D axisX, final Axis2D axisY, final ZoomLevel[] levels, final boolean snap) {
		// A mapper that is not an AbstractAxisMapper makes the cast throw ClassCastException.
		this((AbstractAxisMapper) axisX.getMapper(), (AbstractAxisMapper) axisY.getMapper(), levels, snap);
	}

	/**
	 * Accepts a non-empty array whose first level has both visible ranges in (0, 1] and where each
	 * later level is positive and no smaller than the one before on either axis. Example: X ranges
	 * 0.25, 0.5, 1 pass, while 0.5 then 0.25 fails at the second level. Scrollable ranges are not
	 * checked.
	 */
	private static boolean validZoomLevels(final ZoomLevel[] levels) {
		if (levels == null || levels.length == 0) {
			return false;
		}

		final int length = levels.length;

		double currentX = levels[0].visibleRangeX;
		double currentY = levels[0].visibleRangeY;
		if (currentX <= 0 || currentY <= 0 || currentX > 1 || currentY > 1) {
			return false;
		}

		for (int i = 1; i < length; i++) {
			if (levels[i].visibleRangeX < currentX || levels[i].visibleRangeY < currentY || levels[i].visibleRangeX <= 0
					|| levels[i].visibleRangeY <= 0) {
				return false;
			}

			currentX = levels[i].visibleRangeX;
			currentY = levels[i].visibleRangeY;
		}

		return true;
	}

	/**
	 * Null levels disable snapping, so the snap paths that index zoomLevels are skipped. With
	 * snapping on, invalid levels throw IllegalArgumentException, and a single level disables
	 * zooming on both axes.
	 */
	private void setZoomLevels(final ZoomLevel[] levels, final boolean snap) {
		this.zoomLevels = levels;
		this.doSnap = snap;

		if (this.zoomLevels == null) {
			this.doSnap = false;
		}

		if (!this.doSnap) {
			this.allowZoomX = true;
			this.allowZoomY = true;
		} else {
			if (!validZoomLevels(levels)) {
				throw new IllegalArgumentException(
						"Invalid zoom levels. Range should be within (0-1] in increasing order");
			}

			final int length = levels.length;
			// Only the first two levels are compared: levels (X 0.5, Y 0.5) and (X 0.5, Y 1) lock
			// X and let Y zoom.
			this.allowZoomX = length > 1 && levels[0].getVisibleRangeX() != levels[1].getVisibleRangeX();
			this.allowZoomY = length > 1 && levels[0].getVisibleRangeY() != levels[1].getVisibleRangeY();
		}
	}
	
	public void setAnimationLength(double animationLength) {
		this.animationLength = Math.max(animationLength, MINIMUM_ANIMATION_TIME);
	}

	public double getAnimationLength() {
		return animationLength;
	}

	/**
	 * Indicates if double tap gestures is handled
	 * 
	 * @return <code>true</code> if double tap is handled, <code>false</code>
	 *         if not
	 */
	public boolean isHandleTap() {
		return this.handleTap;
	}

	/**
	 * Handle double tap gestures?
	 * 
	 * @param handleTap
	 *            <code>true</code> if double tap is handled, <code>false</code>
	 *            if not
	 */
	public void setHandleTap(final boolean handleTap) {
		this.handleTap = handleTap;
	}

	/**
	 * Indicates if fling gesture is handled
	 * 
	 * @return <code>true</code> if fling is handled, <code>false</code> if not
	 */
	public boolean isHandleFling() {
		return this.handleFling;
	}

	/**
	 * Handle fling gestures?
	 * 
	 * @param handleFling
	 *            <code>true</code> if fling is handled, <code>false</code> if
	 *            not
	 */
	public void setHandleFling(final boolean handleFling) {
		this.handleFling = handleFling;
	}

	@Override
	public void activate() {
		// Registers for all four event kinds on the chart's container; deactivate removes the same
		// four.
		final ViewContainer container = this.getChart().getContainer();
		container.addMouseListener(this);
		container.addMouseMotionListener(this);
		container.addGestureListener(this);
		container.addMultitouchListener(this);

		// XOR is true when exactly one axis may zoom, such as snap levels that differ only in Y;
		// the contour series' aspect ratio is then set to NONE so its X and Y scales can differ.
		if (this.allowZoomX ^ this.allowZoomY) {
			this.disableApectRatio();
		}
		// Moves the view straight to the nearest level without animating, so currentZoomLevelIndex
		// matches the view before any gesture arrives.
		if (this.doSnap) {
			instantSnapToClosest();
		}
	}

	/**
	 * Picks the level nearest the current view and, in one step, sets each mapper's range to that
	 * level's window around the mapper's own current center, clamped to 0..1.
	 */
	private void instantSnapToClosest() {
		this.currentZoomLevelIndex = closestZoomLevelIndex();
		final ZoomLevel level = this.zoomLevels[this.currentZoomLevelIndex];

		for (int i = 0; i < this.mappersX.length; i++) {
			final AxisMapperRange viewRangeX = this.mappersX[i].getViewRange();
			final double oldStartX = viewRangeX.getMinimum().doubleValue();
			final double centerX = oldStartX + (viewRangeX.getMaximum().doubleValue() - oldStartX) / 2;
			
			// The center is rounded to a multiple of the scroll step and the window is centered
			// there, shifted half a step when it spans an odd number of steps. Example: step 0.25,
			// visible 0.5, center 0.6 gives start 0.25.
			double newStartX = Math.round(centerX / level.scrollableRangeX - 0.5) * level.scrollableRangeX
					- level.visibleRangeX * 0.5;
			// Odd step count case: step 0.2 and visible 0.6 give 3 steps, so with center 0.5 the
			// start 0.1 moves to 0.2 and the window 0.2..0.8 stays centered.
			if (Math.round(level.visibleRangeX / level.scrollableRangeX) % 2 == 1) {
				newStartX += level.scrollableRangeX / 2;
			}
			double newEndX = newStartX + level.visibleRangeX;

			// minx and maxx start at the 0 and 1 limits and take the window edges only when those
			// lie inside; start -0.1, end 0.4 shifts the end to 0.5 and keeps min 0.
			double minx = 0, maxx = 1;

			if (newStartX < 0) {
				newEndX -= newStartX;
			} else {
				minx = newStartX;
			}

			// A window past the right edge loses the excess from its start while max stays 1, so
			// 0.7..1.2 becomes 0.5..1.
			if (newEndX > 1) {
				minx -= newEndX - 1;
			} else {
				maxx = newEndX;
			}

			viewRangeX.setRange(minx, maxx);
		}

		// Y uses the same rounding and clamping, written with the start and end variables
		// directly.
		for (int i = 0; i < this.mappersY.length; i++) {
			final AxisMapperRange viewRangeY = this.mappersY[i].getViewRange();
			final double oldStartY = viewRangeY.getMinimum().doubleValue();
			final double centerY = oldStartY + (viewRangeY.getMaximum().doubleValue() - oldStartY) / 2;
	
			double newStartY = Math.round(centerY / level.scrollableRangeY - 0.5) * level.scrollableRangeY
					- level.visibleRangeY * 0.5;
			if (Math.round(level.visibleRangeY / level.scrollableRangeY) % 2 == 1) {
				newStartY += level.scrollableRangeY / 2;
			}
			double newEndY = newStartY + level.visibleRangeY;
			
			if (newStartY < 0) {
				newEndY -= newStartY;
				newStartY = 0;
			}
			
			if (newEndY > 1) {
				newStartY -= newEndY - 1;
				newEndY = 1;
			}
			
			viewRangeY.setRange(newStartY, newEndY);

		}

	}

	@Override
	public void deactivate() {
		final ViewContainer container = this.getChart().getContainer();
		container.removeMouseListener(this);
		container.removeMouseMotionListener(this);
		container.removeGestureListener(this);
		container.removeMultitouchListener(this);
	}

	/**
	 * Get chart drawing boundaries in current cycle
	 * 
	 * @return chart boundaries
	 */
	private Rectangle2D getChartBounds() {
		// Projects the normalized corners (0,0) and (1,1) to pixels and caches the rectangle
		// spanning them; it is reused until the next paint clears it.
		if (this.chartBounds == null) {
			final Projector2D p = this.getChart().getProjector();

			this.chartBounds = new Rectangle2D();
			final Point2D point = new Point2D();
			point.set(0, 0);
			p.project(point, point);
			this.chartBounds.setFrame(point, point);

			point.set(1, 1);
			p.project(point, point);
			this.chartBounds.add(point);
		}

		return this.chartBounds;
	}

	/**
	 * Disables aspect ratio of the chart's contour series
	 */
	private void disableApectRatio() {
		// Acts only on a MultiSeriesChartBase chart and only on the contour series findObject
		// returns; without one nothing changes.
		if (this.getChart() != null && this.getChart() instanceof MultiSeriesChartBase) {
			final ContourSeries s = (ContourSeries) ((MultiSeriesChartBase) this.getChart())
					.findObject(ContourSeries.class);
			if (s != null) {
				s.setAspectRatio(AspectRatio.NONE);
			}
		}
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
	}

	@Override
	public void mouseEntered(final MouseEvent event) {
	}

	@Override
	public void mouseExited(final MouseEvent event) {
	}

	@Override
	public void mousePressed(final MouseEvent event) {
		// A press stops any running animation where it is, and draft mode stays on until release
		// or animation end.
		this.animating = false;
		this.getChart().setDraftMode(true);
	}

	@Override
	public void mouseReleased(final MouseEvent event) {
		// While an animation runs, draft mode is left for paint to clear; otherwise snapping
		// re-centers the view on the current level before draft mode is switched off.
		event.consume();

		if (this.animating) {
			return;
		}

		if (this.doSnap) {
			this.snapToScreenCenter(this.zoomLevels[currentZoomLevelIndex]);
		}
		this.getChart().setDraftMode(false);
	}

	@Override
	public void mouseDragged(final MouseEvent event) {
	}

	@Override
	public void mouseMoved(final MouseEvent event) {
	}

	@Override
	public void gesture(final GestureEvent event) {
		// double tap
		if (!event.isConsumed() && event.getGestureId() == GestureEvent.DOUBLE_TAP && this.handleTap) {
			// handleDoubleTap returns true only when it starts an animation; otherwise the event
			// stays unconsumed for other listeners.
			if (this.handleDoubleTap(event)) {
				event.consume();
			}
		}

		// fling
		if (!event.isConsumed() && event.getGestureId() == GestureEvent.FLING && this.handleFling) {
			// handleFling consumes only when an animation starts, meaning the target window
			// differs from the current one.
			if (this.handleFling(event)) {
				event.consume();
			}
		}
	}

	@Override
	public void multiTouchChange(final MultitouchEvent event) {
		// Consumed even when ignored. A null zoomCenter means multiTouchBegin declined the pinch,
		// and a running animation keeps control of the ranges.
		event.consume();
		if (this.zoomCenter == null || this.animating) {

			return;
		}

		// Example: fingers that started 200 px apart and are now 400 px apart give handleZoom 2,
		// and each extent halves.
		final float distance = event.getTouchMaxDistance();

		this.handleZoom(distance / this.zoomStartingDistance);
	}

	@Override
	public void multiTouchBegin(final MultitouchEvent event) {
		// A new touch cancels any animation. The pinch is declined by clearing zoomCenter when
		// another listener consumed the event or neither axis may zoom.
		this.animating = false;
		if (event.isConsumed() || (!this.allowZoomX && !this.allowZoomY)) {
			this.zoomCenter = null;
		} else {
			final Point p = event.getPoint();
			// Touch center in pixels; handleZoom measures it against getChartBounds to find the
			// anchor fraction.
			this.zoomCenter = new Point2D(p.x, p.y);
			this.zoomStartingDistance = event.getTouchMaxDistance();

			// Start values are captured per mapper so every later change scales from the pinch
			// start.
			if (this.allowZoomX) {
				this.zoomStartXMin = new double[this.mappersX.length];
				this.zoomStartXExtent = new double[this.mappersX.length];

				for (int i = 0; i < this.mappersX.length; i++) {
					final AxisMapperRange rangeX = this.mappersX[i].getViewRange();
					this.zoomStartXMin[i] = rangeX.getMinimum().doubleValue();
					this.zoomStartXExtent[i] = rangeX.getMaximum().doubleValue()
							- rangeX.getMinimum().doubleValue();
				}
			}

			if (this.allowZoomY) {
				this.zoomStartYMin = new double[this.mappersY.length];
				this.zoomStartYExtent = new double[this.mappersY.length];

				for (int i = 0; i < this.mappersY.length; i++) {
					final AxisMapperRange rangeY = this.mappersY[i].getViewRange();
					this.zoomStartYMin[i] = rangeY.getMinimum().doubleValue();
					this.zoomStartYExtent[i] = rangeY.getMaximum().doubleValue()
							- rangeY.getMinimum().doubleValue();
				}
			}
			event.consume();
		}
		// Draft mode is set even for a declined pinch; multiTouchEnd clears it.
		this.getChart().setDraftMode(true);
	}

	/**
	 * Uses only the first X and first Y mapper and compares squared distance in (visibleX,
	 * visibleY); ties keep the lower index. Example: extents 0.6 and 0.6 against levels (0.5, 0.5)
	 * and (1, 1) give 0.02 and 0.32, so index 0.
	 */
	private int closestZoomLevelIndex() {
		AxisMapperRange viewRange = this.mappersX[0].getViewRange();
		double currentX = viewRange.getMaximum().doubleValue() - viewRange.getMinimum().doubleValue();
		viewRange = this.mappersY[0].getViewRange();
		double currentY = viewRange.getMaximum().doubleValue() - viewRange.getMinimum().doubleValue();

		final int length = this.zoomLevels.length;

		int min = 0;
		double min_dist = Double.MAX_VALUE;

		for (int i = 0; i < length; i++) {
			final ZoomLevel z = this.zoomLevels[i];
			final double dx = z.visibleRangeX - currentX;
			final double dy = z.visibleRangeY - currentY;
			final double dist = dx * dx + dy * dy;

			if (dist < min_dist) {
				min_dist = dist;
				min = i;
			}
		}

		return min;
	}

	@Override
	public void multiTouchEnd(final MultitouchEvent event) {
		// While animating, the event is swallowed and nothing changes.
		event.consume();
		if (this.animating) {
			return;
		}

		if (this.zoomCenter != null) {
			this.zoomCenter = null;
		}

		// Draft mode is cleared before snapping; startSnap sets it again if it animates.
		this.getChart().setDraftMode(false);

		if (this.doSnap) {
			// The level is recomputed from the pinched extent, so a pinch can land on any level,
			// not only a neighbour of the previous one.
			this.currentZoomLevelIndex = this.closestZoomLevelIndex();
			final ZoomLevel targetZoom = this.zoomLevels[this.currentZoomLevelIndex];

			this.snapToScreenCenter(targetZoom);
		}
	}

	@Override
	public void paint(final AbstractGraphics g) {
		// Each repaint interpolates every mapper from its animStart range to its animEnd range.
		if (this.animating) {
			// Eased progress is the sine of the elapsed fraction times pi/2: at half the length
			// the ranges are about 70.7% of the way, motion slows near the end, and the value
			// reaches 1 once elapsed time reaches animationLength.
			final double fact = Math.sin(
					Math.min((System.currentTimeMillis() - this.animationStartTime)
							/ this.animationLength, 1.0)
							* Math.PI / 2);
			this.getChart().setDraftMode(true);

			for (int i = 0; i < this.mappersX.length; i++) {
				// Mappers whose start and end ranges match are not touched; interpolated values
				// are clamped into 0..1.
				if (this.animStartMinX[i] != this.animEndMinX[i] || this.animStartMaxX[i] != this.animEndMaxX[i]) {
					final AxisMapperRange range = this.mappersX[i].getViewRange();
					range.setRange(Math.max(this.animStartMinX[i] + (this.animEndMinX[i] - this.animStartMinX[i])
							* fact, 0),
							Math.min(this.animStartMaxX[i]
									+ (this.animEndMaxX[i] - this.animStartMaxX[i]) * fact, 1));
				}
			}

			for (int i = 0; i < this.mappersY.length; i++) {
				if (this.animStartMinY[i] != this.animEndMinY[i] || this.animStartMaxY[i] != this.animEndMaxY[i]) {
					final AxisMapperRange range = this.mappersY[i].getViewRange();
					range.setRange(Math.max(this.animStartMinY[i] + (this.animEndMinY[i] - this.animStartMinY[i])
							* fact, 0),
							Math.min(this.animStartMaxY[i]
									+ (this.animEndMaxY[i] - this.animStartMaxY[i]) * fact, 1));
				}
			}

			// The animation ends when progress reaches 1, leaving the ranges at their targets and
			// draft mode off.
			if (fact == 1) {
				this.animating = false;
				this.getChart().setDraftMode(false);
			}
		}

		// Cleared on every paint so the next handleZoom reprojects the chart bounds.
		this.chartBounds = null;
	}

	/**
	 * Takes the centers of the first X and first Y mapper, so X 0.2..0.6 gives 0.4, and starts a
	 * snap there. It uses zoomLevels[currentZoomLevelIndex], so callers set that index to the
	 * target level first, and returns whether an animation started.
	 */
	private boolean snapToScreenCenter(final ZoomLevel targetZoom) {
		AxisMapperRange viewRange = this.mappersX[0].getViewRange();
		double startX = viewRange.getMinimum().doubleValue();
		final double endX = viewRange.getMaximum().doubleValue();

		viewRange = this.mappersY[0].getViewRange();
		final double startY = viewRange.getMinimum().doubleValue();
		final double endY = viewRange.getMaximum().doubleValue();

		startX += (endX - startX) / 2;
		final double rangeY = endY - startY;
		final double medianY = startY + rangeY / 2;

		return this.startSnap(this.zoomLevels[this.currentZoomLevelIndex], startX, medianY);
	}

	/**
	 * Computes each mapper's target window of the given level around the given center, using the
	 * same step rounding and 0..1 clamping as instantSnapToClosest; all mappers of an axis share
	 * one center. If the first X and first Y mappers already sit at their targets it returns false
	 * and starts nothing; otherwise it records the start time and sets animating for paint.
	 */
	private boolean startSnap(final ZoomLevel utility, final double centerX, final double centerY) {
		if (this.mappersX != null) {
			this.animStartMinX = new double[this.mappersX.length];
			this.animStartMaxX = new double[this.mappersX.length];
			this.animEndMinX = new double[this.mappersX.length];
			this.animEndMaxX = new double[this.mappersX.length];

			for (int i = 0; i < this.mappersX.length; i++) {
				final AxisMapperRange rangeX = this.mappersX[i].getViewRange();
				this.animStartMinX[i] = rangeX.getMinimum().doubleValue();
				this.animStartMaxX[i] = rangeX.getMaximum().doubleValue();

				this.animEndMinX[i] = Math.round(centerX / utility.scrollableRangeX - 0.5) * utility.scrollableRangeX
						- utility.visibleRangeX * 0.5;
				if (Math.round(utility.visibleRangeX / utility.scrollableRangeX) % 2 == 1) {
					this.animEndMinX[i] += utility.scrollableRangeX / 2;
				}

				this.animEndMaxX[i] = this.animEndMinX[i] + utility.visibleRangeX;

				// Clamping slides the window rather than shrinking it: start -0.1, end 0.4 becomes
				// 0..0.5.
				if (this.animEndMinX[i] < 0) {
					this.animEndMaxX[i] -= this.animEndMinX[i];
					this.animEndMinX[i] = 0;
				}

				if (this.animEndMaxX[i] > 1) {
					this.animEndMinX[i] -= this.animEndMaxX[i] - 1;
					this.animEndMaxX[i] = 1;
				}

			}
		}

		if (this.mappersY != null) {
			this.animStartMinY = new double[this.mappersY.length];
			this.animStartMaxY = new double[this.mappersY.length];
			this.animEndMinY = new double[this.mappersY.length];
			this.animEndMaxY = new double[this.mappersY.length];

			for (int i = 0; i < this.mappersY.length; i++) {
				final AxisMapperRange rangeY = this.mappersY[i].getViewRange();
				this.animStartMinY[i] = rangeY.getMinimum().doubleValue();
				this.animStartMaxY[i] = rangeY.getMaximum().doubleValue();

				this.animEndMinY[i] = Math.round(centerY / utility.scrollableRangeY - 0.5) * utility.scrollableRangeY
						- utility.visibleRangeY * 0.5;
				if (Math.round(utility.visibleRangeY / utility.scrollableRangeY) % 2 == 1) {
					this.animEndMinY[i] += utility.scrollableRangeY / 2;
				}

				this.animEndMaxY[i] = this.animEndMinY[i] + utility.visibleRangeY;

				if (this.animEndMinY[i] < 0) {
					this.animEndMaxY[i] -= this.animEndMinY[i];
					this.animEndMinY[i] = 0;
				}

				if (this.animEndMaxY[i] > 1) {
					this.animEndMinY[i] -= this.animEndMaxY[i] - 1;
					this.animEndMaxY[i] = 1;
				}
			}
		}

		// Only index 0 is compared, so other mappers' targets do not affect this decision.
		if (this.animStartMinX[0] == this.animEndMinX[0] && this.animStartMaxX[0] == this.animEndMaxX[0]
				&& this.animStartMinY[0] == this.animEndMinY[0] && this.animStartMaxY[0] == this.animEndMaxY[0]) {
			return false;
		}

		this.getChart().setDraftMode(true);
		this.animationStartTime = System.currentTimeMillis();
		this.animating = true;

		return true;
	}

	/**
	 * Respond to zooming
	 * 
	 * @param zoomFactor
	 *            zoom factor
	 */
	private void handleZoom(final double zoomFactor) {
		// Scales each allowed mapper's starting extent by 1/zoomFactor and shifts its start so the
		// data point under zoomCenter stays there. Example: start 0.25, extent 0.5, factor 2,
		// touch 40% across gives extent 0.25 and start 0.25 + 0.25*0.4 = 0.35, and the value 0.45
		// stays at 40%.
		final Rectangle2D chartBoundsInPixels = this.getChartBounds();
		final double invZoomFactor = 1 / zoomFactor;

		// With snapping, a candidate extent outside the first and last level's visible range is
		// dropped, leaving the range from the previous call; levels spanning 0.25..1 reject an
		// extent of 0.2.
		if (this.doSnap) {
			final ZoomLevel minimumZoom = this.zoomLevels[0];
			final ZoomLevel maximumZoom = this.zoomLevels[this.zoomLevels.length - 1];

			if (this.allowZoomX) {
				for (int i = 0; i < this.mappersX.length; i++) {
					final AxisMapperRange rangeX = this.mappersX[i].getViewRange();
					final double newZoomRangeX = this.zoomStartXExtent[i] * invZoomFactor;
					final double newZoomStartX = this.zoomStartXMin[i]
							+ (this.zoomStartXExtent[i] - newZoomRangeX)
									* (this.zoomCenter.x - chartBoundsInPixels.x)
									/ chartBoundsInPixels.width;
					if (newZoomRangeX >= minimumZoom.visibleRangeX && newZoomRangeX <= maximumZoom.visibleRangeX) {
						rangeX.setRange(newZoomStartX, newZoomStartX + newZoomRangeX);
					}
				}
			}

			if (this.allowZoomY) {
				for (int i = 0; i < this.mappersY.length; i++) {
					final AxisMapperRange rangeY = this.mappersY[i].getViewRange();
					final double newZoomRangeY = this.zoomStartYExtent[i] * invZoomFactor;
					// Y weights the anchor from the far side of the bounds: a touch 25% of the
					// height from bounds.y adds 0.75 of the extent change to the start.
					final double newZoomStartY = this.zoomStartYMin[i]
							+ (this.zoomStartYExtent[i] - newZoomRangeY)
									* (1d - (this.zoomCenter.y - chartBoundsInPixels.y)
											/ chartBoundsInPixels.height);
					if (newZoomRangeY >= minimumZoom.visibleRangeY && newZoomRangeY <= maximumZoom.visibleRangeY) {
						rangeY.setRange(newZoomStartY, newZoomStartY + newZoomRangeY);
					}
				}
			}
		} else {
			// Without snapping only a lower limit applies: extents below 0.009 are ignored, and no
			// upper bound or 0..1 clamp is applied here.
			if (this.allowZoomX) {
				for (int i = 0; i < this.mappersX.length; i++) {
					final AxisMapperRange rangeX = this.mappersX[i].getViewRange();
					final double newZoomRangeX = this.zoomStartXExtent[i] * invZoomFactor;
					final double newZoomStartX = this.zoomStartXMin[i]
							+ (this.zoomStartXExtent[i] - newZoomRangeX)
									* (this.zoomCenter.x - chartBoundsInPixels.x)
									/ chartBoundsInPixels.width;
					if (newZoomRangeX >= 0.009) { // minimal zoom level
						rangeX.setRange(newZoomStartX, newZoomStartX + newZoomRangeX);
					}
				}
			}

			if (this.allowZoomY) {
				for (int i = 0; i < this.mappersY.length; i++) {
					final AxisMapperRange rangeY = this.mappersY[i].getViewRange();
					final double newZoomRangeY = this.zoomStartYExtent[i] * invZoomFactor;
					final double newZoomStartY = this.zoomStartYMin[i]
							+ (this.zoomStartYExtent[i] - newZoomRangeY)
									* (1d - (this.zoomCenter.y - chartBoundsInPixels.y)
											/ chartBoundsInPixels.height);
					if (newZoomRangeY >= 0.009) {
						rangeY.setRange(newZoomStartY, newZoomStartY + newZoomRangeY);
					}
				}
			}
		}
	}

	/**
	 * Steps to the next level, whose visible range per validZoomLevels is no smaller, and animates
	 * there around the current center; at the last level nothing happens and false is returned.
	 */
	private boolean handleDoubleTap(final GestureEvent event) {
		if (!this.doSnap) {
			return false;
		}

		if (this.currentZoomLevelIndex < this.zoomLevels.length - 1) {
			this.currentZoomLevelIndex++;

			final ZoomLevel targetZoom = this.zoomLevels[this.currentZoomLevelIndex];

			return this.snapToScreenCenter(targetZoom);
		}
		
		return false;
	}

	/**
	 * Moves the snap center by half the current level's visible range along the dominant axis of
	 * the fling and animates to that window.
	 */
	private boolean handleFling(final GestureEvent event) {
		if (!this.doSnap) {
			return false;
		}

		AxisMapperRange viewRange = this.mappersX[0].getViewRange();
		final double startX = viewRange.getMinimum().doubleValue();
		final double endX = viewRange.getMaximum().doubleValue();

		viewRange = this.mappersY[0].getViewRange();
		final double startY = viewRange.getMinimum().doubleValue();
		final double endY = viewRange.getMaximum().doubleValue();

		// X is used when its change magnitude is larger, and the center moves against the sign of
		// the X change; visible X 0.5 and change (-30, 10) move the center by +0.25.
		double newCenterX = startX + (endX - startX) * 0.5 + (this.allowZoomX
				&& Math.abs(event.getChangeParamX()) > Math.abs(event.getChangeParamY())
						? -Math.signum(event.getChangeParamX()) * this.zoomLevels[this.currentZoomLevelIndex]
								.getVisibleRangeX() * 0.5
						: 0);
		// Y is used when X does not dominate, including ties, and moves with the sign of the Y
		// change; an axis whose zoom is disabled stays put.
		double newCenterY = startY + (endY - startY) * 0.5 + (this.allowZoomY
				&& !(Math.abs(event.getChangeParamX()) > Math.abs(event.getChangeParamY()))
						? Math.signum(event.getChangeParamY()) * this.zoomLevels[this.currentZoomLevelIndex]
								.getVisibleRangeY() * 0.5
						: 0);

		// startSnap clamps the shifted window back into 0..1, so a fling at an edge can yield no
		// change and return false.
		return this.startSnap(this.zoomLevels[this.currentZoomLevelIndex], newCenterX, newCenterY);
	}
}
