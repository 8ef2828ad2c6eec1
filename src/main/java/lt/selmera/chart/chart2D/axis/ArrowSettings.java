package lt.selmera.chart.chart2D.axis;

import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.AxisPaintTags;

/**
 * Arrow properties of an axis, kept in the shared Style under the "arrow" group.
 */
public class ArrowSettings extends AbstractStyle<AxisPaintTags>
{
	private static final long serialVersionUID = 6263021395407815128L;

	private Style style;

	protected ArrowSettings( Style style )
	{
		this.style = style;
	}

	public void setDrawArrow( boolean drawArrow )
	{
		style.setObject( "arrow", "draw", Boolean.valueOf( drawArrow ) );
	}
}
