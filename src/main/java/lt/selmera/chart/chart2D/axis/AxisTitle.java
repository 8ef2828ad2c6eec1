/*
 * Holds an axis title string with its own style tagged "axis", title settings built on that style,
 * and that style's text style, for an owning axis to paint. An explicit parent, when set, replaces
 * the inherited one, and fonts are resolved against the default stylesheet.
 */
package lt.selmera.chart.chart2D.axis;

import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.Stylesheet;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.AxisTextPaintTags;

public class AxisTitle extends AbstractChartObject<AxisPaintTags>
{
	private static final long serialVersionUID = -3714124657739092318L;
	/**
	 * Axis title string of this object
	 */
	protected String title;
	/**
	 * Style of this axis title
	 */
	protected final TitleSettings titleSettings;
	/**
	 * Text style of this axis title
	 */
	protected TextStyle<AxisTextPaintTags> textStyle;
	/**
	 * Parent for this object. By default it's null, in this case the parent of the superclass is used
	 */
	private Object parent;
	
	public AxisTitle( String title )
	{
		style.setTag( "axis" );
		titleSettings = new TitleSettings( style );
		textStyle = style.getTextStyle(  );
		this.title = title;
	}

	public String getTitle(  )
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	
	public Object getParent(  )
	{
		return parent != null ? parent : super.getParent(  );
	}

	public void setParent( Object parent )
	{
		this.parent = parent;
	}

	private AxisTextPaintTags lastTagForString;
	private String tagStr;
	
	/**
	 * Caches the last stylesheet key and rebuilds it only when a different tag is asked for, so
	 * repeated calls with one tag reuse the same string.
	 */
	private String getTagString( AxisTextPaintTags tag )
	{
		if( tag != lastTagForString )
		{
			lastTagForString = tag;
			tagStr = "axis." + tag.getTag(  );
		}
		return tagStr;
	}

	/**
	 * If the per-tag font is the very instance the default stylesheet gives for that tag, and the
	 * general text-style font differs from the stylesheet's default, the general font wins;
	 * otherwise the per-tag font is used.
	 */
	public Font getFont( AxisTextPaintTags tag )
	{
		Font tFont = this.getTextStyle(  ).getFont( tag );
		Font styleFont = Stylesheet.defaultStylesheet.getFont( getTagString( tag ) );
		Font predTFont = Stylesheet.defaultStylesheet.getFont( "" );
		Font predStyleFont = this.getTextStyle(  ).getFont(  );
		
		if( ( tFont == styleFont ) && ( predTFont != predStyleFont ) )
		{
			return predStyleFont;
		}
		
		return tFont;
	}

	public TitleSettings getTitleSettings(  )
	{
		return titleSettings;
	}

	/**
	 * Empty because the owning axis paints the title, as Axis2DRadar.drawTitle does.
	 */
	@Override
	public void draw( AbstractGraphics g )
	{
	}
	
	public TextStyle<AxisTextPaintTags> getTextStyle(  )
	{
		return textStyle;
	}
	
	public AbstractStyle<?> getStyle( StyleType type )
	{
		if( type == StyleType.TEXT )
		{
			return textStyle;
		}
		return super.getStyle( type );
	}

	public Style getFullStyle(  )
	{
		return style;
	}

}
