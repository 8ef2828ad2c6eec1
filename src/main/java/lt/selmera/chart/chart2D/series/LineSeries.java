package lt.selmera.chart.chart2D.series;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.Marker;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.legend.symbols.LegendLineSymbol;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A series of points (KEY on the x mapper, VALUE on the y mapper) joined in model order by a line
 * in the style's foreground colour and stroke. A point without key or value breaks the line. When
 * the style has a background, the area between the line and the value axis' zero (or the plot's
 * bottom or top edge, whichever is nearer zero, when zero is outside the range) is filled with it
 * first, in the style's paint mode and
 * composite. The markers are drawn at the points last. Each point is a hot spot the size of its
 * markers (HOT_SPOT_SIZE pixels without markers).
 */
public class LineSeries extends MarkerDecorableSeries<SeriesPaintTags, Projector2D> {

	private static final long serialVersionUID = -2780542187730146165L;

	/** Side in pixels of the hot spot of a point that has no marker. */
	protected static final double HOT_SPOT_SIZE = 10;

	protected PlaneMapper mapper = new PlaneMapper2D();

	public LineSeries(ArrayDataModel model, MetaDataModel metaModel, AxisMapper xMapper, AxisMapper yMapper) {
		super(model, metaModel, xMapper, yMapper);
		style.setTag("line");
		symbol = new LegendLineSymbol(style);
	}

	public LineSeries(ArrayDataModel model, AxisMapper xMapper, AxisMapper yMapper) {
		this(model, null, xMapper, yMapper);
	}

	public void setStrategy(LineStrategies strategy) {
		style.setObject("strategy", strategy);
	}

	@Override
	public void draw(AbstractGraphics g) {
		super.draw(g);
		Projector2D projector = getProjector();
		HotSpotMap hotSpots = getChart().container().getHotSpotMap();
		ChartObjectsMap objectsMap = getChart().container().getChartObjectsMap();
		MinMaxValues keys = new MinMaxValues();
		MinMaxValues values = new MinMaxValues();
		minMaxValues.put(DataColumnType.KEY, keys);
		minMaxValues.put(DataColumnType.VALUE, values);

		// Runs of consecutive points that have both a key and a value, in mapped coordinates.
		List<List<Point2D>> runs = new ArrayList<List<Point2D>>();
		List<Point2D> run = null;
		int count = model.getPointCount();
		for (int i = 0; i < count; i++) {
			Object key = model.getValueAt(DataColumnType.KEY, i);
			Object value = model.getValueAt(DataColumnType.VALUE, i);
			if (key == null || value == null) {
				run = null;
				continue;
			}
			Point2D p = new Point2D(xMapper.map(key), yMapper.map(value));
			keys.setMinMax(p.x);
			values.setMinMax(p.y);
			if (run == null) {
				run = new ArrayList<Point2D>();
				runs.add(run);
			}
			run.add(p);
			if (!(hotSpots instanceof NullHotSpotMap)) {
				hotSpots.mapEntity(new IndexedChartElementEntity(this, metaModel, model, i), getHotSpot(projector, p));
			}
		}

		if (style.getObject("strategy") != LineStrategies.SCATTER_STRATEGY) {
			if (style.getBackground() != null) {
				double base = yMapper.map(Double.valueOf(0));
				if (Double.isNaN(base) || Double.isInfinite(base)) {
					base = 0;
				}
				base = Math.max(0, Math.min(1, base));
				for (List<Point2D> r : runs) {
					Polygon2D area = project(projector, r);
					area.addPoint(project(projector, r.get(r.size() - 1).x, base));
					area.addPoint(project(projector, r.get(0).x, base));
					area.close();
					ShapePainter.paintFill(g, SeriesPaintTags.DEFAULT, getPaintMode(), area, style);
					objectsMap.mapChartObject(this, SeriesPaintTags.DEFAULT, area);
				}
			}
			for (List<Point2D> r : runs) {
				if (r.size() < 2) {
					continue;
				}
				Polygon2D line = project(projector, r);
				ShapePainter.paintOutline(g, SeriesPaintTags.DEFAULT, line, style);
				objectsMap.mapChartObject(this, SeriesPaintTags.DEFAULT, line);
			}
		}

		if (!markers.isEmpty()) {
			ArrayList<ArrayList<MarkerConstraints>> constraints = getMarkerConstraints();
			for (int j = 0; j < markers.size(); j++) {
				List<MarkerConstraints> list = constraints.get(j);
				drawMarkers(g, markers.get(j).getMarker(), list.toArray(new MarkerConstraints[list.size()]));
			}
		}
	}

	/**
	 * The device bounds of the point's markers, or a HOT_SPOT_SIZE square around it.
	 */
	private Rectangle2D getHotSpot(Projector2D projector, Point2D p) {
		Rectangle2D bounds = null;
		for (int j = 0; j < markers.size(); j++) {
			Marker marker = markers.get(j).getMarker();
			marker.setLocation(projector, p);
			Rectangle2D b = marker.getBounds();
			if (bounds == null) {
				bounds = new Rectangle2D(b);
			} else {
				bounds.add(b);
			}
		}
		if (bounds == null) {
			Point2D d = project(projector, p.x, p.y);
			bounds = new Rectangle2D(d.x - HOT_SPOT_SIZE / 2, d.y - HOT_SPOT_SIZE / 2, HOT_SPOT_SIZE, HOT_SPOT_SIZE);
		}
		return bounds;
	}

	private Point2D project(Projector2D projector, double x, double y) {
		GeneralPoint p = mapper.map(x, y);
		return (Point2D) projector.project(p, new Point2D());
	}

	private Polygon2D project(Projector2D projector, List<Point2D> points) {
		Polygon2D poly = new Polygon2D();
		for (Point2D p : points) {
			poly.addPoint(project(projector, p.x, p.y));
		}
		return poly;
	}

	@Override
	public Object getMaxValue(DataColumnType type) {
		MinMaxValues v = minMaxValues.get(type);
		return v != null && v.getMax() != null ? mapMinMaxValue(type, v.getMax()) : super.getMaxValue(type);
	}

	@Override
	public Object getMinValue(DataColumnType type) {
		MinMaxValues v = minMaxValues.get(type);
		return v != null && v.getMin() != null ? mapMinMaxValue(type, v.getMin()) : super.getMinValue(type);
	}
}
