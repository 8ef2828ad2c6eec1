/*
 * Applies graphics settings through one shared strategy instance, substituting a default stroke,
 * an empty hint set or the source-over composite when given null.
 */
package lt.selmera.chart.text;

import java.util.HashMap;
import java.util.Map;

import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Composite;
import lt.selmera.chart.android.stubs.java.awt.RenderingHints;
import lt.selmera.chart.android.stubs.java.awt.Stroke;
import lt.selmera.chart.engine.AbstractGraphics;

/**
 * Provides a fallback strategy for Graphics2D settings.
 */
public final class Graphics2DFallback {

	public static final Strategy strategy = new Java15Strategy();

	private static class Java15Strategy implements Strategy {

		/**
		 * Created once and shared by every call that passes a null stroke or null hints.
		 */
		private final static Stroke defaultStroke = new BasicStroke();
		private final static RenderingHints defaultRenderingHints = new RenderingHints(new HashMap<RenderingHints.Key, Object>());

		public void setAntialiasing(AbstractGraphics graphics, boolean enabled) {
			Map<RenderingHints.Key, Object> hints = new HashMap<RenderingHints.Key, Object>();
			// Only the antialiasing key is put in the map passed on, chosen on or off from the
			// flag.
			hints.put(RenderingHints.KEY_ANTIALIASING, enabled ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			graphics.addRenderingHints(hints);
		}
		
		public void setHints(AbstractGraphics graphics, Object hints) {
			// A non-null argument must be a RenderingHints, or the cast throws ClassCastException;
			// the same holds for the composite and stroke casts below.
			graphics.setRenderingHints(hints == null ? defaultRenderingHints : (RenderingHints) hints);
		}

		public void setComposite(AbstractGraphics graphics, Object composite) {
			graphics.setComposite(composite == null ? AlphaComposite.SrcOver : (Composite) composite);
		}

		public void setStroke(AbstractGraphics graphics, Object stroke) {
			graphics.setStroke(stroke == null ? defaultStroke : (Stroke) stroke);
		}

		public Color setTransparency(Color existing, int alpha) {
			// Builds a new color with the same red, green and blue and the given alpha; the
			// existing color object is not modified.
			return new Color(existing.getRed(), existing.getGreen(), existing.getBlue(), alpha);
		}
	}

	public interface Strategy {
		void setAntialiasing(AbstractGraphics graphics, boolean enabled);
		void setHints(AbstractGraphics graphics, Object hints);
		void setComposite(AbstractGraphics graphics, Object composite);
		void setStroke(AbstractGraphics graphics, Object stroke);
		Color setTransparency(Color existing, int alpha);
	}

}
