package lt.selmera.chart.chart3D.series;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.chart2D.IndexedClipList;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Shapes;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.math.geom.Point3D;
import lt.selmera.math.geom.Polygon3D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Draws the bars of a 3D bar series as boxes in the unit cube: KEY on X, VALUE on Y (from the
 * base value up to the value) and EXTENT on Z (the middle of the Z axis when there is no Z
 * mapper or no extent). The bars of one group share the series' bar width. The mapped ranges of
 * the last draw are kept per column for the series' min and max values.
 */
public abstract class AbstractBar3DStrategy<ChartProjector extends Projector> implements Serializable {

	private static final long serialVersionUID = -6617140606337311493L;

	protected final Map<DataColumnType, MinMaxValues> minMaxValues = new EnumMap<DataColumnType, MinMaxValues>(
			DataColumnType.class);

	public Shape2D getDefaultShape() {
		return Shapes.BAR_SHAPE.getShape();
	}

	public Map<DataColumnType, MinMaxValues> getMinMaxValues() {
		return minMaxValues;
	}

	public void draw(AbstractGraphics g, Projector3D projector, PlaneMapper mapper, HotSpotMap hotSpots,
			boolean showNullValues, Style style, int seriesCount, int seriesIndex, Object baseValue,
			float barSpacing, float seriesSpacing, Bar3DSeries series, IndexedClipList clipList,
			ColorMapper colorMapper) {
		ArrayDataModel model = series.model;
		AxisMapper xMapper = series.getXMapper(), yMapper = series.getYMapper(), zMapper = series.getZMapper();
		MinMaxValues keys = new MinMaxValues(), values = new MinMaxValues(), extents = new MinMaxValues();
		minMaxValues.clear();
		minMaxValues.put(DataColumnType.KEY, keys);
		minMaxValues.put(DataColumnType.VALUE, values);
		minMaxValues.put(DataColumnType.EXTENT, extents);

		double groupWidth = series.getBarWidth();
		double width = seriesCount > 0 ? groupWidth / seriesCount : groupWidth;
		double depth = series.getBarDepth();
		double bottom = Math.max(0, Math.min(1, baseValue == null ? yMapper.map(0d) : yMapper.map(baseValue)));
		int count = model.getPointCount();
		for (int i = 0; i < count; i++) {
			Object key = model.getValueAt(DataColumnType.KEY, i);
			Object value = model.getValueAt(DataColumnType.VALUE, i);
			if (key == null || value == null) continue;
			Object extent = model.getValueAt(DataColumnType.EXTENT, i);
			double x = xMapper.map(key) - groupWidth / 2 + seriesIndex * width;
			double y = yMapper.map(value);
			double z = zMapper != null && extent != null ? zMapper.map(extent) : 0.5;
			keys.setMinMax(x + width / 2);
			values.setMinMax(y);
			extents.setMinMax(z);
			g.setColor(colorMapper != null ? colorMapper.getColor(colorMapper.getValueType() == DataColumnType.KEY ? key
					: colorMapper.getValueType() == DataColumnType.VALUE ? value : extent) : style.getBackground());
			Polygon3D front = drawBox(g, projector, x, bottom, z - depth / 2, x + width, y, z + depth / 2, i);
			if (hotSpots != null && !(hotSpots instanceof NullHotSpotMap)) {
				Rectangle2D area = projector.getProjectionAreaReference();
				hotSpots.mapEntity(new IndexedChartElementEntity(series, series.getMetaDataModel(), model, i),
						front.transformTo2D(area.x, area.y));
			}
		}
	}

	/** Fills the six faces of the box and returns its front face (nearest z). */
	protected Polygon3D drawBox(AbstractGraphics g, Projector3D projector, double x1, double y1, double z1,
			double x2, double y2, double z2, int selectionId) {
		double[][] c = new double[8][];
		for (int k = 0; k < 8; k++) {
			Point3D p = new Point3D((k & 1) == 0 ? x1 : x2, (k & 2) == 0 ? y1 : y2, (k & 4) == 0 ? z1 : z2);
			projector.project(p, p);
			c[k] = new double[] { p.x, p.y, p.z };
		}
		int[][] faces = { { 0, 1, 3, 2 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 3, 7, 5 } };
		Polygon3D front = null;
		for (int[] face : faces) {
			Polygon3D poly = new Polygon3D();
			for (int k : face)
				poly.addPoint(new Point3D(c[k][0], c[k][1], c[k][2]));
			poly.setSelectionId(selectionId);
			g.fill(poly);
			if (front == null) front = poly;
		}
		return front;
	}
}
