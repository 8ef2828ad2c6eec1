package lt.selmera.chart.engine;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelListener;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.events.MultitouchListener;
import lt.selmera.math.geom.Rectangle2D;

/**
 * The on-screen host of a {@link View}: it paints the view, passes input to listeners and keeps
 * the maps of what was drawn where.
 */
public interface ViewContainer {

	View getView();

	Component getComponent();

	/**
	 * A graphics for drawing on the container outside of a paint, or null.
	 */
	AbstractGraphics getUpdateGraphics();

	HotSpotMap getHotSpotMap();

	ChartObjectsMap getChartObjectsMap();

	/**
	 * Switches between a recording chart objects map and a null one.
	 */
	void setChartObjectMapEnabled(boolean enabled);

	/**
	 * Repaints bounds, or everything when bounds is null.
	 */
	void repaint(Rectangle2D bounds);

	/**
	 * Lays the view out again before the next paint.
	 */
	void revalidate();

	void addMouseListener(MouseListener l);

	void removeMouseListener(MouseListener l);

	void addMouseMotionListener(MouseMotionListener l);

	void removeMouseMotionListener(MouseMotionListener l);

	void addMouseWheelListener(MouseWheelListener l);

	void removeMouseWheelListener(MouseWheelListener l);

	void addGestureListener(GestureListener l);

	void removeGestureListener(GestureListener l);

	void addMultitouchListener(MultitouchListener l);

	void removeMultitouchListener(MultitouchListener l);
}
