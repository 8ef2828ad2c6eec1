/*
 * Panel that keeps the View given to its constructor and hands it out through getView, returning
 * itself from getComponent. Every other method has an empty body or returns null or false, so
 * callers of its getters must accept null.
 */
package lt.selmera.chart.swing;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.Graphics;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.javax.swing.JPanel;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.events.MultitouchListener;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Swing panel that hosts a chart view.
 */
public class JChartPanel extends JPanel implements ViewContainer {

	private static final long serialVersionUID = -1761791376543204577L;

	private boolean freezed;
	private boolean revalidateRequested = true;

	protected PaintMode 	paintMode = PaintMode.FILL_PAINT;
	/**
	 * The style is named after the runtime class, so a subclass instance gets the subclass's name
	 * rather than this class's.
	 */
	public final Style 		style     = new Style(getClass().getName());
	protected View 			chart;

	/**
	 * Stores the reference as given; getView returns this same object.
	 */
	public JChartPanel(View aChart) {
		chart = aChart;
	}

	public void repaint(Rectangle2D r) {}

	public void revalidate() {}

	public synchronized void doLayout() {}

	public synchronized void paintComponent(Graphics g) {}

	protected synchronized void paintComponent2(Graphics g) {}

	public synchronized void addNotify() {}

	public synchronized void removeNotify() {}

	/**
	 * Returns null, so code that reaches the chart objects map through this panel must handle a
	 * missing map.
	 */
	public ChartObjectsMap getChartObjectsMap() {
		return null;
	}

	public void addMultitouchListener(MultitouchListener aListener) {}

	public void removeMultitouchListener(MultitouchListener aListener) {}

	public void addGestureListener(GestureListener aListener) {}

	public void removeGestureListener(GestureListener aListener) {}

	public void setChartObjectMapEnabled(boolean b) {}

	public void disableToolTips() {}

	public void enableChartObjectPropertiesEditor() {}

	public void enableToolTips() {}

	public ChartObjectsMap.TaggedChartObject findTaggedObjectAt(Point2D aPoint) {
		return null;
	}

	public ChartEntity getToolTipEntity(MouseEvent event) {
		return null;
	}

	public String getToolTipText(MouseEvent e) {
		return null;
	}

	public PaintMode getPaintMode() {
		return null;
	}

	public PaintStyle<ChartPaintTags> getPaintStyle() {
		return null;
	}

	public Dimension getMaximumSize() {
		return null;
	}

	public Dimension getMinimumSize() {
		return null;
	}

	/**
	 * The three size getters return null, so a layout that queries this panel gets no size from
	 * it.
	 */
	public Dimension getPreferredSize() {
		return null;
	}

	public AbstractGraphics getUpdateGraphics() {
		return null;
	}

	public AbstractGraphics getUpdateGraphics(Graphics2D g2d) {
		return null;
	}

	/**
	 * Returns false whatever setFreezed was given, since that setter's body is empty.
	 */
	public boolean isFreezed() {
		return false;
	}

	protected void processMouseEvent(MouseEvent event) {}

	protected void processMouseMotionEvent(MouseEvent event) {}

	public HotSpotMap getHotSpotMap() {
		return null;
	}

	public void setHotSpotMap(HotSpotMap hotSpotMap) {}

	public void setMaximumSize(Dimension maximumSize) {}

	public void setMinimumSize(Dimension minimumSize) {}

	public void setPaintMode(PaintMode paintMode) {}

	public void setPreferredSize(Dimension preferredSize) {}

	public void setFreezed(boolean freezed) {}

	public View getView() {
		return chart;
	}

	/**
	 * The container is its own component, so callers get this same panel back.
	 */
	public Component getComponent() {
		return this;
	}

}
