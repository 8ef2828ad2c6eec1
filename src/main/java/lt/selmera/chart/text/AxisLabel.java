/*
 * Holds one axis label's text, font, box and painter, plus an optional wrapped text and box that
 * getText and getBounds return instead once wrap has run. wrap breaks the text at spaces until the
 * painter's measured width fits, then recenters the wrapped box; move and the moveTo methods shift
 * both boxes and the painter's rotation point together and clear the cached area.
 */
package lt.selmera.chart.text;

import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.android.stubs.lt.monarch.math.geom.Area;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class AxisLabel implements AbstractAxisLabel {

	private static final long serialVersionUID = -2624933224418009720L;
	protected FontMetrics fm;
	protected Rectangle2D bounds;
	protected Rectangle2D wrappedBounds;
	protected Area area;
	private Rectangle2D tempAreaBounds;
	private RotatedLabelPainter painter;
	protected Orientation axisOrientation;
	protected boolean keyLabel;
	private int level;
	private Font font;
	private String text, wrappedText;
	private int index;

	public AxisLabel(int aLevel, Rectangle2D aBounds, Font aFont, String aText, RotatedLabelPainter aPainter, FontMetrics aMetrics, Orientation aAxisOrientation, int aIndex, boolean isKeyLabel) {
		text = aText;
		font = aFont;
		index = aIndex;
		painter = aPainter;
		bounds = aBounds;
		level = aLevel;
		fm = aMetrics;
		axisOrientation = aAxisOrientation;
		keyLabel = isKeyLabel;
	}

	public String getText() {
		return wrappedText == null ? text : wrappedText;
	}

	protected void drawText(AbstractGraphics g2d, Rectangle2D aBounds, AbstractTextPainter aPainter) {
		g2d.setFont(font);
		String str = getText();
		aPainter.setText(str);
		aPainter.paint(g2d, aBounds);
	}

	public String toString() {
		Rectangle2D bounds = getBounds();
		return text + " [x=" + bounds.x + ",y=" + bounds.y + ",width=" + bounds.width + ",height=" + bounds.height + "]\n";
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Turns only the last space into a line break, so "a b c" becomes "a b\nc" and a second call
	 * gives "a\nb\nc"; text with no space yields null.
	 */
	private String wrapOnce(String aText) {
		int lastSpaceIndex = aText.lastIndexOf(' ');
		if(lastSpaceIndex == -1)
			return null;
		int len = aText.length();
		StringBuilder sb = new StringBuilder(len + 1);
		sb.append(aText, 0, lastSpaceIndex);
		sb.append("\n");
		sb.append(aText, lastSpaceIndex + 1, len);
		return sb.toString();
	}

	public void wrap(double aWidth) {
		double w = bounds.width;
		// Does nothing when the label already fits; otherwise wrapping restarts from the unwrapped
		// text.
		if(w > aWidth) {
			wrappedText = text;
			// Each pass breaks one more space and remeasures through the painter, whose text is
			// changed in place; the loop also ends when no space is left, so the result can still
			// be wider than aWidth.
			while(w > aWidth) {
				String str = wrapOnce(wrappedText);
				if(str == null)
					break;
				wrappedText = str;
				painter.setText(str);
				w = painter.getPreferredBounds(fm).width;
			}
			wrappedBounds = painter.getPreferredBounds(fm);
			// Centers the wrapped box on the original: widths 100 and 60 give dx 20.
			double dx = (bounds.width - wrappedBounds.width) / 2;
			wrappedBounds.x += dx;
			Point2D p = painter.getRotationPoint();
			if(p != null)
				p.x += dx;
			// The shape has changed, so both cached area values are dropped and rebuilt on the
			// next request.
			area = null;
			tempAreaBounds = null;
		}
	}

	public Rectangle2D getBounds() {
		return wrappedBounds == null ? bounds : wrappedBounds;
	}

	public void move(double aDX, double aDY) {
		// Shifts the original box even when a wrapped box exists, so both boxes stay aligned.
		bounds.y += aDY;
		bounds.x += aDX;

		// The rotation point is changed in place on the shared painter object.
		Point2D p = painter.getRotationPoint();
		if(p != null) {
			p.x += aDX;
			p.y += aDY;
		}
		if(wrappedBounds != null) {
			wrappedBounds.y += aDY;
			wrappedBounds.x += aDX;
		}
		area = null;
		tempAreaBounds = null;
	}

	public void paint(AbstractGraphics g2d) {
		Rectangle2D r = getBounds();
		drawText(g2d, r, painter);
	}

	public int level() {
		return level;
	}

	public double position() {
		Rectangle2D bounds = getBounds();
		switch(axisOrientation) {

		case VERTICAL:
			return bounds.y + bounds.height / 2;
		case HORIZONTAL:
			return bounds.x + bounds.width / 2;
		}
		// Any orientation other than the two handled cases gives 0 here and in the methods below.
		return 0;
	}

	public double startPos() {
		Rectangle2D bounds = getBounds();
		switch(axisOrientation) {

		case VERTICAL:
			// For a vertical axis the start is y + height and the end is y, so the start has the
			// larger coordinate; a horizontal axis starts at x.
			return bounds.y + bounds.height;
		case HORIZONTAL:
			return bounds.x;
		}
		return 0;
	}

	public double startPosOtherAxis() {
		Rectangle2D bounds = getBounds();
		switch(axisOrientation) {

		case VERTICAL:
			return bounds.x;
		case HORIZONTAL:
			return bounds.y + bounds.height;
		}
		return 0;
	}

	public double endPos() {
		Rectangle2D bounds = getBounds();
		switch(axisOrientation) {

		case VERTICAL:
			return bounds.y;
		case HORIZONTAL:
			return bounds.x + bounds.width;
		}
		return 0;
	}

	public double endPosOtherAxis() {
		Rectangle2D bounds = getBounds();
		switch(axisOrientation) {

		case VERTICAL:
			return bounds.x + bounds.width;
		case HORIZONTAL:
			return bounds.y;
		}
		return 0;
	}

	public void moveToY(double aY) {
		// Moves by the offset from the current box, which is the wrapped one if present, so that
		// box lands at aY and the original moves by the same amount.
		move(0,  aY - getBounds().y);
	}

	public void moveToX(double aX) {
		move(aX - getBounds().x, 0);
	}

	public Area getLabelArea() {
		// Built lazily and cached until move or wrap clears it; it stays null without a painter.
		if(area == null && painter != null)
			area = painter.getFullArea(fm);
		return area;
	}

	public Rectangle2D getLabelAreaBounds(Rectangle2D aTarget) {
		if(tempAreaBounds == null) {
			tempAreaBounds = new Rectangle2D();
			if(painter != null)
				painter.getFullAreaBounds(fm, tempAreaBounds);
			else
				tempAreaBounds.setFrame(0, 0, 0, 0);
		}
		// Copies the cached bounds into the caller's rectangle and returns it, so the cache itself
		// is never handed out.
		aTarget.setFrame(tempAreaBounds);
		return aTarget;
	}

	public boolean isKeyLabel() {
		return keyLabel;
	}

	public RotatedLabelPainter getPainter() {
		return painter;
	}

	public Orientation getAxisOrientation() {
		return axisOrientation;
	}
}
