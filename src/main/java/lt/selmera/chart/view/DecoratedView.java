/*
 * Wraps one inner view and up to four decoration views (top, bottom, left and right), and keeps
 * all of them as children of the composite through addView and removeView. layout places the left
 * and right views against the full height first. It then shrinks the area by the part of their
 * widths that does not overlap, places top and bottom within that narrower width, and gives
 * whatever remains to the inner view. getPreferredSize adds the inner size to the non-overlapping
 * share of each decoration, resizing legend views for the measurement and then putting their
 * bounds back. Overlaps are percentages of a decoration's own width or height that may lie over
 * the inner view.
 */
package lt.selmera.chart.view;

import lt.selmera.chart.android.stubs.java.awt.Dimension;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.AbstractLegend;
import lt.selmera.chart.engine.View;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.tags.AbstractPaintTags;
import lt.selmera.math.geom.Rectangle2D;

public class DecoratedView<E extends AbstractPaintTags> extends
		CompositeView<E> implements ExpandableDecoration {

	private static final long serialVersionUID = -8204656076586248793L;

	/**
	 * These defaults match the ones the one- and two-argument setters pass: centred top and
	 * bottom, top-aligned sides.
	 */
	protected Alignment topAlignment = Alignment.CENTER;
	protected Alignment bottomAlignment = Alignment.CENTER;
	protected Alignment leftAlignment = Alignment.TOP;
	protected Alignment rightAlignment = Alignment.TOP;

	protected View view;
	protected View topView;
	protected View bottomView;
	protected View leftView;
	protected View rightView;

	/**
	 * Overlaps are percentages. Only (100 - overlap)% of a decoration's extent is taken from the
	 * inner view, so a left view 40 wide with overlap 25 shifts the inner view by 40*75/100 = 30.
	 */
	protected int topOverlap;
	protected int bottomOverlap;
	protected int leftOverlap;
	protected int rightOverlap;

	/**
	 * The inner view is kept in its own field and also added as a child. layout sets its bounds
	 * without a null check, so it is expected to be present.
	 */
	public DecoratedView(View view) {
		this.style.setTag("decoratedView");
		this.view = view;
		addView(view);
	}

	public void setTopView(View view) {
		setTopView(view, 0, Alignment.CENTER);
	}

	public void setBottomView(View view) {
		setBottomView(view, 0, Alignment.CENTER);
	}

	public void setLeftView(View view) {
		setLeftView(view, 0, Alignment.TOP);
	}

	public void setRightView(View view) {
		setRightView(view, 0, Alignment.TOP);
	}

	/**
	 * overlapP is the percentage of the view's width or height that may cover the inner view.
	 */
	public void setTopView(View view, int overlapP) {
		setTopView(view, overlapP, Alignment.CENTER);
	}

	public void setBottomView(View view, int overlapP) {
		setBottomView(view, overlapP, Alignment.CENTER);
	}

	public void setLeftView(View view, int overlapP) {
		setLeftView(view, overlapP, Alignment.TOP);
	}

	public void setRightView(View view, int overlapP) {
		setRightView(view, overlapP, Alignment.TOP);
	}

	/**
	 * The previous top view is removed first, so only one top decoration is ever a child.
	 * removeView also clears topView before it is reassigned here.
	 */
	public void setTopView(View view, int overlapP, Alignment alignment) {
		if (this.topView != null) {
			this.removeView(this.topView);
		}
		this.topView = view;
		this.topOverlap = overlapP;
		this.topAlignment = alignment;
		this.addView(view);
	}

	public void setBottomView(View view, int overlapP, Alignment alignment) {
		if (this.bottomView != null) {
			this.removeView(this.bottomView);
		}
		this.bottomView = view;
		this.bottomOverlap = overlapP;
		this.bottomAlignment = alignment;
		this.addView(view);
	}

	public void setLeftView(View view, int overlapP, Alignment alignment) {
		if (this.leftView != null) {
			this.removeView(this.leftView);
		}
		this.leftView = view;
		this.leftOverlap = overlapP;
		this.leftAlignment = alignment;
		this.addView(view);
	}

	public void setRightView(View view, int overlapP, Alignment alignment) {
		if (this.rightView != null) {
			this.removeView(this.rightView);
		}
		this.rightView = view;
		this.rightOverlap = overlapP;
		this.rightAlignment = alignment;
		this.addView(view);
	}

	/**
	 * Clears every decoration slot that holds this view, then lets the composite drop it. The
	 * inner view field is left as it is.
	 */
	@Override
	public void removeView(View view) {
		if (this.bottomView == view) {
			this.bottomView = null;
		}
		if (this.topView == view) {
			this.topView = null;
		}
		if (this.leftView == view) {
			this.leftView = null;
		}
		if (this.rightView == view) {
			this.rightView = null;
		}
		super.removeView(view);
	}

	@Override
	public Dimension getPreferredSize(AbstractGraphics g) {
		Dimension pref = super.getPreferredSize(g);
		// Only an empty 0x0 size from the superclass triggers measuring from the parts; any other
		// result is returned as is.
		if (pref.equals(new Dimension(0, 0))) {
			Rectangle2D bounds = this.getBounds();
			Rectangle2D boundsInside = null;
			Rectangle2D boundsTop = null;
			Rectangle2D boundsBottom = null;
			Rectangle2D boundsLeft = null;
			Rectangle2D boundsRight = null;

			// Each legend is given bounds clamped to its maximum within the current bounds before
			// it is measured. Its old bounds are saved so they can be restored further down.
			if (this.view != null && this.view instanceof AbstractLegend) {
				boundsInside = this.view.getBounds();
				this.view.setBounds(this.narrow(bounds,
						this.view.getMaximumSize(g)));
			}
			if (this.topView != null && this.topView instanceof AbstractLegend) {
				boundsTop = this.topView.getBounds();
				this.topView.setBounds(this.narrow(bounds,
						this.topView.getMaximumSize(g)));
			}
			if (this.bottomView != null
					&& this.bottomView instanceof AbstractLegend) {
				boundsBottom = this.bottomView.getBounds();
				this.bottomView.setBounds(this.narrow(bounds,
						this.bottomView.getMaximumSize(g)));
			}
			if (this.leftView != null && this.leftView instanceof AbstractLegend) {
				boundsLeft = this.leftView.getBounds();
				this.leftView.setBounds(this.narrow(bounds,
						this.leftView.getMaximumSize(g)));
			}
			if (this.rightView != null
					&& this.rightView instanceof AbstractLegend) {
				boundsRight = this.rightView.getBounds();
				this.rightView.setBounds(this.narrow(bounds,
						this.rightView.getMaximumSize(g)));
			}
			int width = 0;
			width += (this.view != null ? this.getViewSize(g, this.view).width
					: 0);
			// Left and right add only to width, and top and bottom only to height. For example, an
			// inner width of 200 plus a left view 50 wide with overlap 20 gives 200 + 40 = 240.
			width += (this.leftView != null ? (int) (1 * this
					.getViewSize(g, this.leftView).width
					* ((100 - this.leftOverlap) / 100.0)) : 0);
			width += (this.rightView != null ? (int) (1 * this.getViewSize(g,
					this.rightView).width
					* ((100 - this.rightOverlap) / 100.0)) : 0);

			int height = 0;
			height += (this.view != null ? this
					.getViewSize(g, this.view).height
					: 0);
			height += (this.topView != null ? (int) (1 * this.getViewSize(g,
					this.topView).height
					* ((100 - this.topOverlap) / 100.0)) : 0);
			height += (this.bottomView != null ? (int) (1 * this.getViewSize(g,
					this.bottomView).height
					* ((100 - this.bottomOverlap) / 100.0)) : 0);

			// Restores the saved bounds, so measuring leaves the legends as they were. Views whose
			// bounds were not changed are skipped.
			if (boundsInside != null) {
				this.view.setBounds(boundsInside);
			}
			if (boundsTop != null) {
				this.topView.setBounds(boundsTop);
			}
			if (boundsBottom != null) {
				this.bottomView.setBounds(boundsBottom);
			}
			if (boundsLeft != null) {
				this.leftView.setBounds(boundsLeft);
			}
			if (boundsRight != null) {
				this.rightView.setBounds(boundsRight);
			}
			return new Dimension(width, height);
		} else {
			return pref;
		}
	}

	/**
	 * Returns a copy of the bounding rectangle at the same position, with width and height capped
	 * at the maximum. For example, 300x200 capped by 100x500 gives 100x200.
	 */
	protected Rectangle2D narrow(Rectangle2D bounding, Dimension maximumSize) {
		Rectangle2D result = new Rectangle2D(bounding);
		result.width = Math.min(bounding.width, maximumSize.width);
		result.height = Math.min(bounding.height, maximumSize.height);
		return result;
	}

	/**
	 * Clamps the preferred size between minimum and maximum, and the maximum wins if the two
	 * conflict. For example, min 10, pref 5 and max 8 give min(8, max(10, 5)) = 8.
	 */
	protected Dimension getViewSize(AbstractGraphics g, View view) {
		Dimension min = view.getMinimumSize(g);
		Dimension pref = view.getPreferredSize(g);
		Dimension max = view.getMaximumSize(g);

		int w = Math.min(max.width, Math.max(min.width, pref.width));
		int h = Math.min(max.height, Math.max(min.height, pref.height));
		return new Dimension(w, h);
	}

	/**
	 * Places the side views first, then the top and bottom views in the
	 * remaining space, and gives what is left to the inner view.
	 */
	@Override
	protected void layout(AbstractGraphics g) {
		Rectangle2D bounds = this.getBounds();
		AbstractGraphics graphics = g.create();
		// calculate preferred sizes
		Dimension pref_left = new Dimension(0, 0);
		Dimension pref_right = new Dimension(0, 0);

		// limit size to at most maximum size
		if (this.leftView != null) {
			// Side views get bounds capped at their maximum first, so the size measured next
			// reflects the space they will actually get.
			this.leftView.setBounds(this.narrow(bounds,
					this.leftView.getMaximumSize(g)));
		}
		if (this.rightView != null) {
			this.rightView.setBounds(this.narrow(bounds,
					this.rightView.getMaximumSize(g)));
		}

		if (this.leftView != null) {
			pref_left = this.getViewSize(g, this.leftView);
		}
		if (this.rightView != null) {
			pref_right = this.getViewSize(g, this.rightView);
		}

		// calculate vertical expandability
		double height = bounds.height;
		// An expandable side view takes the full height, and any other ExpandableDecoration is
		// capped at it. A view that is not an ExpandableDecoration keeps its measured height.
		if (this.leftView instanceof ExpandableDecoration) {
			if (((ExpandableDecoration) this.leftView)
					.isVerticallyExpandable()) {
				pref_left.height = (int) height;
			} else {
				pref_left.height = (int) Math.min(pref_left.height, height);
			}
		}
		if (this.rightView instanceof ExpandableDecoration) {
			if (((ExpandableDecoration) this.rightView)
					.isVerticallyExpandable()) {
				pref_right.height = (int) height;
			} else {
				pref_right.height = (int) Math.min(pref_right.height, height);
			}
		}

		// calculate non-overlapping percentage of left and right views
		int leftPercent = 100 - this.leftOverlap;
		int rightPercent = 100 - this.rightOverlap;

		// set bounds for side views
		if (this.leftView != null) {
			double y = bounds.y;
			if (this.leftAlignment == Alignment.CENTER) {
				// For CENTER, a height of 100 and a view 31 high give an offset of 50 - 31/2 = 35,
				// using integer division. BOTTOM puts the view's lower edge on the bottom, and any
				// other alignment leaves it at the top.
				y += (bounds.height / 2d) - pref_left.height / 2;
			} else if (this.leftAlignment == Alignment.BOTTOM) {
				y += bounds.height - pref_left.height;
			}
			this.leftView.setBounds(new Rectangle2D(bounds.x, y,
					pref_left.width, pref_left.height));
		}

		if (this.rightView != null) {
			double y = bounds.y;

			if (this.rightAlignment == Alignment.CENTER) {
				y += (bounds.height / 2d) - pref_right.height / 2;
			} else if (this.rightAlignment == Alignment.BOTTOM) {
				y += bounds.height - pref_right.height;
			}
			// The right view sits against the right edge of the full bounds.
			this.rightView.setBounds(new Rectangle2D(bounds.x + bounds.width
					- pref_right.width, y, pref_right.width, pref_right.height));
		}

		// calculate remaining bounds
		bounds.x += pref_left.width * leftPercent / 100;
		bounds.width += -pref_left.width * leftPercent / 100 - pref_right.width
				* rightPercent / 100;

		// calculate preferred sizes again
		Dimension pref_top = new Dimension(0, 0);
		Dimension pref_bottom = new Dimension(0, 0);

		// limit size to at most maximum size
		if (this.topView != null) {
			// Top and bottom are sized against the narrowed width, so they lie between the side
			// views' non-overlapping parts. They still use the full height, because y has not
			// changed yet.
			this.topView.setBounds(this.narrow(bounds,
					this.topView.getMaximumSize(g)));
		}
		if (this.bottomView != null) {
			this.bottomView.setBounds(this.narrow(bounds,
					this.bottomView.getMaximumSize(g)));
		}

		if (this.topView != null) {
			pref_top = this.getViewSize(g, this.topView);
		}
		if (this.bottomView != null) {
			pref_bottom = this.getViewSize(g, this.bottomView);
		}

		// calculate horizontal expandability
		double width = bounds.width;
		// This mirrors the vertical case: an expandable top or bottom view spans the narrowed
		// width, and a non-expandable one is capped at it.
		if (this.topView instanceof ExpandableDecoration) {
			if (((ExpandableDecoration) this.topView)
					.isHorizontallyExpandable()) {
				pref_top.width = (int) width;
			} else {
				pref_top.width = (int) Math.min(pref_top.width, width);
			}
		}
		if (this.bottomView instanceof ExpandableDecoration) {
			if (((ExpandableDecoration) this.bottomView)
					.isHorizontallyExpandable()) {
				pref_bottom.width = (int) width;
			} else {
				pref_bottom.width = (int) Math.min(pref_bottom.width, width);
			}
		}

		// calculate non-overlapping percentage of top and bottom views
		int topPercent = 100 - this.topOverlap;
		int bottomPercent = 100 - this.bottomOverlap;

		// set bounds for top and bottom views
		if (this.topView != null) {
			double x = bounds.x;
			if (this.topAlignment == Alignment.CENTER) {
				// CENTER centres the view in the narrowed width, RIGHT aligns its right edges, and
				// any other alignment aligns it left.
				x += (bounds.width / 2d) - pref_top.width / 2;
			} else if (this.topAlignment == Alignment.RIGHT) {
				x += bounds.width - pref_top.width;
			}
			this.topView.setBounds(new Rectangle2D(x, bounds.y, pref_top.width,
					pref_top.height));
		}

		if (this.bottomView != null) {
			double x = bounds.x;

			if (this.bottomAlignment == Alignment.CENTER) {
				x += (bounds.width / 2d) - pref_bottom.width / 2;
			} else if (this.bottomAlignment == Alignment.RIGHT) {
				x += bounds.width - pref_bottom.width;
			}
			// The bottom view's lower edge is placed on the bottom of the area.
			this.bottomView.setBounds(new Rectangle2D(x, bounds.y
					+ bounds.height - pref_bottom.height, pref_bottom.width,
					pref_bottom.height));
		}

		// calculate remaining bounds
		bounds.y += pref_top.height * topPercent / 100;
		bounds.height += -pref_top.height * topPercent / 100 - pref_bottom.height
				* bottomPercent / 100;

		// layout inner view (chart, table, ...)
		this.view.setBounds(bounds);
		graphics.dispose();
	}

	public View getTopView() {
		return this.topView;
	}

	public View getBottomView() {
		return this.bottomView;
	}

	public View getLeftView() {
		return this.leftView;
	}

	public View getRightView() {
		return this.rightView;
	}

	public Alignment getTopAlignment() {
		return this.topAlignment;
	}

	public Alignment getBottomAlignment() {
		return this.bottomAlignment;
	}

	public Alignment getLeftAlignment() {
		return this.leftAlignment;
	}

	public Alignment getRightAlignment() {
		return this.rightAlignment;
	}

	/**
	 * Returning false means that when this view is nested as another view's decoration, it keeps
	 * its measured size, capped at the available space, instead of being stretched.
	 */
	@Override
	public boolean isHorizontallyExpandable() {
		return false;
	}

	@Override
	public boolean isVerticallyExpandable() {
		return false;
	}
}
