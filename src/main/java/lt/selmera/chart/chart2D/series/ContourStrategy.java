package lt.selmera.chart.chart2D.series;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.legend.symbols.LegendBoxSymbol;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MatrixDataModel;
import lt.selmera.chart.models.MatrixDimensions;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;

/**
 * Paints a contour series cell by cell. The matrix VALUE at (row, column) fills the cell around
 * (column, row) on the X and Y mappers with the colour of its band: the number of the series'
 * normalised contour levels at or below the value normalised to [min; max] (through the Z mapper
 * when there is one). In wire-frame mode the cell outlines are drawn as well. The KEY, VALUE and
 * EXTENT ranges hold the column indices, row indices and values of the model.
 */
public class ContourStrategy<ChartProjector extends Projector> implements Serializable {

	private static final long serialVersionUID = -5707063244662000627L;

	protected MatrixDataModel model;
	protected AxisMapper zMapper;
	protected double min, max;
	protected Locale locale = Locale.getDefault();
	protected final Map<DataColumnType, MinMaxValues> minMaxValues = new EnumMap<DataColumnType, MinMaxValues>(
			DataColumnType.class);

	/**
	 * Reads the model's extremes; called again whenever the model changes.
	 */
	public void preprocesing(MatrixDataModel model, AxisMapper zMapper) {
		this.model = model;
		this.zMapper = zMapper;
		MinMaxValues keys = new MinMaxValues(), rows = new MinMaxValues(), values = new MinMaxValues();
		int rowCount = model.getPointCount(MatrixDimensions.ROWS);
		int colCount = rowCount == 0 ? 0 : model.getPointCount(MatrixDimensions.COLUMNS);
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		for (int r = 0; r < rowCount; r++)
			for (int c = 0; c < colCount; c++) {
				Object v = model.getValueAt(DataColumnType.VALUE, r, c);
				if (!(v instanceof Number)) continue;
				double d = ((Number) v).doubleValue();
				min = Math.min(min, d);
				max = Math.max(max, d);
				values.setMinMax(d);
			}
		if (min > max) min = max = 0;
		minMaxValues.clear();
		if (rowCount > 0 && colCount > 0) {
			keys.setMinMax(0d);
			keys.setMinMax((double) (colCount - 1));
			rows.setMinMax(0d);
			rows.setMinMax((double) (rowCount - 1));
			minMaxValues.put(DataColumnType.KEY, keys);
			minMaxValues.put(DataColumnType.VALUE, rows);
			minMaxValues.put(DataColumnType.EXTENT, values);
		}
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public Map<DataColumnType, MinMaxValues> getMinMaxValues() {
		return minMaxValues;
	}

	public void setLocale(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	/** Normalised position of a value, in [0; 1]. */
	protected double normalise(double v) {
		double t = zMapper != null ? zMapper.map(v) : max > min ? (v - min) / (max - min) : 0;
		return Math.max(0, Math.min(1, t));
	}

	protected static int band(double t, double[] levels) {
		int band = 0;
		if (levels != null)
			for (double level : levels)
				if (t >= level) band++;
		return band;
	}

	public void draw(AbstractGraphics g, Projector projector, PlaneMapper mapper, HotSpotMap hotSpotMap, Style style,
			ContourSeries series) {
		int rowCount = model.getPointCount(MatrixDimensions.ROWS);
		int colCount = rowCount == 0 ? 0 : model.getPointCount(MatrixDimensions.COLUMNS);
		Color[] colors = series.getColorPalette();
		double[] levels = series.getContourLevels();
		AxisMapper xMapper = series.getXMapper(), yMapper = series.getYMapper();
		for (int r = 0; r < rowCount; r++)
			for (int c = 0; c < colCount; c++) {
				Object v = model.getValueAt(DataColumnType.VALUE, r, c);
				if (!(v instanceof Number)) continue;
				Polygon2D cell = new Polygon2D();
				double x1 = xMapper.map(c - 0.5), x2 = xMapper.map(c + 0.5);
				double y1 = yMapper.map(r - 0.5), y2 = yMapper.map(r + 0.5);
				double[][] corners = { { x1, y1 }, { x2, y1 }, { x2, y2 }, { x1, y2 } };
				for (double[] corner : corners) {
					Point2D p = (Point2D) projector.project(mapper.map(corner[0], corner[1]));
					cell.addPoint(p.x, p.y);
				}
				cell.close();
				if (colors != null && colors.length > 0) {
					g.setColor(colors[Math.min(band(normalise(((Number) v).doubleValue()), levels), colors.length - 1)]);
					g.fill(cell);
				}
				if (series.isWireFrame()) {
					g.setColor(style.getForeground());
					g.draw(cell);
				}
				if (hotSpotMap != null && !(hotSpotMap instanceof NullHotSpotMap))
					hotSpotMap.mapEntity(new IndexedChartElementEntity(series, series.getMetaDataModel(), model,
							r * colCount + c), cell);
			}
	}

	/**
	 * One entry per colour band below, between and above the given number of levels, labelled with
	 * the band's value range.
	 */
	public LegendEntry[] createLegendEntries(ContourSeries series, int levelCount) {
		Color[] colors = series.getColorPalette();
		double[] levels = series.getContourLevels();
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setMaximumFractionDigits(2);
		LegendEntry[] entries = new LegendEntry[levelCount + 1];
		for (int i = 0; i <= levelCount; i++) {
			double from = i == 0 ? min : min + levels[i - 1] * (max - min);
			double to = i == levelCount ? max : min + levels[i] * (max - min);
			Color color = colors == null || colors.length == 0 ? null : colors[Math.min(i, colors.length - 1)];
			entries[i] = new LegendEntry(nf.format(from) + " - " + nf.format(to), new LegendBoxSymbol(color));
		}
		return entries;
	}
}
