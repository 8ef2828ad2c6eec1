/*
 * Provides the shared base for chart objects. Each object owns a Style whose listener turns every
 * stylesheet change into an invalidate call. Attaching with setChart links that style as a child
 * of the chart's style, and detaching moves it back to the default stylesheet. Invalidate and
 * repaint requests are passed on to the attached chart and are dropped while no chart is set.
 * Subclasses report their place in the chart content through getSortPosition, which returns one of
 * the position constants.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.Stylesheet;
import lt.selmera.chart.style.StylesheetListener;
import lt.selmera.chart.style.StylesheetListenerAdapter;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Base class for chart objects.
 */
public abstract class AbstractChartObject<E extends AbstractPaintTags> implements ChartObject, StyleEditorEntity, Serializable {
	private static final long serialVersionUID = 5215785492813139029L;

	// Sorting position for objects in chart content.
	// these INT's will be used for sorting two chart objects.
	public static final int GRID_SORT_POSITION = 0;
	public static final int SERIES_SORT_POSITION = 1;
	public static final int MARKERS_SORT_POSITION = 2;
	public static final int DEFAULT_SORT_POSITION = 3;
	public static final int AXIS_SORT_POSITION = 5;
	/**
	 * This constant is declared out of numeric order: 4 falls between DEFAULT (3) and AXIS (5).
	 */
	public static final int MARKER_SERIES_SORT_POSITION = 4;
	public static final int BREAK_LINE_POSITION = 6;

	private Chart<? extends Projector> chart;
	/**
	 * The style is named after the runtime class, so each subclass gets its own style name.
	 */
	public final Style style = new Style(getClass().getName());
	private boolean dirty = true;
	private boolean visible = true;
	/**
	 * Transient, so this listener is not written with the object when it is serialized.
	 */
	private transient StylesheetListener stylesheetLlistener;
	protected final int sortPosition;
	protected PaintStyle<E> paintStyle;

	public AbstractChartObject() {
		stylesheetLlistener = new StylesheetListenerImpl();
		style.addListener(stylesheetLlistener);
		paintStyle = style.getPaintStyle();
		// This overridable method is called from the constructor, before subclass fields are set,
		// so overrides must return a value that does not depend on subclass state, as the grid's
		// constant does.
		sortPosition = getSortPosition();
	}

	/**
	 * Returns true if this object is visible, false if not
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Property "visible"
	 */
	public void setVisible(boolean val) {
		visible = val;
	}

	public void invalidate() {
		if (getChart() != null)
			getChart().invalidate();
	}

	public void repaint() {
		if (getChart() != null)
			getChart().repaint();
	}

	public void repaint(final Rectangle2D clip) {
		if (getChart() != null)
			getChart().repaint(clip);
	}

	/**
	 * The old chart is deactivated before the field changes, and the new one is activated after it
	 * is set. Passing null only detaches the object.
	 */
	public void setChart(Chart chart) {
		if (this.chart != null)
			deactivate();
		this.chart = chart;
		if (this.chart != null)
			activate();
	}

	public Chart<? extends Projector> getChart() {
		return chart;
	}

	/**
	 * Deprecated; use getChart() instead.
	 */
	@Deprecated
	public Chart chart() {
		return getChart();
	}

	protected void activate() {
		// This needs a non-null chart; setChart calls it only after a chart is assigned.
		getChart().getStyle().addChild(style);
	}

	protected void deactivate() {
		style.setParentStylesheet(Stylesheet.defaultStylesheet);
	}

	public void dispose() {
		style.removeListener(stylesheetLlistener);
		style.dispose();
		// Clearing the flag keeps finalize from disposing a second time.
		dirty = false;
	}

	protected void finalize() throws Throwable {
		if (dirty)
			dispose();
		super.finalize();
	}

	public PaintStyle<E> getPaintStyle() {
		return paintStyle;
	}

	public AbstractStyle getStyle(StyleType styleType) {
		// PAINT returns paintStyle even when it is null. Each sub-style is null when paintStyle is
		// null, and any other style type gives null.
		if (styleType == StyleType.PAINT)
			return paintStyle;
		else if (styleType == StyleType.BACKGROUNDIMG) {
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

	public void layout(AbstractGraphics graphics) {
	}

	public Style getStyle() {
		return style;
	}

	public void copy(AbstractChartObject<?> src) {
		style.copyStyle(src.style);
	}

	class StylesheetListenerImpl extends StylesheetListenerAdapter implements Serializable {
		private static final long serialVersionUID = -4744345578581713553L;

		public void stylesheetChanged(Stylesheet stylesheet) {
			invalidate();
		}
	}

	public Rectangle2D getChartObjectBounds() {
		return null;
	}

	public Object getParent() {
		// The object is its own parent for style editing.
		return this;
	}
	public int getSortPosition() {
		return DEFAULT_SORT_POSITION;
	}
}
