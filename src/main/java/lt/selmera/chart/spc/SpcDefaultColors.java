package lt.selmera.chart.spc;

import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.Grid;
import lt.selmera.chart.chart2D.series.BarSeries;

/**
 * Default colours of SPC charts: light grey grid lines, steel-blue bars with a dark outline.
 */
public final class SpcDefaultColors {

	public static final Color GRID = new Color(220, 220, 220);
	public static final Color BAR_FILL = new Color(100, 149, 237);
	public static final Color BAR_OUTLINE = new Color(40, 60, 110);

	private SpcDefaultColors() {
	}

	public static void setGridColors(Grid grid) {
		grid.getPaintStyle().setForeground(GRID);
	}

	public static void setBarColors(BarSeries series) {
		series.getPaintStyle().setBackground(BAR_FILL);
		series.getPaintStyle().setForeground(BAR_OUTLINE);
	}
}
