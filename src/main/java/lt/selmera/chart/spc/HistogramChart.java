/*
 * Builds a histogram chart. The constructor stores bins and limits, and setDataModel then calls
 * updateChart, which flattens the VALUE column, counts bins and replaces the chart's objects. The
 * mappers, axes and grid are created on the first rebuild and reused later, while the bar series,
 * limit lines and info marker are built anew each time.
 */
package lt.selmera.chart.spc;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.Grid;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.series.BarSeries;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.marker.TextMarker;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.enums.Alignment;

/**
 * Histogram of the numbers in the data model's VALUE column (a row may also hold a list of
 * numbers; nulls are skipped): binsCount equal bins from the smallest to the largest value, drawn
 * as bars at the bin centres with the count as height. The lower and upper specification limits,
 * where given, widen the X range to include them and are drawn as red vertical line series marked
 * with SPCLinesExceedStrategy, so that they get no legend entry. A text marker in the top right
 * corner shows getInfoMarkerText.
 */
public class HistogramChart extends SpcChart {

	private static final long serialVersionUID = 6021577419563417683L;

	protected Double lsl;
	protected Double usl;
	protected int binsCount;
	protected DecimalFormat nf;
	protected ChartDataModel histogramData;
	protected BarSeries histogramSeries;
	protected TextMarker infoMarker;
	protected MathAxisMapper xMapper;
	protected MathAxisMapper yMapper;

	public HistogramChart(ChartDataModel inputModel, int bins, Double lsl, Double usl) throws DataFormatException {
		setChartData(inputModel, bins, lsl, usl);
	}

	public void setChartData(ChartDataModel dataModel, int binsCount, Double lsl, Double usl)
			throws DataFormatException {
		// These must be set before setDataModel, because updateChart reads them.
		this.binsCount = binsCount;
		this.lsl = lsl;
		this.usl = usl;
		setDataModel(dataModel);
	}

	protected void updateChart() throws DataFormatException {
		List<Double> values = new ArrayList<Double>();
		if (dataModel != null)
			for (int i = 0; i < dataModel.getPointCount(); i++)
				collect(values, dataModel.getValueAt(DataColumnType.VALUE, i));
		// SpcChart.paintChart draws this text only while the model is null or has no points.
		if (values.isEmpty()) {
			setNoData("Data model is null");
			setObjects(new ChartObject[0]);
			return;
		}
		// Checked after the empty case, so empty data with a bad bin count does not throw.
		if (binsCount < 1) {
			throw new DataFormatException("The number of bins must be at least 1.");
		}
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0;
		for (double v : values) {
			min = Math.min(min, v);
			max = Math.max(max, v);
			sum += v;
		}
		double mean = sum / values.size(), squares = 0;
		for (double v : values)
			squares += (v - mean) * (v - mean);
		// Sample deviation over n - 1; a single value gives 0.
		double stdDev = values.size() > 1 ? Math.sqrt(squares / (values.size() - 1)) : 0;

		// All values equal would give zero width; 1 is used instead and every value falls in bin
		// 0.
		double width = max > min ? (max - min) / binsCount : 1;
		int[] counts = new int[binsCount];
		for (double v : values)
			counts[Math.min((int) ((v - min) / width), binsCount - 1)]++;
		histogramData = new ChartDataModel();
		int maxCount = 0;
		for (int i = 0; i < binsCount; i++) {
			histogramData.add(new DataColumnType[] { DataColumnType.KEY, DataColumnType.VALUE },
					new Object[] { min + (i + 0.5) * width, counts[i] });
			maxCount = Math.max(maxCount, counts[i]);
		}

		double lo = lsl != null ? Math.min(min, lsl) : min;
		// min + binsCount * width is max, or min + 1 when all values are equal.
		double hi = usl != null ? Math.max(min + binsCount * width, usl) : min + binsCount * width;
		if (xMapper == null) xMapper = new MathAxisMapper();
		if (yMapper == null) yMapper = new MathAxisMapper();
		// Half a bin on each side keeps the outer bars whole: with lsl -3 the range is -4 to 11.
		xMapper.setRange(lo - width / 2, hi + width / 2);
		// Ten percent headroom over the tallest bar; the limit lines reach the same top.
		yMapper.setRange(0, maxCount * 1.1);
		// Created once, so later rebuilds reuse these axes with the updated mappers.
		if (leftAxis == null) {
			leftAxis = new Axis2DY(yMapper);
			addYAxis(leftAxis, Alignment.LEFT);
		}
		if (bottomAxis == null) {
			bottomAxis = new Axis2DX(xMapper);
			addXAxis(bottomAxis, Alignment.BOTTOM);
		}
		if (grid == null) {
			grid = new Grid(xMapper, yMapper);
			SpcDefaultColors.setGridColors(grid);
		}
		histogramSeries = new BarSeries(histogramData, xMapper, yMapper);
		SpcDefaultColors.setBarColors(histogramSeries);
		infoMarker = new TextMarker(getInfoMarkerText(mean, stdDev), new PlaneMapper2D(), xMapper, yMapper);
		infoMarker.setPosition(xMapper.mapBack(0.8), yMapper.mapBack(0.95));
		List<ChartObject> objects = new ArrayList<ChartObject>();
		Collections.addAll(objects, grid, bottomAxis, leftAxis, histogramSeries);
		// The lower limit line comes before the upper one; a null limit adds no line.
		for (Double limit : new Double[] { lsl, usl })
			if (limit != null) objects.add(createLimitLine(limit, maxCount * 1.1));
		objects.add(infoMarker);
		setObjects(objects.toArray(new ChartObject[objects.size()]));
	}

	/**
	 * Two points at the same x, from 0 to top, make a vertical line.
	 */
	protected LineSeries createLimitLine(double x, double top) {
		ChartDataModel line = new ChartDataModel();
		DataColumnType[] columns = { DataColumnType.KEY, DataColumnType.VALUE };
		line.add(columns, new Object[] { x, 0d });
		line.add(columns, new Object[] { x, top });
		LineSeries series = new LineSeries(line, xMapper, yMapper);
		series.getStyle().setObject("strategy", new SPCLinesExceedStrategy());
		series.getPaintStyle().setForeground(Color.RED);
		series.getPaintStyle().setBackground(null);
		return series;
	}

	/**
	 * Recurses into nested collections; null and other types add nothing.
	 */
	private static void collect(List<Double> values, Object v) {
		if (v instanceof Number) {
			values.add(((Number) v).doubleValue());
		} else if (v instanceof Collection) {
			for (Object o : (Collection<?>) v)
				collect(values, o);
		}
	}

	/**
	 * The text of the info marker.
	 */
	protected String getInfoMarkerText(double mean, double stdDev) throws DataFormatException {
		// Created on first use; "#.####" shows at most four decimals, so 1/3 becomes 0.3333.
		if (nf == null) {
			nf = new DecimalFormat("#.####");
		}
		return "mean = " + nf.format(mean) + "\nstdDev = " + nf.format(stdDev);
	}
}
