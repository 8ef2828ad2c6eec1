/*
 * Holds the state shared by 3D vector drawing strategies: the series data model, metadata, axis
 * mappers, plane mapper and projector, plus minimum/maximum trackers for the key, value and extent
 * columns. The first draw call captures the series data, mappers, style and plane mapper. Every
 * draw call refreshes the projector, paint mode, base value and null-value visibility, and resets
 * the trackers. projectPoint depends on the plane mapper captured by draw, so draw has to run
 * before it.
 */
package lt.selmera.chart.chart3D.series;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import lt.selmera.chart.chart3D.engine.PlaneMapper3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.HotSpotMap;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.util.MinMaxValues;
import lt.selmera.math.geom.GeneralPoint;
import lt.selmera.math.geom.Point3D;

public abstract class AbstractVector3DStrategy<ChartProjector extends Projector> implements Serializable {

	private static final long serialVersionUID = 7051603589501705310L;

	protected ArrayDataModel model;
	protected PlaneMapper3D mapper;
	protected Style style;
	protected PaintMode paintMode;
	protected MetaDataModel metaModel;
	protected Object baseValue;
	protected boolean isConnected;
	protected boolean showNullValues;
	protected double zoomMultiplier = 1;
	protected Projector projector;
	protected AxisMapper xMapper;
	protected AxisMapper yMapper;
	protected AxisMapper zMapper;
	/**
	 * Reusable target objects of the kind projectPoint takes as its point and planePoint
	 * arguments.
	 */
	protected GeneralPoint tempPoint = new Point3D(0, 0, 0);
	protected Point3D planePoint = new Point3D(0, 0, 0);

	protected boolean dirty = true;
	/**
	 * Filled by initMinMaxValues with the three private trackers below, so the same tracker
	 * instances are reused from one draw to the next.
	 */
	protected Map<DataColumnType, MinMaxValues> minMaxValues = new EnumMap<DataColumnType, MinMaxValues>(DataColumnType.class);
	private MinMaxValues minMaxKey = new MinMaxValues();
	private MinMaxValues minMaxValue = new MinMaxValues();
	private MinMaxValues minMaxExtent = new MinMaxValues();

	/**
	 * Clears all three trackers and registers them under KEY, VALUE and EXTENT; until values are
	 * recorded again, getMinMaxValues returns empty trackers.
	 */
	private void initMinMaxValues() {
		minMaxKey.resetMinMax();
		minMaxValue.resetMinMax();
		minMaxExtent.resetMinMax();
		minMaxValues.put(DataColumnType.KEY, minMaxKey);
		minMaxValues.put(DataColumnType.VALUE, minMaxValue);
		minMaxValues.put(DataColumnType.EXTENT, minMaxExtent);
	}

	public void draw(AbstractGraphics g, Projector projector, PlaneMapper3D mapper, HotSpotMap hotSpots, boolean isConnected, Style style,
			Object baseValue, Vector3DSeries series) {
		// series data and mappers are taken only on the first draw
		if (model == null) {
			this.model = series.getDataModel().castToArray();
			this.metaModel = series.getMetaDataModel();
			this.xMapper = series.getXMapper();
			this.yMapper = series.getYMapper();
			this.zMapper = series.getZMapper();
			this.style = style;
			this.mapper = mapper;
		}
		// Unlike the cached fields above, the projector is replaced on every call.
		this.projector = projector;

		this.paintMode = series.getPaintMode();
		this.baseValue = baseValue;
		this.showNullValues = series.getShowNullValues();
		// Tracked extremes start over on each draw, so they never carry values from an earlier
		// pass.
		initMinMaxValues();
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	/**
	 * Maps the data coordinates through the plane mapper captured in draw, then projects the
	 * result into planePoint with the given projector; the cast requires that projector to return
	 * a Point3D.
	 */
	protected Point3D projectPoint(Projector projector, GeneralPoint point, Point3D planePoint, double x, double y, double z) {
		return (Point3D) projector.project(mapper.map(x, y, z, point), planePoint);
	}

	protected Map<DataColumnType, MinMaxValues> getMinMaxValues() {
		return minMaxValues;
	}

	public abstract void dispose();
}
