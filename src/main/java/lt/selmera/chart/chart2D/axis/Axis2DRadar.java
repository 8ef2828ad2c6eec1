/*
 * Draws one spoke of a radar chart: its scale labels and its title, placed by polar angle rather
 * than along a straight axis. The index, the RadarMapper's axis count and its initial axis
 * position fix the spoke's angle, and the chart's projector turns mapped polar points into screen
 * points. The spoke line itself is drawn by RadarAxisSet, not here. Tick drawing, visible labels,
 * zoomable axes and the active area are turned off by empty bodies or null returns.
 */
package lt.selmera.chart.chart2D.axis;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.java.awt.Image;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.chart2D.axis.layouters.LinearLabelLayouter;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisScale;
import lt.selmera.chart.mapper.RadarMapper;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.AxisTextPaintTags;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.text.RotatedLabelPainter;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.chart.util.FormulaPainter;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.PolarPoint;
import lt.selmera.math.geom.Rectangle2D;

public class Axis2DRadar extends Axis2D
{
	
	private static final long serialVersionUID = -5831883885368019734L;
	/**
	 * This property indicates whether we need to show axis labels
	 */
	private boolean showLabels = false;
	/**
	 * This is index of this axis in axes set
	 */
	private int index;
	

	public Axis2DRadar( AxisMapper map, Orientation orientation )
	{
		super( map, orientation );
		this.initSettings(  );
	}

	public Axis2DRadar( AxisMapper map, Orientation orientation, MetaDataModel metaModel, DataModel data )
	{
		super( map, orientation, metaModel, data );
		this.initSettings(  );
	}

	/**
	 * Radar spokes are drawn without an arrow head; both constructors call this after the
	 * superclass constructor, so it overrides the inherited arrow setting.
	 */
	private void initSettings(  )
	{
		arrowSettings.setDrawArrow( false );
	}

	/**
	 * Does nothing unless showLabels is set. For each scale mark, maps the mark value onto this
	 * spoke through RadarMapper.mapAxis using index, projects it to the screen, and paints a label
	 * box beside that point; the mapper must therefore be a RadarMapper.
	 */
	protected void drawLabels( AbstractGraphics g, LinearLabelLayouter layouter )
	{
		ChartObjectsMap map = this.getChart(  ).container(  ).getChartObjectsMap(  );
		
		Point2D point = new Point2D(  );
		if( showLabels )
		{
			Color oldColor = g.getColor(  );
			Font oldFont = g.getFont(  );
			TextPainter painter = labelSettings.getTextPaintMode(  ).getPainter(  );
			g.setFont( this.getFont( AxisTextPaintTags.LABEL ) );
			
			AxisScale scale = mapper.getScale(  );
			
			FontMetrics fontMetrics = g.getFontMetrics(  );
			
			Rectangle2D bounds = new Rectangle2D(  );
			for( int i = 0, iSz = scale.getMarkCount(  ); i < iSz; i++ )
			{
				// point is reused across marks; project writes each screen position into it.
				getChart(  ).projector(  ).project( ( ( RadarMapper ) mapper ).mapAxis( index, scale.mapMark( i ), null ), point );
				
				String str = scale.getLabelAt( i, this.getChart(  ).getLocale(  ) );
				
				painter.setText( str );
				int width = fontMetrics.stringWidth( str );
				int height = fontMetrics.getAscent(  );
				// The box starts a quarter of the font height right of the mark and is shifted
				// vertically by half the ascent, minus the ascent, plus the descent, using int
				// division. With ascent 12, descent 3 and height 16, x is point.x + 4 and y is
				// point.y + 6 - 12 + 3 = point.y - 3.
				bounds.setFrame( ( point.x + fontMetrics.getHeight(  ) / 4 ), ( point.y + height / 2 - fontMetrics.getAscent(  ) + fontMetrics.getDescent(  ) ), width, height );
				// The painter may grow or move the box; fill, outline, text and map entries all
				// use its result so they line up.
				Rectangle2D labelBounds = painter.findBounds( g, bounds );
				ShapePainter.paintFill( g, AxisPaintTags.LABEL, getPaintStyle(  ).getPaintMode( AxisPaintTags.LABEL ), labelBounds, style );
				ShapePainter.paintOutline( g, AxisPaintTags.LABEL, labelBounds, style );
				
				// Keeps the graphics' current color when the style has no label color.
				Color c = textStyle.getColor( AxisTextPaintTags.LABEL );
				if( c != null )
				{
					g.setColor( c );
				}
				painter.paint( g, labelBounds );
				map.mapChartObject( this, AxisPaintTags.LABEL, labelBounds );
				map.mapChartObject( this, AxisTextPaintTags.LABEL, labelBounds );
			}
			// Restores the caller's font and color so later painting does not inherit the label
			// style.
			g.setFont( oldFont );
			g.setColor( oldColor );
		}
	}

	/**
	 * Forces the title to be centred both ways before storing it, so the text is centred on the
	 * point drawTitle computes past the spoke end.
	 */
	public void setTitle( int axis, AxisTitle title )
	{
		TitleSettings tSet = title.getTitleSettings(  );
		tSet.setVerticalAlignment( Alignment.CENTER );
		tSet.setHorizontalAlignment( Alignment.CENTER );
		super.setTitle( axis, title );
	}

	/**
	 * Empty because RadarAxisSet.draw strokes the spoke line before it calls draw on this axis.
	 */
	protected void drawAxis( AbstractGraphics g )
	{
	}

	/**
	 * Skips null or empty titles. Otherwise the title is painted near the outer end of this spoke
	 * in one of three ways: as text when the paint mode is not IMAGE_PAINT, as the style's
	 * background image when one is set, or else as a formula image.
	 */
	protected void drawTitle( AbstractGraphics g, LinearLabelLayouter layouter, AxisTitle title )
	{
		String str = title.getTitle(  );
		
		if( ( str == null ) || ( str.length(  ) == 0 ) )
		{
			return;
		}
		
		// Makes the title report this axis as its parent through AxisTitle.getParent.
		title.setParent( this );
		TitleSettings tSet = title.getTitleSettings(  );
		
		RotatedLabelPainter painter = tSet.getTextPaintMode(  ).getPainter(  );
		painter.setText( str );
		
		painter.setHorizontalAlignment( tSet.getHorizontalAlignment(  ) );
		painter.setVerticalAlignment( tSet.getVerticalAlignment(  ) );
		painter.setRotationAngle( tSet.getRotationAngle(  ) );
		
		Point2D point = painter.getRotationPoint(  );
		if( point == null )
		{
			point = new Point2D(  );
		}
		// Any rotation point the painter already holds is reused, so it is reset to the origin on
		// every call.
		point.set(0, 0);
		painter.setRotationPoint( point );
		
		Font tFont = title.getFont( AxisTextPaintTags.TITLE );
		g.setFont( title.getFont( AxisTextPaintTags.TITLE ) );
		g.setColor( title.textStyle.getColor( AxisTextPaintTags.TITLE ) );
		
		Projector proj = this.getProjector(  );
		RadarMapper rm = ( ( RadarMapper )mapper );
		point = new Point2D(  );
		// Spokes are spaced evenly around the circle and offset by the mapper's initial position.
		// With 4 axes, index 1 and an initial position of 0, the angle is 2π·1/4 = π/2.
		double degree = 2 * Math.PI * ( index ) / rm.getAxisCount(  ) + rm.getInitAxisPosition(  );
		// title sits slightly outside the axis end
		proj.project( new PolarPoint( degree, 0.4 * 1.1 ), point );
		double x = point.getX(  );
		double y = point.getY(  );
		
		// A zero-size box anchored at the projected point; findBounds or the image size gives it
		// its extent.
		Rectangle2D bounds = new Rectangle2D( x, y, 0, 0 );
		ChartObjectsMap map = this.getChart(  ).container(  ).getChartObjectsMap(  );
		boolean mapChartObjects = !( map instanceof NullChartObjectsMap );
		
		if( paintStyle.getPaintMode( AxisPaintTags.TITLE ) != PaintMode.IMAGE_PAINT )
		{
			if( ( str != null ) && ( painter != null ) )
			{
				bounds = painter.findBounds( g, bounds );
				Area area = painter.getFullArea( g.getFontMetrics(  ) );
				layouter.setTitleArea( area );
				ShapePainter.paint( g, AxisPaintTags.TITLE, getPaintStyle(  ).getPaintMode( AxisPaintTags.TITLE ), area, style );
				painter.paint( g, bounds );
				if( mapChartObjects )
				{
					map.mapChartObject( this, AxisPaintTags.TITLE, bounds );
					map.mapChartObject( this, AxisTextPaintTags.TITLE, bounds );
				}
			}
		}
		else if( paintStyle.getBackgroundImageStyle( AxisPaintTags.TITLE ).getBackgroundImage(  ) != null )
		{
			Image img = paintStyle.getBackgroundImageStyle( AxisPaintTags.TITLE ).getBackgroundImage(  );
			
			// The background image's own size becomes the title box, anchored at the projected
			// point.
			bounds.width = img.getWidth( null );
			bounds.height = img.getHeight( null );
			ShapePainter.paint( g, AxisPaintTags.TITLE, paintStyle.getPaintMode( AxisPaintTags.TITLE ), bounds, style );
			if( mapChartObjects )
			{
				map.mapChartObject( title, AxisPaintTags.TITLE, bounds );
			}
		}
		else if( str != null )
		{
			// Renders the title as a formula image in the title foreground colour at the title
			// font size; a null result means formula rendering is not available.
			Image img = FormulaPainter.getImage( str, 0, paintStyle.getForeground( AxisPaintTags.TITLE ), tFont.getSize(  ) );
			if( img != null )
			{
				Rectangle2D rect = new Rectangle2D( bounds );
				rect.width = img.getWidth( null );
				rect.height = img.getHeight( null );
				// bounds has zero width here, so this centres the image on the projected point: a
				// 40-wide image starts 20 to the left of it.
				rect.x += bounds.width / 2.0 - rect.width / 2.0;
				layouter.setTitleArea( new Area( rect ) );
				double offs = bounds.y + rect.height;
				layouter.setVisibleRange( offs, bounds.y + bounds.height );
				g.drawImage( img, rect.x, rect.y, null );
				if( mapChartObjects )
				{
					map.mapChartObject( title, AxisPaintTags.TITLE, rect );
					map.mapChartObject( title, AxisTextPaintTags.TITLE, rect );
				}
			}
			else
			{
				System.err.println( "You don't have JMathTeX library to paint formulas." );
			}
			
		}
	}

	/**
	 * Returns null rather than an empty array; callers must handle null.
	 */
	public AbstractAxisLabel[] getVisibleLabels(  )
	{
		return null;
	}

	/**
	 * Only applies the paint style's rendering hints, and does nothing while the axis has no
	 * chart.
	 */
	public void prepare( AbstractGraphics g )
	{
		if( this.getChart(  ) == null )
		{
			return;
		}
		Graphics2DFallback.strategy.setHints( g, paintStyle.getRenderingHints(  ) );
	}

	
	/**
	 * Gives drawTitle a clone of the chart's projector, cast to Projector2D, instead of the
	 * chart's own instance.
	 */
	public Projector2D getProjector(  )
	{
		return ( Projector2D ) this.getChart(  ).projector(  ).clone(  );
	}

	public int getIndex(  )
	{
		return index;
	}

	/**
	 * index sets the angle in drawTitle and the axis passed to mapAxis in drawLabels; RadarAxisSet
	 * assigns 0 to count-1.
	 */
	public void setIndex( int index )
	{
		this.index = index;
	}

	public boolean isShowLabels(  )
	{
		return showLabels;
	}

	/**
	 * RadarAxisSet.setShowAxisLabels turns this on for axis 0 only.
	 */
	public void setShowLabels( boolean showLabels )
	{
		this.showLabels = showLabels;
	}

	/**
	 * Empty: radar spokes draw no ticks, and their scale labels come from drawLabels.
	 */
	protected void drawTicksLabels( AbstractGraphics g, LinearLabelLayouter layouter )
	{
	}

	protected Axis2D[] getZoomableAxes(  )
	{
		return null;
	}

	protected Rectangle2D getActiveArea(  )
	{
		return null;
	}

}
