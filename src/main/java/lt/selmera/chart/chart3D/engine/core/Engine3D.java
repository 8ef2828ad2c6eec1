package lt.selmera.chart.chart3D.engine.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.chart3D.engine.Entity3D;
import lt.selmera.chart.chart3D.engine.vecmath.Plane;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Renders a queued 3D scene with the painter's algorithm: entities are sorted by depth and drawn
 * back to front (larger z is nearer), offset by the scene bounds, with line and text
 * anti-aliasing as asked. Entities lying wholly on the outer side of a clip plane are left out.
 * When the selection buffer is enabled, the drawn entities are kept so that findObjectUnder can
 * tell the selection id of the nearest entity under a point.
 */
public class Engine3D {

	private static final Comparator<Entity3D> BACK_TO_FRONT = new Comparator<Entity3D>() {
		public int compare(Entity3D a, Entity3D b) {
			return Double.compare(a.getDepth(), b.getDepth());
		}
	};

	private boolean selectionBufferEnabled;
	private List<Entity3D> selectionBuffer = new ArrayList<Entity3D>();
	private Graphics2D selectionGraphics;
	private double offsetX, offsetY;
	private double selectionScale = 1;

	public void setSelectionBufferEnabled(boolean enabled) {
		this.selectionBufferEnabled = enabled;
		if (!enabled) selectionBuffer = new ArrayList<Entity3D>();
	}

	/**
	 * @param antiAliasingScale supersampling factor; picking coordinates are divided by it
	 * @param scaleLevel zoom of the whole scene about the bounds origin
	 */
	public void renderScene(Graphics2D g, ArrayList<Entity3D> entities, Rectangle2D bounds, List<Plane> clipPlanes,
			double antiAliasingScale, double scaleLevel, boolean smoothLines, boolean smoothFonts) {
		List<Entity3D> scene = new ArrayList<Entity3D>(entities.size());
		for (Entity3D e : entities)
			if (!isClipped(e, clipPlanes)) scene.add(e);
		// stable sort: entities of equal depth keep the order they were queued in
		Collections.sort(scene, BACK_TO_FRONT);

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				smoothLines ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				smoothFonts ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		offsetX = bounds.x;
		offsetY = bounds.y;
		if (scaleLevel != 1) {
			g.translate(bounds.x, bounds.y);
			g.scale(scaleLevel, scaleLevel);
			g.translate(-bounds.x, -bounds.y);
		}
		for (Entity3D e : scene)
			e.render(g, offsetX, offsetY);
		if (scaleLevel != 1) {
			g.translate(bounds.x, bounds.y);
			g.scale(1 / scaleLevel, 1 / scaleLevel);
			g.translate(-bounds.x, -bounds.y);
		}
		if (selectionBufferEnabled) {
			selectionBuffer = scene;
			selectionGraphics = g;
			selectionScale = scaleLevel;
		}
	}

	/**
	 * @return the selection id of the nearest entity under the point, or -1.
	 */
	public int findObjectUnder(Point2D point, double antiAliasingScale) {
		List<Entity3D> scene = selectionBuffer;
		double x = point.x / antiAliasingScale, y = point.y / antiAliasingScale;
		x = offsetX + (x - offsetX) / selectionScale;
		y = offsetY + (y - offsetY) / selectionScale;
		for (int i = scene.size() - 1; i >= 0; i--) {
			Entity3D e = scene.get(i);
			if (e.getSelectionId() >= 0 && e.contains(selectionGraphics, x, y, offsetX, offsetY))
				return e.getSelectionId();
		}
		return -1;
	}

	private static boolean isClipped(Entity3D e, List<Plane> clipPlanes) {
		if (clipPlanes != null)
			for (Plane p : clipPlanes)
				if (e.isOutside(p)) return true;
		return false;
	}
}
