package lt.selmera.chart.marker;

import java.util.List;

import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.chart3D.engine.Marker3DShape;
import lt.selmera.chart.chart3D.engine.PlaneMapper3D;
import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.chart3D.engine.Sphere3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.NullChartObjectsMap;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Polygon3D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.math.geom.Rectangle3D;

/**
 * Dot marker for 3D charts drawing a 3D shape.
 * 
 * @see AbstractMarker3D
 * 
 */
public class DotMarker3D extends AbstractMarker3D implements SymetricMarker
{
	/**
	 * Square cube of side markerSize centred on projectedLocation.
	 */
	private static final long serialVersionUID = 5180785069337477673L;

	protected Marker3DShape shape;

	protected double markerSize;

	/**
	 * Create DotMarker3D. Marker size by default is 0.05.
	 */
	public DotMarker3D()
	{
		markerSize = 0.05;
	}

	@Override
	public Rectangle3D getBounds()
	{
		Point3D ppl = projectedLocation;
		// Each axis spans markerSize centred on the location; e.g. size 0.05 at x = 1 gives x from
		// 0.975 to 1.025.
		return new Rectangle3D(ppl.x - markerSize / 2, ppl.y - markerSize / 2, ppl.z - markerSize / 2, ppl.x + markerSize / 2, ppl.y + markerSize / 2, ppl.z + markerSize / 2);
	}

	@Override
	public void draw(AbstractGraphics g2d, SeriesPaintTags paintInfo, Style paintStyle)
	{
		if (!isVisible()) return;

		// A NullChartObjectsMap means hit areas are not recorded, so the returned polygons are
		// only needed when this is true.
		boolean mapped = !(map instanceof NullChartObjectsMap);
		Rectangle3D bounds = getBounds();
		
		// A default icosphere is created lazily on first draw; a shape given through setShape is
		// kept as is.
		if (shape == null) 
		{
			shape = new Sphere3D(Sphere3D.SphereType.ICO_SPHERE);
		}

		int selID = getSelectionId();
		// Selection id and bounds are pushed on every draw because location, size or selection may
		// change between calls.
		shape.setSelectionId(selID);
		shape.setBounds(bounds.x, bounds.y, bounds.z, bounds.x2, bounds.y2, bounds.z2);
		
		List<Primitive> list = shape.draw(0, g2d, (Projector3D)projector, new PlaneMapper3D(), paintInfo, paintStyle, PaintMode.FILL_PAINT, mapped);
		
		if (mapped && list != null && list.size() > 0)
		{
			Area area = new Area();
			Rectangle2D r2d = projector.getProjectionAreaReference();
			int size = list.size();
			for (int i = 0; i < size; i++)
			{
				// Every primitive the shape returns must be a Polygon3D, or the cast throws.
				Polygon3D poly = (Polygon3D)list.get(i);
				// The union of all projected polygons, offset by the projection area origin,
				// becomes the hit region.
				area.add(new Area(poly.transformTo2D(r2d.getX(), r2d.getY())));
			}
			if (!area.isEmpty()) mapChartObject(paintInfo, area, selID);
		}
	}

	/**
	 * Get shape that back DotMarker3D.
	 * 
	 * @return shape that back DotMarker3D.
	 * @see Marker3DShape
	 */
	public Marker3DShape getShape()
	{
		return shape;
	}

	/**
	 * Set shape for the DotMarker that affects the visual representation of the
	 * markers.
	 * 
	 * @param shape
	 *            shape of the marker, that will be used for rendering the data
	 *            points.
	 * 
	 * @see Marker3DShape
	 */
	public void setShape(Marker3DShape shape)
	{
		this.shape = shape;
	}

	@Override
	public double getMarkerSize()
	{
		return markerSize;
	}

	@Override
	public void setMarkerSize(double markerSize)
	{
		this.markerSize = markerSize;
	}
}
