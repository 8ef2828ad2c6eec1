package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

/**
 * Stock drawing style: a high-low bar. Set as a series' "strategy" style object, it also picks the
 * matching legend picture.
 */
public class QuoteHLStrategy implements Serializable {

	private static final long serialVersionUID = 184173482L;
}
