/*
 * Ties a parent object to its bounds and its paint and text styles so that a style editor can look
 * up styles by type. refreshEntity sets all four at once, so one instance can be reused for
 * different elements. The no-argument constructor leaves every field null until refreshEntity is
 * called.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.math.geom.Rectangle2D;

public class ChartElementEntity implements StyleEditorEntity, Serializable {
	private static final long serialVersionUID = 6774860334380049325L;
	
	private PaintStyle<?> paintStyle;
	private TextStyle<?> textStyle;
	private Rectangle2D bounds;
	private Object parentEntity;

	public ChartElementEntity(Object parentEntity, Rectangle2D bounds, PaintStyle<?> paintStyle,
			TextStyle<?> textStyle) {
		refreshEntity(parentEntity, bounds, paintStyle, textStyle);
	}

	/**
	 * @param bounds
	 *            element bounds.
	 * @param paintStyle
	 *            the paint style for this entity.
	 */
	public ChartElementEntity(Object parentEntity, Rectangle2D bounds, PaintStyle<?> paintStyle) {
		// Without a text style, looking up StyleType.TEXT returns null.
		refreshEntity(parentEntity, bounds, paintStyle, null);
	}

	public ChartElementEntity() {
	}

	public void refreshEntity(Object parentEntity, Rectangle2D bounds, PaintStyle<?> paintStyle,
			TextStyle<?> textStyle) {
		this.parentEntity = parentEntity;
		this.bounds = bounds;
		this.paintStyle = paintStyle;
		this.textStyle = textStyle;
	}

	public Rectangle2D getChartObjectBounds() {
		// Returns the stored rectangle as it is, so changes made by the caller reach this entity.
		return bounds;
	}

	/**
	 * TEXT and PAINT return the stored styles even when they are null. The background image,
	 * gradient and hatch styles come from the paint style, or null when there is no paint style;
	 * any other type gives null.
	 */
	public AbstractStyle getStyle(StyleType styleType) {
		if (styleType == StyleType.TEXT) {
			return textStyle;
		} else if (styleType == StyleType.PAINT) {
			return paintStyle;
		} else if (styleType == StyleType.BACKGROUNDIMG) {
			if (paintStyle != null)
				return paintStyle.getBackgroundImageStyle();
		} else if (styleType == StyleType.GRADIENT) {
			if (paintStyle != null)
				return paintStyle.getGradientStyle();
		} else if (styleType == StyleType.HATCH) {
			if (paintStyle != null)
				return paintStyle.getHatchStyle();
		}
		return null;
	}

	public Object getParent() {
		// Returns the object passed to the constructor or to refreshEntity.
		return parentEntity;
	}
}
