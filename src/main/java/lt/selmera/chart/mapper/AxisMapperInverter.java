/*
 * Mirrors another axis mapper: each position becomes 1 minus the wrapped mapper's, so 0.25 maps to
 * 0.75, and mapBack mirrors the position before delegating. The scale and the view range are
 * wrapped in mirroring adapters. Listeners, formatting, projection range and preferred sizes go
 * straight to the wrapped mapper. Bar and series spacing are not forwarded; they come from this
 * object's own inherited fields.
 */
package lt.selmera.chart.mapper;

import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.text.AbstractTextPainter;

public class AxisMapperInverter extends AbstractAxisMapper {
	private static final long serialVersionUID = 2636637848632428268L;

	protected AxisMapper mapper;
	protected InvertedAxisMapperRange invertedRange;

	public AxisMapperInverter(AxisMapper mapper) {
		this.mapper = mapper;
		// The wrapped view range is captured once here and reused by every getViewRange call.
		invertedRange = new InvertedAxisMapperRange(mapper.getViewRange());
	}

	public AxisMapper getMapper() {
		return mapper;
	}

	public void addListener(AxisMapperListener listener) {
		mapper.addListener(listener);
	}

	public void removeListener(AxisMapperListener listener) {
		mapper.removeListener(listener);
	}

	public AxisScale getScale() {
		// A new adapter is created on each call.
		return new AxisScaleInverter(mapper.getScale());
	}

	public double map(Object value) {
		return 1 - mapper.map(value);
	}

	public Object mapBack(double value) {
		return mapper.mapBack(1 - value);
	}

	public String formatKey(Object key) {
		return mapper.formatKey(key);
	}

	public void setProjectionRange(double range, double overlap) {
		mapper.setProjectionRange(range, overlap);	
	}

	public AxisMapperRange getProjectionRange() {
		return mapper.getProjectionRange();
	}

	@Override
	public double getPreferredHeight(AbstractGraphics g, AbstractTextPainter textPainter) {
		return mapper.getPreferredHeight(g, textPainter);
	}

	@Override
	public double getPreferredWidth(AbstractGraphics g, AbstractTextPainter textPainter) {
		return mapper.getPreferredWidth(g, textPainter);
	}

	@Override
	public AxisMapperRange getViewRange() {
		return invertedRange;
	}

	@Override
	protected void fireMappingChanged() {
		// listeners are registered on the wrapped mapper, which reports its own changes
	}

	/**
	 * Mirrors a range on 0..1: an inner range of 0.2..0.5 reads as 0.5..0.8, and setRange(0.5,
	 * 0.8) stores 0.2..0.5.
	 */
	protected static class InvertedAxisMapperRange implements AxisMapperRange {
		private AxisMapperRange range;
	
		public InvertedAxisMapperRange(AxisMapperRange range) {
			this.range = range;
		}

		public void addListener(AxisMapperRangeListener listener) {
			range.addListener(listener);
		}

		public boolean isAdjusting() {
			return range.isAdjusting();
		}

		public boolean isMoreZoomAvailable() {
			return range.isMoreZoomAvailable();
		}

		public void removeListener(AxisMapperRangeListener listener) {
			range.removeListener(listener);		
		}

		public void setExtent(double extent) {
			range.setExtent(extent);			
		}

		public void setIsAdjusting(boolean isAdjusting) {
			range.setIsAdjusting(isAdjusting);
		}

		public void setMinimum(double newMinimum) {
			// The new inner minimum is 1 minus the new visible maximum, which is newMinimum plus
			// the current extent; an extent of 0.3 and a newMinimum of 0.5 give 0.2.
			range.setMinimum(1 - (newMinimum + (range.getMaximum().doubleValue() - range.getMinimum().doubleValue())));
		}

		public void setRange(double newMinimum, double newMaximum) {
			range.setRange(1 - newMaximum, 1 - newMinimum);
		}

		public Double getMaximum() {
			return 1 - range.getMinimum().doubleValue();
		}

		public Double getMinimum() {
			return 1 - range.getMaximum().doubleValue();
		}
		
	}
}
