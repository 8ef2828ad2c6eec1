/*
 * Acts as a chart's container with no UI component of its own: it registers itself on the chart,
 * keeps the chart's bounds, and draws the chart into whatever graphics the caller passes.
 * Validation is lazy and happens on the first render after the bounds change. The event, repaint
 * and UI-related methods do nothing or return null, and both maps are null objects.
 */
package lt.selmera.chart.view;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelListener;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.events.MultitouchListener;
import lt.selmera.math.geom.Rectangle2D;

/**
 * DirectChartRenderer renders a chart directly into given graphics, without
 * a UI component of its own.
 */
public class DirectChartRenderer implements ViewContainer {

	private static final long serialVersionUID = -5516990412826169893L;

	/**
	 * This is false until renderInto validates the chart, and setBounds sets it back to false
	 * whenever the bounds actually change.
	 */
	private boolean validated;

	protected View chart;
	protected Rectangle2D bounds = new Rectangle2D();

	public DirectChartRenderer(View chart) {
		this.chart = chart;
		chart.setContainer(this);
	}

	/**
	 * Equal bounds are ignored, so calling this again does not force a new validation. It is
	 * synchronized with renderInto, so the bounds cannot change in the middle of a render.
	 */
	public synchronized void setBounds(Rectangle2D bounds) {
		if (!this.bounds.equals(bounds)) {
			this.bounds = bounds;
			chart.setBounds(bounds);
			this.validated = false;
		}
	}

	public synchronized void renderInto(AbstractGraphics u) {

		if (!this.validated) {
			// Validation uses the graphics passed in for rendering, because this container has no
			// graphics of its own.
			this.chart.validate(u);
			this.validated = true;
		}

		// get current clipArea
		Rectangle2D clipArea = u.getClipBounds();

		// if there is none, we create one that is the whole area
		if (clipArea == null) {
			// With no existing clip, drawing is limited to the chart's bounds.
			u.setClip(new Rectangle2D(bounds.x, bounds.y, bounds.width,
					bounds.height));
		} else {
			// we calculate the intersection between the chart and the clip area
			// so the chart never draws outside of its bounds
			u.setClip(clipArea.createIntersection(bounds));
		}
		// render the chart
		this.chart.render(u);
		// return old clip bounds
		u.setClip(clipArea);
	}

	@Override
	public HotSpotMap getHotSpotMap() {
		// Returns a shared null object instead of null, so callers can use the map without a null
		// check.
		return NullHotSpotMap.instance;
	}

	@Override
	public ChartObjectsMap getChartObjectsMap() {
		return NullChartObjectsMap.getInstance();
	}

	/**
	 * Detaches the chart and clears both fields. Calling setBounds or renderInto after this would
	 * dereference null, so the renderer must not be used again.
	 */
	public void dispose() {
		this.chart.setContainer(null);
		this.chart = null;
		this.bounds = null;
	}

	/**
	 * This is a no-op: to redraw, the caller has to call renderInto again.
	 */
	@Override
	public void repaint(Rectangle2D area) {
	}

	@Override
	public void revalidate() {
	}

	@Override
	public AbstractGraphics getUpdateGraphics() {
		return null;
	}

	@Override
	public View getView() {
		return this.chart;
	}

	@Override
	public void addMultitouchListener(MultitouchListener listener) {
	}

	@Override
	public void addGestureListener(GestureListener listener) {
	}

	@Override
	public void addMouseMotionListener(MouseMotionListener listener) {
	}

	@Override
	public void addMouseListener(MouseListener listener) {
	}

	@Override
	public void removeGestureListener(GestureListener listener) {
	}

	@Override
	public void removeMouseMotionListener(MouseMotionListener listener) {
	}

	@Override
	public void removeMouseListener(MouseListener listener) {
	}

	@Override
	public void addMouseWheelListener(MouseWheelListener listener) {
	}

	@Override
	public void removeMouseWheelListener(MouseWheelListener listener) {
	}

	@Override
	public void removeMultitouchListener(MultitouchListener listener) {
	}

	@Override
	public Component getComponent() {
		return null;
	}

	@Override
	public void setChartObjectMapEnabled(boolean enable) {
	}
}
