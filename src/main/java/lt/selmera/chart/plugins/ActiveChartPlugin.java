/*
 * Lets the user drag a chart's views with the mouse. A press with the required modifier bits picks
 * the view under the pointer and remembers its offset, each drag moves it and repaints, and a
 * release ends the drag. The plugin gets mouse events only between activate and deactivate.
 */
package lt.selmera.chart.plugins;

import java.util.Enumeration;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.AbstractView;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.Rectangle;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.swing.JChartPanel;
import lt.selmera.chart.view.SimpleChart;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class ActiveChartPlugin extends
		AbstractChartPlugin<AbstractChart<?, ?>> implements MouseListener,
		MouseMotionListener {

	private static final long serialVersionUID = 1485462299511748698L;

	/**
	 * The view being moved, or null when no drag is in progress.
	 */
	AbstractView<?> draggedObject;

	double xOffset = 0, yOffset = 0;

	@Override
	public void activate() {
		getChart().getContainer().addMouseListener(this);
		getChart().getContainer().addMouseMotionListener(this);
	}

	@Override
	public void deactivate() {
		getChart().getContainer().removeMouseListener(this);
		getChart().getContainer().removeMouseMotionListener(this);
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// both modifier bits of 0x600 must be held
		if (!e.isConsumed()
				&& (e.getModifiersEx() & 0x600) == 0x600
				&& getChart().getContainer().getComponent() instanceof JChartPanel) {
			// Assumes the panel's view is a SimpleChart; only its child views can be dragged.
			Enumeration<View> c = ((SimpleChart) (((JChartPanel) getChart()
					.getContainer().getComponent()).getView())).getViews();
			// The loop does not stop at a hit, so if several views contain the point, the last one
			// enumerated is dragged.
			while (c.hasMoreElements()) {
				View cc = c.nextElement();
				if (cc instanceof AbstractView<?>) {
					AbstractView<?> view = (AbstractView<?>) cc;
					final Point p = e.getPoint();
					
					if (view.getBounds().contains(new Point2D(p.x, p.y))) {
						draggedObject = view;
						// Keeps the grab point under the pointer: a view at x 100 pressed at 130
						// gives -30, and dragging to 200 places it at 170.
						xOffset = view.getX() - e.getPoint().x;
						yOffset = view.getY() - e.getPoint().y;
						e.consume();
					}
				}
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Any release ends the drag, whatever its buttons or modifiers.
		draggedObject = null;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {

		if (!e.isConsumed()) {
			if (draggedObject != null) {
				draggedObject.setLocation(xOffset + e.getPoint().x, yOffset + e.getPoint().y);
				Rectangle bounds = draggedObject.getContainer().getComponent().getBounds();
				// Repaints the whole component of the dragged view's container, since both the old
				// and the new area of the view need redrawing.
				getChart().getContainer().repaint(new Rectangle2D(bounds.getMinX(),bounds.getMinY(),bounds.getWidth(),bounds.getHeight()));
				e.consume();
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}
}
