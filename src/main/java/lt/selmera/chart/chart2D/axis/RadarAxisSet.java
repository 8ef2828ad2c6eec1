/*
 * Owns the spokes of a radar chart and creates one Axis2DRadar for each mapper axis, with indexes
 * 0 to count-1. draw projects the polar origin as the centre, strokes a line from there to each
 * spoke end, then sets each axis's bounds to the chart bounds and lets it draw its labels and
 * title. setChart passes the chart on to every axis, because the axes read the chart and its
 * projector while drawing. The chart projector must be a PolarProjector.
 */
package lt.selmera.chart.chart2D.axis;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.chart2D.engine.PolarProjector;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.mapper.AbstractRadarMapper;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.PolarPoint;
import lt.selmera.math.geom.Polygon2D;

public class RadarAxisSet extends AbstractChartObject<AxisPaintTags>
{
	private static final long serialVersionUID = -2465210162073990419L;
	/**
	 * Mapper for this axis set
	 */
	private final AbstractRadarMapper mapper;
	/**
	 * Axes list in this set
	 */
	private ArrayList<Axis2DRadar> axes = new ArrayList<Axis2DRadar>(  );
	/**
	 * Grid depth
	 */
	protected int gridDepth = 1;
	/**
	 * Property which indicates whether axes labels are visible
	 */
	protected boolean showLabels = true;

	public RadarAxisSet( AbstractRadarMapper mapper )
	{
		style.setTag( "axis" );
		this.mapper = mapper;
		// The number of axes is fixed here from the mapper's count at construction.
		for( int i = 0, iSz = mapper.getAxisCount(  ); i < iSz; i++ )
		{
			Axis2DRadar axis = new Axis2DRadar( mapper, null, null, null );
			axis.setIndex( i );
			this.axes.add( axis );
		}
		this.setShowAxisLabels( true );
	}

	public void setTitle( int axis, String title )
	{
		// Indexes at or past the axis count are ignored.
		if( axes.size(  ) > axis )
		{
			axes.get( axis ).setTitle( title );
		}
	}

	public String[] getTitles(  )
	{
		String[] ret = new String[ axes.size(  ) ];
		for( int i = 0, iSz = ret.length; i < iSz; i++ )
		{
			ret[ i ] = axes.get( i ).getTitle(  );
		}
		return ret;
	}

	public void setGridDepth( int gridDepth )
	{
		this.gridDepth = gridDepth;
	}

	/**
	 * Clears labels on every axis, then turns them on for axis 0 only, so at most one spoke shows
	 * scale labels.
	 */
	public void setShowAxisLabels( boolean show )
	{
		showLabels = show;
		for( int i = 0, iSz = axes.size(  ); i < iSz; i++ )
		{
			axes.get( i ).setShowLabels( false );
		}
		if( showLabels == true && axes.size(  ) > 0 )
		{
			axes.get( 0 ).setShowLabels( true );
		}
	}

	public void draw( AbstractGraphics g )
	{
		ChartObjectsMap map = this.getChart(  ).container(  ).getChartObjectsMap(  );
		boolean mapChartObjects = !( map instanceof NullChartObjectsMap );
		
		PolarProjector projector = ( PolarProjector ) this.getChart(  ).projector(  );
		
		int amount = mapper.getAxisCount(  );
		Point2D point = new Point2D(  );
		PolarPoint pPoint = new PolarPoint(  );
		projector.project( pPoint, point );
		double x = point.x;
		double y = point.y;
		Line2D line = new Line2D(  );
		// Spokes are handled from the last index down to 0; each line runs from the projected
		// centre to the point at the spoke's angle, using the same angle formula as
		// Axis2DRadar.drawTitle.
		for( int i = amount - 1; i >= 0; --i )
		{
			pPoint.set( 0.4, mapper.getInitAxisPosition(  ) + 2 * i * Math.PI / mapper.getAxisCount(  ) );
			projector.project( pPoint, point );
			line.setLine( x, y, point.x, point.y );
			ShapePainter.paintOutline( g, AxisPaintTags.AXIS, line, style );
			Axis2DRadar axis = axes.get( i );
			axis.setBounds( this.getChart(  ).getBounds(  ) );
			axis.draw( g );
			if( mapChartObjects )
			{
				// Each spoke adds its own hit area, registered under this set rather than under
				// the axis.
				map.mapChartObject( this, AxisPaintTags.AXIS, calculateSelection( line ) );
			}
		}
	}

	public AbstractRadarMapper getMapper(  )
	{
		return mapper;
	}
	
	public void setChart( Chart c )
	{
		super.setChart( c );
		for( int i = 0, iSz = axes.size(  ); i < iSz; i++ )
		{
			axes.get( i ).setChart( c );
		}
	}

	/**
	 * Calculates polygon for chart map when line provided
	 * 
	 * @param line
	 * @return polygon
	 */
	protected static Polygon2D calculateSelection( Line2D line )
	{
		// Walks the line's points forward shifted by (-1,-1), then back shifted by (+1,+1), giving
		// a closed band about two pixels wide. For points (0,0) and (10,0) the polygon is (-1,-1),
		// (9,-1), (11,1), (1,1).
		Polygon2D polygon = new Polygon2D(  );
		List<Point2D> pts = line.get2DPoints(  );
		int num = pts.size(  );
		for( int i = 0; i < num; i++ )
		{
			Point2D pt = pts.get( i );
			polygon.addPoint( pt.x - 1, pt.y - 1 );
		}
		for( int i = num - 1; i >= 0; --i )
		{
			Point2D pt = pts.get( i );
			polygon.addPoint( pt.x + 1, pt.y + 1 );
		}
		polygon.close(  );
		return polygon;
	}

	/**
	 * Returns the live list, so changes made through it affect drawing.
	 */
	public List<Axis2DRadar> getAxes(  )
	{
		return axes;
	}

}
