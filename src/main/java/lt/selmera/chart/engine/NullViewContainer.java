/*
 * A ViewContainer that does nothing: listener add and remove calls, repaint, revalidate and the
 * object-map toggle are ignored. The component, update graphics and view are returned as null,
 * while the hot spot and chart object maps come from their own null-object singletons.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseWheelListener;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.events.MultitouchListener;
import lt.selmera.math.geom.Rectangle2D;

public class NullViewContainer implements ViewContainer, Serializable {
    private static final long serialVersionUID = 65258960837031363L;

    /**
     * One shared instance; the class has no state, so a single instance is enough.
     */
    public static final NullViewContainer instance = new NullViewContainer();

    public void addGestureListener(GestureListener l) {
    }

    public void addMouseListener(MouseListener l) {
    }

    public void addMouseMotionListener(MouseMotionListener l) {
    }

    public void addMouseWheelListener(MouseWheelListener l) {
    }

    public void addMultitouchListener(MultitouchListener l) {
    }

    /**
     * Callers must handle a null component, update graphics and view.
     */
    public Component getComponent() {
        return null;
    }

    public HotSpotMap getHotSpotMap() {
        return NullHotSpotMap.instance;
    }
    
    public ChartObjectsMap getChartObjectsMap() {
    	return NullChartObjectsMap.getInstance();
    }

    public AbstractGraphics getUpdateGraphics() {
        return null;
    }

    public View getView() {
        return null;
    }

    public void removeGestureListener(GestureListener l) {
    }

    public void removeMouseListener(MouseListener l) {
    }

    public void removeMouseMotionListener(MouseMotionListener l) {
    }

    public void removeMouseWheelListener(MouseWheelListener l) {
    }

    public void removeMultitouchListener(MultitouchListener l) {
    }

    public void repaint(Rectangle2D bounds) {
    }

    public void revalidate() {
    }

    public void setChartObjectMapEnabled(boolean state) {
    }
}
