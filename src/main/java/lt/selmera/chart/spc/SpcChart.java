package lt.selmera.chart.spc;

import lt.selmera.chart.android.stubs.java.awt.FontMetrics;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.Grid;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Base of the statistical process control charts: a 2D chart rebuilt by updateChart from its data
 * model whenever the model is set. While the model is null or empty, the no-data text is shown
 * in the middle of the chart.
 */
public abstract class SpcChart extends Chart2D {

	private static final long serialVersionUID = -3468905787327018542L;

	protected ChartDataModel dataModel;
	protected Axis2DY leftAxis;
	protected Axis2DX bottomAxis;
	protected Grid grid;
	protected String noData;

	public SpcChart() {
		super();
	}

	public void setDataModel(ChartDataModel dataModel) throws DataFormatException {
		this.dataModel = dataModel;
		updateChart();
	}

	/**
	 * Rebuilds the chart's objects from the data model.
	 */
	protected abstract void updateChart() throws DataFormatException;

	public void setNoData(String noData) {
		this.noData = noData;
	}

	@Override
	protected void paintChart(AbstractGraphics g) {
		super.paintChart(g);
		if (noData != null && (dataModel == null || dataModel.getPointCount() == 0)) {
			Rectangle2D b = getBounds();
			FontMetrics fm = g.getFontMetrics();
			g.setColor(getStyle().getForeground());
			g.drawString(noData, b.x + (b.width - fm.stringWidth(noData)) / 2, b.y + (b.height + fm.getAscent()) / 2);
		}
	}
}
