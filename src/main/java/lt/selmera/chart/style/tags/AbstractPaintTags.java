package lt.selmera.chart.style.tags;

/**
 * A paint tag names one paintable part of a chart element. Its tag string is the sub-tag under
 * which the element's Style keeps that part's colours, font, stroke and paint mode; the DEFAULT
 * part of every element uses the empty string, the element's own entries.
 */
public interface AbstractPaintTags {

	String getTag();
}
