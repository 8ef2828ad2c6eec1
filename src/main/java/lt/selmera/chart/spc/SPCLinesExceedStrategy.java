package lt.selmera.chart.spc;

/**
 * Set as the "strategy" style object of an SPC chart's limit line series (such as LSL and USL):
 * the line is drawn as usual, and the chart's legend leaves it out.
 */
public class SPCLinesExceedStrategy {
}
