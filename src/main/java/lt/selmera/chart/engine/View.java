package lt.selmera.chart.engine;

import java.util.List;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.style.Style;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A rectangular part of a chart display, shown by a {@link ViewContainer}. validate lays it out,
 * render paints it.
 */
public interface View {

	void setContainer(ViewContainer container);

	ViewContainer getContainer();

	void addViewListener(ViewListener listener);

	void removeViewListener(ViewListener listener);

	Style getStyle();

	Rectangle2D getBounds();

	void setBounds(Rectangle2D bounds);

	void setBounds(double x, double y, double width, double height);

	Dimension getMinimumSize(AbstractGraphics g);

	Dimension getPreferredSize(AbstractGraphics g);

	Dimension getMaximumSize(AbstractGraphics g);

	void validate(AbstractGraphics g);

	void render(AbstractGraphics g);

	void invalidate();

	void repaint();

	void repaint(Rectangle2D rect);

	/**
	 * The objects shown in this view.
	 */
	List<?> getContainingObjects();

	void dispose();
}
