package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

/**
 * Stock drawing style: a high-low bar with a tick for the close. Set as a series' "strategy" style object, it also picks the
 * matching legend picture.
 */
public class QuoteHLCStrategy implements Serializable {

	private static final long serialVersionUID = 188398651L;
}
