package lt.selmera.chart.text;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Paints its text turned by a rotation angle (radians, clockwise on screen, as Graphics2D turns).
 * The text block (its lines one under another) is rotated as a whole, and every size and bound
 * reported is that of the axis-parallel rectangle around the rotated block. The rotation point is
 * the top-left corner of that rectangle: getPreferredBounds and getFullArea place the text there.
 * The painter keeps the point it is given, so moving the point moves the label.
 */
public class RotatedLabelPainter extends TextPainter {

	private static final long serialVersionUID = 4473215016317609208L;

	protected double rotationAngle;

	protected Point2D rotationPoint;

	/**
	 * Labels take no margin: their bounds are the bounds of the text itself.
	 */
	public RotatedLabelPainter() {
		setMargin(0);
	}

	public RotatedLabelPainter(String text) {
		this();
		setText(text);
	}

	public void setRotationAngle(double rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	public double getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationPoint(Point2D rotationPoint) {
		this.rotationPoint = rotationPoint;
	}

	public Point2D getRotationPoint() {
		return rotationPoint;
	}

	private double blockWidth(FontMetrics fm) {
		double width = 0;
		if (text != null) {
			for (String line : text) {
				width = Math.max(width, fm.stringWidth(line));
			}
		}
		return width;
	}

	private double blockHeight(FontMetrics fm) {
		return text == null ? 0 : text.length * fm.getHeight();
	}

	/**
	 * Corners of the w x h block, top-left at the origin, turned by the rotation angle: x0, y0,
	 * x1, y1, ... in the order top-left, top-right, bottom-right, bottom-left.
	 */
	private double[] rotatedCorners(double w, double h) {
		double cos = Math.cos(rotationAngle);
		double sin = Math.sin(rotationAngle);
		double[] xy = { 0, 0, w, 0, w, h, 0, h };
		for (int i = 0; i < xy.length; i += 2) {
			double x = xy[i], y = xy[i + 1];
			xy[i] = x * cos - y * sin;
			xy[i + 1] = x * sin + y * cos;
		}
		return xy;
	}

	/**
	 * The rectangle around the rotated block, relative to the block's unrotated top-left corner.
	 */
	private Rectangle2D rotatedBox(FontMetrics fm) {
		double[] xy = rotatedCorners(blockWidth(fm), blockHeight(fm));
		double minX = xy[0], maxX = xy[0], minY = xy[1], maxY = xy[1];
		for (int i = 2; i < xy.length; i += 2) {
			minX = Math.min(minX, xy[i]);
			maxX = Math.max(maxX, xy[i]);
			minY = Math.min(minY, xy[i + 1]);
			maxY = Math.max(maxY, xy[i + 1]);
		}
		return new Rectangle2D(minX, minY, maxX - minX, maxY - minY);
	}

	/**
	 * Bounds of the rotated text with its top-left corner at the rotation point (the origin when
	 * there is none).
	 */
	public Rectangle2D getPreferredBounds(FontMetrics fm) {
		Rectangle2D box = rotatedBox(fm);
		double x = rotationPoint == null ? 0 : rotationPoint.x;
		double y = rotationPoint == null ? 0 : rotationPoint.y;
		return new Rectangle2D(x, y, box.width, box.height);
	}

	/**
	 * The rotated text block itself, placed as in getPreferredBounds.
	 */
	public Area getFullArea(FontMetrics fm) {
		Rectangle2D box = rotatedBox(fm);
		double[] xy = rotatedCorners(blockWidth(fm), blockHeight(fm));
		double x = (rotationPoint == null ? 0 : rotationPoint.x) - box.x;
		double y = (rotationPoint == null ? 0 : rotationPoint.y) - box.y;
		Polygon2D polygon = new Polygon2D();
		for (int i = 0; i < xy.length; i += 2) {
			polygon.addPoint(xy[i] + x, xy[i + 1] + y);
		}
		polygon.close();
		return new Area(polygon);
	}

	public void getFullAreaBounds(FontMetrics fm, Rectangle2D target) {
		target.setFrame(getPreferredBounds(fm));
	}

	@Override
	public Dimension getMinimumSize(FontMetrics fm) {
		Rectangle2D box = rotatedBox(fm);
		return new Dimension((int) Math.ceil(box.width) + 2 * getMarginInPixels(fm, xMargin),
				(int) Math.ceil(box.height) + 2 * getMarginInPixels(fm, yMargin));
	}

	/**
	 * Size of the rotated text, placed inside parentBounds by the alignments (and the rotation
	 * point moved to it), or at the origin when parentBounds is null. Like TextPainter, the same
	 * rectangle is returned on every call.
	 */
	@Override
	public Rectangle2D findBounds(AbstractGraphics g, Rectangle2D parentBounds) {
		Rectangle2D box = rotatedBox(g.getFontMetrics());
		Rectangle2D bounds = getBounds();
		bounds.setFrame(0, 0, box.width, box.height);
		if (parentBounds != null) {
			place(bounds, parentBounds);
			if (rotationPoint != null) {
				rotationPoint.set(bounds.x, bounds.y);
			}
		}
		return bounds;
	}

	/**
	 * Moves r (its size kept) into area by the alignments; TOP/RIGHT and BOTTOM/LEFT are read as
	 * for TextPainter.
	 */
	private void place(Rectangle2D r, Rectangle2D area) {
		switch (hAlignment) {
		case TOP:
		case RIGHT:
			r.x = area.x + area.width - r.width;
			break;
		case CENTER:
			r.x = area.x + (area.width - r.width) / 2;
			break;
		default:
			r.x = area.x;
			break;
		}
		switch (vAlignment) {
		case BOTTOM:
		case LEFT:
			r.y = area.y + area.height - r.height;
			break;
		case CENTER:
			r.y = area.y + (area.height - r.height) / 2;
			break;
		default:
			r.y = area.y;
			break;
		}
	}

	/**
	 * Paints the rotated text inside bounds (less the margins), placed by the alignments. Lines are
	 * aligned to each other by the horizontal alignment before the block is turned.
	 */
	@Override
	public void paint(AbstractGraphics g, Rectangle2D bounds) {
		if (text == null || text.length == 0) {
			return;
		}
		FontMetrics fm = g.getFontMetrics();
		double xm = getMarginInPixels(fm, xMargin);
		double ym = getMarginInPixels(fm, yMargin);
		Rectangle2D box = rotatedBox(fm);
		Rectangle2D target = new Rectangle2D(0, 0, box.width, box.height);
		place(target, new Rectangle2D(bounds.x + xm, bounds.y + ym, bounds.width - 2 * xm, bounds.height - 2 * ym));

		double w = blockWidth(fm);
		AbstractGraphics rg = g.create();
		// The unrotated block's top-left corner goes where the rotated box lands on target.
		rg.translate(target.x - box.x, target.y - box.y);
		rg.rotate(rotationAngle);
		for (int i = 0; i < text.length; i++) {
			String line = text[i];
			if (line == null || line.length() == 0) {
				continue;
			}
			double x = 0;
			int lineWidth = fm.stringWidth(line);
			switch (hAlignment) {
			case TOP:
			case RIGHT:
				x = w - lineWidth;
				break;
			case CENTER:
				x = (w - lineWidth) / 2;
				break;
			default:
				break;
			}
			rg.drawString(line, x, (double) fm.getHeight() * i + fm.getAscent());
		}
		rg.dispose();
	}
}
