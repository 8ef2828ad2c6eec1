package lt.selmera.chart.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import lt.selmera.chart.AbstractView;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart3D.Chart3D;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.GraphicsManager;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.engine.ViewContainer;
import lt.selmera.chart.engine.ViewListener;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.chart.style.tags.LabeledChartPaintTags;
import lt.selmera.chart.util.ShapePainter;
import lt.selmera.math.geom.Rectangle2D;

/**
 * <p>
 * <tt>View</tt> that contains multiple other views
 * 
 */
public abstract class CompositeView<E extends AbstractPaintTags> extends AbstractView<E>
        implements ViewListener {
    /**
     * <p>
     * Unique identifier used for serialization.
     */
    private static final long serialVersionUID = -5127670052850857524L;

    /**
     * <p>
     * Child views.
     */
    protected ArrayList<View> views;

    /**
     * <p>
     * Creates a new empty CompositeView.
     */
    public CompositeView() {
        views = new ArrayList<View>();
    }

    /**
     * <p>
     * Creates a new empty CompositeView with initial capacity.
     */
    protected CompositeView(int capacity) {
        views = new ArrayList<View>(capacity);
    }

    /**
     * <p>
     * Adds views to composite.
     * 
     * @param newView View to be added.
     */
    public void addView(View newView) {
        if (newView == null) {
            return;
        }

        // Null is ignored. Each child joins the list, reports invalidation here, shares this
        // view's container, and becomes a style child. removeView undoes these steps.
        views.add(newView);
        newView.addViewListener(this);
        newView.setContainer(getContainer());
        style.addChild(newView.getStyle());
    }

    /**
     * <p>
     * Removes views from composite.
     * 
     * @param oldView View to be removed.
     */
    public void removeView(View oldView) {
        if (oldView == null) {
            return;
        }

        oldView.setContainer(null);
        oldView.removeViewListener(this);
        style.removeChild(oldView.getStyle());
        // Only the first occurrence is removed from the list.
        views.remove(oldView);
    }

    /**
     * <p>
     * Replaces a view in the composite. A <code>null</code> view leaves the
     * position empty.
     * 
     * @param pos Position into which view is inserted.
     * @param newView View to set.
     */
    protected void setView(int pos, View newView) {
        // pos must already exist, or set throws IndexOutOfBoundsException. A null newView leaves a
        // gap, which is why the loops skip null entries. The new view is attached before the old
        // one is detached.
        View oldView = views.set(pos, newView);
        if (oldView == newView) {
            return;
        }

        if (newView != null) {
            newView.addViewListener(this);
            newView.setContainer(getContainer());
            style.addChild(newView.getStyle());
        }

        if (oldView != null) {
            oldView.setContainer(null);
            oldView.removeViewListener(this);
            style.removeChild(oldView.getStyle());
        }
    }

    /**
     * <p>
     * Gets number of contained views.
     * 
     * @return The size of internal views list.
     */
    public int getViewCount() {
        return views.size();
    }

    /**
     * <p>
     * Gets the contained views.
     * 
     * @return The enumeration of contained views.
     */
    public Enumeration<View> getViews() {
        return Collections.enumeration(views);
    }

    /**
     * <p>
     * Listener to notify when slave view is invalidated. Causes this view to
     * invalidate and in turn notify the parent. Overrides
     * {@link lt.selmera.chart.engine.ViewListener#viewInvalidated(View)}.
     * 
     * @param view View that was invalidated.
     */
    public void viewInvalidated(View view) {
        // Invalidation of any child propagates up through this view.
        invalidate();
    }

    /**
     * <p>
     * Sets the {@link ViewContainer} that renders this Chart. This method also
     * sets the container in contained views. Overrides
     * {@link lt.selmera.chart.AbstractView#setContainer(ViewContainer)}.
     * 
     * @param newContainer {@link ViewContainer} to set.
     */
    public void setContainer(ViewContainer newContainer) {
        // Children always follow this view's container. Null gaps are skipped.
        super.setContainer(newContainer);

        int size = views.size();
        for (int i = 0; i < size; i++) {
            View view = views.get(i);
            if (view != null) {
                view.setContainer(newContainer);
            }
        }
    }

    /**
     * <p>
     * Paints contained views on graphics. Overrides
     * {@link lt.selmera.chart.AbstractView#paint(AbstractGraphics)}.
     * 
     * @param g Graphics context in which to display this composite view.
     */
    protected void paint(AbstractGraphics g) {
        Rectangle2D boundaries = getBounds();
        if (boundaries != null) {
            // Shrinks the frame by one pixel in each direction, so 200x100 paints as 199x99.
            boundaries.width -= 1;
            boundaries.height -= 1;
            ShapePainter.paint(g, LabeledChartPaintTags.DEFAULT, getPaintMode(), boundaries, style);
        }

        int size = views.size();
        AbstractGraphics tempG = null;
        for (int i = 0; i < size; i++) {
            View view = views.get(i);
            if (view != null) {
                // Each child gets its own graphics of the type GraphicsManager picks for it,
                // created fresh and disposed right after rendering.
                tempG = GraphicsManager.getInstance().getGraphics(g.getGraphics2D(), view).create();
                view.render(tempG);
                tempG.dispose();
            }
        }

        // The scene is rendered once, after all children have drawn. It is sized to the host
        // component when there is one, otherwise to this view.
        if (getContainer() != null && getContainer().getComponent() != null) {
            g.renderScene(getContainer().getComponent().getWidth(), getContainer().getComponent()
                    .getHeight());
        } else {
            g.renderScene(getWidth(), getHeight());
        }
    }

    /**
     * <p>
     * Overrides
     * {@link lt.selmera.chart.AbstractView#getGraphicsType()}.
     * 
     * @return The type of the <code>GraphicsType</code> object used to render
     *         this composite view.
     */
    public GraphicsManager.GraphicsType getGraphicsType() {
        // The first Chart2D or Chart3D in list order decides the type. Without either, the
        // inherited type is used.
        Enumeration<View> views = getViews();
        while (views.hasMoreElements()) {
            View view = views.nextElement();
            if (view instanceof Chart2D) {
                return GraphicsManager.GraphicsType.JAVA;
            }
            if (view instanceof Chart3D) {
                return GraphicsManager.GraphicsType.GRAPHICS3D;
            }
        }
        return super.getGraphicsType();
    }

    /**
     * <p>
     * Validates this composite view by issuing validate on all the contained
     * views. Overrides
     * {@link lt.selmera.chart.AbstractView#validate(AbstractGraphics)}.
     * 
     * @param g Graphics context in which validation occurs.
     */
    public void validate(AbstractGraphics g) {
        // This view validates itself before its children, each with a per-child graphics.
        super.validate(g);

        int size = views.size();
        AbstractGraphics tempG = null;
        for (int i = 0; i < size; i++) {
            View view = views.get(i);
            if (view != null) {
                tempG = GraphicsManager.getInstance().getGraphics(g.getGraphics2D(), view).create();
                view.validate(tempG);
                tempG.dispose();
            }
        }
    }

    /**
     * <p>
     * Removes and disposes all contained views. Overrides
     * {@link lt.selmera.chart.AbstractView#dispose()}.
     */
    public void dispose() {
        View o = null;
        // Repeatedly takes index 0, detaching each child before disposing it, until the list is
        // empty.
        while (views.size() > 0) {
            o = views.get(0);
            if (o == null) {
                views.remove(0);
            } else {
                removeView(o);
                o.dispose();
            }
        }
        super.dispose();
    }

    /**
     * <p>
     * Gets the list of {@link lt.selmera.chart.engine.View} objects that are
     * contained in this view.
     * 
     * @return List of contained objects.
     */
    public List<View> getContainingObjects() {
        // Returns the live internal list. Changes made through it skip the listener, container and
        // style bookkeeping done by addView and removeView.
        return views;
    }

    public void viewActivated(View view) {
        // Nothing to do, because of non activatable view.
    }

    public void viewDeactivated(View view) {
        // Nothing to do, because of non activatable view.
    }
}
