package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

/**
 * Stock drawing style: a high-low bar with ticks for the open and the close. Set as a series' "strategy" style object, it also picks the
 * matching legend picture.
 */
public class QuoteOHLCStrategy implements Serializable {

	private static final long serialVersionUID = 131029696L;
}
