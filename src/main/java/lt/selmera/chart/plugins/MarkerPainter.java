/*
 * Draws the markers of registered marker decorable series in three passes over the same
 * series-then-marker order. The first pass gathers each marker's constraints into one flat array,
 * the second lets an optional LabelLayouter adjust all of them together, and the third draws each
 * marker with its constraints. For a 2D projector, the graphics is clipped to the projection area
 * first. activate and deactivate do nothing, so drawing happens only through paint.
 */
package lt.selmera.chart.plugins;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.AbstractChart;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.series.MarkerDecorableSeries;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.engine.MarkerEntry;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.marker.AbstractTextMarker;
import lt.selmera.chart.marker.LabelLayouter;

/**
 * @exclude
 */
public class MarkerPainter extends AbstractChartPlugin<AbstractChart<?,?>> { 

  private static final long serialVersionUID = 2178986303751786120L;

  protected List<MarkerDecorableSeries<?,?>> markerDecoratedSeries = 
    new ArrayList<MarkerDecorableSeries<?,?>>();

  protected LabelLayouter layouter = null;

  /**
   * One constraints array per marker across all series, kept between paints and rebuilt only when
   * sizes change.
   */
  private MarkerConstraints[][] tempMarkerConstraints;
  
  public void paint(AbstractGraphics graphics) {
    draw(graphics);
  }

  protected void draw(AbstractGraphics graphics) {

    Projector projector = getChart().projector();
    if (projector instanceof Projector2D) {
      graphics.clip(projector.getProjectionAreaReference());
    }

    int size = markerDecoratedSeries.size();

    // Total markers over all series. With two series holding 2 and 3 markers it is 5, and the
    // second series' first marker sits at index 2.
    int markerCount = 0;
    for (int i = 0; i < size; i++) {
      markerCount += markerDecoratedSeries.get(i).getMarkers().size();
    }
    
    if (tempMarkerConstraints == null || 
        tempMarkerConstraints.length != markerCount) {
      tempMarkerConstraints = new MarkerConstraints[markerCount][];
    }

    int mi = 0;
    for (int i = 0; i < size; i++) {
      MarkerDecorableSeries<?,?> series = markerDecoratedSeries.get(i);
      List<MarkerEntry> markers = series.getMarkers();
      int count = markers.size();


      ArrayList<ArrayList<MarkerConstraints>> allMarkerConstraints =
        getMarkerConstraints(series);

      for (int j = 0; j < count; j++) {
        // Relies on the series returning one constraints list per marker, indexed like getMarkers.
        ArrayList<MarkerConstraints> markerConstraints = 
          allMarkerConstraints.get(j);

        if (tempMarkerConstraints[mi] == null || 
            tempMarkerConstraints[mi].length != markerConstraints.size()) {
          tempMarkerConstraints[mi] = 
            new MarkerConstraints[markerConstraints.size()];
        }

        // toArray fills the cached array when its length matches and otherwise allocates a new
        // one, so the slot holds exactly this marker's constraints.
        tempMarkerConstraints[mi] = markerConstraints.toArray(tempMarkerConstraints[mi]);
        Marker marker = markers.get(j).getMarker();
        if (marker instanceof AbstractTextMarker) {
          ((AbstractTextMarker)marker).applyConstraints(tempMarkerConstraints[mi], graphics, projector);
        }
        mi++;
      }
    }

    // The layouter sees the constraints of every series at once, so it can place labels relative
    // to each other before anything is drawn.
    if (layouter != null) {
      layouter.layout(getChart(), tempMarkerConstraints);
    }  

    // mi restarts so the drawing pass walks markers in the same order as the gathering pass and
    // reaches each marker's own constraints.
    mi = 0;
    for (int i = 0; i < size; i++) {
      MarkerDecorableSeries<?,?> series = markerDecoratedSeries.get(i);
      List<MarkerEntry> markers = series.getMarkers();
      int count = markers.size();

      for (int j = 0; j < count; j++) {
        Marker marker = markers.get(j).getMarker();
        series.drawMarkers(graphics, marker, tempMarkerConstraints[mi++]);
      }
    }
  }
  
  /**
   * Subclasses may override this to supply constraints other than the series' own.
   */
  protected ArrayList<ArrayList<MarkerConstraints>> getMarkerConstraints(
    MarkerDecorableSeries<?,?> series) {
    return series.getMarkerConstraints();
  }

  public void addMarkerDecorableSeries(MarkerDecorableSeries<?,?> series) {
    if (series != null) {
      // Duplicates are kept, so a series added twice has its markers gathered and drawn twice.
      markerDecoratedSeries.add(series);
    }
  }

  public boolean removeMarkerDecorableSeries(MarkerDecorableSeries<?,?> series) {
    return markerDecoratedSeries.remove(series);
  }

  public List<MarkerDecorableSeries<?,?>> getMarkerDecorableSeriesList() {
    // Returns the live list, so changes to it take effect at the next paint.
    return markerDecoratedSeries;
  }

  public void setLabelLayouter(LabelLayouter layouter) {
    this.layouter = layouter;
  }

  @Override
  public void activate() {
    
  }

  @Override
  public void deactivate() {
    
  }

}
