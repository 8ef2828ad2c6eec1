package lt.selmera.chart.chart2D.series;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import lt.selmera.chart.AbstractBarSeries;
import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.chart2D.IndexedClipList;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Draws the bars of a bar series. draw takes the series' model, mappers, style and its place among
 * the series drawn side by side into the fields below, which the subclass' layout methods read. The
 * series style's "orientation" and "primitive" objects, when set, replace this strategy's own
 * orientation and shape. The mapped extents of the bars laid out in the last draw are kept per
 * column (KEY and VALUE).
 */
public abstract class AbstractBarStrategy implements Serializable {

	private static final long serialVersionUID = 3113745926391712408L;

	protected ArrayDataModel model;
	protected MetaDataModel metaModel;
	protected Style style;
	protected PlaneMapper mapper;
	protected AxisMapper xMapper;
	protected AxisMapper yMapper;
	protected Shape2D shape;
	protected Orientation orientation = Orientation.VERTICAL;
	protected ColorMapper colorMapper;
	protected Object baseValue;
	protected int seriesCount = 1;
	protected int seriesIndex;
	protected double barSpacing;
	protected double seriesSpacing;
	protected double barWidth;
	protected double zoomMultiplier = 1;
	/**
	 * When set, bars outside the visible axis range are not laid out at all, so they do not count
	 * toward the min and max values either.
	 */
	protected boolean avoidLayoutingInvisible;
	protected final Map<DataColumnType, MinMaxValues> minMaxValues = new EnumMap<DataColumnType, MinMaxValues>(
			DataColumnType.class);

	public AbstractBarStrategy() {
		shape = getDefaultShape();
	}

	public abstract Shape2D getDefaultShape();

	public Map<DataColumnType, MinMaxValues> getMinMaxValues() {
		return minMaxValues;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void draw(AbstractGraphics g, Projector pr, PlaneMapper dm, HotSpotMap map, boolean drawNullValue, Style style,
			int seriesCount, int seriesIndex, Object baseValue, float barSpacing, float seriesSpacing,
			AbstractBarSeries series, IndexedClipList clipList, ColorMapper colorMapper) {
		this.model = series.getDataModel().castToArray();
		this.metaModel = series instanceof AbstractChartSeries ? ((AbstractChartSeries<?, ?>) series).getMetaDataModel() : null;
		this.style = style;
		this.mapper = dm;
		this.xMapper = series.getXMapper();
		this.yMapper = series.getYMapper();
		Object o = style.getObject("orientation");
		if (o instanceof Orientation) {
			orientation = (Orientation) o;
		}
		Object primitive = style.getObject("primitive");
		if (primitive instanceof Shape2D) {
			shape = (Shape2D) primitive;
		}
		this.seriesCount = Math.max(1, seriesCount);
		this.seriesIndex = seriesIndex;
		this.baseValue = baseValue;
		this.barSpacing = barSpacing;
		this.seriesSpacing = seriesSpacing;
		this.colorMapper = colorMapper;
		minMaxValues.clear();
		minMaxValues.put(DataColumnType.KEY, new MinMaxValues());
		minMaxValues.put(DataColumnType.VALUE, new MinMaxValues());
	}

	public abstract void drawPrimitive(AbstractGraphics g, int i, Projector pr, HotSpotMap map, boolean drawNullValue,
			Object baseValue, AbstractBarSeries series);

	/**
	 * Lays out bar i into shape and returns its bounds, or null when it is not drawn.
	 */
	protected abstract Rectangle2D getBarBoundaries(int i, Object baseValue);

	public abstract double getBarPosition(int index);

	public abstract double getBarTop(int index);

	public abstract double getBarBottom(int index, Object baseValue);

	/**
	 * Default width of one bar, in mapped units.
	 */
	protected abstract double getBarWidth();
}
