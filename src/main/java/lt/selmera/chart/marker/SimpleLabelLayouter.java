/*
 * Positions marker labels relative to their markers. For fixed layout types, each label box is
 * pushed in one of eight directions and then clamped into the chart rectangle. For AUTOMATIC,
 * autoLayout searches square rings of growing size around each marker for a spot that lies within
 * the projection area and overlaps none of the labels before it in row-major order. Any label that
 * finds no such spot is replaced by null in the constraints array.
 */
package lt.selmera.chart.marker;

import java.io.Serializable;

import lt.selmera.chart.engine.Chart;
import lt.selmera.chart.engine.MarkerConstraints;
import lt.selmera.chart.engine.Projector;
import lt.selmera.math.geom.Rectangle2D;

public class SimpleLabelLayouter implements LabelLayouter, Serializable {
	private static final long serialVersionUID = -8386766324155767035L;
	private LabelLayouts layoutType = LabelLayouts.TOP;
	/**
	 * Gap in pixels between marker and label, and also the distance moved per probe in automatic
	 * mode.
	 */
	private int step = 2;
	/**
	 * A negative value means the automatic search has no distance limit.
	 */
	private int maxDistance = -1;

	public SimpleLabelLayouter() {}

	/**
	 * @see LabelLayouter#layout(Chart, MarkerConstraints[][])
	 */
	public void layout(final Chart chart, final MarkerConstraints[][] constraints) {
		if (chart == null) {
			return;
		}

		if (layoutType == LabelLayouts.AUTOMATIC) {
			autoLayout(chart, constraints);
		} else {
			for (final MarkerConstraints[] constraintss : constraints) {
				for (final MarkerConstraints constraint : constraintss) {
					if (constraint instanceof LabeledMarkerConstraints) {
						final LabeledMarkerConstraints c = (LabeledMarkerConstraints) constraint;

						final Rectangle2D bounds = c.getLabelBounds();

						// Each case moves the box by step plus half its size along the chosen
						// axes; TOP with step 2 and height 10 lowers y by 7.
						switch (layoutType) {
						case TOP:
							bounds.y -= step + bounds.height / 2.0;
							break;

						case TOP_RIGHT:
							bounds.y -= step + bounds.height / 2.0;
							bounds.x += step + bounds.width / 2.0;
							break;

						case RIGHT:
							bounds.x += step + bounds.width / 2.0;
							break;

						case BOTTOM_RIGHT:
							bounds.y += step + bounds.height / 2.0;
							bounds.x += step + bounds.width / 2.0;
							break;

						case BOTTOM:
							bounds.y += step + bounds.height / 2.0;
							break;

						case BOTTOM_LEFT:
							bounds.y += step + bounds.height / 2.0;
							bounds.x -= step + bounds.width / 2.0;
							break;

						case LEFT:
							bounds.x -= step + bounds.width / 2.0;
							break;

						case TOP_LEFT:
							bounds.y -= step + bounds.height / 2.0;
							bounds.x -= step + bounds.width / 2.0;
							break;

						default:
							break;
						}

						// Because right is clamped before left and bottom before top, a label
						// larger than the chart ends up aligned to the chart's left or top edge.
						if (bounds.x + bounds.width > chart.getX() + chart.getWidth()) {
							bounds.x = chart.getX() + chart.getWidth()
									- bounds.width;
						}
						if (bounds.x < chart.getX()) {
							bounds.x = chart.getX();
						}

						if (bounds.y + bounds.height > chart.getY() + chart.getHeight()) {
							bounds.y = chart.getY() + chart.getHeight()
									- bounds.height;
						}
						if (bounds.y < chart.getY()) {
							bounds.y = chart.getY();
						}

						c.setLabelBounds(bounds);
					}
				}
			}
		}
	}

	private void autoLayout(final Chart<Projector> chart, final MarkerConstraints[][] constraints) {
		Rectangle2D area;
		// Without a projector, the whole chart bounds serve as the layout area.
		final Projector projector = chart.projector();

		if (projector != null) {
			area = projector.getProjectionAreaReference();
		} else {
			area = chart.getBounds();
		}
		for (int i = 0; i < constraints.length; i++) {
			for (int j = 0; j < constraints[i].length; j++) {
				final MarkerConstraints cons = constraints[i][j];
				if (cons instanceof LabeledMarkerConstraints) {
					final LabeledMarkerConstraints c = (LabeledMarkerConstraints) cons;

					// if no preffered label bounds, layout doesn't make sense
					final Rectangle2D labelBounds = c.getLabelBounds();
					if (labelBounds.width == 0 || labelBounds.height == 0) {
						continue;
					}

					Rectangle2D bounds;
					// move label bounds from center of marker to top-left corner of label
					labelBounds.x -= labelBounds.width / 2.0 + step;
					labelBounds.y -= labelBounds.height / 2.0 + step;
					bounds = labelBounds;

					// counts the out of bounds positions tried in the current turn
					int breakCounter = -1, k = 0;
					boolean isLayouted = false;

					// Each turn grows k by 2 and walks four edges of k probes each. A turn whose
					// 4k probes all fall outside the area ends the search.
					while ((breakCounter != k * 4) && !isLayouted) {
						k += 2;

						final int middle = k / 2 - 1;

						// stop searching once the maximum distance is exceeded
						if (maxDistance >= 0 && (k / 2 * step) > maxDistance) {
							breakCounter = 0;
							break;
						}
						breakCounter = 0;

						// 1. move right along the top edge
						for (int h = 0; h < k; h++) {
							bounds.x += step;
							// At the two middle probes of an edge, the box also jumps half its
							// width each time, adding one full width to that edge's travel.
							if (h == middle) {
								bounds.x += bounds.width / 2.0;
							} else if (h == middle + 1) {
								bounds.x += bounds.width / 2.0;
							}

							if (!isOutOfBounds(area, bounds)) {
								if (intersectsLayoutedLabels(//
										constraints, bounds, i, j)) {
									isLayouted = true;
									c.setLabelBounds(bounds);
									break;
								} else {
									continue;
								}
							} else {
								breakCounter = breakCounter + 1;
							}
						}

						// 2. move down along the right edge
						if (!isLayouted) {
							for (int h = 0; h < k; h++) {
								if (h == middle) {
									bounds.y += bounds.height / 2.0;
								} else if (h == middle + 1) {
									bounds.y += bounds.height / 2.0;
								}
								bounds.y += step;
								if (!isOutOfBounds(area, bounds)) {
									if (intersectsLayoutedLabels(//
											constraints, bounds, i, j)) {
										isLayouted = true;
										c.setLabelBounds(bounds);
										break;
									} else {
										continue;
									}
								} else {
									breakCounter = breakCounter + 1;
								}
							}
						}
						// 3. move left along the bottom edge
						if (!isLayouted) {
							for (int h = 0; h < k; h++) {
								bounds.x -= step;
								if (h == middle) {
									bounds.x -= bounds.width / 2.0;
								} else if (h == middle + 1) {
									bounds.x -= bounds.width / 2.0;
								}
								if (!isOutOfBounds(area, bounds)) {
									if (intersectsLayoutedLabels(//
											constraints, bounds, i, j)) {
										isLayouted = true;
										c.setLabelBounds(bounds);
										break;
									} else {
										continue;
									}
								} else {
									breakCounter = breakCounter + 1;
								}
							}
						}

						// 4. move up along the left edge
						if (!isLayouted) {
							for (int h = 0; h < k; h++) {
								bounds.y -= step;
								if (h == middle) {
									bounds.y -= bounds.height / 2.0;
								} else if (h == middle + 1) {
									bounds.y -= bounds.height / 2.0;
								}
								if (!isOutOfBounds(area, bounds)) {
									if (intersectsLayoutedLabels(//
											constraints, bounds, i, j)) {
										isLayouted = true;
										c.setLabelBounds(bounds);
										break;
									} else {
										continue;
									}
								} else {
									breakCounter = breakCounter + 1;
								}
							}
						}

						// move to top-left corner of square step*step for next turn
						if (!isLayouted) {
							// Stepping out diagonally by one step starts the next, larger ring.
							bounds.x -= step;
							bounds.y -= step;
						}
					}

					// label can not be layouted because all area is out of
					// bounds or we can not find any free area to layout
					if ((breakCounter == k * 4) || !isLayouted) {
						// Callers see null for labels that found no free place, and
						// intersectsLayoutedLabels skips these entries for the labels that follow.
						constraints[i][j] = null;
						continue;
					}
				}
			}
		}
	}

	/**
	 * Returns false only when one rectangle contains the other, judged by their intersection
	 * equalling either of them; partial overlap or no overlap counts as out of bounds.
	 */
	private boolean isOutOfBounds(final Rectangle2D layoutArea, final Rectangle2D bounds) {
        if (layoutArea.intersects(bounds)) {
            Rectangle2D r = new Rectangle2D(//
                    layoutArea.createIntersection(bounds));
            if (r.equals(layoutArea) || r.equals(bounds)) {
                return false;
            }
        }
        return true;
	}

	/**
	 * Returns true when bounds overlaps none of the labels before position (row, column) in
	 * row-major order, that is, when the spot is free; null entries are skipped.
	 */
	private boolean intersectsLayoutedLabels(final MarkerConstraints[][] cons,
			final Rectangle2D bounds, final int row, final int column) {
		for (int i = 0; i <= row; i++) {
			final boolean isLast = (i == row);
			final int length = isLast ? column : cons[i].length;
			for (int j = 0; j < length; j++) {
				final MarkerConstraints cs = cons[i][j];
				if (cs != null && ((LabeledMarkerConstraints) cs)//
						.getLabelBounds().intersects(bounds)) {
					return false;
				}
			}
		}
		return true;
	}

	public void setStep(final int step) {
		// Zero is ignored, since the probes would then never move.
		if (step != 0) {
			this.step = step;
		}
	}

	public int getStep() {
		return step;
	}

	public void setLayoutType(final LabelLayouts layoutType) {
		this.layoutType = layoutType;
	}

	public LabelLayouts getLayoutType() {
		return layoutType;
	}
	
	public void setMaximumDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public int getMaximumDistance() {
        return maxDistance;
    }
}
