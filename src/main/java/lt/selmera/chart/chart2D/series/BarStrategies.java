package lt.selmera.chart.chart2D.series;

import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.enums.Orientation;

/**
 * Strategies for bar series. Each call gives a new strategy, since a strategy keeps the state of
 * the series it draws.
 */
public enum BarStrategies {
	/**
	 * Boxes of SPC charts: a bar from the point's VALUE to its EXTENT on the value axis (the KEY
	 * column holds the start for horizontal bars, as in the other strategies).
	 */
	SPC_BAR_STRATEGY;

	public AbstractBarStrategy getStrategy() {
		return new BarStrategy() {
			private static final long serialVersionUID = -2315804263520180263L;

			@Override
			public double getBarTop(int index) {
				return orientation == Orientation.VERTICAL ? yMapper.map(model.getValueAt(DataColumnType.EXTENT, index))
						: xMapper.map(model.getValueAt(DataColumnType.EXTENT, index));
			}

			@Override
			public double getBarBottom(int index, Object base) {
				return orientation == Orientation.VERTICAL ? yMapper.map(model.getValueAt(DataColumnType.VALUE, index))
						: xMapper.map(model.getValueAt(DataColumnType.KEY, index));
			}
		};
	}
}
