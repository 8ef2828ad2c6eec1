package lt.selmera.chart.spc;

/**
 * Marks a line series of an SPC chart as one of its limit lines (such as LSL and USL) when set as
 * the series' "strategy" style object: such lines get no legend entry.
 */
public class SPCLinesExceedStrategy {
}
