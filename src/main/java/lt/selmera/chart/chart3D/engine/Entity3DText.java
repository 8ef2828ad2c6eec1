/*
 * A text item of the scene, sorted by the z of its position. renderText is also used for the texts
 * of complex entities. It sets the text's own colour and font over the copied style, and it turns
 * the graphics about the anchor point, or about the position when there is no anchor, around the
 * draw.
 */
package lt.selmera.chart.chart3D.engine;

import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Text3D;

/**
 * A text placed in the scene at its position, turned by its rotation about its anchor point.
 */
public class Entity3DText extends Entity3D {

	private static final long serialVersionUID = 8786557916437651357L;

	protected Text3D text;

	public Entity3DText(Map<EntityStyle, Object> style) {
		super(style, PrimitiveRole.NORMAL);
	}

	public void setText(Text3D text) {
		this.text = text;
	}

	@Override
	protected double[][] getPointSets() {
		// A missing text gives a null list, which isOutside skips, so the entity then counts as
		// outside every plane.
		return new double[][] { text == null ? null : new double[] { text.position.x, text.position.y, text.position.z } };
	}

	@Override
	public double getDepth() {
		return text == null ? 0 : text.position.z;
	}

	@Override
	public void render(Graphics2D g, double dx, double dy) {
		if (text == null) return;
		applyStyle(g);
		renderText(g, text, dx, dy);
	}

	static void renderText(Graphics2D g, Text3D text, double dx, double dy) {
		if (text.getColor() != null) g.setColor(text.getColor());
		if (text.getFont() != null) g.setFont(text.getFont());
		double rotation = text.getRotation();
		Point2D anchor = text.getAnchorPoint();
		double ax = (anchor != null ? anchor.x : text.position.x) + dx;
		double ay = (anchor != null ? anchor.y : text.position.y) + dy;
		if (rotation != 0) g.rotate(rotation, ax, ay);
		g.drawString(text.text, (float) (text.position.x + dx), (float) (text.position.y + dy));
		// Turning back by the same angle about the same point restores the transform for the
		// entities drawn after.
		if (rotation != 0) g.rotate(-rotation, ax, ay);
	}

	@Override
	public boolean contains(Graphics2D g, double x, double y, double dx, double dy) {
		if (text == null || text.text == null) return false;
		// The chosen font is stored on the text, so renderText later draws with it too.
		if (text.getFont() == null)
			text.setFont(style.get(EntityStyle.FONT) != null ? (Font) style.get(EntityStyle.FONT) : g.getFont());
		return text.compute2DPolygon(g, dx, dy).contains(new Point2D(x, y));
	}
}
