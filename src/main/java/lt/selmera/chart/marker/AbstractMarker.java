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
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A <code>Marker</code> is used to draw a shape  at a point in the  plot.
 * Markers are used to indicate the positions of samples in data points.
 * This is a base class for all markers.
 */
public abstract class AbstractMarker
implements Marker, Serializable
{

  private static final long serialVersionUID = 9003949938593298447L;
 
  /**
   * Stays true until dispose(), so finalize() disposes a marker at most once.
   */
  protected boolean dirty = true;

  protected MetaDataModel metaModel = new MetaDataModel();

	public final Style style;
	protected PaintStyle<AbstractPaintTags> paintStyle;

	protected Point2D projectedLocation;

  protected ChartObjectsMap map;
  
  /** Flag that drives whether the marker is visible or not */
  private boolean visible;

	/**
	 * Constructor for a <code>Marker</code> instance; the marker is
	 * visible by default.
	 */
	public AbstractMarker()
	{
	  // Named after the runtime class, so each subclass gets its own style name.
	  style = new Style(this.getClass().getName());
	  style.setTag("marker");
	  // Cached from style; getStyle and the transparency methods work on this object.
	  paintStyle = style.getPaintStyle();
  
		projectedLocation = new Point2D();
    // Until a map is set, mapChartObject does nothing.
    map = null;
    visible = true;      
	}

	/**
	 * Draws the marker onto the marker pane.
	 */
	public void draw( AbstractGraphics g, SeriesPaintTags aTags)
	{
	  // Hidden markers skip the three-argument draw entirely.
	  if(!isVisible())
      return;
    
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
	* displayed on in the plot.
	*/
	public void setLocation( Projector projector, GeneralPoint location)
	{
		// The projector writes into the existing projectedLocation, so the same Point2D instance
		// is reused on every call.
		projector.project(location,projectedLocation);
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
  public void setTransparencyValue( int t )
  {
    // Out-of-range values are clamped; 128 becomes an alpha of 128/255, about 0.502.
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
  public AbstractStyle getStyle( StyleType aStyleType )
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
    // Uses the pixel bounds from getBounds() with no conversion.
    return getBounds();
  }

  public void setChartObjectsMap( ChartObjectsMap chartObjectsMap )
  {
    // Null is ignored, so an existing map cannot be cleared through this method.
    if(chartObjectsMap != null)
      this.map = chartObjectsMap;
  }
  
  protected void mapChartObject( AbstractPaintTags aTag, Primitive aShape )
  {
    if(this.map != null)
      this.map.mapChartObject(this,aTag,aShape);
  }

  public boolean isVisible()
  {
    return visible;
  }
  
  public void setVisible( boolean visible )
  {
    this.visible = visible;    
  }
  
  public void setTextAlignment( Alignment aAligment, Alignment previewAligment )
  {}

  public void reset()
  {};


  public Object getParent()
  {
    // The marker is its own parent here, while the 3D base returns null.
    return this;
  }
  
  public void setEntity(ChartEntity entity){
  }
  

  public void clearChartObjectsMap() {}

  public void prepare(AbstractGraphics aGraphics) {}
}
