package lt.selmera.chart.style;

import java.io.Serializable;

import lt.selmera.chart.style.tags.AbstractPaintTags;

/**
 * One part of an element's style that a style editor can reach (see StyleType), for the paint tags
 * T of that element.
 */
public abstract class AbstractStyle<T extends AbstractPaintTags> implements Serializable {

	private static final long serialVersionUID = -6867196263693005016L;
}
