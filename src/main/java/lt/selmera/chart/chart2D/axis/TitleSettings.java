package lt.selmera.chart.chart2D.axis;

import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.TextPaintMode;
import lt.selmera.chart.style.enums.TitlePosition;
import lt.selmera.chart.style.tags.AxisTextPaintTags;

/**
 * Title properties of an axis, kept in the shared Style under the "title" group so they follow
 * stylesheet lookups. Alignments and position are null until set; the axis that draws the title
 * then picks its own.
 */
public class TitleSettings extends AbstractStyle<AxisTextPaintTags>
{
	private static final long serialVersionUID = 4117305931842258703L;

	private Style style;

	protected TitleSettings( Style style )
	{
		this.style = style;
	}

	public Alignment getHorizontalAlignment(  )
	{
		return ( Alignment ) style.getObject( "title", "horizontalAlignment" );
	}

	public void setHorizontalAlignment( Alignment alignment )
	{
		style.setObject( "title", "horizontalAlignment", alignment );
	}

	public Alignment getVerticalAlignment(  )
	{
		return ( Alignment ) style.getObject( "title", "verticalAlignment" );
	}

	public void setVerticalAlignment( Alignment alignment )
	{
		style.setObject( "title", "verticalAlignment", alignment );
	}

	/**
	 * Gap in pixels between the title and what it stands beside, 0 if none is set.
	 */
	public int getOffset(  )
	{
		return style.getFlag( "title", "offset" );
	}

	/**
	 * INLINE puts the title in the band of the labels; null places it outside them.
	 */
	public TitlePosition getPosition(  )
	{
		return ( TitlePosition ) style.getObject( "title", "position" );
	}

	/**
	 * Rotation of the title text in radians, 0 if none is set.
	 */
	public double getRotationAngle(  )
	{
		Number angle = ( Number ) style.getObject( "title", "rotation" );
		return angle == null ? 0 : angle.doubleValue(  );
	}

	public void setRotationAngle( double angle )
	{
		style.setObject( "title", "rotation", Double.valueOf( angle ) );
	}

	/**
	 * The mode set for titles, else the stylesheet's text paint mode, else ROTATED.
	 */
	public TextPaintMode getTextPaintMode(  )
	{
		TextPaintMode mode = ( TextPaintMode ) style.getObject( "title", Style.TEXT_PAINT_MODE );
		return mode == null ? TextPaintMode.ROTATED : mode;
	}
}
