package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.AbstractStyles;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.enums.Shapes;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * <code>BubbleSeries</code> draws each data point as a bubble whose size
 * follows the point's extent value. The bubble shape can be changed.
 */
public class BubbleSeries extends MarkerDecorableSeries<SeriesPaintTags, Projector2D> {

	private static final long serialVersionUID = -1689685888564785629L;

	protected GeneralPoint tempPoint = new Point2D(0, 0);
	protected Point2D planePoint = new Point2D(0, 0);
	private BubbleRange bRadiusRange;
	private MinMaxValues minMaxKey;
	private MinMaxValues minMaxValue;

	protected ArrayDataModel model;
	protected PlaneMapper mapper;

	/**
	 * Constructors <code>BubbleSeries</code> using data model, metadata model,
	 * projection mappers and axis mappers.
	 * 
	 * @param dataModel
	 *            <code>BubbleSeries</code> data model
	 * @param metaModel
	 *            <code>BubbleSeries</code> metadata model, which can be
	 *            <code>null</code>
	 * @param mapper
	 *            <code>PlaneMapper</code> with corresponding data model &
	 *            projection
	 * @param xMapper
	 *            <code>AxisMapper</code> for X axis (must not be
	 *            <code>null</code>)
	 * @param yMapper
	 *            <code>AxisMapper</code> for Y axis (must not be
	 *            <code>null</code>)
	 */
	public BubbleSeries(ArrayDataModel dataModel, MetaDataModel metaModel, PlaneMapper mapper, AxisMapper xMapper,
			AxisMapper yMapper) {
		super(dataModel, metaModel, xMapper, yMapper);

		// drawShape reads the shape under the "primitive" key and casts it to Shape2D, so
		// setPrimitive must store a Shape2D.
		style.setTag("bubble");
		style.setObject("primitive", Shapes.ELLIPSE_SHAPE.getShape());
		bRadiusRange = new BubbleRange();
		minMaxKey = new MinMaxValues();
		minMaxValue = new MinMaxValues();

		model = dataModel;
		this.mapper = mapper;
		// Defaults the fill to the series colour when no background is set.
		if (paintStyle.getBackground() == null) {
			paintStyle.setBackground(getSeriesColor());
		}
		// The range starts at 0..0, so it always includes 0. For example, extents 5..20 give range
		// 0..20. Every extent here must be a non-null Number.
		for (int i = 0; i < (model.getPointCount()); i++) {
			double r = ((Number) model.getValueAt(DataColumnType.EXTENT, i)).doubleValue();
			if (r > bRadiusRange.max) {
				bRadiusRange.setMax(r);
			}
			if (r < bRadiusRange.min) {
				bRadiusRange.setMin(r);
			}
		}
		initMinMaxValues();

	}

	public BubbleSeries(ArrayDataModel dataModel, PlaneMapper mapper, AxisMapper xMapper, AxisMapper yMapper) {
		this(dataModel, null, mapper, xMapper, yMapper);
	}

	public BubbleSeries(ArrayDataModel dataModel, AxisMapper xMapper, AxisMapper yMapper) {
		this(dataModel, null, new PlaneMapper2D(), xMapper, yMapper);
	}

	private void initMinMaxValues() {
		minMaxKey.resetMinMax();
		minMaxValue.resetMinMax();

		minMaxValues.put(DataColumnType.KEY, minMaxKey);
		minMaxValues.put(DataColumnType.VALUE, minMaxValue);
	}

	/**
	 * Calculates bubble radius based on the projector and scaling factor.
	 * 
	 * @param w
	 *            <code>Double</code> scaling factor value
	 * @param projector
	 *            projector
	 * @return <code>double</code> bubble radius
	 */
	public double getBubbleRadius(double w, Projector projector) {
		// Maps the extent linearly from the bubble range onto [short side / 32, short side / 8],
		// with floors of 2 and 4 pixels. For example, a 320x640 area gives 10..40; with range
		// 0..20, an extent of 5 gives 5/20 * 30 + 10 = 17.5.
		final Rectangle2D pArea = projector.getProjectionAreaReference();
		double targetLowestRadius = Math.min(Math.abs(pArea.width), Math.abs(pArea.height)) / 32d;
		double targetHighestRadius = Math.min(Math.abs(pArea.width), Math.abs(pArea.height)) / 8d;
		targetLowestRadius = Math.max(targetLowestRadius, 2);
		targetHighestRadius = Math.max(targetHighestRadius, 4);
		w = ((w - bRadiusRange.min()) / (bRadiusRange.range())) * (targetHighestRadius - targetLowestRadius)
				+ targetLowestRadius;
		return w;
	}

	/**
	 * Normalizes bubble radius based on the projector and scaling factor.
	 * 
	 * @param w
	 *            <code>Double</code> scaling factor value
	 * @param projector
	 *            projector
	 * @return <code>Point2D</code> normalised point
	 */
	private Point2D normalizeBubbleRadius(double w, Projector projector) {
		// Expresses the pixel radius as a fraction of the area's width and height, so it can be
		// compared with mapped coordinates.
		final Rectangle2D pArea = projector.getProjectionAreaReference();
		double nw = Math.abs(pArea.width);
		double nh = Math.abs(pArea.height);
		Point2D np = new Point2D();
		np.x = w / nw;
		np.y = w / nh;
		return np;
	}

	public BubbleSeries(ArrayDataModel dataModel, MetaDataModel metaModel, AxisMapper xMapper, AxisMapper yMapper) {
		this(dataModel, metaModel, new PlaneMapper2D(), xMapper, yMapper);
	}

	/**
	 * Draws bubble shape within the concrete projector.
	 * 
	 * @param screenGraphics
	 *            <code>AbstractGraphics</code> graphics used to paint drawn
	 *            shape
	 * @param projector
	 *            <code>Projector</code> which will be used to project shape
	 *            into 2D
	 * @param hotSpotMap
	 *            <code>HotSpotMap</code> the drawn shape is mapped to
	 * @param mode
	 *            <code>PaintMode</code>
	 * @param i
	 *            series index to be drawn
	 */
	private void drawShape(AbstractGraphics screenGraphics, Projector2D projector, HotSpotMap hotSpotMap,
			PaintMode mode, int i) {
		Object o1 = model.getValueAt(DataColumnType.KEY, i);
		Object o2 = model.getValueAt(DataColumnType.VALUE, i);
		Object o3 = model.getValueAt(DataColumnType.EXTENT, i);
		// Points with any null cell are skipped entirely.
		if (o1 == null || o2 == null || o3 == null)
			return;
		double x = xMapper.map(o1);
		double y = yMapper.map(o2);
		double w = ((Number) o3).doubleValue();
		w = getBubbleRadius(w, projector);
		// Bubbles under 1 pixel, or without a finite radius, are neither drawn nor mapped as hot spots.
		if (w < 1 || Double.isNaN(w) || Double.isInfinite(w))
			return;
		// normalize bubble radius
		final Point2D nr = normalizeBubbleRadius(w, projector);

		// The mapped key and value are tracked before culling, so off-screen bubbles still count
		// towards min and max.
		minMaxValues.get(DataColumnType.KEY).setMinMax(x);
		minMaxValues.get(DataColumnType.KEY).setMinMax(x);
		minMaxValues.get(DataColumnType.VALUE).setMinMax(y);
		minMaxValues.get(DataColumnType.VALUE).setMinMax(y);
		// Culls bubbles that lie wholly outside the 0..1 mapped range on either axis.
		if ((nr.y + y) < 0 || (y - nr.y) > 1 || (nr.x + x) < 0 || (x - nr.x) > 1)
			return;

		Point2D location = projectPoint(projector, tempPoint, planePoint, x, y);

		Shape2D style = (Shape2D) this.style.getObject("primitive");
		// Bounds are centred on the projected point with side 2w.
		style.setBounds(location.x - w, location.y - w, 2 * w, 2 * w);
		// setting properties from metadata model
		final AbstractStyles metaProps = (AbstractStyles) SeriesHelper.getMetaData(metaModel, model,
				DataColumnType.STYLE, i);

		// The colour mapper writes into the shared paint style, so the background is restored
		// after painting. Otherwise the next point would start from this one's colour.
		final Color previousPaint = paintStyle.getBackground();

		Style styles = this.style;
		PaintMode paintMode = mode;
		// Metadata styling replaces the whole style and paint mode; the colour mapper applies only
		// when there is no metadata.
		if (metaProps != null) {
			styles = metaProps.getStyle();
			paintMode = styles.getPaintStyle().getPaintMode();
		} else if (colorMapper != null) {
			switch (colorMapper.getValueType()) {
			case KEY:
				paintStyle.setBackground(colorMapper.getColor(o1));
				break;
			case VALUE:
				paintStyle.setBackground(colorMapper.getColor(o2));
				break;
			case EXTENT:
				paintStyle.setBackground(colorMapper.getColor(o3));
				break;
			default:
				paintStyle.setBackground(colorMapper.getColor(o3));
				break;
			}
		}

		ChartObjectsMap chartObjectsMap = getChart().container().getChartObjectsMap();
		Primitive guiPoly = style.getShape();
		chartObjectsMap.mapChartObject(this, SeriesPaintTags.DEFAULT, guiPoly);
		if (paintStyle.isFocused(i)) {
			chartObjectsMap.mapChartObject(this, SeriesPaintTags.FOCUS, guiPoly);
		}

		// Bubbles under 2 pixels are filled only, without an outline.
		if (w < 2) {
			ShapePainter.paintFill(screenGraphics, SeriesPaintTags.DEFAULT, paintMode, guiPoly, styles, i);
		} else {
			ShapePainter.paint(screenGraphics, SeriesPaintTags.DEFAULT, paintMode, guiPoly, styles, i);
		}

		paintStyle.setBackground(previousPaint);
		// A NullHotSpotMap gets no entity, which avoids allocating one per point.
		if (!(hotSpotMap instanceof NullHotSpotMap)) {
			hotSpotMap.mapEntity(new IndexedChartElementEntity(this, metaModel, model, i), guiPoly);
		}
	}

	@Override
	public void draw(AbstractGraphics screenGraphics) {
		super.draw(screenGraphics);
		// Update mapped values
		HotSpotMap hotSpotMap = getChart().container().getHotSpotMap();
		Projector2D projector = getProjector();
		PaintMode mode = getPaintMode();

		for (int i = 0; i < (model.getPointCount()); i++) {

			drawShape(screenGraphics, projector, hotSpotMap, mode, i);
		}
	}

	/**
	 * The mapper places (x, y) on the plane and the projector writes pixels, reusing the supplied
	 * point objects.
	 */
	protected Point2D projectPoint(Projector projector, GeneralPoint tempPoint, Point2D planePoint, double x, double y) {
		tempPoint = mapper.map(x, y, tempPoint);
		return (Point2D) projector.project(tempPoint, planePoint);
	}

	/**
	 * Sets range of scale factor.
	 * 
	 * @param min
	 *            <code>Double</code> defining minimal scaling factor value
	 * @param max
	 *            <code>Double</code> defining maximal scaling factor value
	 */
	public void setBubblesRadiusRange(double min, double max) {
		// Reversed arguments are swapped, so min never exceeds max.
		if (min <= max) {
			bRadiusRange.setRange(min, max);
		} else {
			bRadiusRange.setRange(max, min);
		}
	}

	/**
	 * Sets series shape, which can be of several concrete implemented shape
	 * types.
	 * 
	 * @param shape
	 *            <code>Shapes</code> selected shape as enumerator
	 */
	public void setPrimitive(Shapes shape) {
		style.setObject("primitive", shape.getShape());
	}

	/**
	 * Uses the max tracked during drawing when one exists; otherwise defers to the superclass.
	 */
	@Override
	public Object getMaxValue(DataColumnType type) {
		Object v = null;
		MinMaxValues minMax = minMaxValues.get(type);
		if (minMaxValues.get(type) != null && minMaxValues.get(type).getMax() != null) {
			v = minMaxValues.get(type).getMax();
		} else
			return super.getMaxValue(type);
		if (v != null) {
			double x = ((Number) v).doubleValue();
			if (minMax != null && minMax.getMax() != null) {
				x = Math.max(x, ((Number) minMax.getMax()).doubleValue());
			}
			return mapMinMaxValue(type, x);
		} else {
			return mapMinMaxValue(type, v);
		}
	}

	/**
	 * Uses the min tracked during drawing when one exists; otherwise defers to the superclass.
	 */
	@Override
	public Object getMinValue(DataColumnType type) {
		Object v = null;
		MinMaxValues minMax = minMaxValues.get(type);
		if (minMaxValues.get(type) != null && minMaxValues.get(type).getMin() != null) {
			v = minMaxValues.get(type).getMin();
		} else
			return super.getMinValue(type);
		if (v != null) {
			double x = ((Number) v).doubleValue();
			if (minMax != null && minMax.getMin() != null) {
				x = Math.min(x, ((Number) minMax.getMin()).doubleValue());
			}
			return mapMinMaxValue(type, x);
		} else {
			return mapMinMaxValue(type, v);
		}
	}

	/**
	 * The extent range used to scale radii; range() is max - min and is zero when both are equal.
	 */
	private static class BubbleRange implements Serializable {

		private static final long serialVersionUID = 7774836672833019819L;

		private double min;

		private double max;

		public BubbleRange() {
			min = 0;
			max = 0;
		}

		public BubbleRange(double min, double max) {
			if (min <= max) {
				setRange(min, max);
			} else {
				setRange(max, min);
			}
		}

		public void setRange(double min, double max) {
			this.min = min;
			this.max = max;
		}

		public void setMin(double min) {
			this.min = min;
		}

		public double min() {
			return min;
		}

		public void setMax(double max) {
			this.max = max;
		}

		public double max() {
			return max;
		}

		public double range() {
			return max - min;
		}
	}
}
