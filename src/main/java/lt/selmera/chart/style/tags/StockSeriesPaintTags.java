package lt.selmera.chart.style.tags;

/**
 * Paint parts of a stock series: the rising and falling bars and candles.
 */
public enum StockSeriesPaintTags implements AbstractPaintTags {

	DEFAULT(""),
	UP_STOCK("upStock"),
	DOWN_STOCK("downStock"),
	UP_CANDLE("upCandle"),
	DOWN_CANDLE("downCandle");

	private final String tag;

	StockSeriesPaintTags(String aTag) {
		this.tag = aTag;
	}

	public String getTag() {
		return tag;
	}
}
