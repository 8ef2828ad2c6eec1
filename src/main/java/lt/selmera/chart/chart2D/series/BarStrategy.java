/*
 * Lays out and paints one bar series of a multi-series bar chart, then registers each drawn bar
 * for hit testing. draw first calls getBarWidth(), which stores the label count (size) and
 * zoomMultiplier of the category axis and returns the shared bar width. It then runs drawPrimitive
 * for every point. drawPrimitive gets each bar's rectangle from getBarBoundaries, which shifts the
 * bar by this series' offset in the group and rotates it for horizontal charts. It then paints the
 * shape and maps it into the hotspot and chart-object maps. Points with a null key or value go to
 * drawNoData. The scratch rectangle and the cached transformation are shared across calls, so a
 * returned object is only valid until the next bar is processed.
 */
package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.AbstractBarSeries;
import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.IndexedClipList;
import lt.selmera.chart.chart2D.NoDataPainter;
import lt.selmera.chart.chart2D.engine.Shape2D;
import lt.selmera.chart.chart2D.engine.Transformation;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObjectsMap;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.NullHotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.CountableAxisMapper;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.mapper.PlaneMapper;
import lt.selmera.chart.models.AbstractStyles;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.StackedDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.Shapes;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.chart.util.NumberUtil;
import lt.selmera.chart.util.StyleUtils;
import lt.selmera.math.FormulaParser;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Primitive;
import lt.selmera.math.geom.Rectangle2D;

/**
 * BarStrategy draws multiple bar series.
 * 
 */

public class BarStrategy extends AbstractBarStrategy {

	private static final long serialVersionUID = -8729340600217114459L;

	/**
	 * Captured from the projector in draw. Bars are mapped for hit testing only when their shape
	 * intersects it, and a null area skips mapping entirely.
	 */
	protected Rectangle2D projectionArea;

	/**
	 * Label count of the axis the bars are laid along.
	 */
	protected int size;

	/**
	 * Scratch rectangle reused by getShapeBounds and drawNoData; every call overwrites its
	 * contents, so a returned reference reflects only the latest bar.
	 */
	private Rectangle2D tempRectangle;

	/**
	 * Buffer of one point's column values for formula evaluation; it is reallocated only when the
	 * number of values per point changes.
	 */
	private Double[] tempValuesArray;

	/**
	 * Cached shift transformation shared by getBarTransformation and getTransformation; it is
	 * rebuilt only when the required shift differs, so either method may return the object the
	 * other built.
	 */
	private Transformation lastTransformation;

	/**
	 * Creates shape that will be used to draw each bar.
	 */
	@Override
	public Shape2D getDefaultShape() {
		return Shapes.BAR_SHAPE.getShape();
	}

	/**
	 * getBarWidth() must run before the loop, because it sets size and zoomMultiplier, which
	 * getBarBoundaries, isBarInvisible and getTransformation all read.
	 */
	@Override
	public void draw(AbstractGraphics g, Projector pr, PlaneMapper dm, HotSpotMap map, boolean drawNullValue, Style style, int seriesCount,
			int seriesIndex, Object baseValue, float barSpacing, float seriesSpacing, AbstractBarSeries series, IndexedClipList clipList,
			ColorMapper colorMapper) {
		super.draw(g, pr, dm, map, drawNullValue, style, seriesCount, seriesIndex, baseValue, barSpacing, seriesSpacing, series, clipList,
				colorMapper);
		projectionArea = pr.getProjectionAreaReference();
		this.barWidth = getBarWidth();
		for (int i = 0; i < model.getPointCount(); i++) {
			drawPrimitive(g, i, pr, map, drawNullValue, baseValue, series);
		}
	}

	/**
	 * Nothing is painted when bounds come back null (bar outside the axis), or when the bar has
	 * zero extent along the value direction: height for vertical bars, width for horizontal ones.
	 */
	@Override
	public void drawPrimitive(AbstractGraphics g, int i, Projector pr, HotSpotMap map, boolean drawNullValue, Object baseValue,
			AbstractBarSeries series) {
		Object key = model.getValueAt(DataColumnType.KEY, i);
		Object value = model.getValueAt(DataColumnType.VALUE, i);
		if (key == null || value == null) {
			drawNoData(g, i, pr, drawNullValue, key, value, map);
			return;
		}
		Rectangle2D bounds = getBarBoundaries(i, baseValue);
		if (bounds == null) {
			return;
		}
		// do not draw bar, if it has zero height or width
		if (orientation == Orientation.VERTICAL) {
			if (bounds.height == 0) {
				return;
			}
		} else {
			if (bounds.width == 0) {
				return;
			}
		}
		// A per-point STYLE entry wins over the color mapper. The mapper only recolors the series
		// style, temporarily replacing its background and restoring it after painting so the next
		// point does not inherit the mapped color.
		Object s = SeriesHelper.getMetaData(metaModel, model, DataColumnType.STYLE, i);
		Color savedStyle = null;
		Style style = s != null ? ((AbstractStyles) s).getStyle() : this.style;
		if (colorMapper != null && s == null) {
			savedStyle = style.getBackground();
			style.setBackground(colorMapper.getColor(model.getValueAt(colorMapper.getValueType(), i)));
			shape.draw(i, g, pr, mapper, style, series.getPaintMode());
			style.setBackground(savedStyle);
		} else {
			shape.draw(i, g, pr, mapper, style, s != null ? ((AbstractStyles) s).getPaintStyle().getPaintMode() : series.getPaintMode());
		}
		// The primitive left in the shape after painting is the region registered below for
		// hotspots and chart objects.
		Primitive p = shape.getShape();

		if (projectionArea != null && p.intersects(projectionArea)) {
			if (!(map instanceof NullHotSpotMap)) {
				map.mapEntity(new IndexedChartElementEntity(series, metaModel, model, i), p);
			}

			ChartObjectsMap chartObjectsMap = series.getChart().container().getChartObjectsMap();
			chartObjectsMap.mapChartObject(series, SeriesPaintTags.DEFAULT, p);
			// A focused point is mapped a second time under the FOCUS tag, in addition to DEFAULT.
			if (StyleUtils.isFocused(i, style)) {
				chartObjectsMap.mapChartObject(series, SeriesPaintTags.FOCUS, p);
			}
		}
	}

	/**
	 * Lazily created and shared by all instances. It is a rotation by -π/2 that turns a bar laid
	 * out in the vertical frame into a horizontal one.
	 */
	private static Transformation rotate90Deg;

	protected static Transformation get90DegRotation() {
		if (rotate90Deg == null) {
			rotate90Deg = new Transformation(-Math.PI / 2);
		}
		return rotate90Deg;
	}

	/**
	 * Uses the primitive directly when it is already a rectangle, otherwise its bounding box, and
	 * copies the result into the shared scratch rectangle.
	 */
	protected Rectangle2D getShapeBounds() {
		Primitive p = shape.getShape();
		Rectangle2D bounds;
		if (p instanceof Rectangle2D) {
			bounds = (Rectangle2D) p;
		} else {
			bounds = p.getBounds2D();
		}
		if (tempRectangle == null) {
			tempRectangle = new Rectangle2D(bounds);
		} else {
			tempRectangle.setFrame(bounds);
		}
		return tempRectangle;
	}

	@Override
	protected Rectangle2D getBarBoundaries(int i, Object baseValue) {
		double w = getBarWidth(i);
		double xV = 0;
		double yV = 0;
		boolean isNotVisible = false;
		if (orientation == Orientation.VERTICAL) {
			xV = xMapper.map(model.getValueAt(DataColumnType.KEY, i));
			isNotVisible = isBarInvisible(size, xV);
		} else if (orientation == Orientation.HORIZONTAL) {
			yV = yMapper.map(model.getValueAt(DataColumnType.VALUE, i));
			isNotVisible = isBarInvisible(size, yV);
		}
		// With avoidLayoutingInvisible set, off-axis bars are skipped before layout and never
		// reach minMaxValues. Otherwise they are laid out and recorded, then still return null.
		if (avoidLayoutingInvisible && isNotVisible) {
			return null;
		}
		// bounds that are calculated using base orientation of vertical
		Rectangle2D bounds = null;
		Transformation bt = getBarTransformation(size, w);
		switch (orientation) {
		case VERTICAL:
			double bottom = getBarBottom(i, baseValue);
			double top = getBarTop(i);
			// The bar is centred on its category position: xV 0.5 and w 0.1 give x from 0.45 to
			// 0.55, before bt shifts it by this series' offset.
			double x = xV - w / 2;
			double y = bottom;
			double width = w;
			// Height is negative when the top lies below the bottom, for example a value under the
			// base value.
			double height = top - bottom;
			shape.setBounds(x, y, width, height);
			shape.transform(bt);
			bounds = getShapeBounds();
			// The transformed extents widen the KEY and VALUE ranges on both sides, so later range
			// calculations cover every laid-out bar.
			minMaxValues.get(DataColumnType.KEY).setMinMax(bounds.x);
			minMaxValues.get(DataColumnType.KEY).setMinMax(bounds.x + bounds.width);
			minMaxValues.get(DataColumnType.VALUE).setMinMax(bounds.y);
			minMaxValues.get(DataColumnType.VALUE).setMinMax(bounds.y + bounds.height);
			if (isNotVisible) {
				return null;
			}
			break;
		case HORIZONTAL:
			bottom = getBarBottom(i, baseValue);
			top = getBarTop(i);
			// Built in the vertical frame with the bottom as x and yV + w/2 as y, then shifted and
			// rotated into the horizontal orientation.
			x = bottom;
			y = yV + w / 2;
			width = w;
			height = top - bottom;
			shape.setBounds(x, y, width, height);
			shape.transform(bt);
			shape.transform(get90DegRotation());
			bounds = getShapeBounds();
			minMaxValues.get(DataColumnType.KEY).setMinMax(bounds.x);
			minMaxValues.get(DataColumnType.KEY).setMinMax(bounds.x + bounds.width);
			minMaxValues.get(DataColumnType.VALUE).setMinMax(bounds.y);
			minMaxValues.get(DataColumnType.VALUE).setMinMax(bounds.y + bounds.height);
			if (isNotVisible) {
				return null;
			}
			break;

		default:
			break;
		}

		return bounds;
	}

	/**
	 * Returns the shared barWidth unless BAR_WIDTH metadata overrides it. A numeric override is
	 * multiplied by zoomMultiplier, so 0.05 at zoom 2 gives 0.1.
	 */
	public double getBarWidth(int index) {
		if (index < 0 || index >= model.getPointCount()) {
			throw new IllegalArgumentException("Bar index must be positive number. Was " + index + " of " + model.getPointCount());
		}
		double w = barWidth;

		/*
		 * Width allocated for specific bar can be overridden in meta model by specifying
		 * BAR_WIDTH meta data column. If it's defined as string, it will be parsed as formula.
		 * Any other value is treated as a number and scaled by the zoom multiplier.
		 */
		Object ww = SeriesHelper.getMetaData(metaModel, model, DataColumnType.BAR_WIDTH, index);
		if (ww != null) {
			if (ww instanceof String) {
				// This local size is the number of values per point and shadows the label-count
				// field.
				int size = model.getValuesInPoint();
				if (tempValuesArray == null || tempValuesArray.length != size) {
					tempValuesArray = new Double[size];
				}
				for (int i = 0; i < size; i++) {
					try {
						Object o = model.getValueAt(DataColumnType.getByIndex(i), index);
						// Null, non-numeric or unreadable column values become null entries, so
						// the formula sees every column index of the point.
						if (o == null) {
							tempValuesArray[i] = null;
						} else if (o instanceof Double) {
							tempValuesArray[i] = (Double) o;
						} else if (o instanceof Number) {
							tempValuesArray[i] = ((Number) o).doubleValue();
						} else {
							tempValuesArray[i] = null;
						}
					} catch (Exception e) {
						tempValuesArray[i] = null;
					}

				}
				try {
					FormulaParser formulaParser = new FormulaParser(ww.toString());
					formulaParser.setDataModel(model);
					// If parsing or evaluation throws, the stack trace is printed and the shared
					// barWidth is kept.
					w = formulaParser.eval(tempValuesArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				w = ((Number) ww).doubleValue() * zoomMultiplier;
			}
		}
		return w;
	}

	@Override
	public double getBarPosition(int index) {
		double w = getBarWidth(index);
		Transformation bt = getTransformation(orientation, w);
		switch (orientation) {
		case VERTICAL:
			double xV = xMapper.map(model.getValueAt(DataColumnType.KEY, index));
			Point2D p = new Point2D(xV, 0);
			bt.transformWithoutTranslateInplace(p);
			return p.x;

		default:
			double yV = yMapper.map(model.getValueAt(DataColumnType.VALUE, index));
			p = new Point2D(0, yV);
			bt.transformWithoutTranslateInplace(p);
			return p.y;
		}
	}

	/**
	 * Returns rectangular bars top position.
	 * 
	 * @param index
	 *            bar index
	 * @return top position of the bar
	 */
	@Override
	public double getBarTop(int index) {
		if (index < 0 || index >= model.getPointCount()) {
			throw new IllegalArgumentException("Index must be positive or zero.");
		}
		double val = 0;
		double zeroValue = 0;
		switch (orientation) {
		case VERTICAL:
			val = yMapper.map(model.getValueAt(DataColumnType.VALUE, index)) + yMapper.map(baseValue);
			zeroValue = getZeroValue(yMapper);
			break;
		default:
			val = xMapper.map(model.getValueAt(DataColumnType.KEY, index)) + xMapper.map(baseValue);
			zeroValue = getZeroValue(xMapper);
			break;
		}
		return val - zeroValue;
	}

	/**
	 * Only math and log mappers map the numeric zero; every other mapper uses 0 as the origin.
	 */
	protected double getZeroValue(AxisMapper mapper) {
		double zeroValue = 0;
		if (mapper instanceof MathAxisMapper || mapper instanceof LogAxisMapper) {
			zeroValue = mapper.map(0.0);
		} else {
			zeroValue = 0;
		}
		return zeroValue;
	}

	/**
	 * Returns rectangular bars bottom position.
	 * 
	 * @param index
	 *            bar index
	 * @param baseValue
	 *            value the bar starts from
	 * @return bottom position of the bar
	 */
	@Override
	public double getBarBottom(int index, Object baseValue) {
		if (index < 0 || index >= model.getPointCount()) {
			throw new IllegalArgumentException("Index must be positive or zero.");
		}
		if (baseValue == null) {
			throw new IllegalArgumentException("Base value can't be null.");
		} else if (baseValue instanceof Number) {
			Number d = (Number) baseValue;
			if (Double.isInfinite(d.doubleValue()) || Double.isNaN(d.doubleValue()) || Math.abs(d.doubleValue()) == Double.MAX_VALUE) {
				throw new IllegalArgumentException("Base value must be finite number between (-Double.MAX_VALUE..Double.MAX_VALUE).");
			}
		}

		double val = 0;
		double zeroValue = 0;
		switch (orientation) {
		case VERTICAL:
			val = getBottomBarTop(index, DataColumnType.VALUE, yMapper, baseValue) + yMapper.map(baseValue);
			zeroValue = getZeroValue(yMapper);
			break;
		default:
			val = getBottomBarTop(index, DataColumnType.KEY, xMapper, baseValue) + xMapper.map(baseValue);
			zeroValue = getZeroValue(xMapper);
			break;
		}
		return val - zeroValue;
	}

	/**
	 * Draws bars of NoData points.
	 * 
	 * @param g
	 * @param i
	 * @param pr
	 * @param drawNullValue
	 * @param key
	 * @param value
	 * @param map
	 */
	protected void drawNoData(AbstractGraphics g, int i, Projector pr, boolean drawNullValue, Object key, Object value, HotSpotMap map) {
		double w = getBarWidth(i);
		if (drawNullValue) {
			NoDataPainter np = new NoDataPainter(orientation, map);
			Object s = SeriesHelper.getMetaData(metaModel, model, DataColumnType.STYLE, i);
			if (s != null) {
				np.setStyle(((AbstractStyles) s).getStyle());
			}
			Object hint = SeriesHelper.getMetaData(metaModel, model, DataColumnType.HINT, i);
			if (hint != null) {
				np.setDescription((String) hint);
			}
			Object text = SeriesHelper.getMetaData(metaModel, model, DataColumnType.LABEL, i);
			if (text != null) {
				np.setText((String) text);
			}
			if (tempRectangle == null) {
				tempRectangle = new Rectangle2D();
			}
			if (key == null && value != null) {
				double yV = yMapper.map(value);
				if (isBarInvisible(size, yV)) {
					return;
				}
				tempRectangle.setFrame(0, yV - w / 2, 1, w);
			} else if (key != null && value == null) {
				double xV = xMapper.map(key);
				if (isBarInvisible(size, xV)) {
					return;
				}
				tempRectangle.setFrame(xV - w / 2, 0, w, 1);
			} else {
				return;
			}
			Transformation bt = getTransformation(orientation, barWidth);
			bt.transformInplace(tempRectangle);
			np.draw(g, tempRectangle, pr);
		}
	}

	/**
	 * In a stacked model with a bottom model, the bar starts at the mapped value of the same
	 * column in the series below; otherwise it starts at the mapped zero.
	 */
	protected double getBottomBarTop(int i, DataColumnType k, AxisMapper mapper, Object baseValue) {
		double start;
		if (model instanceof StackedDataModel && ((StackedDataModel) model).getBottomModel() != null) {
			Object bottomValue = ((StackedDataModel) model).getBottomValueAt(k, i);
			start = mapper.map(bottomValue);
		} else {
			start = getZeroValue(mapper);
		}
		return start;
	}

	/**
	 * Checks if bar is not within current axis.
	 * 
	 * @param labelCount
	 *            label count of the axis
	 * @param barPos
	 *            bar position on axis
	 */
	protected boolean isBarInvisible(int labelCount, double barPos) {
		if (!Double.isNaN(labelCount) && !Double.isInfinite(labelCount) && labelCount > 0) {
			if (Double.isNaN(barPos) || Double.isInfinite(barPos)) {
				throw new IllegalArgumentException("val argument should be number");
			} else {
				return (barPos + 1 * zoomMultiplier / labelCount < 0 && (barPos - 1 * zoomMultiplier / labelCount) < 0)
						|| ((barPos + 1 * zoomMultiplier / labelCount) > 1 && (barPos - 1 * zoomMultiplier / labelCount) > 1);
			}
		} else {
			throw new IllegalArgumentException("Size value should be  > 0");
		}
	}

	/**
	 * Centres the series group on the category. With 3 series, w 0.1 and no spacing, series 0, 1
	 * and 2 shift by -0.1, 0 and 0.1. The spacing term scales with (seriesIndex − seriesCount/2 +
	 * 0.5), which stays symmetric about zero. Width is raised to at least the smallest zoom step.
	 */
	protected Transformation getBarTransformation(int size, double w) {
		if (size <= 0) {
			throw new IllegalArgumentException("Bar count can't be negative or zero.");
		}
		if (Double.isNaN(w) || Double.isInfinite(w) || w < 0 || w == Double.MAX_VALUE) {
			throw new IllegalArgumentException("Bar width must be positive, finite number. Was " + w);
		}
		w = Math.max(NumberUtil.getSmallestZoomStep(), w);
		double x = (-seriesCount + 1) * w / 2 + seriesIndex * w + (seriesSpacing * zoomMultiplier / seriesCount / size)
				* (seriesIndex - seriesCount / 2.0 + 0.5);

		// Transformation can be changed only if previous one does not
		// have the same properties.
		if (lastTransformation == null || lastTransformation.getXShift() != x || lastTransformation.getYShift() != 0) {
			lastTransformation = new Transformation(1.0, 0, 0, 1.0, x, 0);
		}
		return lastTransformation;
	}

	protected Transformation getTransformation(Orientation o, double w) {
		if (size <= 0) {
			throw new IllegalArgumentException("Bar count can't be negative or zero.");
		}
		if (Double.isNaN(w) || Double.isInfinite(w) || w < 0 || w == Double.MAX_VALUE) {
			throw new IllegalArgumentException("Bar width must be positive, finite number. Was " + w);
		}
		// Gives the same shift as getBarTransformation, because the half step added below equals
		// its +0.5 factor, but without the minimum-width clamp. Vertical bars shift in x, and
		// others shift by −x in y.
		double x = (-seriesCount + 1) * w / 2 + seriesIndex * w + (seriesSpacing * zoomMultiplier / seriesCount / size)
				* (seriesIndex - seriesCount / 2.0);
		x = x + (seriesSpacing * zoomMultiplier / seriesCount / size) / 2;
		if (o == Orientation.VERTICAL) {
			if (lastTransformation == null || lastTransformation.getXShift() != x || lastTransformation.getYShift() != 0) {
				lastTransformation = new Transformation(1.0, 0, 0, 1.0, x, 0);
			}
		} else {
			if (lastTransformation == null || lastTransformation.getXShift() != 0 || lastTransformation.getYShift() != -x) {
				lastTransformation = new Transformation(1.0, 0, 0, 1.0, 0, -x);
			}
		}

		return lastTransformation;
	}

	/**
	 * Reads the category axis: xMapper for vertical bars, yMapper otherwise. With barSpacing 0.2,
	 * seriesSpacing 0.1, 10 labels, zoom 1 and 2 series, the width is 0.7 / 10 / 2 = 0.035.
	 * Spacings summing above 1 give width 0.
	 */
	@Override
	protected double getBarWidth() {
		switch (orientation) {
		case VERTICAL:
			size = getLabelCount(xMapper);
			zoomMultiplier = getZoomMultiplier(xMapper);
			break;
		default:
			size = getLabelCount(yMapper);
			zoomMultiplier = getZoomMultiplier(yMapper);
			break;
		}
		return (Math.max(0.0, (1.0 - barSpacing - seriesSpacing)) / size * zoomMultiplier / seriesCount);
	}

	/**
	 * Reciprocal of the visible span, so a view range of 0..0.5 gives 2; an empty span yields
	 * infinity from double division.
	 */
	protected double getZoomMultiplier(AxisMapper mapper) {
		return 1.0 / (mapper.getViewRange().getMaximum().doubleValue() - mapper.getViewRange().getMinimum().doubleValue());
	}

	/**
	 * Countable mappers supply their own label count; any other mapper falls back to the model's
	 * point count.
	 */
	protected int getLabelCount(AxisMapper mapper) {
		if (mapper instanceof CountableAxisMapper) {
			return ((CountableAxisMapper) mapper).getLabelCount();
		} else {
			return model.getPointCount();
		}
	}
}
