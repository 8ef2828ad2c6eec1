/*
 * Swaps the chart component's mouse cursor during a scroll or zoom press and puts the earlier
 * cursor back on release. While active, it listens for mouse events on the chart container.
 * mousePressed saves the current cursor in tmpCursor and sets handlingMosuePress. mouseReleased
 * restores the cursor only when that flag is set, so a release changes nothing unless a handled
 * press came first.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.android.stubs.java.awt.Cursor;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.math.geom.Point2D;

/**
 * @exclude
 */
public class CursorChangerPlugin extends AbstractChartPlugin<AbstractChart<?,?>> 
    implements MouseListener { 

  private static final long serialVersionUID = 8738998088459187976L;

  /**
   * Cursor shown for a press that qualifies for scrolling. The constructor and
   * setDefaultScrollMask only ever assign a non-null cursor.
   */
  private Cursor defaultScrollMask;
  
  private Cursor defaultZoomMask;
  
  /**
   * Cursor that was in place before the last handled press; mouseReleased restores it.
   */
  private Cursor tmpCursor;
  
  private boolean handlingMosuePress;
  
  public CursorChangerPlugin() {
    defaultScrollMask = new Cursor(Cursor.HAND_CURSOR);
    defaultZoomMask = new Cursor(1);
  }

  public Cursor getDefaultSelectionCursor() {
    return defaultScrollMask;
  }

  public void setDefaultScrollMask(Cursor defaultScrollMask) {
    if (defaultScrollMask == null) {
      throw new IllegalArgumentException("Cursor cannot be null");
    }
    this.defaultScrollMask = defaultScrollMask;
  }

  @Override
  public void deactivate() {
    getChart().getContainer().removeMouseListener(this);
  }

  @Override
  public void activate() {
    getChart().getContainer().addMouseListener(this);
  }

  public void mouseClicked(MouseEvent e) {
    
  }

  public void mouseEntered(MouseEvent e) {
    
  }

  public void mouseExited(MouseEvent e) {

  }

  public void mouseReleased(MouseEvent e) {
    if (handlingMosuePress) {
      getChart().getContainer().getComponent().setCursor(tmpCursor);
      handlingMosuePress = false;
    }
  }

  public void mousePressed(MouseEvent e) {
    Point point = e.getPoint();

    int scrollMids = getChart().getStyle().getFlag(".", "scrollModifiers");
    // A press qualifies only when every bit of the style's mask is held. A mask of 0 gives (x & 0)
    // == 0, so every press qualifies.
    boolean doScroll = (e.getModifiersEx() & scrollMids) == scrollMids;

    int zoomMids = getChart().getStyle().getFlag(".", "zoomModifiers");
    boolean doZoom = (e.getModifiersEx() & zoomMids) == zoomMids;

    // Scrolling applies only to a press that no earlier listener consumed. Zooming applies only to
    // a consumed press that lands inside the projection area.
    if ((!e.isConsumed() && doScroll) || 
        (e.isConsumed() && doZoom && 
        getChart().projector().getProjectionAreaReference().
        contains(new Point2D(point.x, point.y)))) {
      tmpCursor = getChart().getContainer().getComponent().getCursor();
      
      if (doScroll) {
        getChart().getContainer().getComponent().setCursor(defaultScrollMask);
      }
      // The zoom cursor is set only for a press that qualifies for zooming, and then wins because it is set last.
      if (e.isConsumed() && doZoom) {
        getChart().getContainer().getComponent().setCursor(defaultZoomMask);
      }
      handlingMosuePress = true;
    }
  }

}
