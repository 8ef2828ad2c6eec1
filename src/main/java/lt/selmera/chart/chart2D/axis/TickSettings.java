package lt.selmera.chart.chart2D.axis;

import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.TickLayout;
import lt.selmera.chart.style.tags.AxisPaintTags;

/**
 * Tick properties of an axis, kept in the shared Style under the "ticks" group (the group the
 * ticks are also painted with). Values not set anywhere read as the defaults below.
 */
public class TickSettings extends AbstractStyle<AxisPaintTags>
{
	private static final long serialVersionUID = -2687416030158263104L;

	private static final String TICKS = AxisPaintTags.TICKS.getTag(  );

	private Style style;

	protected TickSettings( Style style )
	{
		this.style = style;
	}

	/**
	 * OUTSIDE unless set.
	 */
	public TickLayout getTickLayout(  )
	{
		TickLayout layout = ( TickLayout ) style.getObject( TICKS, "layout" );
		return layout == null ? TickLayout.OUTSIDE : layout;
	}

	public void setTickLayout( TickLayout layout )
	{
		style.setObject( TICKS, "layout", layout );
	}

	/**
	 * Length of a main tick in pixels, 5 unless set.
	 */
	public int getTickLength(  )
	{
		return getInt( "length", 5 );
	}

	/**
	 * Gap in pixels between the axis line and the start of a tick, 0 unless set.
	 */
	public int getTickOffset(  )
	{
		return getInt( "offset", 0 );
	}

	/**
	 * Scale levels whose marks come closer than this many pixels are not drawn; 5 unless set.
	 */
	public int getMinTickSpacing(  )
	{
		return getInt( "minSpacing", 5 );
	}

	/**
	 * Number of parts a sub-scale divides each step into, 5 unless set.
	 */
	public int getSubscaleTickCount(  )
	{
		return getInt( "subscaleCount", 5 );
	}

	/**
	 * Whether the middle tick of each sub-scale group is drawn longer; false unless set.
	 */
	public boolean getHighlightMiddleSubtick(  )
	{
		return Boolean.TRUE.equals( style.getObject( TICKS, "highlightMiddle" ) );
	}

	private int getInt( String property, int defaultValue )
	{
		Object value = style.getObject( TICKS, property );
		return value instanceof Number ? ( ( Number ) value ).intValue(  ) : defaultValue;
	}
}
