/*
 * Represents a 2D area held as an Android Region, or as a GeneralPath until a region is first
 * needed. The constructors keep either a path (taken from another Area, a Polygon2D or a
 * PieSlice2D) or a region, and ensureRegion turns the path into a region on first use, or creates
 * an empty region when neither exists. subtract, add, intersect and reset change the region in
 * place and then drop both the path and the cached bounds, so getPath returns null after any of
 * them. Hit tests check the cached bounds first and only then ask the region, with coordinates
 * truncated to int.
 */
package lt.selmera.chart.android.stubs.lt.monarch.math.geom;

import android.graphics.Rect;
import android.graphics.Region;

import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.geom.GeneralPath;
import lt.selmera.chart.android.utils.AndroidGraphicsUtils;
import lt.selmera.math.geom.PieSlice2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Primitive2D;
import lt.selmera.math.geom.Rectangle2D;

public class Area implements Primitive2D
{
	private static final long serialVersionUID = 5776199767616445049L;

	/**
	 * Bounding box computed by getBounds2D; null means it must be recomputed, and every mutating
	 * method sets it back to null.
	 */
	private Rectangle2D cachedBounds;

	/**
	 * Null while the area is described only by path; ensureRegion fills it.
	 */
	private Region region;

	/**
	 * Held by reference from the source primitive, not duplicated; non-null only until the first
	 * mutating operation.
	 */
	private GeneralPath path;

	/**
	 * Scratch Rect shared by getBounds2D and getTempRect; getTempRect hands out this same object,
	 * so a later call to either method overwrites what an earlier caller received.
	 */
	private Rect tempRect;

	public Area()
	{}

	/**
	 * An Area source has its region copied into a new Region, so later set operations here do not
	 * change the source, but its path is shared.
	 */
	public Area(Primitive p)
	{
		if (p instanceof Area)
		{
			Area that = (Area)p;
			GeneralPath path = that.getPath();
			if (path != null)
			{
				this.path = path;
				region = null;
			}
			else
			{
				this.path = null;
				Region that_region = that.getRegion();
				if (that_region != null)
					region = new Region(that_region);
				else
					region = null;
			}
		}
		else if (p instanceof Rectangle2D)
		{
			Rectangle2D rect = (Rectangle2D)p;
			path = null;
			// Right and bottom edges come from truncating x+width and y+height, not width, e.g.
			// x=1.7 and width=2.5 give left 1 and right 4.
			region = new Region((int)rect.x, (int)rect.y, (int)(rect.x + rect.width), (int)(rect.y + rect.height));
		}
		else if (p instanceof Polygon2D)
		{
			path = ((Polygon2D)p).getPath();
			region = null;
		}
		else if (p instanceof PieSlice2D)
		{
			path = ((PieSlice2D)p).getPath();
			region = null;
		}
		else
		{
			path = null;
			region = AndroidGraphicsUtils.createRegion(p);
		}
	}

	public Area(Rectangle2D r)
	{
		this(new Region((int)r.x, (int)r.y, (int)(r.x + r.width), (int)(r.y + r.height)));
	}

	public Area(Region r)
	{
		this.path = null;
		this.region = r;
	}

	/**
	 * Every direct use of region must call this first; once region is set, later calls do nothing.
	 */
	private void ensureRegion()
	{
		if (region == null)
		{
			if (path != null)
				region = path.getArea().getRegion();
			else
				region = new Region();
		}
	}

	public Region getRegion()
	{
		ensureRegion();
		return region;
	}

	public GeneralPath getPath()
	{
		return path;
	}
	
	public List<Point2D> get2DPoints()
	{
		return getBounds2D().get2DPoints();
	}

	public void subtract(Area a)
	{
		ensureRegion();
		// Passing region as the first operand stores the result back into this region; the path is
		// dropped because it no longer matches.
		region.op(region, a.getRegion(), Region.Op.DIFFERENCE);
		cachedBounds = null;
		path = null;
	}

	public void add(Area a)
	{
		ensureRegion();
		region.op(region, a.getRegion(), Region.Op.UNION);
		cachedBounds = null;
		path = null;
	}

	public void reset()
	{
		ensureRegion();
		region.setEmpty();
		cachedBounds = null;
		path = null;
	}

	public void intersect(Area a)
	{
		ensureRegion();
		region.op(region, a.getRegion(), Region.Op.INTERSECT);
		cachedBounds = null;
		path = null;
	}

	public Rectangle2D getBounds2D()
	{
		if (cachedBounds != null)
			return cachedBounds;

		if (tempRect == null)
			tempRect = new Rect();

		ensureRegion();
		region.getBounds(tempRect);

		if (cachedBounds == null)
		{
			cachedBounds = new Rectangle2D(tempRect.left, tempRect.top, tempRect.right - tempRect.left, tempRect.bottom
					- tempRect.top);
		}
		else
		{
			cachedBounds.setFrame(tempRect.left, tempRect.top, tempRect.right - tempRect.left, tempRect.bottom
					- tempRect.top);
		}

		return cachedBounds;
	}

	public boolean contains(Point2D p)
	{
		// The cheap bounds test rejects outside points before the region lookup; the point is
		// truncated to int.
		if (!getBounds2D().contains(p))
			return false;
		ensureRegion();
		return region.contains((int)p.x, (int)p.y);
	}

	public boolean contains(Rectangle2D r)
	{
		if ((r.width < 0.0) || (r.height < 0.0))
			return false;
		if (!getBounds2D().contains(r))
			return false;

		ensureRegion();
		int x1 = (int)r.x, y1 = (int)r.y, x2 = (int)(r.x + r.width), y2 = (int)(r.y + r.height);

		// Only the four corner pixels of the truncated rectangle are tested.
		return region.contains(x1, y1) && region.contains(x1, y2) && region.contains(x2, y1) && region.contains(x2, y2);
	}

	/**
	 * Returns the shared tempRect, not a new Rect.
	 */
	public Rect getTempRect(Rectangle2D r)
	{
		if (tempRect == null)
			tempRect = new Rect((int)r.x, (int)r.y, (int)(r.x + r.width), (int)(r.y + r.height));
		else
			tempRect.set((int)r.x, (int)r.y, (int)(r.x + r.width), (int)(r.y + r.height));
		return tempRect;
	}

	public boolean intersects(Rectangle2D r)
	{
		if ((r.width < 0.0) || (r.height < 0.0))
			return false;
		if (!getBounds2D().intersects(r))
			return false;

		// Region.op returns true when its result is non-empty, so that return value serves as the
		// intersection answer.
		ensureRegion();
		// test on a copy so the area itself is left unchanged
		return new Region(region).op(getTempRect(r), Region.Op.INTERSECT);
	}

	public boolean isEmpty()
	{
		ensureRegion();
		return region.isEmpty();
	}
}
