/*
 * Base for legend symbols, which draw themselves into given bounds with a style and paint mode and
 * report a preferred size for a graphics context.
 */
package lt.selmera.chart.engine;

import java.io.Serializable;

import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.SeriesPaintTags;
import lt.selmera.math.geom.Rectangle2D;

public abstract class LegendSymbol implements Serializable {
	private static final long serialVersionUID = 6789140801099384601L;
	
	/**
	 * Left for subclasses to assign and use; this class never sets it.
	 */
	protected PaintStyle<SeriesPaintTags> paintStyle;
	
	private ChartEntity referencedEntity;

	public abstract void draw(AbstractGraphics g, Style s, Rectangle2D bounds, PaintMode mode);

	public abstract int getPreferredHeight(AbstractGraphics g);

	public abstract int getPreferredWidth(AbstractGraphics g);

	@Deprecated
	public void setReferencedEntity(ChartEntity referencedEntity) {
		this.referencedEntity = referencedEntity;
	}

	@Deprecated
	public ChartEntity getReferencedEntity() {
		return referencedEntity;
	}
}
