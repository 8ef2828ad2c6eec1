package lt.selmera.chart.view;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Rectangle2D;

/**
 * <p>
 * Base class of composite wrapping views that extend the border area.
 * 
 */
public abstract class AbstractBorderDecorator<E extends AbstractPaintTags> extends CompositeView<E>
        implements ExpandableDecoration {

    /**
     * <p>
     * Unique identifier used for serialization.
     */
    private static final long serialVersionUID = -2979499247262637190L;

    /**
     * <p>
     * Width of top border in pixels.
     */
    protected int top;

    /**
     * <p>
     * Width of left border in pixels.
     */
    protected int left;

    /**
     * <p>
     * Width of bottom border in pixels.
     */
    protected int bottom;

    /**
     * <p>
     * Width of right border in pixels.
     */
    protected int right;

    /**
     * <p>
     * View wrapped in the decorator.
     */
    protected View view;

    /**
     * <p>
     * Creates a new instance of AbstractBorderDecorator with the given wrapped
     * <code>view</code>.
     * 
     * @param view View to wrap.
     */
    public AbstractBorderDecorator(View view) {
        super();
        this.view = view;
        // The wrapped view is registered as a child, so its invalidations, container and style
        // follow this decorator.
        addView(view);
    }

    /**
     * <p>
     * Gets the preferred size for the view.
     * 
     * @return Preferred size of this {@link AbstractBorderDecorator}.
     */
    public Dimension getPreferredSize(AbstractGraphics g) {
        // Lays out first so the wrapped view holds its inset bounds. The size then grows by the
        // borders: a 100x50 view with all borders at 10 reports 120x70.
        layout(g);
        Dimension size = view.getPreferredSize(g);
        size.height += top + bottom;
        size.width += right + left;
        return size;
    }

    /**
     * <p>
     * Lays out this view by allowing the wrapped view additional space for
     * outside labeling.
     * 
     * @param g Rendering graphics.
     */
    protected void layout(AbstractGraphics g) {
        // Insets the bounds by the border widths. With (0,0,200,100), left 10 and right 5, the
        // wrapped view gets x 10 and width 185. Nothing clamps negative sizes.
        Rectangle2D bounds = getBounds();
        bounds.x += left;
        bounds.y += top;
        bounds.width -= left + right;
        bounds.height -= top + bottom;
        view.setBounds(bounds);
    }

    public void setBounds(Rectangle2D rect) {
        // The wrapped view receives the inner rectangle, while this decorator keeps the full outer
        // one.
        double x = rect.x + left;
        double y = rect.y + top;
        double width = rect.width - left - right;
        double height = rect.height - top - bottom;
        view.setBounds(x, y, width, height);
        super.setBounds(rect);
    }

    /**
     * Expandability is taken from the wrapped view. A view that is not an ExpandableDecoration
     * counts as not expandable.
     */
    public boolean isHorizontallyExpandable() {
        View v = view;
        if (v instanceof ExpandableDecoration) {
            return ((ExpandableDecoration) v).isHorizontallyExpandable();
        } else {
            return false;
        }
    }

    public boolean isVerticallyExpandable() {
        View v = view;
        if (v instanceof ExpandableDecoration) {
            return ((ExpandableDecoration) v).isVerticallyExpandable();
        } else {
            return false;
        }
    }
}
