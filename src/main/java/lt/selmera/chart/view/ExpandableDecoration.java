package lt.selmera.chart.view;

import lt.selmera.chart.engine.View;

/**
 * A view placed around another one in a {@link DecoratedView}. An expandable decoration is
 * stretched to the full width (top and bottom) or height (left and right) of its side; any other
 * is kept at its preferred size.
 */
public interface ExpandableDecoration extends View {

	boolean isHorizontallyExpandable();

	boolean isVerticallyExpandable();
}
