package lt.selmera.chart.chart2D.series;

import java.io.Serializable;

/**
 * Stock drawing style: candlesticks: a body from open to close and a wick from low to high. Set as a series' "strategy" style object, it also picks the
 * matching legend picture.
 */
public class QuoteCandleStrategy implements Serializable {

	private static final long serialVersionUID = 1577815773L;
}
