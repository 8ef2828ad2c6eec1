package lt.selmera.chart.chart2D.series;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.engine.MarkerEntry;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.marker.AbstractMarker;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.math.geom.Point2D;

/**
 * A 2D series over an array model (KEY on the x mapper, VALUE on the y mapper) whose points can be
 * decorated with markers. Each marker is drawn at every non-null point; a colour mapper, when set,
 * gives each marker the fill colour of its point. The last added marker is also kept as the style's
 * "marker" object, which the line legend symbol draws. Subclasses record the mapped extents of what
 * they draw in minMaxValues; until they have, min and max values come from the model itself.
 */
public abstract class MarkerDecorableSeries<Tags extends AbstractPaintTags, ChartProjector extends Projector>
		extends AbstractChartSeries<Tags, ChartProjector> {

	private static final long serialVersionUID = 5527914203938071548L;

	protected ArrayDataModel model;
	protected ColorMapper colorMapper;
	protected final Map<DataColumnType, MinMaxValues> minMaxValues = new EnumMap<DataColumnType, MinMaxValues>(
			DataColumnType.class);
	protected final List<MarkerEntry> markers = new ArrayList<MarkerEntry>();

	public MarkerDecorableSeries(ArrayDataModel model, MetaDataModel metaModel, AxisMapper xMapper, AxisMapper yMapper) {
		super(model, metaModel);
		this.model = model;
		this.xMapper = xMapper;
		this.yMapper = yMapper;
	}

	public void setColorMapper(ColorMapper colorMapper) {
		this.colorMapper = colorMapper;
	}

	public ColorMapper getColorMapper() {
		return colorMapper;
	}

	public PaintMode getPaintMode() {
		return paintStyle.getPaintMode();
	}

	public void addMarker(AbstractMarker marker) {
		markers.add(new MarkerEntry(marker, null, null));
		style.setObject("marker", marker);
		invalidate();
	}

	public void removeMarker(AbstractMarker marker) {
		for (int i = markers.size() - 1; i >= 0; i--) {
			if (markers.get(i).getMarker() == marker) {
				markers.remove(i);
			}
		}
		if (style.getObject("marker") == marker) {
			style.setObject("marker", markers.isEmpty() ? null : markers.get(markers.size() - 1).getMarker());
		}
		invalidate();
	}

	public List<MarkerEntry> getMarkers() {
		return markers;
	}

	/**
	 * The colour mapper follows the axis of its value type: KEY the x mapper, VALUE the y mapper,
	 * any other the z mapper when there is one.
	 */
	@Override
	public void draw(AbstractGraphics g) {
		super.draw(g);
		if (colorMapper != null) {
			switch (colorMapper.getValueType()) {
			case KEY:
				colorMapper.setMapper(xMapper);
				break;
			case VALUE:
				colorMapper.setMapper(yMapper);
				break;
			default:
				if (zMapper != null) {
					colorMapper.setMapper(zMapper);
				}
				break;
			}
		}
	}

	/**
	 * One list per marker, in marker order, each with the plane location and entity of every point
	 * that has both a key and a value.
	 */
	public ArrayList<ArrayList<MarkerConstraints>> getMarkerConstraints() {
		ArrayList<MarkerConstraints> points = new ArrayList<MarkerConstraints>();
		int count = model.getPointCount();
		for (int i = 0; i < count; i++) {
			Object key = model.getValueAt(DataColumnType.KEY, i);
			Object value = model.getValueAt(DataColumnType.VALUE, i);
			if (key == null || value == null) {
				continue;
			}
			MarkerConstraints c = new MarkerConstraints();
			c.setLocation(new Point2D(xMapper.map(key), yMapper.map(value)));
			c.setEntity(new IndexedChartElementEntity(this, metaModel, model, i));
			points.add(c);
		}
		ArrayList<ArrayList<MarkerConstraints>> all = new ArrayList<ArrayList<MarkerConstraints>>();
		for (int j = 0; j < markers.size(); j++) {
			all.add(new ArrayList<MarkerConstraints>(points));
		}
		return all;
	}

	/**
	 * Draws marker at each constraint's location through this series' projector.
	 */
	public void drawMarkers(AbstractGraphics g, Marker marker, MarkerConstraints[] constraints) {
		Projector projector = getProjector();
		Color saved = marker.getPaintStyle().getBackground();
		for (MarkerConstraints c : constraints) {
			if (c == null) {
				continue;
			}
			c.applyTo(marker, projector);
			if (colorMapper != null && colorMapper.getMapper() != null && c.getEntity() instanceof IndexedChartElementEntity) {
				int index = ((IndexedChartElementEntity) c.getEntity()).getIndex();
				marker.getPaintStyle().setBackground(colorMapper.getColor(model.getValueAt(colorMapper.getValueType(), index)));
			}
			marker.prepare(g);
			marker.draw(g, SeriesPaintTags.DEFAULT);
			marker.reset();
		}
		if (colorMapper != null) {
			marker.getPaintStyle().setBackground(saved);
		}
	}

	/**
	 * Maps a mapped (0..1) extent back to a value of the column's axis; null stays null.
	 */
	protected Object mapMinMaxValue(DataColumnType type, Object value) {
		if (value == null) {
			return null;
		}
		double v = ((Number) value).doubleValue();
		switch (type) {
		case KEY:
			return xMapper.mapBack(v);
		case VALUE:
			return yMapper.mapBack(v);
		default:
			return zMapper != null ? zMapper.mapBack(v) : value;
		}
	}

	@Override
	public Object getMaxValue(DataColumnType column) {
		return SeriesHelper.extreme(model, column, true);
	}

	@Override
	public Object getMinValue(DataColumnType column) {
		return SeriesHelper.extreme(model, column, false);
	}

	/**
	 * Also takes over the markers and the colour mapper of a marker-decorable source.
	 */
	@Override
	public void copy(AbstractChartObject<?> src) {
		super.copy(src);
		if (src instanceof MarkerDecorableSeries) {
			MarkerDecorableSeries<?, ?> s = (MarkerDecorableSeries<?, ?>) src;
			markers.clear();
			markers.addAll(s.markers);
			colorMapper = s.colorMapper;
		}
	}
}
