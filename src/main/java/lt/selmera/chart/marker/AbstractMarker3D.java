package lt.selmera.chart.marker;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A <code>Marker</code> is used to draw a marker at a point in the  plot.
 * Markers are used to indicate the positions of samples in data points.
 * This is a base class for all 3D markers.
 */
public abstract class AbstractMarker3D 
implements Marker, Serializable 
{
	private static final long serialVersionUID = 4188882194916038453L;

  /**
   * Stays true until dispose(), so finalize() disposes a marker at most once.
   */
  protected boolean dirty = true;

  protected MetaDataModel metaModel = new MetaDataModel();

	public final Style style;
	protected PaintStyle<AbstractPaintTags> paintStyle;

	protected Point3D projectedLocation;

  /**
   * Null until setChartObjectsMap is called; mapChartObject does nothing before then.
   */
  protected ChartObjectsMap map;

  /**
   * Set by setLocation so later drawing can project the stored 3D location.
   */
  protected Projector projector;

  /** Flag that drives whether the marker is visible or not */
  private boolean visible;
  /**
   * -1 means no selection id has been assigned.
   */
  private int selectionId;

	/**
	 * Constructor for a <code>Marker</code> instance; the marker is
	 * visible by default and has no selection id.
	 */
	public AbstractMarker3D()
	{
	  // Unlike the 2D base, the style is not named after the runtime class.
	  style = new Style();
	  style.setTag("marker");
	  paintStyle = style.getPaintStyle();
  
		projectedLocation = new Point3D();
    visible = true;
    // Marks that no selection id is set until setSelectionId is called.
    selectionId = -1;
	}

	/**
	 * Draws the marker onto the marker pane.
	 */
	public void draw(AbstractGraphics g, SeriesPaintTags aTags)
	{
    if(!isVisible())
      return;
		// Hidden markers skip the three-argument draw entirely.
		draw(g,aTags,style);
	}

	/**
	 * Gets the <code>MetaDataModel</code> associated
	 * with this <code>Marker</code>.
	 */
  public MetaDataModel getMetaModel()
  {
    return metaModel;
  }

  /**
   * Sets the <code>MetaDataModel</code> associated with
   * this <code>Marker</code>.
   */
  public void setMetaModel( MetaDataModel m )
  {
    metaModel = m;
  }  

	/**
	* Gets the <code>Marker</code> paint style.
	*/
	public PaintStyle<AbstractPaintTags> getPaintStyle()
	{
		return paintStyle;
	}

	/**
	* Sets the location for this <code>Marker</code> instance.
	* The location is the point that this <code>Marker</code> will be
	* displayed on in the plot; the projector is kept for later use.
	*/
	public void setLocation(Projector projector, GeneralPoint location)
	{  
    // No projection happens here: the location is kept by reference as a Point3D, so any other
    // GeneralPoint throws ClassCastException and later changes to the caller's point show up in
    // the marker.
    projectedLocation = (Point3D)location;
    
	  this.projector = projector;
    
	}

	/**
	 * Marks this <code>Marker</code> as disposed.
	 */
	public void dispose()
	{
		dirty = false;
	}
	
	protected void finalize()
	throws Throwable
	{
		// Skips dispose() if it was already called explicitly.
		if(dirty)
		{
			dispose();
			dirty = false;
		}

		super.finalize();
	}
	

  /**
   * A value from a range of 0-255 is used as
   * an argument to create a <code>Composite</code> object.
   * This value is used to determine the  transparency for
   * this <code>Marker</code>.
   *
   * @param t  A number from 0 to 255 that specifes alpha value.
   */
  public void setTransparencyValue(int t)
  {
    // Out-of-range values are clamped; 300 becomes 255, an alpha of 1.0.
    if(t < 0)
      t = 0;
    else if(t > 255)
      t = 255;
    // rule 3: source over
    paintStyle.setComposite(AlphaComposite.getInstance(3, t / 255.0f));
  }

  /**
   * Returns this <code>Marker</code>'s
   * transparency alpha value.
   */
  public int getTransparencyValue()
  {
    Composite c = paintStyle.getComposite();

    // Casting truncates rather than rounds. Any composite that is not an AlphaComposite, null
    // included, reads as fully opaque 255.
    if(c instanceof AlphaComposite)
      return (int)(((AlphaComposite)c).getAlpha() * 255f);
    else
      return 255;
  }


  /**
   * Gets the <code>Styles</code> that are set for this <code>Marker</code>.
   *
   * @param aStyleType  the kind of <code>Style</code> whose object is
   * being queried.
   * @return <code>Style</code> object that matches aStyleType.
   */
  public AbstractStyle getStyle(StyleType aStyleType)
  {
    // PAINT returns paintStyle even when it is null; the sub-styles need a non-null paintStyle,
    // and unknown types give null.
    if(aStyleType == StyleType.PAINT)
      return paintStyle;
    else if(aStyleType == StyleType.BACKGROUNDIMG && paintStyle != null)
      return paintStyle.getBackgroundImageStyle();
    else if(aStyleType == StyleType.GRADIENT && paintStyle != null)
      return paintStyle.getGradientStyle();
    else if(aStyleType == StyleType.HATCH && paintStyle != null)
      return paintStyle.getHatchStyle();
    
    return null;
  }

  /**
   * Gets the object's bounds.
   * Standard implementation in this abstract class returns actual bounds
   *  in pixels, without conversion to virtual values.
   */
  public Rectangle2D getChartObjectBounds()
  {    
    return getBounds();
  }

  public void setChartObjectsMap(ChartObjectsMap chartObjectsMap)
  {
    // Null is ignored, so an existing map cannot be cleared through this method.
    if(chartObjectsMap != null)
      this.map = chartObjectsMap;
  }
  
  protected void mapChartObject(AbstractPaintTags aTag, Primitive aShape, int aSelectionID)
  {
    // The selection id passed in is forwarded as given; the stored selectionId field is not used
    // here.
    if(this.map != null)
      this.map.mapChartObject(this,aTag,aShape, aSelectionID);
  }

  public boolean isVisible()
  {
    return visible;
  }
  
  public void setVisible(boolean visible)
  {
    this.visible = visible;    
  }
  
  public void setTextAlignment(Alignment aAligment, Alignment previewAligment)
  {}

  
  public Object getParent()
  {
    // Returns null as parent, while the 2D base returns the marker itself.
    return null;
  }
  
  public void setEntity(ChartEntity entity){
  }
  
  /**
   * Any int is accepted, including -1, which means no selection.
   */
  public void setSelectionId(int selectionId){
    this.selectionId = selectionId;
  }
  public int getSelectionId(){
    return this.selectionId;
  }
  
  public void reset(){};
  public void clearChartObjectsMap() {}

  public void prepare(AbstractGraphics aGraphics) {}
}
