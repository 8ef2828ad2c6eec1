/*
 * Extends the Android Path with AWT-style path building and hit testing. moveTo, lineTo, curveTo
 * and closePath track the start and last points. They also record whether any segment was drawn
 * and whether every segment has stayed free of changes in both coordinates, and each of them drops
 * the cached Area. Containment and intersection tests build that Area lazily from a region of the
 * path and reuse it until the next edit.
 */
package lt.selmera.chart.android.stubs.java.awt.geom;

import android.graphics.Path;
import android.graphics.RectF;

import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.android.utils.AndroidGraphicsUtils;
import lt.selmera.math.geom.Point2D;

public class GeneralPath extends Path implements Cloneable {
	public static final int WIND_NON_ZERO = 0;
	public static final int WIND_EVEN_ODD = 1;
	
	private float lastX;
	private float lastY;
	
	private float startX;
	private float startY;
	
	private Area cachedArea;
	
	/**
	 * Cleared by a curve or by any segment that moves in x and y at once. A purely horizontal or
	 * vertical segment keeps it true.
	 */
	private boolean isOnlyStraight = true;
	
	/**
	 * Set only by lineTo and curveTo. A path made only of moves therefore reports zero-size bounds
	 * at its last point.
	 */
	private boolean isWithContent;

	public GeneralPath(int windEvenOdd, int initialCapacity) {
		this();
	}

	public GeneralPath() {
	}

	@Override
	public void moveTo(float x, float y) {
		cachedArea = null;
		if(lastX != startX && lastY != startY) {
			isOnlyStraight = false;
		}
		startX = x;
		startY = y;
		lastX = x;
		lastY = y;
		super.moveTo(x, y);
	}

	@Override
	public void lineTo(float x, float y) {
		cachedArea = null;
		if(lastX != x && lastY != y) {
			isOnlyStraight = false;
		}
		lastX = x;
		lastY = y;
		isWithContent = true;
		super.lineTo(x, y);
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
		cachedArea = null;
		isOnlyStraight = false;
		isWithContent = true;
		super.cubicTo(x1, y1, x2, y2, x3, y3);
	}

	public void closePath() {
		cachedArea = null;
		if(lastX != startX && lastY != startY) {
			isOnlyStraight = false;
		}
		lastX = startX;
		lastY = startY;
		super.close();
	}
	
	public Area getArea() {
		if (cachedArea == null) {
			cachedArea = new Area(AndroidGraphicsUtils.createRegion(this));
		}
		return cachedArea;
	}
	
	public boolean contains(double x, double y) {
		return getArea().contains(new Point2D(x, y));
	}

	public boolean contains(double x, double y, double w, double h) {
		return getArea().contains(new lt.selmera.math.geom.Rectangle2D(x, y, w, h));
	}
	
	public boolean intersects(double x, double y, double w, double h) {
		return getArea().intersects(new lt.selmera.math.geom.Rectangle2D(x, y, w, h));
	}
	
	public Rectangle2D getBounds2D() {
		if(isWithContent) {
			RectF bounds = new RectF();
			computeBounds(bounds, false);
			return new Rectangle2D.Double(bounds.left, bounds.top, bounds.right - bounds.left, bounds.bottom
					- bounds.top);
		} else {
			return new Rectangle2D.Double(lastX, lastY, 0, 0);
		}
	}

	public boolean isOnlyStraight() {
		return isOnlyStraight;
	}
	
	@Override
	public Object clone() {
            // Copies the geometry and the tracking state. The cache is left empty, so the clone
            // builds its own Area on first use.
            GeneralPath newclone = new GeneralPath();
            newclone.set(this);
            newclone.lastX = lastX;
            newclone.lastY = lastY;
            newclone.startX = startX;
            newclone.startY = startY;
            newclone.isOnlyStraight = isOnlyStraight;
            newclone.isWithContent = isWithContent;
            newclone.cachedArea = null;
            return newclone;
	}
}
