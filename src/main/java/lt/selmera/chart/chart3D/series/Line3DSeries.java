/*
 * Draws a 3D line series by setting the series colour and handing the model and the X, Y and Z
 * mappers to its Line3DStrategy. Minimum and maximum come from the model's columns, not from the
 * mapped points.
 */
package lt.selmera.chart.chart3D.series;

import lt.selmera.chart.chart2D.series.SeriesHelper;
import lt.selmera.chart.chart3D.engine.Projector3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.tags.SeriesPaintTags;

/**
 * Line series of a 3D chart, drawn by a Line3DStrategy.
 */
public class Line3DSeries extends MarkerDecorableSeries3D<SeriesPaintTags, Projector3D> {

	private static final long serialVersionUID = 4212016186716946542L;

	protected Line3DStrategy strategy = new Line3DStrategy();

	public Line3DSeries(ArrayDataModel model, MetaDataModel metaModel, AxisMapper xMapper, AxisMapper yMapper,
			AxisMapper zMapper) {
		super(model, metaModel, xMapper, yMapper, zMapper);
		style.setTag("line3D");
		// Without a style colour the series colour is used, so draw always has a background to
		// set.
		if (style.getBackground() == null)
			style.setBackground(getSeriesColor());
	}

	/**
	 * The live strategy, so changes made through it, such as the line width, apply to later draws.
	 */
	public Line3DStrategy getStrategy() {
		return strategy;
	}

	@Override
	public void draw(AbstractGraphics g) {
		g.setColor(style.getBackground());
		// The chart's projector must be a Projector3D or the cast fails. The id -1 goes on every
		// band this draws.
		strategy.draw(g, (Projector3D) getChart().projector(), model, xMapper, yMapper, zMapper, -1);
	}

	@Override
	public Object getMaxValue(DataColumnType column) {
		return SeriesHelper.extreme(model, column, true);
	}

	@Override
	public Object getMinValue(DataColumnType column) {
		return SeriesHelper.extreme(model, column, false);
	}
}
