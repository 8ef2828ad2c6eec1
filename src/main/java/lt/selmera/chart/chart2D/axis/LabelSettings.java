package lt.selmera.chart.chart2D.axis;

import lt.selmera.chart.chart2D.axis.layouters.LinearLabelLayouter;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.TextPaintMode;
import lt.selmera.chart.style.tags.AxisTextPaintTags;

/**
 * Label properties for an axis, kept in the shared Style under the "label" group so they follow
 * stylesheet lookups.
 */
public class LabelSettings extends AbstractStyle<AxisTextPaintTags>
{
	private static final long serialVersionUID = -7008635173306443577L;
	/**
	 * Main style for these label settings
	 */
	private Style style;

	protected LabelSettings( Style style )
	{
		this.style = style;
	}

	/**
	 * Sets label offset
	 * 
	 * @param offset
	 */
	public void setLabelOffset( int offset )
	{
		style.setFlag( "label", "offset", offset );
	}

	/**
	 * Returns label offset
	 */
	public int getLabelOffset(  )
	{
		return Integer.valueOf( style.getFlag( "label", "offset" ) ).intValue(  );
	}

	/**
	 * Returns current label layouter for this axis. This object is used for
	 * placing labels.
	 * 
	 * @return label layouter
	 */
	public LinearLabelLayouter getLabelLayouter(  )
	{
		return ( LinearLabelLayouter ) style.getObject( "label", "layouter" );
	}

	/**
	 * Sets default label layouter.
	 * 
	 * @param labelLayouter
	 */
	public void setLabelLayouter( LinearLabelLayouter labelLayouter )
	{
		style.setObject( "label", "layouter", labelLayouter );
	}

	/**
	 * Sets rotation angle of axis labels.
	 * 
	 * @param angle new rotation angle
	 */
	public void setRotationAngle( double angle ) throws IllegalArgumentException
	{
		// Level 0 is the same slot as the per-level setter with level 0.
		this.setRotationAngle( 0, angle );
	}

	/**
	 * Sets rotation angle of axis labels. If there are different labels level
	 * sets different angles for these label.
	 * 
	 * @param level label level, must not be negative
	 * @param angle new rotation angle
	 */
	public void setRotationAngle( int level, double angle ) throws IllegalArgumentException
	{
		// The bound is inclusive: PI/2 is accepted and PI/2 + 0.01 throws. The angle is checked
		// before the level. NaN passes, since both comparisons are false.
		if( angle > ( Math.PI / 2 ) || angle < ( -Math.PI / 2 ) )
		{
			throw new IllegalArgumentException( "Axis labels can't be rotated by more than 90 degrees" );
		}
		if( level < 0 )
		{
			throw new IllegalArgumentException( "Level can't be negative" );
		}
		// Level 0 is stored under "label" and others under "label.level_N"; for example, level 2
		// goes under "label.level_2".
		if( level == 0 )
		{
			style.setObject( "label", "rotation", Double.valueOf( angle ) );
		}
		else
		{
			style.setObject( "label.level_" + level, "rotation", Double.valueOf( angle ) );
		}
	}

	/**
	 * Gets rotation angle of axis label.
	 * 
	 * @return double angle in radians
	 */
	public double getRotationAngle(  )
	{
		return getRotationAngle( 0 );
	}

	/**
	 * Gets rotation angle of axis label for specific level
	 * 
	 * @return double angle in radians
	 */
	public double getRotationAngle( int level )
	{
		// Unlike the setter, a negative level does not throw but yields 0. A level never set also
		// yields 0.
		Number angle = null;
		if( level < 0 )
		{
			angle = null;
		}
		else if( level == 0 )
		{
			angle = ( Number ) style.getObject( "label", "rotation" );
		}
		else
		{
			angle = ( Number ) style.getObject( "label.level_" + level, "rotation" );
		}
		return angle == null ? 0 : angle.doubleValue(  );
	}

	public void setTextPaintMode( TextPaintMode parseStr )
	{
		style.setObject( "label", "mode", parseStr );
	}

	public TextPaintMode getTextPaintMode(  )
	{
		return ( TextPaintMode ) style.getObject( "label", "mode" );
	}

	/**
	 * Sets relative position of label. Value range on this method is between
	 * -1 and +1. If value is smaller than -1 it's made equal to -1, and if it's
	 * more than +1 it's made equal to +1.
	 */
	public void setRelativeLabelPosition( float relPos )
	{
		// Clamps into [-1, 1]: 1.5 becomes 1 and -3 becomes -1. NaN passes both checks unchanged.
		if( relPos < -1f )
		{
			relPos = -1f;
		}
		if( relPos > 1f )
		{
			relPos = 1f;
		}
		style.setObject( "label", "relativePosition", Float.valueOf( relPos ) );
	}

	/**
	 * Returns relative position for labels, 0 if none is set.
	 */
	public float getRelativeLabelPosition(  )
	{
		Number relPos = ( Number ) style.getObject( "label", "relativePosition" );
		return relPos == null ? 0f : relPos.floatValue(  );
	}
}
