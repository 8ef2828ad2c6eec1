/*
 * Keeps a selection of chart entities picked by mouse presses and reports each change to
 * ActionListeners as "SELECT", "DESELECT ONE" or "DESELECT ALL". Activation registers the plugin
 * for mouse, motion and gesture events and enables the container's chart object map. mousePressed
 * filters presses by modifiers and chart bounds. handleSelect then finds the entity under the
 * pointer in the hot spot map, toggles or replaces the selection, and repaints. Selected entities
 * are marked through StyleUtils.setFocused. With label reporting on, a press that hits no
 * qualifying entity can instead record an axis label.
 */
package lt.selmera.chart.plugins;

import java.util.ArrayList;
import java.util.Arrays;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.AWTEventMulticaster;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.ActionEvent;
import lt.selmera.chart.android.stubs.java.awt.event.ActionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseMotionListener;
import lt.selmera.chart.chart2D.axis.Axis2D;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.events.GestureEvent;
import lt.selmera.chart.events.GestureListener;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.AxisLabel;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.geom.Point2D;

public class DrillDown extends AbstractChartPlugin<AbstractChart<?,?>> 
    implements MouseListener, MouseMotionListener, GestureListener { 

  /**
   * Entities in the order they were selected, so the last element is the most recent.
   */
  private ArrayList<ChartEntity> selectedEntities;
  
  /**
   * Series a press may select from; an empty list lets any qualifying entity be selected.
   */
  private ArrayList<AbstractChartSeries<?,?>> selectibleSeries;
  
  private ActionListener actionListener;

  /**
   * Axis label hit by the last press that searched labels, or null when that press hit none.
   */
  private AxisLabel lastSelectedLabel;
  
  private boolean isReportingLabels;
  
  private static final long serialVersionUID = 589170636106397320L;
  
  public DrillDown() {
    selectedEntities = new ArrayList<ChartEntity>();
    selectibleSeries = new ArrayList<AbstractChartSeries<?,?>>();
  }

  public DrillDown(AbstractChartSeries<?,?>[] series) {
    this();
    selectibleSeries.addAll(Arrays.asList(series));
  }

  public ChartEntity getLastSelectedEntity() {
    if (selectedEntities.isEmpty()) {
      return null;
    }
    return selectedEntities.get(selectedEntities.size() - 1);
  }

  /**
   * Returns null rather than an empty array when nothing is selected. Otherwise it returns a new
   * array in selection order, so changing the array leaves the selection untouched.
   */
  public ChartEntity[] getSelectedEntities() {
    if (selectedEntities.isEmpty()) {
      return null;
    }
    
    ChartEntity[] entities = new ChartEntity[selectedEntities.size()];
    
    for (int i = 0; i < selectedEntities.size(); i++) {
      entities[i] = selectedEntities.get(i);
    }
    return entities;
  }

  /**
   * Adds an <code>ActionListener</code>. The listener will receive an
   * action event for each user event this plugin 
   * reacts to.
   *
   * @param l the <code>ActionListener</code> to be added
   */
  public synchronized void addActionListener(ActionListener l) {
    if (l == null) {
      return;
    }
    // AWTEventMulticaster chains listeners into one, so a single actionPerformed call reaches each
    // added listener.
    actionListener = AWTEventMulticaster.add(actionListener, l);
  }

  public synchronized void removeActionListener(ActionListener l) {
    if (l == null) {
      return;
    }
    actionListener = AWTEventMulticaster.remove(actionListener, l);
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type.
   */
  protected void fireActionPerformed(String actionCommand) {
    if (actionListener != null) {
      // 1001: action performed event id
      ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                      actionCommand);
      actionListener.actionPerformed(e);
    }
  }

  @Override
  public void activate() {
    getChart().getContainer().addMouseListener(this);
    getChart().getContainer().addMouseMotionListener(this);
    getChart().getContainer().addGestureListener(this);
    getChart().getContainer().setChartObjectMapEnabled(true);
  }

  @Override
  public void deactivate() {
    getChart().getContainer().removeMouseListener(this);
    getChart().getContainer().removeMouseMotionListener(this);
    getChart().getContainer().removeGestureListener(this);
  }

  private void handleSelect(MouseEvent e) {

    Point point = e.getPoint();
    Point2D point2D = new Point2D(point.x, point.y);

    HotSpotMap hm = getChart().getContainer().getHotSpotMap();
    ChartEntity entity = hm.findEntityAt(point2D);
    
    // Only indexed chart elements and chart objects qualify. When a series list is set, an indexed
    // element's parent entity, or the chart object itself, must be in it. For example, with
    // selectibleSeries holding series S, a point whose parent is S qualifies, while a point of
    // another series takes the else branch and clears the selection.
    if (entity != null && (entity instanceof IndexedChartElementEntity || 
        entity instanceof AbstractChartObject) && 
        (selectibleSeries.isEmpty() || 
         ((!(entity instanceof IndexedChartElementEntity) || 
           selectibleSeries.contains(entity.getParentEntity())) &&
          (!(entity instanceof AbstractChartObject) || 
           selectibleSeries.contains(entity))))) { 
      
      // 0x480: button 1 and ctrl held together toggle a single entity
      if ((e.getModifiersEx() & 0x480) == 0x480) {

          if (selectedEntities.contains(entity)) {
            deselectOne(entity);
          } else {
            selectOne(entity);
          }
      } else {
        // Without the toggle modifiers, pressing an already selected entity clears the whole
        // selection, even when other entities were selected too.
        if (selectedEntities.contains(entity)) {
          deselectAll();
        } else {
          // deselectAll fires "DESELECT ALL" here even when the selection is empty, so a plain
          // press on a new entity always yields that event before "SELECT".
          deselectAll();
          selectOne(entity);
        }
      }
    } else {
      if (!selectedEntities.isEmpty()) {
        deselectAll();
      }

      // Presses on empty space or on an entity outside the series list land here. The label is
      // reset first, so a press that hits no label leaves it null.
      if (isReportingLabels) {
        ChartObjectsMap objectMap = getChart().getContainer().getChartObjectsMap();
        lastSelectedLabel = null;

        Object o = objectMap.findChartObjectAt(point2D) == null ? null
            : objectMap.findChartObjectAt(point2D).getChartObject().getParent();
        if (o instanceof Axis2D) {
          for (AbstractAxisLabel label : ((Axis2D)o).getVisibleLabels()) {
            if (label.getLabelArea().contains(point2D)) {
              // The cast requires the axis's visible labels to be AxisLabel instances. Listeners
              // receive the same "SELECT" command as for an entity.
              lastSelectedLabel = (AxisLabel) label;
              fireActionPerformed("SELECT");
              break;
            }
          }
        }
      }
    }

    if (getChart() != null) {
      getChart().repaint();
    }
  }

  public void mouseClicked(MouseEvent e) {
    
  }

  public void mouseDragged(MouseEvent e) {
    
  }

  public void mouseEntered(MouseEvent e) {
    
  }

  public void mouseExited(MouseEvent e) {
    
  }

  public void mouseMoved(MouseEvent e) {
    
  }

  public void mousePressed(MouseEvent e) {
    
    Point point = e.getPoint();
    
    // 0x480: button 1 with ctrl, 0x400: button 1
    if ((e.getModifiersEx() & 0x480) == 0x480 ||
          (e.getModifiersEx() & 0x400) == 0x400) {

      // Presses outside the chart bounds are ignored and leave the selection as it is.
      if (!getChart().getBounds().contains(new Point2D(point.x, point.y))) {
        return;
      }
      
      handleSelect(e);
    }
  }

  public void mouseReleased(MouseEvent e) {
    
  }
  
  /**
   * Unfocuses every selected entity before emptying the list and notifying listeners.
   */
  private void deselectAll() {
    int size = selectedEntities.size();
    for (int i = 0; i < size; i++) {
      ChartEntity entity = selectedEntities.get(i);
      StyleUtils.setFocused(entity, false); 
    }

    selectedEntities.clear();
    fireActionPerformed("DESELECT ALL");
  }
  
  private void deselectOne(ChartEntity entity) {
    // When setFocused returns false, the list stays as it is and no event fires; selectOne follows
    // the same rule.
    if (!StyleUtils.setFocused(entity, false)) {
      return;
    }
    
    selectedEntities.remove(entity);
    fireActionPerformed("DESELECT ONE"); 
  }

  private void selectOne(ChartEntity entity) {
    if (!StyleUtils.setFocused(entity, true)) {
      return;
    }

    selectedEntities.add(entity);
    fireActionPerformed("SELECT"); 
  }

  public boolean getIsReportingLabels() {
    return isReportingLabels;
  }
  
  /**
   * With this on, presses that select no entity search the axis labels under the pointer.
   */
  public void setIsReportLabels(boolean reportingLabels) {
    this.isReportingLabels = reportingLabels;
  }

  public void gesture(GestureEvent event) {

  }

  public void paint(AbstractGraphics graphics) {
    
  }

  public AxisLabel getLastSelectedLabel() {
    return lastSelectedLabel;
  }
}
