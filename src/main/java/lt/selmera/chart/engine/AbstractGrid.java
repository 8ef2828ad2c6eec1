/*
 * Provides the base for grids drawn on a plot. A grid keeps one mapper for the plane and one for
 * each axis, plus a depth per axis that starts at 1. The draw method here only clips the graphics
 * to the projection area that getProjector narrows to the axes' projection ranges. Drawing the
 * grid itself is left to drawGrid in subclasses. The paint mode is kept as a property of the style
 * rather than as a field.
 */
package lt.selmera.chart.engine;

import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.GridPaintTags;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Rectangle2D;

/**
 * This is a chart object that is responsible for displaying grid on a plot.
 */
public abstract class AbstractGrid extends AbstractChartObject<GridPaintTags> {

	private static final long serialVersionUID = -1198230833930045088L;

	protected final PlaneMapper mapper;
	protected final AxisMapper xMapper;
	protected final AxisMapper yMapper;

	/**
	 * This rectangle is created lazily and reused on each draw call.
	 */
	private Rectangle2D tempRect;

	protected int xDepth;
	protected int yDepth;

	public AbstractGrid(PlaneMapper _mapper, AxisMapper xMapper, AxisMapper yMapper) {
		super();
		style.setTag("grid");
		xDepth = 1;
		yDepth = 1;
		this.mapper = _mapper;
		this.xMapper = xMapper;
		this.yMapper = yMapper;
	}

	public void draw(AbstractGraphics g) {
		Projector proj = getProjector();
		if (proj != null) {
			if (tempRect == null) {
				tempRect = new Rectangle2D();
			}
			tempRect.setFrame(proj.getProjectionAreaReference());
			g.setClip(tempRect);
		}
	}

	public void setXGridDepth(int depth) {
		xDepth = depth;
	}

	public void setYGridDepth(int depth) {
		yDepth = depth;
	}

	protected abstract void drawGrid(AxisMapper mapper, int _depth, boolean positive, AbstractGraphics g, Projector projector, GeneralPoint origin);

	public Projector getProjector() {
		// Needs an attached chart. The chart's projector is cloned, and the clone's projection
		// area is narrowed and set back on the clone.
		Projector projector = (Projector) getChart().projector().clone();
		Rectangle2D projectionArea = projector.getProjectionAreaReference();
		if (yMapper != null) {
			// The y position is computed before height is overwritten, because it uses the old
			// height. For example, y=0, height=400 and a range of [0.25, 0.75] give
			// y=round(400-300)=100 and height=round(400*0.5)=200.
			projectionArea.y = Math.round(projectionArea.y + projectionArea.height - projectionArea.height * yMapper.getProjectionRange().getMaximum().doubleValue());
			projectionArea.height = Math.round(projectionArea.height
					* (yMapper.getProjectionRange().getMaximum().doubleValue() - yMapper.getProjectionRange().getMinimum().doubleValue()));
		}
		if (xMapper != null) {
			// With x=0, width=600 and a range of [0, 0.5], this gives x=round(600-300)=300 and
			// width=round(600*0.5)=300.
			projectionArea.x = Math.round(projectionArea.x + projectionArea.width - projectionArea.width * xMapper.getProjectionRange().getMaximum().doubleValue());
			projectionArea.width = Math.round(projectionArea.width
					* (xMapper.getProjectionRange().getMaximum().doubleValue() - xMapper.getProjectionRange().getMinimum().doubleValue()));
		}
		projector.setProjectionArea(projectionArea);
		return projector;
	}

	public AxisMapper getYMapper() {
		return yMapper;
	}

	public AxisMapper getXMapper() {
		return xMapper;
	}

	public int getYDepth() {
		return yDepth;
	}

	public int getXDepth() {
		return xDepth;
	}

	public final void setPaintMode(PaintMode paintMode) {
		// The mode is stored on the style under the key "paintMode", which getPaintMode reads back
		// and casts.
		style.setProperty("paintMode", paintMode);
	}

	public final PaintMode getPaintMode() {
		return (PaintMode) style.getProperty("paintMode");
	}

	/**
	 * After the superclass copies the style, the depths are copied; the mappers are final and stay
	 * as they are.
	 */
	public void copy(AbstractGrid src) {
		super.copy(src);
		xDepth = src.xDepth;
		yDepth = src.yDepth;
	}

	@Override
	public int getSortPosition() {
		return GRID_SORT_POSITION;
	}
}
