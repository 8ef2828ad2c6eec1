package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.MarkerTextPaintTags;
import lt.selmera.chart.text.AbstractTextPainter;

/**
 * A <code>TextMarker</code> is used to draw text at a point in the  plot.
 * Markers are used to indicate the positions of samples in data points.
 * This is a base class for all text markers.
 */
public abstract class AbstractTextMarker 
extends AbstractMarker
{

  private static final long serialVersionUID = 8453835278957885829L;

  /**
   * One shared Color instance is used by every text marker.
   */
  protected static final Color defaultBackground = new Color(250,250,200);

  protected AbstractTextPainter painter;
  protected Chart<Projector2D> chart;

  protected TextStyle<MarkerTextPaintTags> textStyle;

  private boolean isAdjustingForNonFittingBars;

	/**
	 * Constructor for a <code>TextMarker</code> instance; background and
	 * foreground are set to the default background color.
	 */
	public AbstractTextMarker()
	{
	  super();
	  // Taken from the Style built by the superclass constructor, so it shares that style's tag.
	  textStyle = style.getTextStyle();


		paintStyle.setBackground(defaultBackground);
		// Foreground is set to the same color as the background.
		paintStyle.setForeground(defaultBackground);
	}

  public TextStyle<MarkerTextPaintTags> getTextStyle()
  {
    return textStyle;
  }

  public AbstractTextPainter getPainter()
  {
    return painter;
  }

  public AbstractStyle getStyle( StyleType aStyleType )
  {
    if(aStyleType == StyleType.TEXT)
      return textStyle;

    return super.getStyle(aStyleType);
  }


  public void applyConstraints( MarkerConstraints[] constraints, AbstractGraphics g, Projector projector)
  {
    // A null array throws NullPointerException. Each constraint is applied to this marker and then
    // prepared, so getBounds reflects that constraint's layout.
    for(int i = 0; i < constraints.length; i++)
    {
      MarkerConstraints constraint = constraints[i];
      constraint.applyTo(this,projector);
      prepare(g);

      // transfers the real text bounds to the labeled constraints
      if(constraint instanceof LabeledMarkerConstraints)
        ((LabeledMarkerConstraints)constraint).setLabelBounds(getBounds());

      // Reset runs after every constraint, so the next one starts from reset state as far as the
      // subclass's reset() clears it.
      reset();
    }
  }

  public boolean isAdjustingForNonFittingBars()
  {
    return isAdjustingForNonFittingBars;
  }


  public void setAdjustingForNonFittingBars( boolean isAdjustingForNonFittingBars )
  {
    this.isAdjustingForNonFittingBars = isAdjustingForNonFittingBars;
  }


  public Object getParent()
  {
    return this;
  }
  
  
}
