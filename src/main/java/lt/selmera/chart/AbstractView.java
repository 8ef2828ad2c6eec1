package lt.selmera.chart;

import java.io.Serializable;

import lt.selmera.chart.android.stubs.java.awt.Component;
import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.GraphicsManager;
import lt.selmera.chart.engine.NullViewContainer;
import lt.selmera.chart.engine.StyleEditorEntity;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.engine.ViewListener;
import lt.selmera.chart.style.AbstractStyle;
import lt.selmera.chart.style.PaintStyle;
import lt.selmera.chart.style.Style;
import lt.selmera.chart.style.Stylesheet;
import lt.selmera.chart.style.StylesheetListener;
import lt.selmera.chart.style.StylesheetListenerAdapter;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.enums.StyleType;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.DefaultPaintTags;
import lt.selmera.chart.text.Graphics2DFallback;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;
import lt.selmera.util.listener.DefaultListenerList;

/**
 * AbstractView
 */
public abstract class AbstractView<E extends AbstractPaintTags> implements View, StyleEditorEntity, Serializable {

    private static final long serialVersionUID = -2106032259417946829L;

    /**
     * Default style.
     */
    public final Style style = new Style(getClass().getName());
    /**
     * Relies on field order: style is created by the line above, so its paint style already exists
     * when this cast runs.
     */
    protected PaintStyle<E> paintStyle = (PaintStyle<E>)style.getPaintStyle();

    private final DefaultListenerList<ViewListener> viewListeners = new DefaultListenerList<ViewListener>(new ViewListener[0]);

    // default view container
    private ViewContainer container = NullViewContainer.instance;

    // default bounds
    private Rectangle2D bounds = new Rectangle2D();

    private Rectangle2D mapRectangle;

    /** Layout validation flag. */
    protected boolean layoutInvalid = true;

    /** Garbage collector indicator. */
    private boolean _dirty = true;

    /**
     * Kept in a field so the listener stays reachable for as long as the view is, because it is
     * registered with addWeakListener.
     */
    private transient StylesheetListener stylesheetLlistener;

    private Dimension minSize;
    private Dimension maxSize;
    private Dimension preferredSize;

    private float alignmentX;
    private float alignmentY;

    /**
     * Layout validation
     * @param g graphics context
     */
    protected void layout(AbstractGraphics g) {
        // default is empty implementation;
    }

    /**
     * Constructor
     */
    public AbstractView() {
        stylesheetLlistener = new StylesheetListenerImpl();
        minSize = new Dimension(0, 0);
        maxSize = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
        preferredSize = new Dimension(0, 0);

        alignmentX = 0.5f;
        alignmentY = 0.5f;

        // Style changes reach the view through this listener, which calls invalidate().
        style.addWeakListener(stylesheetLlistener);
        // Every new view starts in FILL_PAINT mode.
        setPaintMode(PaintMode.FILL_PAINT);
    }

    /**
     * Paint method. Normally clip area will be set by <code>render</code> method
     * to <code>bounds</code>.
     *
     * @param g graphics context.
     */
    protected abstract void paint(AbstractGraphics g);

    public void addViewListener(ViewListener listener) {
        if (listener != null) {
            viewListeners.addListener(listener);
        }
    }

    public void removeViewListener(ViewListener listener) {
        if (listener != null) {
            viewListeners.removeListener(listener);
        }
    }

    /**
     * Get current style.
     * @return current style
     */
    public Style getStyle() {
        return style;
    }

    /**
     * Nontransactional repainting.
     */
    public void repaint() {
        Component component = container.getComponent();
        // A view with no component is always repainted; a view with a component is repainted only
        // while that component is showing.
        if (component == null || component.isShowing()) {
            container.repaint(bounds);
        }
    }

    /**
     * Nontransactional repainting.
     * @param rect
     */
    public void repaint(Rectangle2D rect) {
        // Style listener notifications are suspended for the whole repaint so the stylesheet
        // listener cannot invalidate the view from inside it; resumeListeners below restores them.
        style.suspendListeners();

        // Only the part of rect that overlaps the view is repainted. Nothing happens when bounds
        // is null, as after dispose(), or when rect is null.
        if (bounds != null && rect != null) {
            container.repaint(bounds.createIntersection(rect));
        }

        style.resumeListeners();
    }

    public void invalidate() {
        // The container is revalidated on every call, even when the layout is already invalid.
        container.revalidate();

        // Listeners and the repaint fire only when the layout goes from valid to invalid, so
        // repeated calls notify once until validate() clears the flag.
        if (layoutInvalid) {
            return;
        }

        layoutInvalid = true;
        
        ViewListener[] listeners = viewListeners.getListeners();
        for (ViewListener listener : listeners) {
            listener.viewInvalidated(this);
        }

        container.repaint(getBounds());
    }

    /**
     * Set container that contains this view.
     * @param container view container
     */
    public void setContainer(ViewContainer container) {
        // The old container's listeners see deactivate before the switch. Setting the same real
        // container again fires deactivate and then activate.
        if (this.container != NullViewContainer.instance) {
            deactivate();
        }

        // A null container is stored as NullViewContainer.instance, so the container field is
        // never null.
        if (container == null) {
            container = NullViewContainer.instance;
        }

        this.container = container;

        if (container != NullViewContainer.instance) {
            activate();
        }
    }

    /**
     * Get container of this view.
     * @return view container
     * @deprecated use {@link #getContainer()} instead
     */
    @Deprecated
    public ViewContainer container() {
        return getContainer();
    }

    /**
     * Get container of this view.
     * @return view container
     */
    public ViewContainer getContainer() {
        return container;
    }

    /**
     * @param bounds bounds rectangle
     */
    public void setBounds(Rectangle2D bounds) {
        // Stores a copy, so later changes to the caller's rectangle do not move the view.
        // Listeners are not notified; only the layout flag is set.
        this.bounds = new Rectangle2D(bounds);
        layoutInvalid = true;
    }

    /**
     * @return view boundaries
     */
    public Rectangle2D getBounds() {
        // Returns a copy so callers cannot resize the view through it. The result is null after
        // dispose().
        return bounds == null ? null: new Rectangle2D(bounds);
    }

    /**
     * @param g AbstractGraphics context
     * @return preferred size limits
     */
    public Dimension getPreferredSize(AbstractGraphics g) {
        return new Dimension(preferredSize);
    }

    /** Renders a view. */
    public final void render(AbstractGraphics g) {
        style.suspendListeners();

        // The rectangle is reused and updated in place on later renders instead of being
        // reallocated.
        if (mapRectangle == null) {
            mapRectangle = new Rectangle2D(bounds);
        } else {
            mapRectangle.setFrame(bounds);
        }

        ShapePainter.paintFill(g, DefaultPaintTags.DEFAULT, getPaintMode(), mapRectangle, style);
        container.getChartObjectsMap().mapChartObject(this, DefaultPaintTags.DEFAULT, mapRectangle);

        // The caller's clip is saved and restored after paint. Painting is limited to the current
        // clip intersected with bounds, or to bounds when there is no clip.
        Rectangle2D theClip = g.getClipBounds();

        g.setClip(theClip == null ? bounds : theClip.createIntersection(bounds));
        paint(g);
        g.setClip(theClip);

        style.resumeListeners();
    }

    protected boolean isLayoutValid() {
        return !layoutInvalid;
    }

    /**
     * Calculates view layout.
     * @param g AbstractGraphics context
     */
    public void validate(AbstractGraphics g) {
        // Does nothing while the layout is valid.
        if (!layoutInvalid) {
            return;
        }

        Rectangle2D theClip = g.getClipBounds();
        g.setClip(theClip == null ? bounds : theClip.createIntersection(bounds));
        Graphics2DFallback.strategy.setHints(g, style.getRenderingHints());
        layout(g);
        // The flag is cleared only after layout returns, so a layout that throws leaves the view
        // invalid.
        layoutInvalid = false;
        g.setClip(theClip);
    }

    /**
     * Notify listeners when view is activated.
     */
    protected void activate() {
        ViewListener[] listeners = viewListeners.getListeners();
        for (ViewListener listener : listeners) {
            listener.viewActivated(this);
        }
    }

    /**
     * Notify listeners when view is deactivated.
     */
    protected void deactivate() {
        ViewListener[] listeners = viewListeners.getListeners();
        for (ViewListener listener : listeners) {
            listener.viewDeactivated(this);
        }
    }

    /**
     * Set location of this view.
     * @param x
     * @param y
     */
    public void setLocation(double x, double y) {
        if(bounds == null) {
            setBounds(new Rectangle2D(x, y, 0, 0));
        } else {
            setBounds(new Rectangle2D(x, y, getWidth(), getHeight()));
        }
    }

    /**
     * Get this view x position.
     * @return x position
     */
    public double getX() {
        return bounds == null ? 0 : bounds.x;
    }

    /**
     * Get this view y position.
     * @return y position
     */
    public double getY() {
        return bounds == null ? 0 : bounds.y;
    }

    /**
     * Get maximum size.
     * @param g graphics related to this view.
     * @return
     */
    public Dimension getMaximumSize(AbstractGraphics g) {
        // A null maxSize falls back to Short.MAX_VALUE in both directions; the constructor sets
        // the same default.
        return maxSize == null ? new Dimension(Short.MAX_VALUE, Short.MAX_VALUE) : new Dimension(maxSize);
    }

    /**
     * Get minimum size.
     * @param g graphics related to this view.
     * @return
     */
    public Dimension getMinimumSize(AbstractGraphics g) {
        return minSize == null ? new Dimension(0, 0) : new Dimension(minSize);
    }

    public void setSize(double width, double height) {
        setBounds(getX(), getY(), width, height);
    }

    /**
     * @return size of viewport.
     */
    public Dimension getSize() {
        // The casts truncate, so a width of 10.9 reports 10.
        return new Dimension((int)getWidth(), (int)getHeight());
    }

    /**
     * @param rv
     * @return size of viewport.
     */
    public Dimension getSize(Dimension rv) {
        if (rv == null) {
            return new Dimension((int)getWidth(), (int)getHeight());
        } else {
            // When rv is given it is filled and returned instead of allocating a new Dimension.
            rv.setSize(getWidth(), getHeight());
            return rv;
        }
    }

    /**
     * @return height of viewport.
     */
    public double getHeight() {
        return bounds == null ? 0 : bounds.height;
    }

    /**
     * @return width of viewport.
     */
    public double getWidth() {
        return bounds == null ? 0 : bounds.width;
    }

    /**
     * Unlike setBounds(Rectangle2D), this builds the rectangle from its four values. Both versions
     * only set the layout flag and do not notify listeners.
     */
    public void setBounds(double x, double y, double width, double height) {
        bounds = new Rectangle2D(x, y, width, height);
        layoutInvalid = true;
    }

    public void setMinimumSize(int w, int h) {
        minSize = new Dimension(w, h);
    }

    public void setMaximumSize(int w, int h) {
        maxSize = new Dimension(w, h);
    }

    public void setPreferredSize(int w, int h) {
        preferredSize = new Dimension(w, h);
    }

    public float getAlignmentX() {
        return alignmentX;
    }

    public float getAlignmentY() {
        return alignmentY;
    }

    /**
     * @param alignmentX
     */
    public void setAlignmentX(float alignmentX) {
        // Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0. NaN passes both tests and is
        // stored as it is.
        if (alignmentX > 1.0f) alignmentX = 1.0f;
        if (alignmentX < 0.0f) alignmentX = 0.0f;
        this.alignmentX = alignmentX;
    }

    /**
     * @param alignmentY
     */
    public void setAlignmentY(float alignmentY) {
        if (alignmentY > 1.0f) alignmentY = 1.0f;
        if (alignmentY < 0.0f) alignmentY = 0.0f;
        this.alignmentY = alignmentY;
    }

    /**
     * After this, bounds is null and the getters report 0 sizes. Clearing _dirty keeps finalize()
     * from disposing a second time.
     */
    public void dispose() {
        bounds = null;
        container = NullViewContainer.instance;
        style.removeListener(stylesheetLlistener);
        style.dispose();
        _dirty = false;
    }

    /**
     * @return clone of this object
     */
    public Object clone() {
        try {
            // The clone is shallow: it shares the style, listener list, bounds and container with
            // this view.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Garbage collector callback.
     *
     * @throws Throwable overridden method
     */
    protected void finalize() throws Throwable {
        // Disposes only views that were never disposed explicitly.
        if (_dirty) {
            dispose();
        }
        super.finalize();
    }

    class StylesheetListenerImpl extends StylesheetListenerAdapter
            implements Serializable {
        
        private static final long serialVersionUID = -8255194610298373696L;

        public void stylesheetChanged(Stylesheet stylesheet) {
            invalidate();
        }
    }

    /**
     * Get types of graphics supported by this view.
     *
     * @return constant specifying what kind of graphics this view uses.
     */
    public GraphicsManager.GraphicsType getGraphicsType() {
        return GraphicsManager.GraphicsType.JAVA;
    }

   
    /**
     * Returns null for any other style type, and for the three paint-derived types when paintStyle
     * is null.
     */
    public AbstractStyle<?> getStyle(StyleType styleType) {
        AbstractStyle<?> style = null;
        if (styleType == StyleType.PAINT) {
            style = paintStyle;
        } else if (styleType == StyleType.BACKGROUNDIMG) {
            if (paintStyle != null) {
                style = paintStyle.getBackgroundImageStyle();
            }
        } else if (styleType == StyleType.GRADIENT) {
            if (paintStyle != null) {
                style = paintStyle.getGradientStyle();
            }
        } else if (styleType == StyleType.HATCH) {
            if (paintStyle != null) {
                style = paintStyle.getHatchStyle();
            }
        }

        return style;
    }

    /**
     * @return ChartObject bounds
     */
    public Rectangle2D getChartObjectBounds() {
        return getBounds();
    }

    /**
     * @return Parent Object
     */
    public Object getParent() {
        // The view reports itself as its own parent.
        return this;
    }

    /**
     * Set Paint Mode
     * @param paintMode
     */
    public void setPaintMode(PaintMode paintMode) {
        getPaintStyle().setPaintMode(paintMode);
    }

    /**
     * Get Paint Mode
     * @return paintMode
     */
    public PaintMode getPaintMode() {
        return getPaintStyle().getPaintMode();
    }

    /**
     * Returns the Paint Style
     * @return paintStyle
     */
    public PaintStyle<E> getPaintStyle() {
        return paintStyle;
    }
}
