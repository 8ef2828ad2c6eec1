package lt.selmera.chart.chart2D.breakline;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * The break line drawings a ChartBreakLine can use; getStrategy gives a new strategy each time.
 */
public enum BreakLineStrategies {

	/**
	 * Two straight lines across the plot.
	 */
	SIMPLE {
		@Override
		public BreakLineStrategy getStrategy() {
			return new WaveBreakLineStrategy(0);
		}
	},
	/**
	 * Two sine waves across the plot.
	 */
	SINUSOID {
		@Override
		public BreakLineStrategy getStrategy() {
			return new WaveBreakLineStrategy(AMPLITUDE);
		}
	},
	/**
	 * Two zigzag lines across the plot.
	 */
	JAGGED {
		@Override
		public BreakLineStrategy getStrategy() {
			return new JaggedBreakLineStrategy();
		}
	};

	private static final double AMPLITUDE = 4;

	public abstract BreakLineStrategy getStrategy();

	/**
	 * Lines y = a * sin(...) with five periods over the width; an amplitude of 0 gives straight
	 * lines. The top line runs amplitude below bounds.y, the bottom one amplitude above the other
	 * end, so both stay inside the break.
	 */
	private static class WaveBreakLineStrategy extends AbstractBreakLineStrategy {

		private static final long serialVersionUID = -4093346214460186902L;

		private static final int PERIODS = 5;

		private static final int STEPS_PER_PERIOD = 12;

		private final double amplitude;

		WaveBreakLineStrategy(double amplitude) {
			this.amplitude = amplitude;
		}

		@Override
		public void draw(AbstractGraphics graphics, Orientation orientation, PaintMode paintMode, Rectangle2D bounds,
				Style style, Point2D ptMinPaint, Point2D ptMaxPaint) {
			Polygon2D top = new Polygon2D();
			Polygon2D bottom = new Polygon2D();
			double sign = bounds.height < 0 ? -1 : 1;
			int steps = amplitude == 0 ? 1 : PERIODS * STEPS_PER_PERIOD;
			Point2D p = new Point2D();
			for (int i = 0; i <= steps; i++) {
				double t = (double) i / steps;
				double wave = amplitude * Math.sin(2 * Math.PI * PERIODS * t);
				p.x = bounds.x + t * bounds.width;
				p.y = bounds.y + sign * amplitude + wave;
				top.addPoint(p);
				p.y = bounds.y + bounds.height - sign * amplitude + wave;
				bottom.addPoint(p);
			}
			paintBand(graphics, paintMode, style, top, bottom);
		}
	}
}
