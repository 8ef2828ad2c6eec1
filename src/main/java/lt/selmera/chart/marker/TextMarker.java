/*
 * Draws a text label at a data position given in axis values. draw maps the x and y values through
 * the axis mappers, then through the plane mapper and a projector derived from the chart's. It
 * then aligns the text box around the resulting point and fills an optional background. Finally it
 * paints the text clipped to the projection area and registers the box in the chart objects map.
 * The text is held by a TextPainter, which setText replaces.
 */
package lt.selmera.chart.marker;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.Axis;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.MarkerTextPaintTags;
import lt.selmera.chart.text.AbstractTextPainter;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.text.TextPainter;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

public class TextMarker extends AbstractChartObject<MarkerTextPaintTags> {
	private static final long serialVersionUID = 328940003662622918L;
	/**
	 * Axis values passed to the x and y mappers; a null value places the text at mapped value 0.
	 */
	protected Object xPos, yPos;
	protected Alignment xAlignment = Alignment.CENTER,
			yAlignment = Alignment.CENTER;
	protected TextStyle<MarkerTextPaintTags> textStyle = style.getTextStyle();
	protected final PlaneMapper mapper;
	protected final AxisMapper xMapper, yMapper;
	protected AbstractTextPainter textPainter;

	/**
	 * Scratch objects created on the first draw and reused on later ones.
	 */
	private Rectangle2D mapRect, tempRect;
	private Point2D tempPoint;

	public TextMarker(final String text, final PlaneMapper mapper,
			final AxisMapper xMapper, final AxisMapper yMapper) {
		super();
		style.setTag("textMarker");
		this.mapper = mapper;
		this.xMapper = xMapper;
		this.yMapper = yMapper;
		textPainter = new TextPainter(text);
	}

	public TextMarker(final String text, final Axis horizontalAxis,
			final Axis verticalAxis) {
		// A null axis gives a null mapper for that direction.
		this(text, new PlaneMapper2D(), horizontalAxis == null ? null
				: horizontalAxis.getMapper(), verticalAxis == null ? null
				: verticalAxis.getMapper());
	}

	public void setText(final String text) {
		textPainter = new TextPainter(text);
	}

	public void setPosition(final Object x, final Object y) {
		xPos = x;
		yPos = y;
	}

	public void setAlignment(final Alignment aX, final Alignment aY) {
		xAlignment = aX;
		yAlignment = aY;
	}

	public Alignment getHAlignment() {
		return xAlignment;
	}

	public Alignment getVAlignment() {
		return yAlignment;
	}

	public Projector getProjector() {
		// Works on a clone, so the chart's own projector keeps its area.
		final Projector p = (Projector) getChart().projector().clone();

		if (yMapper != null) {
			final Rectangle2D area = p.getProjectionAreaReference();
			// The area shrinks to the vertical slice given by the y mapper's projection range.
			// With area y 0, height 100 and range 0.5 to 1.0, y stays 0 and height becomes 50, the
			// top half.
			area.y = area.y + area.height
					- area.height
					* yMapper.getProjectionRange().getMaximum().doubleValue();
			area.height *= yMapper.getProjectionRange().getMaximum()
					.doubleValue()
					- yMapper.getProjectionRange().getMinimum().doubleValue();

			p.setProjectionArea(area);
		}

		return p;
	}

	public void draw(final AbstractGraphics g) {
		if (getChart().isDraftMode()) {
			return;
		}

		final ChartObjectsMap map = getChart().container().getChartObjectsMap();

		Graphics2DFallback.strategy.setHints(g, paintStyle.getRenderingHints());
		Graphics2DFallback.strategy.setComposite(g, paintStyle.getComposite());
		g.setFont(textStyle.getFont());
		final double xV = xPos != null ? xMapper.map(xPos) : 0;
		final double yV = yPos != null ? yMapper.map(yPos) : 0;

		final Projector proj = getProjector();
		// The previous clip is saved and restored at the end, so later drawing is not limited to
		// this marker's projection area.
		final Rectangle2D old = g.getClipBounds();

		if(tempRect == null){
			tempRect = new Rectangle2D();
		}
		tempRect.setFrame(proj.getProjectionAreaReference());
		g.setClip(tempRect);

		if(tempPoint == null){
			tempPoint = new Point2D();
		}
		
		mapper.map(xV, yV, tempPoint);
		proj.project(tempPoint, tempPoint);

		double x = tempPoint.x;
		double y = tempPoint.y;

		final Dimension dimension = textPainter.getMinimumSize(g);
		final double width = dimension.getWidth();
		final double height = dimension.getHeight();

		// Alignment names where the text lies relative to the point. LEFT makes the box end at the
		// point, so the text is right-aligned inside it, while RIGHT makes the box start there.
		if (xAlignment == Alignment.LEFT) {
			x -= width;
			textPainter.setHorizontalAlignment(Alignment.RIGHT);
		} else if (xAlignment == Alignment.CENTER) {
			x -= width / 2;
			textPainter.setHorizontalAlignment(Alignment.CENTER);
		} else { // Alignment.RIGHT
			textPainter.setHorizontalAlignment(Alignment.LEFT);
		}

		// TOP puts the whole box above the point, and CENTER centres it vertically on the point.
		if (yAlignment == Alignment.TOP) {
			y -= height;
			textPainter.setVerticalAlignment(Alignment.BOTTOM);
		} else if (yAlignment == Alignment.CENTER) {
			y -= height / 2;
			textPainter.setVerticalAlignment(Alignment.CENTER);
		} else { // Alignment.BOTTOM
			textPainter.setVerticalAlignment(Alignment.TOP);
		}

		if(mapRect == null){
			mapRect = new Rectangle2D(x, y, width, height);
		}
		mapRect.setFrame(x, y, width, height);
		if (paintStyle.getBackground() != null) {
			g.setColor(paintStyle.getBackground());
			g.fill(mapRect);
		}
		g.setColor(textStyle.getColor());
		textPainter.paint(g, mapRect);
		
		map.mapChartObject(this, MarkerTextPaintTags.DEFAULT, mapRect);

		g.setClip(old);
	}

	public int getSortPosition() {
		return 4;
	}

	public TextStyle<MarkerTextPaintTags> getTextStyle() {
		return this.textStyle;
	}

	@SuppressWarnings("unchecked")
	public AbstractStyle getStyle(final StyleType type) {
		// TEXT requests get this marker's own text style; all other types go to the inherited
		// style lookup.
		if (type == StyleType.TEXT) {
			return textStyle;
		} else {
			return super.getStyle(type);
		}
	}
}
