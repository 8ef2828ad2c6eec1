/*
 * Draws box-plot whiskers. For every point of the top and bottom whisker models, it maps key,
 * value and extent through the axis mappers, draws a line from the value position to the extent
 * position, and places a line marker and a whisker marker at the two ends. Each draw first
 * refreshes the cached coordinate arrays, then fetches the projector, then sizes both markers to
 * the projected bar width, and paints top whiskers before bottom ones. Orientation is shared state
 * that decides which axis mapper handles keys and which handles values in the mapping, sizing and
 * painting steps. Box data is consulted only for its point count.
 */
package lt.selmera.chart.chart2D.series;

import java.lang.reflect.Array;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.marker.AbstractMarker;
import lt.selmera.chart.marker.SimpleCachableMarker;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Line2D;
import lt.selmera.math.geom.Point2D;

public class BoxWhiskerSeries extends AbstractChartSeries<SeriesPaintTags, Projector2D> {

	private static final long serialVersionUID = -1651413830364289051L;
	/**
	 * Each row holds {mapped key, mapped value, mapped extent} for one point; getWhisker fills the
	 * rows and drawLines reads them.
	 */
	private double[][] bottomWhisker;
	private Projector2D projector;
	private double[][] topWhisker;
	/**
	 * Pixel caps on marker size; setMarkersWidth uses the projected bar width instead whenever
	 * that is smaller.
	 */
	private double markerMaxSize_line = 15;
	private double markerMaxSize_whisker = 15;
	/**
	 * Scratch objects reused for every point in drawLines, so painting allocates nothing per
	 * whisker.
	 */
	private Line2D line = new Line2D();
	private Point2D tmp1 = new Point2D();;
	private Point2D tmp2 = new Point2D();;
	private Orientation orientation = Orientation.VERTICAL;

	private ChartDataModel bottomWhiskerData;

	private ChartDataModel topWhiskerData;

	private ChartDataModel boxData;

	private LineMarker lineMarker;
	private AbstractMarker whiskerMarker;

	public BoxWhiskerSeries(ChartDataModel boxData, ChartDataModel topWhiskerData, ChartDataModel bottomWhiskerData,
			AxisMapper xMapper, AxisMapper yMapper) {
		this.bottomWhiskerData = bottomWhiskerData;
		this.topWhiskerData = topWhiskerData;
		this.boxData = boxData;
		this.xMapper = xMapper;
		this.yMapper = yMapper;

		lineMarker = new LineMarker();
		lineMarker.setMarkerSize(markerMaxSize_line);
		lineMarker.setOrientation(orientation);

		Simple90CrossMarker simple90CrossMarker = new Simple90CrossMarker();
		whiskerMarker = simple90CrossMarker;
		simple90CrossMarker.setMarkerSize(markerMaxSize_whisker);

		// Whisker lines are painted with this marker's style in drawLines, so they get this
		// 2-pixel stroke too.
		lineMarker.getPaintStyle().setStroke(new BasicStroke(2f));
	}

	public void updateChildSeries() {

		int pointCount = bottomWhiskerData.getPointCount();
		// Arrays are reallocated only when the point count changes and are otherwise refilled in
		// place, so an array passed to setBottomWhisker with a matching length is overwritten on
		// the next draw.
		if (bottomWhisker == null || bottomWhisker.length != pointCount) {
			bottomWhisker = (double[][]) Array.newInstance(double.class, new int[] { pointCount, 3 });
		}

		pointCount = topWhiskerData.getPointCount();
		if (topWhisker == null || topWhisker.length != pointCount) {
			topWhisker = (double[][]) Array.newInstance(double.class, new int[] { pointCount, 3 });
		}

		getWhisker(bottomWhiskerData, bottomWhisker);
		getWhisker(topWhiskerData, topWhisker);

	}

	@Override
	public void draw(AbstractGraphics g) {
		// Order matters: coordinates must be current and the projector fetched before
		// setMarkersWidth and drawLines use them.
		updateChildSeries();
		projector = getProjector();
		setMarkersWidth();
		drawLines(g, topWhisker, true);
		drawLines(g, bottomWhisker, false);
	}

	private void setMarkersWidth() {
		// With no box points there is no width to compute, and the markers keep their previous
		// sizes.
		if (boxData.getPointCount() <= 0)
			return;

		// Bar width is in mapped units; projecting the origin and a point one bar width along the
		// category axis, then rounding the difference, gives the width in pixels.
		double a = calculateBarWidth(boxData.getPointCount() == 1);
		double pP;
		if (orientation.equals(Orientation.VERTICAL)) {
			Point2D point = new Point2D();
			point.set(0, 0);
			projector.project(point, point);
			pP = point.x;
			point.set(a, 0);
			projector.project(point, point);
			pP -= point.x;
			pP = Math.round(Math.abs(pP));
		} else {
			Point2D point = new Point2D();
			point.set(0, 0);
			projector.project(point, point);
			pP = point.y;
			point.set(0, a);
			projector.project(point, point);
			pP -= point.y;
			pP = Math.round(pP);
		}
		// Marker size is the smaller of the pixel width and its cap: a 22 px bar with a cap of 15
		// gives 15, while a 9 px bar gives 9.
		if (lineMarker instanceof SimpleCachableMarker) {
			if (pP < markerMaxSize_line)
				lineMarker.setMarkerSize(pP);
			else
				lineMarker.setMarkerSize(markerMaxSize_line);
		}
		if (whiskerMarker instanceof SimpleCachableMarker) {
			if (pP < markerMaxSize_whisker)
				((SimpleCachableMarker) whiskerMarker).setMarkerSize(pP);
			else
				((SimpleCachableMarker) whiskerMarker).setMarkerSize(markerMaxSize_whisker);
		}
	}

	private double calculateBarWidth(final boolean single) {
		int labelCount;
		double zoom;
		float barSpacing;
		float seriesSpacing;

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
		}

		// A lone bar has no neighbour to keep apart from, so only series spacing is subtracted.
		barSpacing = single ? 0 : barSpacing;

		// Example: barSpacing 0.2, seriesSpacing 0.1, 5 labels and zoom 1 give (1 - 0.3) / 5 =
		// 0.14; spacings summing above 1 clamp the width to 0.
		double a = Math.max(0f, 1f - (double) barSpacing - (double) seriesSpacing);
		a /= labelCount;
		a *= zoom;

		return a;
	}

	private int getLabelCount(AxisMapper mapper) {
		if (mapper instanceof CountableAxisMapper) {
			return ((CountableAxisMapper) mapper).getLabelCount();
		}
		// Without a countable mapper, each box point is treated as one category slot.
		return boxData.getPointCount();
	}

	private double getZoomMultiplier(AxisMapper mapper) {
		// Scales width to the visible part of the axis: a view range of 0 to 0.5 gives zoom 2, so
		// bars appear twice as wide.
		return 1.0d / (mapper.getViewRange().getMaximum().doubleValue() - mapper.getViewRange().getMinimum()
				.doubleValue());
	}

	private void drawLines(AbstractGraphics g, double[][] whisker, boolean isTop) {
		for (int i = 0; i < whisker.length; i++) {
			if (orientation.equals(Orientation.VERTICAL)) {
				// Vertical layout puts the key on x; horizontal layout swaps the pair because
				// getWhisker mapped the key through the y mapper.
				tmp1.set(whisker[i][0], whisker[i][1]);
				projector.project(tmp1, tmp1);
				tmp2.set(whisker[i][0], whisker[i][2]);
				projector.project(tmp2, tmp2);
			} else {
				tmp1.set(whisker[i][1], whisker[i][0]);
				projector.project(tmp1, tmp1);
				tmp2.set(whisker[i][2], whisker[i][0]);
				projector.project(tmp2, tmp2);
			}
			line.setLine(tmp1, tmp2);

			ShapePainter.paintOutline(g, SeriesPaintTags.DEFAULT, line, lineMarker.style);
			if (orientation.equals(Orientation.VERTICAL)) {
				// Projection overwrote tmp1 and tmp2 in place, so the mapped coordinates are
				// reloaded; the markers receive them together with the projector.
				tmp1.set(whisker[i][0], whisker[i][1]);
				tmp2.set(whisker[i][0], whisker[i][2]);
			} else {
				tmp1.set(whisker[i][1], whisker[i][0]);
				tmp2.set(whisker[i][2], whisker[i][0]);
			}
			// Top whiskers put the line marker at the value point and the whisker marker at the
			// extent point; bottom whiskers swap the two, and setFb carries which case applies.
			if (isTop) {
				lineMarker.setFb(true);
				lineMarker.setLocation(projector, tmp1);
				lineMarker.draw(g, SeriesPaintTags.DEFAULT);
				whiskerMarker.setLocation(projector, tmp2);
				whiskerMarker.draw(g, SeriesPaintTags.DEFAULT);
			} else {
				lineMarker.setFb(false);
				lineMarker.setLocation(projector, tmp2);
				lineMarker.draw(g, SeriesPaintTags.DEFAULT);
				whiskerMarker.setLocation(projector, tmp1);
				whiskerMarker.draw(g, SeriesPaintTags.DEFAULT);
			}
		}
	}

	private void getWhisker(ArrayDataModel data, double[][] whisker) {
		if (orientation.equals(Orientation.VERTICAL)) {
			for (int i = 0; i < whisker.length; i++) {
				// The loop runs over whisker.length, which updateChildSeries sized from this same
				// model's point count.
				whisker[i][0] = xMapper.map(data.getValueAt(DataColumnType.KEY, i));
				whisker[i][1] = yMapper.map(data.getValueAt(DataColumnType.VALUE, i));
				Object kl = data.getValueAt(DataColumnType.EXTENT, i);
				whisker[i][2] = yMapper.map(kl);
			}
		} else {
			for (int i = 0; i < whisker.length; i++) {
				whisker[i][0] = yMapper.map(data.getValueAt(DataColumnType.KEY, i));
				whisker[i][1] = xMapper.map(data.getValueAt(DataColumnType.VALUE, i));
				whisker[i][2] = xMapper.map(data.getValueAt(DataColumnType.EXTENT, i));
			}
		}
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		// The line marker receives the new orientation at once; the marker widths are recomputed
		// on the next draw.
		lineMarker.setOrientation(orientation);
	}

	public AbstractMarker getWhiskerMarker() {
		return whiskerMarker;
	}

	public void setWhiskerMarker(AbstractMarker whiskerMarker) {
		this.whiskerMarker = whiskerMarker;
		// The new marker's current size becomes the cap that setMarkersWidth will not exceed.
		if (whiskerMarker instanceof SimpleCachableMarker)
			this.markerMaxSize_whisker = ((SimpleCachableMarker) whiskerMarker).getMarkerSize();
	}

	public double[][] getBottomWhisker() {
		return bottomWhisker;
	}

	public void setBottomWhisker(double[][] bottomWhisker) {
		this.bottomWhisker = bottomWhisker;
	}

	public PaintStyle<AbstractPaintTags> getWhiskerLineStyle() {
		return lineMarker.getPaintStyle();
	}

	@Override
	public Object getMaxValue(DataColumnType type) {
		return null;
	}

	@Override
	public Object getMinValue(DataColumnType type) {
		return null;
	}

}
