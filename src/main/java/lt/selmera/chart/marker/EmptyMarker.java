package lt.selmera.chart.marker;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Empty marker - doesn't render anything, only defines a marker size.
 * 
 * @see AbstractMarker
 * 
 */
public class EmptyMarker extends AbstractMarker implements SymetricMarker
{
	/**
	 * Square marker of side markerSize; draws nothing.
	 */
	private static final long serialVersionUID = 8253003049771551684L;

	Point2D pt = new Point2D();

	protected double markerSize;

	/**
	 * Create a new empty marker with size 6
	 */
	public EmptyMarker()
	{
		markerSize = 6;
	}

	/**
	 * Create a new empty marker with given size.
	 * 
	 * @param size
	 *            the size of the empty marker.
	 */
	public EmptyMarker(int size)
	{
		markerSize = size;
	}

	@Override
	public Rectangle2D getBounds()
	{
		// Centred on projectedLocation; e.g. size 6 at (10, 10) spans 7 to 13 on both
		// axes.
		return new Rectangle2D(projectedLocation.x - markerSize / 2, projectedLocation.y - markerSize / 2, markerSize, markerSize);
	}

	@Override
	public void draw(AbstractGraphics engine, SeriesPaintTags paintInfo, Style paintStyle)
	{
		// do nothing
	}

	@Override
	public void setMarkerSize(double markerSize)
	{
		this.markerSize = markerSize;
	}

	@Override
	public double getMarkerSize()
	{
		return markerSize;
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// After dispose, pt is null.
		pt = null;
	}
}
