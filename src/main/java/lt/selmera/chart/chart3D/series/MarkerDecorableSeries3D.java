/*
 * Holds the array model, colour mapper and base value shared by 3D series, and stores the
 * constructor's X, Y and Z mappers in inherited fields. The paint mode is read through the paint
 * style.
 */
package lt.selmera.chart.chart3D.series;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * Base of 3D series over an array model with X, Y and Z mappers.
 */
public abstract class MarkerDecorableSeries3D<Tags extends AbstractPaintTags, ChartProjector extends Projector>
		extends AbstractChartSeries<Tags, ChartProjector> {

	private static final long serialVersionUID = -5836437307734541706L;

	protected ArrayDataModel model;
	protected ColorMapper colorMapper;
	/** Value the bars grow from; null means zero. */
	protected Object baseValue;

	public MarkerDecorableSeries3D(ArrayDataModel model, MetaDataModel metaModel, AxisMapper xMapper,
			AxisMapper yMapper, AxisMapper zMapper) {
		// The model goes to the superclass and is also kept here as an ArrayDataModel, which
		// subclasses read directly.
		super(model, metaModel);
		this.model = model;
		this.xMapper = xMapper;
		this.yMapper = yMapper;
		// zMapper may be null. The shown strategies then place every point at the middle of Z,
		// 0.5.
		this.zMapper = zMapper;
	}

	public PaintMode getPaintMode() {
		return getPaintStyle().getPaintMode();
	}
}
