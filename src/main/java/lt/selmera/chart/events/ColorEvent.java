/*
 * Carries a color change from an old to a new color, tagged with a ColorEvents kind that getType
 * hands to listeners as a plain Enum.
 */
package lt.selmera.chart.events;

import lt.selmera.chart.android.stubs.java.awt.Color;

public class ColorEvent implements AbstractEvent {
	public enum ColorEvents {
		BACKGROUND_CHANGED, FOREGROUND_CHANGED,
		/**
		 * Singular color has changed.
		 * {@link ColorEvent#getNewColor()} could be used to determine which
		 * one.
		 */
		COLOR_CHANGED
	}

	private Color oldColor;
	private Color newColor;

	private ColorEvents event;

	public ColorEvent(Color oldColor, Color newColor, ColorEvents event) {
		this.oldColor = oldColor;
		this.newColor = newColor;
		this.event = event;
	}

	public Color getOldColor() {
		return this.oldColor;
	}

	public Color getNewColor() {
		return this.newColor;
	}

	/**
	 * Returns the kind passed to the constructor, which is null if null was passed.
	 */
	public Enum<?> getType() {
		return this.event;
	}
}
