/*
 * Lets one legend entry at a time be selected by mouse press. On each press, mousePressed looks up
 * the entity under the pointer in the hot spot map and clears any current selection. If a
 * different legend entry was hit, it records that entry as the legend's current selection and
 * focuses the entry's parent entity through StyleUtils. Every press ends with a repaint and an
 * action event whose command is null, so listeners learn the outcome from getSelectedEntity.
 */
package lt.selmera.chart.plugins;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.android.stubs.java.awt.AWTEventMulticaster;
import lt.selmera.chart.android.stubs.java.awt.Point;
import lt.selmera.chart.android.stubs.java.awt.event.ActionEvent;
import lt.selmera.chart.android.stubs.java.awt.event.ActionListener;
import lt.selmera.chart.android.stubs.java.awt.event.MouseEvent;
import lt.selmera.chart.android.stubs.java.awt.event.MouseListener;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.AbstractLegend;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.geom.Point2D;

public class LegendSelector extends AbstractChartPlugin<AbstractChart<?,?>> 
    implements MouseListener { 

  /**
   * Entry selected now, or null. deselect clears it together with the focus and the legend's
   * selection.
   */
  private AbstractLegend.LegendEntryEntity selectedEntity;
  /**
   * Legend whose selection is kept in step with this plugin. It stays null after the series
   * constructor until the first press on an entry fills it.
   */
  AbstractLegend legend;
  
  private static final long serialVersionUID = 5606777636026503340L;

  private ActionListener actionListener;

  public LegendSelector(AbstractLegend legend) {
    this.legend = legend;
  }

  /**
   * The legend is not given here; it is taken from the first legend entry pressed.
   */
  @Deprecated
  public LegendSelector(AbstractChartSeries<?,?>[] series) {
  }

  public ChartEntity getSelectedEntity() {
    return selectedEntity;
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
    
  }

  @Override
  public void deactivate() {
    getChart().getContainer().removeMouseListener(this);
  }
  

  public void mouseClicked(MouseEvent e) {

  }

  public void mouseEntered(MouseEvent e) {
    
  }

  public void mouseExited(MouseEvent e) {

  }
 
  public void mousePressed(MouseEvent e) {
    HotSpotMap hm = getChart().getContainer().getHotSpotMap();

    Point point = e.getPoint();
    
    ChartEntity entity = hm.findEntityAt(new Point2D(point.x, point.y));
    
    if (selectedEntity != null) {
    
      // Pressing the selected entry again only deselects it and returns early, so it is not
      // selected again below. For example, with entry A selected, pressing A leaves nothing
      // selected. Pressing entry B instead deselects A and falls through to select B, still firing
      // one event.
      if (selectedEntity.equals(entity)) {
        deselect();
        
        if (getChart() != null) {
          getChart().repaint();
        }
        fireActionPerformed(null);
        return;
      }
      deselect();
    }

    // A press on anything other than a legend entry stops after the deselection above, leaving
    // nothing selected.
    if (entity instanceof AbstractLegend.LegendEntryEntity) {
      if (legend == null) {
        legend = ((AbstractLegend.LegendEntryEntity)entity).getLegend();
      }
      legend.setCurrentSelection(((AbstractLegend.LegendEntryEntity)entity).getLegendEntry());
      StyleUtils.setFocused(((AbstractLegend.LegendEntryEntity)entity).getParentEntity(), true);
      selectedEntity = (AbstractLegend.LegendEntryEntity) entity;
    }

    if (getChart() != null) {
      getChart().repaint();
    }
    fireActionPerformed(null);
  }

  /**
   * Called only while selectedEntity is set. legend is non-null then, because the press that
   * selected the entry filled it.
   */
  private void deselect() {
    StyleUtils.setFocused(selectedEntity.getParentEntity(), false);
    selectedEntity = null;
    legend.setCurrentSelection(null);
  }

  public void mouseReleased(MouseEvent e) {
    
  }

  public void paint(AbstractGraphics graphics) {
      
  }

}
