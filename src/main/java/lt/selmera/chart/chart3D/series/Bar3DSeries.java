/*
 * A 3D bar series whose constructors build a style holding the bar primitive, vertical orientation
 * and drawing strategy. draw passes the data, mappers, spacings and layout slot to the strategy
 * object stored in that style. Bar width and depth each keep an explicit value that overrides
 * values set through the internal setters. Bar and series spacing live in static tables keyed by
 * axis mapper, so all series sharing a mapper share those settings. Min/max queries read the
 * strategy's trackers and convert the results back to data values with the matching axis mapper.
 */
package lt.selmera.chart.chart3D.series;

import java.util.Hashtable;

import lt.selmera.chart.AbstractBarSeries;
import lt.selmera.chart.chart2D.IndexedClipList;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.chart2D.series.SeriesHelper;
import lt.selmera.chart.chart3D.engine.Bar3DSymbol;
import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.LegendSymbol;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.legend.IndexedEntityLegendSymbolFactory;
import lt.selmera.chart.legend.symbols.LegendBarSymbol;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModelChangeEvent;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.Shapes;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.chart.util.StyleUtils;

public class Bar3DSeries extends MarkerDecorableSeries3D<SeriesPaintTags, Projector3D> implements AbstractBarSeries<Projector3D> {

	private static final long serialVersionUID = 6226789009693653878L;
	/**
	 * Entries are shared by every instance and stay until removeBarSpacing or removeSeriesSpacing
	 * drops them; Hashtable also rejects null keys.
	 */
	protected static final Hashtable<AxisMapper, Float> barSpacings = new Hashtable<AxisMapper, Float>();
	protected static final Hashtable<AxisMapper, Float> seriesSpacings = new Hashtable<AxisMapper, Float>();
	@Deprecated
	transient IndexedClipList clipList;
	/**
	 * Plane mapper passed to the strategy on every draw; dispose sets it to null.
	 */
	protected PlaneMapper mapper;
	/**
	 * A null value means no explicit depth has been set, so setBarDepthInternal may still change
	 * barDepth.
	 */
	protected Double barDepthOrg;
	protected double barDepth;
	protected double barWidth;
	protected Double barWidthOrg;
	/**
	 * Set by layout; by default the series is drawn as the only series, at index 0.
	 */
	protected int seriesCount = 1;
	protected int seriesIndex;
	private IndexedEntityLegendSymbolFactory symbolFactory;

	/**
	 * The background falls back to the series colour only when the style has none. The legend
	 * symbol is built last because LegendBarSymbol receives the style configured above.
	 */
	public Bar3DSeries(ArrayDataModel d, MetaDataModel m, AxisMapper x, AxisMapper y, AxisMapper z, PlaneMapper p) {
		super(d, m, x, y, z);
		style.setTag("bar3D");
		style.setObject("primitive", Shapes.BAR_SHAPE.getShape());
		style.setObject("orientation", Orientation.VERTICAL);
		style.setObject("strategy", Bar3DStrategies.BAR_STRATEGY.getStrategy());
		this.model = d;
		this.mapper = p;
		this.xMapper = x;
		this.yMapper = y;
		if (style.getBackground() == null)
			style.setBackground(getSeriesColor());
		initLegendSymbol();
	}

	public Bar3DSeries(ArrayDataModel d, AxisMapper x, AxisMapper y, AxisMapper z, PlaneMapper p) {
		this(d, new MetaDataModel(), x, y, z, p);
	}

	public Bar3DSeries(ArrayDataModel d, AxisMapper x, AxisMapper y, AxisMapper z) {
		// Unlike the overload without a plane mapper that takes no metadata, this one passes null
		// metadata rather than a new MetaDataModel.
		this(d, null, x, y, z, new PlaneMapper2D());
	}

	public Bar3DSeries(ArrayDataModel d, MetaDataModel m, AxisMapper x, AxisMapper y, AxisMapper z) {
		this(d, m, x, y, z, new PlaneMapper2D());
	}

	public LegendSymbol createLegendSymbol(int dataIndex) {
		return symbolFactory.createLegendSymbol(dataIndex);
	}

	protected void initLegendSymbol() {
		symbol = new LegendBarSymbol(new Bar3DSymbol(), style);
		// Each call derives a per-entity style and labels the symbol with the entity index. It
		// reads the current "primitive" at that moment, so a later setPrimitive affects symbols
		// created afterwards.
		symbolFactory = new IndexedEntityLegendSymbolFactory() {
			private static final long serialVersionUID = 6670384243007266917L;

			public LegendSymbol createLegendSymbol(int entityIndex) {
				Style style = SeriesHelper.getChartObjectStyle(metaModel, Bar3DSeries.this.model, Bar3DSeries.this.style, entityIndex);
				return new LegendBarSymbol(StyleUtils.getIntegerString(entityIndex), (Shape2D) Bar3DSeries.this.style.getObject("primitive"),
						style);
			}
		};
	}

	public void draw(AbstractGraphics g) {
		super.draw(g);
		HotSpotMap hotSpots = getChart().container().getHotSpotMap();
		// A fresh clip list is created on every draw.
		clipList = new IndexedClipList();
		final AxisMapper xMapper = this.xMapper;
		AbstractBar3DStrategy strategy = (AbstractBar3DStrategy) this.style.getObject("strategy");
		if (colorMapper != null) {
			// The colour mapper follows the axis of its value type: KEY uses the x mapper, VALUE
			// uses the y mapper, and any other type uses the z mapper.
			switch (colorMapper.getValueType()) {
			case KEY:
				colorMapper.setMapper(this.xMapper);
				break;
			case VALUE:
				colorMapper.setMapper(yMapper);
				break;
			default:
				colorMapper.setMapper(zMapper);
				break;
			}
		}
		// Spacings are looked up for the x mapper and fall back to 0.3 for bars and 0.2 for series
		// when none is registered.
		strategy.draw(g, getProjector(), mapper, hotSpots, showNullValues, style, seriesCount, seriesIndex, baseValue, getBarSpacing(xMapper),
		        getSeriesSpacing(xMapper), this, clipList, colorMapper);
	}

	public void layout(int maxSeries, int sereisIndex) {
		seriesCount = maxSeries;
		seriesIndex = sereisIndex;
	}

	public void dispose() {
		mapper = null;
		super.dispose();
	}

	public void invalidate() {
		super.invalidate();
	}

	protected void handleDataModelChangeEvent(DataModelChangeEvent e) {
	}

	public MarkerConstraints[] getMarkerConstraints() {
		return null;
	}

	/**
	 * Sets the bar width.
	 * 
	 * @param d
	 */
	public void setBarWidth(double d) {
		this.barWidth = d;
		this.barWidthOrg = d;
	}

	/**
	 * Has no effect once setBarWidth has been called; for example, setBarWidth(10) followed by
	 * setBarWidthInternal(4) leaves the width at 10.
	 */
	public void setBarWidthInternal(double d) {
		if (barWidthOrg == null)
			this.barWidth = d;
	}

	public double getBarWidth() {
		return barWidth;

	}

	public void setBarDepth(double d) {
		this.barDepth = d;
		this.barDepthOrg = d;
	}

	public void setBarDepthInternal(double d) {
		if (barDepthOrg == null)
			this.barDepth = d;
	}

	public double getBarDepth() {
		return barDepth;

	}

	public static void setBarSpacing(AxisMapper mapper, float spacing) {
		// Clamps into the range 0 to 1, so 1.5 is stored as 1 and -0.2 as 0.
		if (spacing > 1)
			spacing = 1;
		if (spacing < 0)
			spacing = 0;
		barSpacings.put(mapper, spacing);
	}

	public static float getBarSpacing(AxisMapper mapper) {
		Float spacing = barSpacings.get(mapper);
		return (spacing != null) ? spacing : 0.3F;
	}

	public static float getSeriesSpacing(AxisMapper mapper) {
		Float spacing = seriesSpacings.get(mapper);
		return (spacing != null) ? spacing : 0.2F;
	}

	public static void setSeriesSpacing(AxisMapper mapper, float spacing) {
		if (spacing > 1)
			spacing = 1;
		if (spacing < 0)
			spacing = 0;
		seriesSpacings.put(mapper, spacing);
	}

	public static void removeBarSpacing(AxisMapper key) {
		barSpacings.remove(key);
	}

	public static void removeSeriesSpacing(AxisMapper key) {
		seriesSpacings.remove(key);
	}

	public Orientation getOrientation() {
		return (Orientation) style.getProperty("orientation");
	}

	public void setOrientation(Orientation orientation) {
		style.setProperty("orientation", orientation);
	}

	/**
	 * Also replaces the primitive with the strategy's default shape, so call setPrimitive
	 * afterwards to keep a custom shape.
	 */
	public void setStrategy(Bar3DStrategies s) {
		style.setObject("strategy", s.getStrategy());
		style.setObject("primitive", s.getStrategy().getDefaultShape());
	}

	public AbstractBar3DStrategy<Projector3D> getStrategy() {
		return (AbstractBar3DStrategy<Projector3D>) style.getObject("strategy");
	}

	public void setPrimitive(Shapes primitive) {
		style.setObject("primitive", primitive.getShape());
	}

	/**
	 * Vertical bars are grouped along the x mapper; any other orientation groups them along the y
	 * mapper.
	 */
	public AxisMapper getGroupKey() {
		if (getOrientation() == Orientation.VERTICAL)
			return xMapper;
		return yMapper;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getMaxValue(DataColumnType valueType) {
		// Trackers hold mapped doubles, which are converted back through the axis mapper of the
		// requested type. The method returns null when the strategy has no tracker for that type
		// or the tracker has no maximum.
		MinMaxValues minMaxValues = getStrategy().getMinMaxValues().get(valueType);
		if (minMaxValues != null) {
			Object maxValue = minMaxValues.getMax();
			if (maxValue != null) {
				double value = ((Number) maxValue).doubleValue();
				switch (valueType) {
				case KEY:
					return xMapper.mapBack(value);
				case VALUE:
					return yMapper.mapBack(value);
				case EXTENT:
					return zMapper.mapBack(value);
				default:
					// Any other column type throws.
					throw new IllegalArgumentException("The value type must be KEY, VALUE or EXTENT.");
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getMinValue(DataColumnType valueType) {
		// Mirrors getMaxValue, using the tracked minimum instead.
		MinMaxValues minMaxValues = getStrategy().getMinMaxValues().get(valueType);
		if (minMaxValues != null) {
			Object minValue = minMaxValues.getMin();
			if (minValue != null) {
				double value = ((Number) minValue).doubleValue();
				switch (valueType) {
				case KEY:
					return xMapper.mapBack(value);
				case VALUE:
					return yMapper.mapBack(value);
				case EXTENT:
					return zMapper.mapBack(value);
				default:
					throw new IllegalArgumentException("The value type must be KEY, VALUE or EXTENT.");
				}
			}
		}
		return null;
	}
}
