/*
 * Base for chart markers bound to one AxisMapper, carrying an optional text label with its own
 * text style and a paint mode kept as a style property.
 */
package lt.selmera.chart;

import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.MarkerPaintTags;
import lt.selmera.chart.style.tags.MarkerTextPaintTags;

public abstract class AbstractChartMarker extends AbstractChartObject<MarkerPaintTags> {

    private static final long serialVersionUID = -5849523816443018075L;
    protected final AxisMapper axisMapper;
    protected String label;
    protected TextStyle<MarkerTextPaintTags> textStyle;

    public AbstractChartMarker(AxisMapper mapper) {
        super();
        // The text style is taken from style once here, and getStyle(TEXT) returns this stored
        // reference.
        textStyle = style.getTextStyle();
        axisMapper = mapper;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public TextStyle<MarkerTextPaintTags> getTextStyle() {
        return textStyle;
    }

    public String getLabel() {
        return label;
    }

    public final void setPaintMode(PaintMode paintMode) {
        // Stored under the "paintMode" key; getPaintMode casts back, so the stored value must be a
        // PaintMode or null.
        style.setProperty("paintMode", paintMode);
    }

    public final PaintMode getPaintMode() {
        return (PaintMode) style.getProperty("paintMode");
    }

    protected boolean isLabelEmpty() {
        // Null, empty and whitespace-only labels such as "  " all count as empty.
        return label == null || label.trim().length() == 0;
    }

    @Override
    public int getSortPosition() {
        return MARKERS_SORT_POSITION;
    }

    public AxisMapper getAxisMapper() {
        return axisMapper;
    }

    @Override
    public AbstractStyle getStyle(StyleType type) {
        if (type == StyleType.TEXT) {
            return textStyle;
        }
        return super.getStyle(type);
    }

    @Override
    public Object getParent() {
        return this;
    }
}
