/*
 * Turns a data model of one category key and one list of numbers per row into a box-and-whisker
 * chart. Each update checks and repairs the input, asks a calculator to split it into box, median
 * and whisker models, and fits the value axis around the whiskers. It then creates or reuses the
 * grid, axes and the box, whisker and median series, all sharing one pair of axis mappers.
 * Vertical charts put categories on x and values on y, and horizontal charts swap them. Before
 * each paint, the median marker is resized to the current pixel width of one box.
 */
package lt.selmera.chart.spc;

import java.util.ArrayList;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.Grid;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.series.BarSeries;
import lt.selmera.chart.chart2D.series.BarStrategies;
import lt.selmera.chart.chart2D.series.BoxWhiskerSeries;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.chart2D.series.LineStrategies;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.marker.AbstractMarker;
import lt.selmera.chart.marker.SimpleCachableMarker;
import lt.selmera.chart.marker.SimpleCrossMarker;
import lt.selmera.chart.marker.TextMarker;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModelUtil;
import lt.selmera.chart.spc.math.BoxWhiskerValuesCalculator;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Point2D;

/**
 * Represents a Box-Whisker chart.
 */
public class BoxWhiskerChart extends SpcChart {

	private static final long serialVersionUID = -8824988469244791676L;
	/**
	 * Created on the first update and reused after that.
	 */
	protected BoxWhiskerValuesCalculator calc;
	protected AbstractMarker medianMarker;

	protected BoxWhiskerSeries series;

	protected ChartDataModel boxData;
	protected ChartDataModel medianData;
	protected ChartDataModel topWhiskerData;
	protected ChartDataModel bottomWhiskerData;

	protected BarSeries boxSeries;
	protected LineSeries medianSeries;
	protected AxisMapper xMapper;
	protected AxisMapper yMapper;

	/**
	 * Upper limit for the median marker size, taken from the last marker passed to setMedianMarker
	 * when it is cachable.
	 */
	protected double markerMaxSize_median = 10;

	/**
	 * Chooses which mapper holds category labels and which holds numbers, and this choice is also
	 * passed to the box and whisker series.
	 */
	protected Orientation orientation;

	public BoxWhiskerChart(ChartDataModel dataModel, Orientation orientation)
			throws DataFormatException {
		// The orientation is set before setDataModel because updateMappers reads it.
		this.orientation = orientation;
		if (dataModel == null) {
			setDataModel(new ChartDataModel());
		} else {
			setDataModel(dataModel);
		}
	}

	public BoxWhiskerChart() throws DataFormatException {
		this(null, Orientation.VERTICAL);
	}

	public BoxWhiskerSeries getSeries() {
		return series;
	}

	public BarSeries getBoxSeries() {
		return boxSeries;
	}

	/**
	 * Implements method from base chart class, which is called when dataModel
	 * and/or configuration is changed
	 */
	protected void updateChart() throws DataFormatException {
		if (boxData == null) {
			boxData = new ChartDataModel();
		}
		if (medianData == null) {
			medianData = new ChartDataModel();
		}
		if (topWhiskerData == null) {
			topWhiskerData = new ChartDataModel();
		}
		if (bottomWhiskerData == null) {
			bottomWhiskerData = new ChartDataModel();
		}

		// validate returns true only when there is no data, and the chart then keeps whatever
		// series it already had.
		if (validate())
			return;

		// Listeners stay suspended while the four derived models are cleared and refilled, and
		// they are resumed below only on models that are still non-null.
		boxData.suspendListeners();
		medianData.suspendListeners();
		topWhiskerData.suspendListeners();
		bottomWhiskerData.suspendListeners();
		List<String> xValsList = new ArrayList<String>();

		boxData.removeAll();
		medianData.removeAll();
		topWhiskerData.removeAll();
		bottomWhiskerData.removeAll();

		Exception ex2recreate = null;
		if (calc == null) {
			calc = new BoxWhiskerValuesCalculator();
		}
		try {
			// Fills xValsList with the category labels and fills the four derived models from
			// dataModel.
			calc.getModels(xValsList, boxData, medianData, bottomWhiskerData,
					topWhiskerData, dataModel);
		} catch (Exception e) {
			// On failure the models are set to null, so the series builders below drop their
			// series, and the error text is shown afterwards.
			dataModel = null;
			boxData = null;
			medianData = null;
			topWhiskerData = null;
			bottomWhiskerData = null;
			ex2recreate = e;
		}
		updateMappers(xValsList);
		updateAxes();
		updateGrid();
		updateBoxSeries();
		updateBoxWhiskerSeries();
		updateMedianSeries();

		// Median points are built as (category, value), so in horizontal mode the key and value
		// columns are swapped to match the label mapper on y.
		if (this.orientation.equals(Orientation.HORIZONTAL)) {
			DataModelUtil.swapDataColumns(DataColumnType.KEY,
					DataColumnType.VALUE, medianData);
		}
		setObjects(new ChartObject[] { grid, bottomAxis, leftAxis, boxSeries,
				series, medianSeries });

		if (boxData != null) {
			boxData.resumeListeners();
		}
		if (medianData != null) {
			medianData.resumeListeners();
		}
		if (topWhiskerData != null) {
			topWhiskerData.resumeListeners();
		}
		if (bottomWhiskerData != null) {
			bottomWhiskerData.resumeListeners();
		}

		if (series != null) {
			series.updateChildSeries();
		}
		if (ex2recreate != null) {
			TextMarker message = new TextMarker("Wrong data"
					+ System.getProperty("line.separator")
					+ ex2recreate.getLocalizedMessage(), new PlaneMapper2D(),
					xMapper, yMapper);
			// mapBack(0.5) on both mappers places the message at the middle of the current view.
			message.setPosition(xMapper.mapBack(0.5), yMapper.mapBack(0.5));
			addObject(message);
		}
	}

	/**
	 * The top bound comes from the top whiskers' EXTENT column and the bottom bound from the
	 * bottom whiskers' VALUE column. If either has no numbers, the view stays 0..1. Otherwise the
	 * bounds are widened by 10%, a positive minimum under 1 or a non-positive maximum above -1
	 * snaps to 0, and any other magnitude under 1 snaps to ±1. For example, min 5 and max
	 * 20 give 4..22, then 10% of the span on each side gives 2.2..23.8.
	 */
	protected void updateMappers(List<String> xValsList) {
		double maxValue = -Double.MAX_VALUE;
		double minValue = Double.MAX_VALUE;
		// Only EXTENT of the top whiskers and VALUE of the bottom whiskers are scanned, and null
		// cells are skipped.
		if (topWhiskerData != null) {
			for (int i = 0; i < topWhiskerData.getPointCount(); i++) {
				Number num = (Number) topWhiskerData.getValueAt(
						DataColumnType.EXTENT, i);
				if ((num != null) && (maxValue < num.doubleValue())) {
					maxValue = num.doubleValue();
				}
			}
		}
		if (bottomWhiskerData != null) {
			for (int i = 0; i < bottomWhiskerData.getPointCount(); i++) {
				Number num = (Number) bottomWhiskerData.getValueAt(
						DataColumnType.VALUE, i);
				if ((num != null) && (minValue > num.doubleValue())) {
					minValue = num.doubleValue();
				}
			}
		}
		double viewMin = 0;
		double viewMax = 1;
		if (!(maxValue == -Double.MAX_VALUE) && !(minValue == Double.MAX_VALUE)) {
			if (minValue > 0) {
				viewMin = Math.abs(minValue) < 1 ? 0 : minValue * 0.9;
			} else {
				viewMin = Math.abs(minValue) < 1 ? -1 : minValue * 1.1;
			}

			if (maxValue > 0) {
				viewMax = Math.abs(maxValue) < 1 ? 1 : maxValue * 1.1;
			} else {
				viewMax = Math.abs(maxValue) < 1 ? 0 : maxValue * 0.9;
			}
		}

		viewMin = Math.floor(viewMin);
		viewMax = Math.ceil(viewMax);

		// A span under 0.001 gets a fixed margin of 0.01 on each side in place of the 10%
		// widening.
		if (Math.abs(viewMin - viewMax) < 0.001) {
			viewMax += 0.01;
			viewMin -= 0.01;
		} else {
			double absDelta = viewMax - viewMin;
			double additionalOffset = absDelta * 0.1;
			viewMax += additionalOffset;
			viewMin -= additionalOffset;
		}

		// Mappers are created only once and then updated in place, so the axes, grid and series
		// built with them see the new ranges.
		if (xMapper == null) {
			if (orientation.equals(Orientation.VERTICAL)) {
				xMapper = new LabelAxisMapper();
			} else {
				xMapper = new MathAxisMapper();
			}
		}

		if (yMapper == null) {
			if (orientation.equals(Orientation.VERTICAL)) {
				yMapper = new MathAxisMapper();
			} else {
				yMapper = new LabelAxisMapper();
			}
		}

		// The casts assume the mappers were created under the current orientation: the label
		// mapper gets the categories, and the math mapper gets the view range.
		if (orientation.equals(Orientation.VERTICAL)) {
			((LabelAxisMapper) xMapper).unregisterAll();
			((LabelAxisMapper) xMapper).registerKeys(xValsList.toArray());
			((MathAxisMapper) yMapper).setRange(viewMin, viewMax);
		} else {
			((LabelAxisMapper) yMapper).unregisterAll();
			((LabelAxisMapper) yMapper).registerKeys(xValsList.toArray());
			((MathAxisMapper) xMapper).setRange(viewMin, viewMax);
		}
	}

	// axes
	protected void updateAxes() {
		// Each axis is created and attached once, and later updates only change its mapper.
		if (leftAxis == null) {
			leftAxis = new Axis2DY(yMapper);
			addYAxis(leftAxis, Alignment.LEFT);
		}
		if (bottomAxis == null) {
			bottomAxis = new Axis2DX(xMapper);
			addXAxis(bottomAxis, Alignment.BOTTOM);
		}
	}

	protected void updateGrid() {
		if (grid == null) {
			grid = new Grid(xMapper, yMapper);
			// The default grid colors are applied only on creation.
			SpcDefaultColors.setGridColors(grid);
		}
	}

	// box-whiskers
	protected void updateBoxWhiskerSeries() {
			// The series is built once and only when all three of its models exist, and it is
			// dropped after a failed calculation.
			if (series == null && boxData != null && topWhiskerData != null
					&& bottomWhiskerData != null) {
				series = new BoxWhiskerSeries(boxData, topWhiskerData,
						bottomWhiskerData, xMapper, yMapper);
			} else {
				if (boxData == null || topWhiskerData == null
						|| bottomWhiskerData == null) {
					series = null;
				}
			}
			// Orientation is applied again on every update.
			if (series != null)
				series.setOrientation(orientation);
	}

	// box
	protected void updateBoxSeries() {
		// Bars use the SPC bar strategy and default colors only when they are first created.
		if (boxSeries == null && boxData != null) {
			boxSeries = new BarSeries(boxData, xMapper, yMapper);
			boxSeries.setStrategy(BarStrategies.SPC_BAR_STRATEGY);

			SpcDefaultColors.setBarColors(boxSeries);

		} else {
			if (boxData == null) {
				boxSeries = null;
			}
		}
		if (boxSeries != null) {
			boxSeries.setOrientation(orientation);
		}
	}

	protected void updateMedianSeries() {
		// The default red cross of size 10 with no background is added only if no median marker
		// exists yet.
		if (medianSeries == null && medianData != null) {
			medianSeries = new LineSeries(medianData, xMapper, yMapper);
			medianSeries.setStrategy(LineStrategies.SCATTER_STRATEGY);
			if (medianMarker == null) {
				medianMarker = new SimpleCrossMarker();
				((SimpleCrossMarker) medianMarker).setMarkerSize(10);
				medianMarker.getPaintStyle().setForeground(Color.RED);
				medianMarker.getPaintStyle().setBackground(null);
				medianSeries.addMarker(medianMarker);
			}
		} else {
			if (medianData == null) {
				medianSeries = null;
				medianMarker = null;
			}
		}
	}

	/**
	 * Turns one box width from data units into a length on screen by projecting 0 and the width,
	 * then rounds it and caps it at markerMaxSize_median. It has an effect only when the median
	 * marker is a SimpleCachableMarker.
	 */
	private void updateMedianMarkerSize() {
		if (boxData != null && boxData.getPointCount() > 0) {
			double width = calculateBarWidth(boxData.getPointCount() == 1);
			long mSize = 0;
			if (orientation.equals(Orientation.VERTICAL)) {
				Point2D d2d = new Point2D();
				d2d.set(0, 0);
				projector.project(d2d, d2d);
				double start = d2d.x;
				d2d.set(width, 0);
				projector.project(d2d, d2d);
				double stop = d2d.x;
				mSize = Math.round(stop - start);
			} else {
				Point2D d2d = new Point2D();
				d2d.set(0, 0);
				projector.project(d2d, d2d);
				double start = d2d.y;
				d2d.set(0, width);
				projector.project(d2d, d2d);
				double stop = d2d.y;
				// In horizontal mode the length is the start y minus the stop y.
				mSize = Math.round(start - stop);
			}
			double size = (double) mSize;
			if (medianMarker instanceof SimpleCachableMarker) {
				if (size < markerMaxSize_median) {
					((SimpleCachableMarker) medianMarker).setMarkerSize(size);
				} else {
					((SimpleCachableMarker) medianMarker)
							.setMarkerSize(markerMaxSize_median);
				}
			}
		}
	}

	protected void paintChart(AbstractGraphics g) {
		// The marker size depends on the current projection, so it is recalculated before every
		// paint.
		updateMedianMarkerSize();
		super.paintChart(g);
	}

	/**
	 * Returns true if there is no data. Otherwise it repairs the data in place: a null key becomes
	 * "NoName" plus the row index, a null value list becomes an empty list, and null entries are
	 * removed from each list.
	 */
	private boolean validate() {
		if (dataModel == null || dataModel.getPointCount() == 0) {
			this.setNoData("Data model is null");
			return true;
		}

		int rowCount = dataModel.getPointCount();
		for (int i = 0; i < rowCount; i++) {
			Object x = dataModel.getValueAt(DataColumnType.KEY, i);
			
			@SuppressWarnings("unchecked")
			List<Number> yArr = (List<Number>) dataModel.getValueAt(
					DataColumnType.VALUE, i);
			if (x == null) {
				dataModel.setValueAt(DataColumnType.KEY, i, ("NoName" + i));
			}

			if (yArr == null) {
				dataModel.setValueAt(DataColumnType.VALUE, i,
						new ArrayList<Double>(1));
			} else {
				int len = yArr.size();
				for (int j = 0; j < len; j++) {
					if (yArr.get(j) == null) {
						// Removing an item shifts later items down, so j and len both go back by
						// one and the item that moved into slot j is checked next. For example,
						// [1, null, null, 2] becomes [1, 2].
						yArr.remove(j);
						len--;
						j--;
					}
				}
			}
		}
		return false;
	}

	public AbstractMarker getWhiskerMarker() {
		// This relies on the whisker series, which exists only after an update that succeeded.
		return series.getWhiskerMarker();
	}

	public void setWhiskerMarker(AbstractMarker marker) {
		series.setWhiskerMarker(marker);
	}

	public AbstractMarker getMedianMarker() {
		return medianMarker;
	}

	/**
	 * Moves the median series from the old marker to the new one. A cachable marker's current size
	 * also becomes the new size limit. The median series must already exist.
	 */
	public void setMedianMarker(AbstractMarker medianMarker) {
		medianSeries.removeMarker(this.medianMarker);
		this.medianMarker = medianMarker;
		medianSeries.addMarker(medianMarker);
		if (this.medianMarker instanceof SimpleCachableMarker) {
			markerMaxSize_median = ((SimpleCachableMarker) medianMarker)
					.getMarkerSize();
		}
	}

	public LineSeries getMedianSeries() {
		return medianSeries;
	}

	public PaintStyle<AbstractPaintTags> getWhiskerLineStyle() {
		return series.getWhiskerLineStyle();
	}
	
	/**
	 * The width is (1 - bar spacing - series spacing) / label count * zoom, and bar spacing is
	 * ignored when there is only one box. For example, with bar spacing 0.2, series spacing 0.1, 4
	 * labels and a view range of 0..2 (zoom 0.5), the width is 0.7 / 4 * 0.5 = 0.0875.
	 */
	private double calculateBarWidth(boolean isOneBox) {
		double zoom = 0;
		int labelCount = 0;
		float barSpacing = 0;
		float seriesSpacing = 0;

		switch (orientation) {
		case VERTICAL:
			labelCount = getLabelCount(xMapper);
			zoom = getZoomMultiplier(xMapper);
			barSpacing = xMapper.getBarSpacing();
			seriesSpacing = xMapper.getSeriesSpacing();
			break;
		default:
			labelCount = getLabelCount(yMapper);
			zoom = getZoomMultiplier(yMapper);
			barSpacing = yMapper.getBarSpacing();
			seriesSpacing = yMapper.getSeriesSpacing();
			break;
		}

		float spacing = isOneBox ? 0 : barSpacing;
		double barSize = Math.max(0, 1.0 - spacing - seriesSpacing) / labelCount * zoom;
		return barSize;
	}
	
	private int getLabelCount(AxisMapper mapper) {
		if (mapper instanceof CountableAxisMapper) {
			return ((CountableAxisMapper) mapper).getLabelCount();
		}
		// Mappers that cannot count labels fall back to one slot for each box.
		return boxData.getPointCount();
	}
	
	private double getZoomMultiplier(AxisMapper mapper) {
		// Zoom is the reciprocal of the view span, so a span of 0..1 gives 1 and a span of 0..2
		// gives 0.5.
		double zoom = 1.0 / (mapper.getViewRange().getMaximum()
				.doubleValue() - mapper.getViewRange().getMinimum()
				.doubleValue());
		return zoom;
	}
}
