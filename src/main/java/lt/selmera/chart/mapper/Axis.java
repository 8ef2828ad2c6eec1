/*
 * Models a chart axis built around an AxisMapper. It stores titles by index, with index 0 as the
 * main title, and holds the text style for its labels. While the axis is active it listens to the
 * mapper and invalidates the owning chart whenever the mapping changes. Font lookup lets a global
 * text font stand in for a tag font that was never customized.
 */
package lt.selmera.chart.mapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.chart2D.axis.AxisTitle;
import lt.selmera.chart.chart2D.axis.TitleSettings;
import lt.selmera.chart.engine.AbstractChartObject;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.Stylesheet;
import lt.selmera.chart.style.TextStyle;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.AxisTextPaintTags;

public abstract class Axis extends AbstractChartObject<AxisPaintTags> {
    private static final long serialVersionUID = 7506483779091261018L;

    private String lastTagString;
    private AxisTextPaintTags lastTagForString;
    protected final AxisMapper mapper;
    protected TextStyle<AxisTextPaintTags> textStyle;

    private HashMap<Integer, AxisTitle> titles = new HashMap<Integer, AxisTitle>();

    private final AxisMapperListener mapperListener = new AxisMapperListenerImpl();

    public Axis(AxisMapper m) {
        // The style is tagged before the text style is taken from it.
        style.setTag("axis");
        textStyle = style.getTextStyle();
        mapper = m;
    }

    @Override
    protected void activate() {
        super.activate();
        // The listener is added on activation and removed in deactivate before the parent's
        // teardown, so an inactive axis never invalidates the chart.
        mapper.addListener(mapperListener);
    }

    @Override
    protected void deactivate() {
        mapper.removeListener(mapperListener);
        super.deactivate();
    }

    public AxisMapper getMapper() {
        return mapper;
    }

    public void setTitle(int index, AxisTitle title) {
        titles.put(index, title);
    }

    /**
     * Returns a copy in the map's iteration order, which need not be sorted by index.
     */
    public List<AxisTitle> getTitles() {
        return new ArrayList<AxisTitle>(titles.values());
    }

    public void setTitle(String text) {
        if (titles.containsKey(0))
            titles.get(0).setTitle(text);
        else {
            AxisTitle title = new AxisTitle(text);
            // A new main title takes a copy of this axis's style.
            title.style.copyStyle(style);
            setTitle(0, title);
        }
    }

    public String getTitle() {
        if (titles.containsKey(0))
            return titles.get(0).getTitle();
        else
            return null;
    }

    public TitleSettings getTitleSettings() {
        // Creates an empty main title when none exists, so the settings are always available.
        if (!titles.containsKey(0))
            setTitle("");
        return titles.get(0).getTitleSettings();
    }

    /**
     * Returns the text style that holds the settings for the text objects of this chart object.
     */
    public TextStyle<AxisTextPaintTags> getTextStyle() {
        return textStyle;
    }

    /**
     * Caches the last string it built, and tags are compared by reference. A tag whose getTag()
     * returns x yields "axis.x".
     */
    private String getTagString(AxisTextPaintTags tag) {
        if (tag != lastTagForString) {
            lastTagForString = tag;
            lastTagString = "axis." + tag.getTag();
        }
        return lastTagString;
    }

    public Font getFont(AxisTextPaintTags tag) {
        Font customStyle = getTextStyle().getFont(tag);
        Font embeddedStyle = Stylesheet.defaultStylesheet.getFont(getTagString(tag));
        Font defaultStyle = Stylesheet.defaultStylesheet.getFont("");
        Font globalStyle = getTextStyle().getFont();

        // Compares by reference. If the tag font is still the stylesheet's own object for this tag
        // and the global text font differs from the stylesheet default, the global font wins;
        // otherwise the tag font is returned.
        if (customStyle == embeddedStyle && defaultStyle != globalStyle)
            return globalStyle;
        return customStyle;
    }

    @Override
    public AbstractStyle getStyle(StyleType styleType) {
        if (styleType == StyleType.TEXT)
            return textStyle;
        return super.getStyle(styleType);
    }

    @Override
    public int getSortPosition() {
        return AXIS_SORT_POSITION;
    }

    class AxisMapperListenerImpl implements AxisMapperListener, Serializable {
        private static final long serialVersionUID = 1020200056305210859L;

        public void mappingChanged(AxisMapper mapper) {

            // Does nothing while the axis is not attached to a chart.
            if (getChart() != null) {
                getChart().invalidate();
            }

        }
    }

}
