package lt.selmera.chart.chart3D.series;

import lt.selmera.chart.chart3D.engine.Projector3D;

/**
 * Strategies for 3D bar series. Each call gives a new strategy, since a strategy keeps the ranges
 * of the series it draws.
 */
public enum Bar3DStrategies {
	/** Plain boxes. */
	BAR_STRATEGY;

	public AbstractBar3DStrategy<Projector3D> getStrategy() {
		return new AbstractBar3DStrategy<Projector3D>() {
			private static final long serialVersionUID = 3978640318853416245L;
		};
	}
}
