package lt.selmera.chart;

import lt.selmera.chart.engine.ChartSeries;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.engine.StyleEditorEntity;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.style.enums.PaintMode;

/**
 * A series drawn as bars. The chart groups its bar series by group key and gives each one its
 * place among the series that share the same mappers (see {@link #layout(int, int)}).
 *
 * @param <P> projector of the chart the series is drawn in
 */
public interface AbstractBarSeries<P extends Projector> extends ChartSeries, StyleEditorEntity {

	DataModel getDataModel();

	AxisMapper getXMapper();

	AxisMapper getYMapper();

	/**
	 * The mapper by which bar series are grouped side by side.
	 */
	AxisMapper getGroupKey();

	PaintMode getPaintMode();

	/**
	 * Places this series as number seriesIndex of seriesCount bars drawn side by side.
	 */
	void layout(int seriesCount, int seriesIndex);
}
