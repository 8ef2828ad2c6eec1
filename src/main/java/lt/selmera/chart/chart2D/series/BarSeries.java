package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.AbstractBarSeries;
import lt.selmera.chart.chart2D.IndexedClipList;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.legend.symbols.LegendBarSymbol;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.MinMaxValues;

/**
 * A series of bars, one per point, drawn by its strategy (a plain BarStrategy unless set
 * otherwise). The strategy, the bar shape and the orientation are kept as the style's "strategy",
 * "primitive" and "orientation" objects. Bars grow from the base value 0; vertical bars stand on
 * the KEY positions of the x mapper, horizontal ones lie on the VALUE positions of the y mapper.
 * The chart places the series among the bar series that share its group key (layout), and the
 * category mapper's bar and series spacing set the widths.
 */
public class BarSeries extends MarkerDecorableSeries<SeriesPaintTags, Projector2D> implements AbstractBarSeries<Projector2D> {

	private static final long serialVersionUID = -5512370637211453395L;

	protected PlaneMapper mapper = new PlaneMapper2D();
	protected Object baseValue = Double.valueOf(0);
	protected int seriesCount = 1;
	protected int seriesIndex;

	public BarSeries(ArrayDataModel model, MetaDataModel metaModel, AxisMapper xMapper, AxisMapper yMapper) {
		super(model, metaModel, xMapper, yMapper);
		style.setTag("bar");
		AbstractBarStrategy strategy = new BarStrategy();
		style.setObject("strategy", strategy);
		style.setObject("primitive", strategy.getDefaultShape());
		// The series colour is used only when the style has no background yet.
		if (style.getBackground() == null) {
			style.setBackground(getSeriesColor());
		}
		initLegendSymbol();
	}

	public BarSeries(ArrayDataModel model, AxisMapper xMapper, AxisMapper yMapper) {
		this(model, null, xMapper, yMapper);
	}

	protected void initLegendSymbol() {
		symbol = new LegendBarSymbol((Shape2D) style.getObject("primitive"), style);
	}

	@Override
	public void draw(AbstractGraphics g) {
		super.draw(g);
		HotSpotMap hotSpots = getChart().container().getHotSpotMap();
		AxisMapper categories = getOrientation() == Orientation.VERTICAL ? xMapper : yMapper;
		getStrategy().draw(g, getProjector(), mapper, hotSpots, showNullValues, style, seriesCount, seriesIndex, baseValue,
				categories.getBarSpacing(), categories.getSeriesSpacing(), this, new IndexedClipList(), colorMapper);
	}

	/**
	 * The strategy places this series' bar as number seriesIndex of seriesCount within a group.
	 */
	@Override
	public void layout(int seriesCount, int seriesIndex) {
		this.seriesCount = seriesCount;
		this.seriesIndex = seriesIndex;
	}

	@Override
	public AxisMapper getGroupKey() {
		// Any orientation other than VERTICAL groups by the y mapper.
		if (getOrientation() == Orientation.VERTICAL) {
			return xMapper;
		}
		return yMapper;
	}

	/**
	 * The orientation set on the series, or else the strategy's own.
	 */
	public Orientation getOrientation() {
		Object o = style.getObject("orientation");
		return o instanceof Orientation ? (Orientation) o : getStrategy().getOrientation();
	}

	public void setOrientation(Orientation orientation) {
		style.setObject("orientation", orientation);
	}

	public void setStrategy(BarStrategies strategy) {
		AbstractBarStrategy s = strategy.getStrategy();
		style.setObject("strategy", s);
		style.setObject("primitive", s.getDefaultShape());
		initLegendSymbol();
	}

	public AbstractBarStrategy getStrategy() {
		return (AbstractBarStrategy) style.getObject("strategy");
	}

	/**
	 * The extreme of the bars laid out in the last draw, mapped back through the column's axis;
	 * before any draw, that of the model.
	 */
	@Override
	public Object getMaxValue(DataColumnType type) {
		MinMaxValues values = getStrategy().getMinMaxValues().get(type);
		if (values != null && values.getMax() != null) {
			return mapMinMaxValue(type, values.getMax());
		}
		return super.getMaxValue(type);
	}

	@Override
	public Object getMinValue(DataColumnType type) {
		MinMaxValues values = getStrategy().getMinMaxValues().get(type);
		if (values != null && values.getMin() != null) {
			return mapMinMaxValue(type, values.getMin());
		}
		return super.getMinValue(type);
	}
}
