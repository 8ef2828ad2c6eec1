/*
 * Lays out and holds a two-dimensional chart whose x axes sit at the bottom or top and whose y
 * axes sit at the left or right, with one lazily created inner manager per side. layout calls
 * prepareChartAxes, which has each manager group its stacked axes, give each axis a fraction of
 * the projection range and measure the preferred sizes. It then cuts those sizes out of the total
 * bounds to get the plot area and passes that area to the projector. Next each manager's setBounds
 * places its axes around the area, and only then are the other objects laid out. The managers read
 * the outer margins, stack margins, breakLine and projector. setBreakLine swaps the single y axis,
 * its grid and its series for lower and upper copies on either side of the break.
 */
package lt.selmera.chart.chart2D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import lt.selmera.chart.AbstractChartSeries;
import lt.selmera.chart.MultiSeriesChartBase;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.android.stubs.java.awt.Insets;
import lt.selmera.chart.chart2D.axis.Axis2D;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.breakline.ChartBreakLine;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.engine.Projector2D;
import lt.selmera.chart.chart2D.engine.SimpleProjector2D;
import lt.selmera.chart.chart2D.series.BarSeries;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.AbstractGraphics;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.Projector;
import lt.selmera.chart.exception.InvalidParameterException;
import lt.selmera.chart.mapper.Axis;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.AxisMapperRange;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.models.ArrayDataModel;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.TickLayout;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.AxisTextPaintTags;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * Each side's manager is created when the first axis is added to that side, and discarded by
 * setXAxis, setYAxis and dispose. Every layout step skips a side whose manager is null.
 */
public class Chart2D extends MultiSeriesChartBase<ChartPaintTags, Projector2D> {
	
	private static final long serialVersionUID = 3981980190493695157L;
	
	/**
	 * Minimum axis extents, as fractions of the total chart width (left and right) or height (top
	 * and bottom), clamped to [0,1] by setMinAxisWidth. prepareChartAxes reserves the larger of
	 * this share and the axes' preferred size.
	 */
	private double minRightAxisWidth;
	
	private double minLeftAxisWidth;
	
	private double minTopAxisHeight;
	
	private double minBottomAxisHeight;
	
	/**
	 * Margins, as fractions of the 0..1 projection range, kept clear at each end. The x manager
	 * takes the left and right margins off its available range, and the y manager takes off the
	 * top and bottom ones.
	 */
	private double marginAfterRightAxis;
	
	private double marginAfterLeftAxis;
	
	private double marginAfterTopAxis;
	
	private double marginAfterBottomAxis;
	
	// no area insets consideration in all stack calculation
	
	private float yAxisStackMargin = 0f;
	
	private Axis2DXManager bottomXAxisManager;
	
	private Axis2DXManager topXAxisManager;
	
	/**
	 * Gap between stacked x axes as a fraction of the projection range, shared equally among the
	 * gaps of a group; yAxisStackMargin above plays the same part for y axes.
	 */
	private float xAxisStackMargin = 0f;
	
	private Axis2DYManager rightYAxisManager;
	
	private Axis2DYManager leftYAxisManager;
	
	/**
	 * Stays true until dispose has run, so finalize disposes only a chart that has not already
	 * been disposed.
	 */
	private boolean _dirty = true;
	
	/**
	 * When set, Axis2DYManager.layout takes its stacking proportions and margin from this line
	 * instead of the chart's stacked y settings, and reports the gap between two stacked axes back
	 * to it.
	 */
	private ChartBreakLine breakLine = null;
	
	/**
	 * Maps each split bar series' x mapper to the pair {that x mapper, a fresh LabelAxisMapper}.
	 * Lower copies return the first as their group key and upper copies the second, so the two
	 * halves are grouped apart.
	 */
	private Hashtable<AxisMapper, AxisMapper[]> barKeys = new Hashtable<AxisMapper, AxisMapper[]>();
	
	/**
	 * Referencing local class field projector 
	 */
        @SuppressWarnings("all")
	protected final Projector projector;
	
	/**
	 * Construct a new Chart2D that uses the specified <i>projector</i>
	 * 
	 * @param projector
	 *            The Projector to use inside this Chart2D.
	 */
	public Chart2D(Projector2D projector) {
		style.setTag("chart2D");
		// Stored in a field typed as Projector; getProjector casts it back to Projector2D.
		this.projector = projector;
	}
	
	/**
	 * Construct a new Chart2D
	 */
	public Chart2D() {
		// With no projector given, a SimpleProjector2D is used.
		this(new SimpleProjector2D());
	}
	
        @Deprecated @Override
	public Projector2D projector() {
		return getProjector();
	}
	
	/**
	 * Get the Projector that is used by this Chart2D
	 * 
	 * @return The Projector that is used
	 */
	public Projector2D getProjector() {
		// The cast always succeeds, because the only constructor that sets the field takes a
		// Projector2D.
		return (Projector2D) projector;
	}
	
	/**
         * set default y-axis for chart
         */
	public void setYAxis(Axis2DY yAxis) {
		// With no alignment, the axis replaces the left side.
		setYAxis(yAxis, Alignment.LEFT);
	}
	
        @Deprecated
	public void setLeftYAxis(Axis2DY leftYAxis) {
		setYAxis(leftYAxis, Alignment.LEFT);
	}
	
        @Deprecated
	public void setRightYAxis(Axis2DY rightYAxis) {
		setYAxis(rightYAxis, Alignment.RIGHT);
	}
	
	public void setMinAxisWidth(double minAxisWidth, Alignment alignment) {
		// The value is clamped to [0,1], so 1.5 is stored as 1 and -0.2 as 0. An alignment other
		// than the four sides changes nothing.
		double width = Math.max(Math.min(minAxisWidth, 1d), 0d);
		if (alignment == Alignment.RIGHT) {
			minRightAxisWidth = width;
		} else if (alignment == Alignment.LEFT) {
			minLeftAxisWidth = width;
		} else if (alignment == Alignment.TOP) {
			minTopAxisHeight = width;
		} else if (alignment == Alignment.BOTTOM) {
			minBottomAxisHeight = width;
		}
	}
	
	public double getMinAxisWidth(Alignment alignment) {
		if (alignment == Alignment.RIGHT) {
			return minRightAxisWidth;
		} else if (alignment == Alignment.LEFT) {
			return minLeftAxisWidth;
		} else if (alignment == Alignment.TOP) {
			return minTopAxisHeight;
		} else if (alignment == Alignment.BOTTOM) {
			return minBottomAxisHeight;
		}
		// Any other alignment, null included, reads as zero.
		return 0d;
	}
	
	public void setChartAreaMargin(double chartAreaMargin, Alignment alignment) {
		// Same clamping and side selection as setMinAxisWidth.
		double width = Math.max(Math.min(chartAreaMargin, 1d), 0d);
		if (alignment == Alignment.RIGHT) {
			marginAfterRightAxis = width;
		} else if (alignment == Alignment.LEFT) {
			marginAfterLeftAxis = width;
		} else if (alignment == Alignment.TOP) {
			marginAfterTopAxis = width;
		} else if (alignment == Alignment.BOTTOM) {
			marginAfterBottomAxis = width;
		}
	}
	
	public double getChartAreaMargin(Alignment alignment) {
		if (alignment == Alignment.RIGHT) {
			return marginAfterRightAxis;
		} else if (alignment == Alignment.LEFT) {
			return marginAfterLeftAxis;
		} else if (alignment == Alignment.TOP) {
			return marginAfterTopAxis;
		} else if (alignment == Alignment.BOTTOM) {
			return marginAfterBottomAxis;
		}
		return 0d;
	}
	
	public void setYAxis(Axis2DY yAxis, Alignment alignment) {
		// The whole manager for the side is dropped, so earlier axes and stacking proportions on
		// that side are forgotten. Any alignment other than RIGHT means the left side.
		if (alignment == Alignment.RIGHT) {
			rightYAxisManager = null;
		} else {
			leftYAxisManager = null;
		}
		addYAxis(yAxis, alignment);
	}
	
	/**
         * set default x-axis for chart
         */
	public void setXAxis(Axis2DX xAxis) {
		setXAxis(xAxis, Alignment.BOTTOM);
	}
	
        @Deprecated
	public void setBottomXAxis(Axis2DX bottomXAxis) {
		setXAxis(bottomXAxis, Alignment.BOTTOM);
	}
	
        @Deprecated
	public void setTopXAxis(Axis2DX topXAxis) {
		setXAxis(topXAxis, Alignment.TOP);
	}
	
	public void setXAxis(Axis2DX xAxis, Alignment alignment) {
		// Any alignment other than TOP means the bottom side.
		if (alignment == Alignment.TOP) {
			topXAxisManager = null;
		} else {
			bottomXAxisManager = null;
		}
		addXAxis(xAxis, alignment);
	}
	
        @Deprecated
	public void addTopXAxis(Axis2DX topXAxis) {
		addXAxis(topXAxis, Alignment.TOP);
	}
	
        @Deprecated
	public void addBottomXAxis(Axis2DX bottomXAxis) {
		addXAxis(bottomXAxis, Alignment.BOTTOM);
	}
	
	public void addXAxis(Axis2DX xAxis, Alignment alignment) {
		// The axis gets its alignment before it is registered. registerAxis ignores an axis that
		// is already in the list, but addObject still runs for it.
		xAxis.setAxisAlign(alignment);
		if (alignment == Alignment.TOP) {
			if (topXAxisManager == null) {
				topXAxisManager = new Axis2DXManager();
			}
			topXAxisManager.registerAxis(xAxis);
		} else {
			if (bottomXAxisManager == null) {
				bottomXAxisManager = new Axis2DXManager();
			}
			bottomXAxisManager.registerAxis(xAxis);
		}
		// The axis also joins the chart's object list, then the chart is invalidated so the next
		// layout takes the change into account.
		addObject(xAxis);
		invalidate();
	}
	
        /**
         * Set the margin between stacked Y-axes as a ratio of the chart
         *
         * <p>
         * The value can be between 0 (no margin) and 1 (margin covers
         * the whole chart).
         * </p>
         *
         * @param margin
         */
        public void setStackedYAxisMargin(float margin) {
                // Clamped to [0,1], e.g. 1.3 becomes 1 and -0.4 becomes 0.
                yAxisStackMargin = margin > 1f ? 1f : (margin < 0f ? 0f : margin);
        }

	public float getStackedYAxisMargin() {
		return yAxisStackMargin;
	}
	
        @Deprecated
	public void addLeftYAxis(Axis2DY leftYAxis) {
		addYAxis(leftYAxis, Alignment.LEFT);
	}
	
        @Deprecated
	public void addRightYAxis(Axis2DY rightYAxis) {
		addYAxis(rightYAxis, Alignment.RIGHT);
	}
	
	public void addYAxis(Axis2DY yAxis, Alignment alignment) {
		// Same flow as addXAxis: any alignment other than RIGHT goes to the left manager, which is
		// created if needed.
		yAxis.setAxisAlign(alignment);
		if (alignment == Alignment.RIGHT) {
			if (rightYAxisManager == null) {
				rightYAxisManager = new Axis2DYManager();
			}
			rightYAxisManager.registerAxis(yAxis);
		} else {
			if (leftYAxisManager == null) {
				leftYAxisManager = new Axis2DYManager();
			}
			leftYAxisManager.registerAxis(yAxis);
		}
		addObject(yAxis);
		invalidate();
	}
	
        @Deprecated
	public void removeLeftYAxis(Axis leftYAxis) {
		// The Axis argument is cast, so an axis that is not an Axis2DY throws ClassCastException.
		removeYAxis((Axis2DY) leftYAxis, Alignment.LEFT);
	}
	
        @Deprecated
	public void removeRightYAxis(Axis rightYAxis) {
		removeYAxis((Axis2DY) rightYAxis, Alignment.RIGHT);
	}
	
	/**
	 * Only unregisters the axis from its side's manager and invalidates. The axis stays in the
	 * chart's object list, which is why setBreakLine calls removeObject as well. The side's
	 * manager must exist.
	 */
	public void removeYAxis(Axis2DY yAxis, Alignment alignment) {
		if (alignment == Alignment.RIGHT) {
			rightYAxisManager.unregisterAxis(yAxis);
		} else {
			leftYAxisManager.unregisterAxis(yAxis);
		}
		invalidate();
	}
	
        @Deprecated
	public void removeTopXAxis(Axis topXAxis) {
		removeXAxis((Axis2DX) topXAxis, Alignment.TOP);
	}
	
        @Deprecated
	public void removeBottomXAxis(Axis bottomXAxis) {
		removeXAxis((Axis2DX) bottomXAxis, Alignment.BOTTOM);
	}
	
	public void removeXAxis(Axis2DX xAxis, Alignment alignment) {
		if (alignment == Alignment.TOP) {
			if (topXAxisManager != null) {
				topXAxisManager.unregisterAxis(xAxis);
			}
		} else {
			if (bottomXAxisManager != null) {
				bottomXAxisManager.unregisterAxis(xAxis);
			}
		}
		invalidate();
	}
	
	public Axis2D[] getYAxes() {
		// Left axes come first, then right axes, each in registration order. With two left and one
		// right the result is [L0, L1, R0]; with no managers it is an empty array.
		int leftSize = leftYAxisManager == null ? 0
				: leftYAxisManager.axis2DY.size();
		int rightSize = rightYAxisManager == null ? 0
				: rightYAxisManager.axis2DY.size();
		Axis2D[] axis = new Axis2D[leftSize + rightSize];
		for (int i = 0; i < leftSize; i++) {
			axis[i] = leftYAxisManager.axis2DY.get(i);
		}
		for (int i = leftSize; i < leftSize + rightSize; i++) {
			axis[i] = rightYAxisManager.axis2DY.get(i - leftSize);
		}
		return axis;
	}
	
	public Axis2D[] getXAxes() {
		// Bottom axes come first, then top axes, each in registration order.
		int bottomSize = bottomXAxisManager == null ? 0
				: bottomXAxisManager.axis2DX.size();
		int topSize = topXAxisManager == null ? 0
				: topXAxisManager.axis2DX.size();
		Axis2D[] axis = new Axis2D[bottomSize + topSize];
		for (int i = 0; i < bottomSize; i++) {
			axis[i] = bottomXAxisManager.axis2DX.get(i);
		}
		for (int i = bottomSize; i < bottomSize + topSize; i++) {
			axis[i] = topXAxisManager.axis2DX.get(i - bottomSize);
		}
		return axis;
	}
	
	protected void layout(AbstractGraphics g) {
		// prepare the inner area of the axis
		Rectangle2D rtotal = getBounds();
		Insets insets = new Insets(0, 0, 0, 0);
		Rectangle2D area = new Rectangle2D(rtotal);
		prepareChartAxes(g, rtotal, insets, area);
		// The boolean tells each manager which side it serves: true for the top and right
		// managers, false for the bottom and left ones.
		if (bottomXAxisManager != null) {
			bottomXAxisManager.setBounds(g, area, rtotal, false);
		}
		if (topXAxisManager != null) {
			topXAxisManager.setBounds(g, area, rtotal, true);
		}
		if (rightYAxisManager != null) {
			rightYAxisManager.setBounds(g, area, rtotal, true);
		}
		if (leftYAxisManager != null) {
			leftYAxisManager.setBounds(g, area, rtotal, false);
		}
		// Other chart objects are laid out last, after the projector and the axis bounds are
		// final.
		layoutObjects(g);
	}
	
	protected void paintChart(AbstractGraphics g) {
		// The base painting is wrapped in a scene begin and end on the graphics.
		g.startScene(this);
		super.paintChart(g);
		g.endScene(this);
	}
	
	private void prepareChartAxes(AbstractGraphics g, Rectangle2D rTotal,
			Insets insets, Rectangle2D area) {
		// sfh and tfh keep the pixels by which the bottom and top axes fall short of their minimum
		// height; they are added back into those axes at the end.
		double fh;
		double fw;
		// extra heights given to the bottom and top axes to reach their
		// minimum heights
		int sfh = 0;
		int tfh = 0;
		if (bottomXAxisManager != null) {
			bottomXAxisManager.layout(g);
			// establish that the bottom axis is at least at certain distance
			// (in percentage of total chart height) from the bottom of the
			// chart area
			int nfh = (int) (minBottomAxisHeight * rTotal.height);
			// Reserves one pixel less than the larger of the preferred height and the minimum
			// share. With height 400 and a minimum of 0.1 the share is 40: a preferred height of
			// 25 reserves 39 and leaves sfh = 15, while a preferred height of 50 reserves 49 and
			// leaves sfh = 0.
			if (bottomXAxisManager.getPreferredHeight() >= nfh) {
				nfh = bottomXAxisManager.getPreferredHeight() - 1;
				sfh = 0;
			} else {
				sfh = nfh - bottomXAxisManager.getPreferredHeight();
				nfh = nfh - 1;
			}
			fh = nfh;
			// The bottom reservation shrinks only the height; the top one below also moves y down.
			area.height -= fh;
			// only the horizontal insets of the x axes are taken here
			Insets xInsets = bottomXAxisManager.getPreferredInsets();
			// From the x axes only the left and right insets are used, as the largest of what any
			// of them wants.
			insets.left = Math.max(insets.left, xInsets.left);
			insets.right = Math.max(insets.right, xInsets.right);
		}
		if (topXAxisManager != null) {
			topXAxisManager.layout(g);
			// establish that the top axis is at least at certain distance
			// (in percentage of total chart height) from the top of the
			// chart area
			int cfh = (int) (minTopAxisHeight * rTotal.height);
			if (topXAxisManager.getPreferredHeight() >= cfh) {
				cfh = topXAxisManager.getPreferredHeight() - 1;
				tfh = 0;
			} else {
				tfh = cfh - topXAxisManager.getPreferredHeight();
				cfh = cfh - 1;
			}
			fh = cfh;
			area.y += fh;
			area.height -= fh;
			// only the horizontal insets of the x axes are taken here
			Insets xInsets = topXAxisManager.getPreferredInsets();
			insets.left = Math.max(insets.left, xInsets.left);
			insets.right = Math.max(insets.right, xInsets.right);
		}
		if (rightYAxisManager != null) {
			
			// prepare the axes and store the preffered sizes in the
			// preffered
			// width class member
			rightYAxisManager.layout(g);
			// establish that the right axis is at least at certain distance
			// (in percentage of total chart width) from the right of the
			// chart area
			fw = Math.max(rightYAxisManager.getPreferredWidth(),
					rTotal.width * minRightAxisWidth) - 1;
			area.width -= fw;
			Insets yInsets = rightYAxisManager.getPreferredInsets();
			insets.top = Math.max(insets.top, yInsets.top);
			insets.bottom = Math.max(insets.bottom, yInsets.bottom);
		}
		if (leftYAxisManager != null) {
			
			// prepare the axes and store the preffered sizes in the
			// preffered
			// width class member
			leftYAxisManager.layout(g);
			// establish that the left axis is at least at certain distance
			// (in percentage of total chart width) from the left of the
			// chart area
			fw = Math.max(leftYAxisManager.getPreferredWidth(), rTotal.width
					* minLeftAxisWidth) - 1;
			// A left reservation moves x right as well as shrinking the width.
			area.x += fw;
			area.width -= fw;
			// adjust the area
			Insets yInsets = leftYAxisManager.getPreferredInsets();
			insets.top = Math.max(insets.top, yInsets.top);
			insets.bottom = Math.max(insets.bottom, yInsets.bottom);
		}
		// Each inset becomes the larger of the space the axis reservations took on that side and
		// the insets the axes asked for. The area is then rebuilt from the total bounds. If the
		// left axes took 44 pixels but an x axis wants a left inset of 60, the area starts 60
		// pixels in.
		insets.top = (int) Math.max(area.y - rTotal.y, insets.top);
		insets.left = (int) Math.max(area.x - rTotal.x, insets.left);
		insets.right = (int) Math.max(rTotal.x + rTotal.width - area.x
				- area.width, insets.right);
		insets.bottom = (int) Math.max(rTotal.y + rTotal.height - area.y
				- area.height, insets.bottom);
		area.x = rTotal.x + insets.left;
		area.y = rTotal.y + insets.top;
		area.width = rTotal.width - insets.left - insets.right;
		area.height = rTotal.height - insets.top - insets.bottom;
		
		// layout chart group axes
		int groups = rightYAxisManager == null ? 0 : rightYAxisManager
				.getGruopSize();
		groups += leftYAxisManager == null ? 0 : leftYAxisManager.getGruopSize();
		if (groups > 1) {
			// Trims the height to a multiple of that count. With height 301 and 3, one pixel is
			// cut and given to the bottom x axes, or to the top ones if there is no bottom
			// manager; with no x axes it is simply dropped.
			double remainder = area.height % groups;
			area.height -= remainder;
			if (bottomXAxisManager != null) {
				bottomXAxisManager.addHeight((int) remainder, false);
			} else if (topXAxisManager != null) {
				topXAxisManager.addHeight((int) remainder, true);
			}
		}
		
		// The x axes now receive the shortfall measured above, so they fill their minimum height.
		if (bottomXAxisManager != null) {
			bottomXAxisManager.addHeight(sfh, false);
		}
		if (topXAxisManager != null) {
			topXAxisManager.addHeight(tfh, true);
		}
		// The projector gets the final plot area and is prepared before any axis bounds are set.
		projector.setProjectionArea(area);
		projector.prepare();
	}
	
	public void dispose() {
		
		// Each manager resets its axes' mapper spacing and empties its lists before it is
		// released.
		if (bottomXAxisManager != null) {
			bottomXAxisManager.cleanup();
			bottomXAxisManager = null;
		}
		if (topXAxisManager != null) {
			topXAxisManager.cleanup();
			topXAxisManager = null;
		}
		if (leftYAxisManager != null) {
			leftYAxisManager.cleanup();
			leftYAxisManager = null;
		}
		if (rightYAxisManager != null) {
			rightYAxisManager.cleanup();
			rightYAxisManager = null;
		}
		
		super.dispose();
		// Marks the chart as disposed so finalize does not dispose it again.
		_dirty = false;
	}

    @Override
	protected void finalize() throws Throwable {
		// Disposes only if dispose has not run yet, then runs the base finalizer.
		if (_dirty) {
			dispose();
		}
		super.finalize();
	}
	
        @Deprecated
	public void setStackedLeftYAxisProportion(double[] stackedLeftYAxisProportion)
			throws IllegalArgumentException {
		setStackedYAxisProportion(stackedLeftYAxisProportion, Alignment.LEFT);
	}
	
        @Deprecated
	public void setStackedRightYAxisProportion(
			double[] stackedRightYAxisProportion)
			throws IllegalArgumentException {
		setStackedYAxisProportion(stackedRightYAxisProportion, Alignment.RIGHT);
	}
	
	public void setStackedYAxisProportion(double[] stackedYAxisProportion,
			Alignment alignment) throws IllegalArgumentException {
		// Any alignment other than RIGHT means the left manager. That manager must already exist,
		// so an axis has to be added to the side first. The values are checked by the manager.
		if (alignment == Alignment.RIGHT) {
			rightYAxisManager.setStackedYAxisProportion(stackedYAxisProportion);
		} else {
			leftYAxisManager.setStackedYAxisProportion(stackedYAxisProportion);
		}
	}
	
        @Deprecated
	public void setStackedTopXAxisProportion(double[] stackedTopXAxisProportion)
			throws IllegalArgumentException {
		// Calls the top manager directly, so a top x axis must have been added first.
		topXAxisManager.setStackedXAxisProportion(stackedTopXAxisProportion);
	}
	
        @Deprecated
	public void setStackedBottomXAxisProportion(
			double[] stackedBottomXAxisProportion)
			throws IllegalArgumentException {
		bottomXAxisManager
				.setStackedXAxisProportion(stackedBottomXAxisProportion);
	}
	
	public void setStackedXAxisProportion(double[] stackedXAxisProportion,
			Alignment alignment) throws IllegalArgumentException {
		// Any alignment other than TOP means the bottom manager, which must already exist.
		if (alignment == Alignment.TOP) {
			topXAxisManager.setStackedXAxisProportion(stackedXAxisProportion);
		} else {
			bottomXAxisManager
					.setStackedXAxisProportion(stackedXAxisProportion);
		}
	}
	
	private double[] calculateProportions(ArrayList<?> axisArray,
			double[] userProportions) {
		// Turns user proportions into cumulative upper bounds, one per axis, or gives null when
		// they cannot be used, in which case layout splits the range evenly.
		double proportions[] = null;
		if (userProportions != null && !axisArray.isEmpty()) {
			double sum = 0d;
			for (double p : userProportions) {
				sum += p;
			}
			// Accepts one entry per axis or one fewer; any other length gives null. With all
			// entries the sum must be 1 to within 1e-10. With one fewer, the last share is 1 minus
			// the sum; for three axes, {0.5, 0.3} becomes {0.5, 0.3, 0.2}.
			if (userProportions.length >= axisArray.size() - 1
					&& userProportions.length <= axisArray.size()) {
				if (userProportions.length == axisArray.size()) {
					if (Math.abs(1d - sum) > 1e-10) {
						return null;
					}
					proportions = new double[userProportions.length];
					System.arraycopy(userProportions, 0, proportions, 0,
							userProportions.length);
				} else if (userProportions.length == axisArray.size() - 1) {
					proportions = new double[axisArray.size()];
					System.arraycopy(userProportions, 0, proportions, 0,
							proportions.length - 1);
					proportions[proportions.length - 1] = 1d - sum;
				}
				if (proportions != null) {
					// turn the proportions into cumulative bounds
					for (int i = 1; i < proportions.length; i++) {
						proportions[i] = proportions[i - 1] + proportions[i];
					}
				}
			}
			
		}
		return proportions;
		
	}
	
        /**
         * Set the margin between stacked X-axes as a ratio of the chart
         *
         * <p>
         * The value can be between 0 (no margin) and 1 (margin covers
         * the whole chart).
         * </p>
         *
         * @param margin
         */
        public void setStackedXAxisMargin(float margin) {
		// Clamped to [0,1], in the same way as setStackedYAxisMargin.
		xAxisStackMargin = margin < 0f ? 0f : (margin > 1f ? 1f : margin);
	}
	
	/**
	 * Get the margin between stacked X-axes as a ratio of the chart
	 * 
	 * @return the margin ratio
	 * @see Chart2D#setStackedXAxisMargin(float margin)
	 */
	public float getStackedXAxisMargin() {
		return xAxisStackMargin;
	}
	
	
	public void setBreakLine(final ChartBreakLine breakLine)
			throws InvalidParameterException {
		
		// The line is stored before any check. A null line, or one outside its axis range, returns
		// here with the chart's objects unchanged.
		this.breakLine = breakLine;
		if (this.breakLine == null) {
			return;
		}
                
		if (!this.breakLine.isWithinAxisRange()) {
			return;
		}
                
		this.breakLine.setChart(this);
		
		final List<AbstractChartSeries> list = new ArrayList<AbstractChartSeries>();
		final ChartObject[] objs = getObjects();
                
		Axis2DY axis2dy = null;
		Grid grid = null;
                
		// Keeps the last Grid found and gathers every bar and line series. Any other
		// AbstractChartSeries ends the call with an exception.
		for (final ChartObject obj : objs) {
			if (obj instanceof Grid) {
				grid = (Grid) obj;
			}
			
			if (obj instanceof AbstractChartSeries) {
				if ((obj instanceof BarSeries) || (obj instanceof LineSeries)) {
					list.add((AbstractChartSeries) obj);
				} else {
					throw new InvalidParameterException(
							"ChartBreakLine supported only for BarSeries and LineSeries");
				}
			}
		}
		
		if (grid == null) {
			throw new InvalidParameterException(
					"Grid must be added to chart before creating ChartBreakLine");
		}
		if (list.isEmpty()) {
			throw new InvalidParameterException(
					"BarSeries must be added to chart before creating ChartBreakLine");
		}
		final Axis2D[] yAxes = getYAxes();
		
		// a break line is only supported when exactly one y axis is added
		
		if (yAxes != null && yAxes.length == 1) {
			
			final Axis2DY axis = this.breakLine.getAxis();
			
			boolean axisbelongtochart = false;
			
			if (yAxes != null) {
				for (final Axis2D a : yAxes) {
					// The break line's axis must be that same axis, compared with equals.
					if (axis.equals(a)) {
						axisbelongtochart = true;
						break;
					}
				}
			}
			
			if (!axisbelongtochart) {
				throw new InvalidParameterException(
						"Breakline axis is not setted to chart");
			}
			
			final Alignment align = axis.getAxisAlign();
			final int bnum = list.size();
			
			// The range is split numerically, so only a MathAxisMapper is accepted. This is
			// checked before anything is removed from the chart.
			if (!(axis.getMapper() instanceof MathAxisMapper)) {
				throw new InvalidParameterException(
						"Only MathAxisMapper is supported");
			}
			// The grid, all the series and the axis are removed before their split copies are
			// added.
			removeObject(grid);
			for (int i = 0; i < bnum; i++) {
				removeObject(list.get(i));
			}
			removeObject(axis);
			// removeYAxis only unregisters from the manager, so removeObject is called before it.
			removeYAxis(axis, align);
			
			final MathAxisMapper mapper = ((MathAxisMapper) axis.getMapper());
			final double min = mapper.getRange().getMinimum().doubleValue();
			final double max = mapper.getRange().getMaximum().doubleValue();
			// The mapped range is cut at the break. An axis from 0 to 100 with a break from 20 to
			// 80 yields a lower mapper from 0 to 20 and an upper one from 80 to 100.
			final MathAxisMapper lowermapper = new MathAxisMapper(min, this.breakLine.getFrom());
			final MathAxisMapper uppermapper = new MathAxisMapper(this.breakLine.getTo(), max);
			
			final LabelAxisMapper titlemapper = new LabelAxisMapper();
			
			axis2dy = new Axis2DY(lowermapper);
			axis2dy.copy(axis);
			final Axis2DY axis2dyUpper = new Axis2DY(uppermapper);
			axis2dyUpper.copy(axis);
			
			Axis2DY axis2dyTitle = null;
			// The extra title axis exists only when the original axis has a title. It takes the
			// title's colours, font and paint, and has no label offset and no visible ticks.
			if (axis.getTitle() != null) {
				axis2dyTitle = new Axis2DY(titlemapper);
				axis2dyTitle.setTitle(axis.getTitle());
				axis2dyTitle.getTextStyle().setColor(AxisTextPaintTags.TITLE,
                                        axis.getTextStyle().getColor(AxisTextPaintTags.TITLE));
				axis2dyTitle.getTextStyle().setFont(AxisTextPaintTags.TITLE,
                                        axis.getTextStyle().getFont(AxisTextPaintTags.TITLE));
				axis2dyTitle.getPaintStyle().setBackground(AxisPaintTags.TITLE,
                                        axis.getPaintStyle().getBackground(AxisPaintTags.TITLE));
				axis2dyTitle.getPaintStyle().setForeground(AxisPaintTags.TITLE,
                                        axis.getPaintStyle().getForeground(AxisPaintTags.TITLE));
				axis2dyTitle.getPaintStyle().setForeground(null);
				axis2dyTitle.getPaintStyle().setBackground(axis.getPaintStyle().getBackground());
				axis2dyTitle.getLabelSettings().setLabelOffset(0);
				axis2dyTitle.getTickSettings().setTickLayout(TickLayout.INVISIBLE);
			}
			// Both grids keep the original grid's x mapper and pair it with one of the new y
			// mappers.
			final Grid lowergrid = new Grid(grid.getXMapper(), lowermapper);
			final Grid uppergrid = new Grid(grid.getXMapper(), uppermapper);
			// Lower, upper and title axes are added on the original axis's side, in that order.
			addYAxis(axis2dy, align);
			addYAxis(axis2dyUpper, align);
			if (axis2dyTitle != null) {
				addYAxis(axis2dyTitle, align);
			}
			addObject(lowergrid);
			addObject(uppergrid);
			uppergrid.copy(grid);
			lowergrid.copy(grid);
			
			for (int i = 0; i < bnum; i++) {
				final AbstractChartSeries bar = list.get(i);
				if (bar instanceof BarSeries) {
					// Each series is split into a lower and an upper copy that share its data.
					cloneBarSeries((BarSeries) bar, lowermapper, uppermapper);
				} else if (bar instanceof LineSeries) {
					cloneLineSeries((LineSeries) bar, lowermapper, uppermapper);
				}
			}
			// Stacking the upper axis on the lower one makes groupAxis treat the upper axis as the
			// root of the group [upper, lower]. The upper axis then gets the top part of the
			// range, and layout reports the gap between the two to the break line. The title axis
			// forms a group of its own.
			axis2dyUpper.setStackAxis2DY(axis2dy);
			
			
			// The break line itself becomes a chart object once the split axes, grids and series
			// are in place.
			addObject(this.breakLine);
			
		}
		else {
			throw new InvalidParameterException(
				"One y axis must be added before creating ChartBreakLine");
		}
	}
	
	
	public ChartBreakLine getBreakLine() {
		return this.breakLine;
	}
	
	
	private void cloneBarSeries(final BarSeries bar,
			final MathAxisMapper lowermapper,
			final MathAxisMapper uppermapper) {
		// Both copies share the original's data model and meta-data model and differ only in their
		// y mapper.
		final ArrayDataModel barDataModel = bar.getDataModel()
				.castToArray();
		final MetaDataModel metaDataModel = bar.getMetaDataModel();
		
		// The key pair is made once per x mapper, so every split bar series on that x mapper uses
		// the same two group keys.
		if (barKeys.get(bar.getXMapper()) == null) {
			final AxisMapper[] m = { bar.getXMapper(), new LabelAxisMapper() };
			barKeys.put(bar.getXMapper(), m);
		}
		
		final BarSeries lowerBar = new BarSeries(barDataModel,
				metaDataModel, bar.getXMapper(), lowermapper) {
			
			private static final long serialVersionUID = -1373224040248646919L;
			
			@Override
                        @SuppressWarnings("all")
			public AxisMapper getGroupKey() {
				// Lower copies group under the x mapper itself.
				return Chart2D.this.barKeys.get(getXMapper())[0];
			}
		};
		lowerBar.copy(bar);
		final BarSeries upperBar = new BarSeries(barDataModel,
				metaDataModel, bar.getXMapper(), uppermapper) {
			
			private static final long serialVersionUID = -7255586107246411128L;
			
			@Override  
                        @SuppressWarnings("all")
			public AxisMapper getGroupKey() {
				// Upper copies group under the LabelAxisMapper, kept apart from the lower copies.
				return Chart2D.this.barKeys.get(getXMapper())[1];
			}
		};
		upperBar.copy(bar);
		addObject(lowerBar);
		addObject(upperBar);
	}
	
	private void cloneLineSeries(LineSeries line,
			MathAxisMapper lowermapper, MathAxisMapper uppermapper) {
		// Line series are split like bar series but keep their own group key.
		final ArrayDataModel barDataModel = line.getDataModel()
				.castToArray();
		final MetaDataModel metaDataModel = line.getMetaDataModel();
		final LineSeries lowerLine = new LineSeries(barDataModel, metaDataModel,
				line.getXMapper(), lowermapper);
		lowerLine.copy(line);
		final LineSeries upperLine = new LineSeries(barDataModel, metaDataModel,
				line.getXMapper(), uppermapper);
		upperLine.copy(line);
		addObject(lowerLine);
		addObject(upperLine);
	}
	
	/**
	 * Half the taller of the label and key-label font heights, using integer division: heights of
	 * 14 and 18 give 9. Grouped y axes use it to reach past the ends of their range.
	 */
	private static int getTickHeight(Axis a, AbstractGraphics g) {
                @SuppressWarnings("all")
		Font keyf = a.getTextStyle().getFont(AxisTextPaintTags.KEY_LABEL);
		Font labf = a.getTextStyle().getFont(AxisTextPaintTags.LABEL);
		int h1 = g.getFontMetrics(labf).getHeight();
		int h2 = g.getFontMetrics(keyf).getHeight();
		int h = h1 > h2 ? h1 / 2 : h2 / 2;
		return h;
	}
	
	/**
	 * Internal axis manager
	 * 
	 * It has many new responsibilities as a result of axis stacking
	 * introduction:
	 * 
	 * <p>
	 * Find the chains of axes referring to each other through
	 * stackAxis2DY inside the axis2DY list. Each such group is taken as a
	 * separate axis unit for {@link Axis2DYManager#layout} and
	 * {@link Axis2DYManager#setBounds}.
	 * </p>
	 * 
	 * <p>
	 * {@link Axis2DYManager#getPreferredWidth} is the sum over all groups of
	 * the largest width of the visible axes in each group.
	 * </p>
	 * 
	 */
	private class Axis2DYManager implements java.io.Serializable {
		
		private static final long serialVersionUID = -421400465318537057L;
		
		/**
		 * Registered axes in order, without duplicates; getYAxes reads it directly.
		 */
		private ArrayList<Axis2DY> axis2DY = new ArrayList<Axis2DY>();
		
		/**
		 * Rebuilt by groupAxis on each layout; setBounds and getGruopSize rely on the last layout
		 * having run.
		 */
		private ArrayList<ArrayList<Axis2DY>> groups;
		
		/**
		 * The largest top and bottom insets wanted by visible axes. It is null after cleanup until
		 * the next layout.
		 */
		private Insets preferredInsets;
		
		/**
		 * Sum over all groups of the widest visible axis in each.
		 */
		private int preferredWidth;
		
		/**
		 * Raw shares, kept by reference; calculateProportions turns them into cumulative bounds at
		 * each layout.
		 */
		private double[] stackedYAxisProportion;
		
		/**
		 * Widest visible axis per group, keyed by the group list, filled by layout and read by
		 * setBounds.
		 */
		private Hashtable<ArrayList<Axis2DY>, Double> widths = new Hashtable<ArrayList<Axis2DY>, Double>();
		
		protected void cleanup() {
			// Puts each axis mapper's series and bar spacing back to the defaults before the list
			// is emptied.
			if (axis2DY != null) {
				int size = axis2DY.size();
				for (int i = 0; i < size; i++) {
					Axis2DY ay = axis2DY.get(i);
					if (ay.getMapper() != null) {
						ay.getMapper().setDefaultSeriesSpacing();
						ay.getMapper().setDefaultBarSpacing();
					}
				}
				axis2DY.clear();
			}
			if (groups != null) {
				groups.clear();
			}
			if (widths != null) {
				widths.clear();
			}
			preferredInsets = null;
		}
		
		@Override
		protected void finalize() throws Throwable {
			cleanup();
			super.finalize();
		}
		
		/**
		 * Add the axis inside the interface structure
		 * 
		 * @param axis
		 */
		protected void registerAxis(Axis2DY axis) {
			// Membership is checked with equals, so adding the same axis again changes nothing.
			if (axis2DY.indexOf(axis) == -1) {
				axis2DY.add(axis);
			}
		}
		
		/**
		 * Remove the axis from the interface structure
		 * 
		 * @param axis
		 */
		protected void unregisterAxis(Axis2DY axis) {
			axis2DY.remove(axis);
		}
		
		/**
		 * 
		 * @return The prefered width accumulated through all groups of mutual
		 *         referenced axes in {@link Axis2DYManager#axis2DY} after
		 *         calling {@link Axis2DYManager#layout}.
		 */
		protected int getPreferredWidth() {
			return preferredWidth;
		}
		
		protected Insets getPreferredInsets() {
			return preferredInsets;
		}
		
		protected void layout(AbstractGraphics g) {
			// Groups and widths are rebuilt from scratch each time, so axes added or unstacked
			// since the last layout are taken into account.
			widths.clear();
			groupAxis();
			
			preferredWidth = 0;
			preferredInsets = new Insets(0, 0, 0, 0);
			
			int size = groups.size();
			for (int i = 0; i < size; i++) {
				ArrayList<Axis2DY> subgroup = groups.get(i);
				double[] proportion;
				float margin;
				// With a break line, its proportions are used, and its margin is turned into a
				// fraction by dividing by the chart's getHeight().
				if (breakLine == null) {
					proportion = stackedYAxisProportion;
					margin = yAxisStackMargin;
				} else {
					proportion = breakLine.getProportion();
					margin = (float) breakLine.getMargin()
							/ (float) getHeight();
				}
				proportion = calculateProportions(subgroup, proportion);
				// the ('remaining') sub-axes' width
				double availableWidth = 1d - marginAfterTopAxis
						- marginAfterBottomAxis;
				double axisWidth = 1d;
				double stackmarginRealative;
				if (subgroup.size() > 1) {
					// A sub-axis's width
					axisWidth = (availableWidth - margin) / subgroup.size();
					stackmarginRealative = (double) margin / (subgroup.size() - 1);
				} else {
					stackmarginRealative = 0d;
				}
				double maxWidth = 0d;
				double widthLeft = 0d;
				double widthRight = 0d;
				for (int j = 0; j < subgroup.size(); j++) {
					Axis2DY vax = subgroup.get(j);
					vax.prepare(g);
					if (proportion == null) {
						AxisMapper mapper = vax.getMapper();
						// The first axis takes the top of the range. In the example, axis 0 gets
						// [0.7, 1.0], axis 1 gets [0.35, 0.65] and axis 2 gets [0.0, 0.3].
						double offset = j * (stackmarginRealative + axisWidth);
						mapper.setProjectionRange(
								availableWidth - (offset + axisWidth)
										+ marginAfterBottomAxis,
								availableWidth - offset + marginAfterBottomAxis);
					} else {
						// With cumulative bounds, axis j spans from bound j-1 to bound j, counted
						// down from the top. With a zero margin and bounds {0.5, 1.0}, axis 0 gets
						// [0.5, 1.0] and axis 1 gets [0, 0.5].
						double p = j > 0 ? proportion[j - 1] : 0;
						AxisMapper mapper = vax.getMapper();
						mapper.setProjectionRange(availableWidth
								- (stackmarginRealative * j + (proportion[j] - stackmarginRealative))
								+ marginAfterBottomAxis, availableWidth
								- (stackmarginRealative * j + (p - stackmarginRealative))
								+ marginAfterBottomAxis);
					}
					// Records the bottom of the second-to-last axis and the top of the last one.
					// For a two-axis group these bound the gap: with a margin of 0.1 the ranges
					// are [0.55, 1.0] and [0, 0.45], giving 0.55 and 0.45.
					if (j + 2 == subgroup.size()) {
						widthRight = vax.getMapper().getProjectionRange()
								.getMinimum().doubleValue();
					} else if (j + 1 == subgroup.size()) {
						widthLeft = vax.getMapper().getProjectionRange()
								.getMaximum().doubleValue();
					}
					// Hidden axes still get a projection range but add nothing to the insets or
					// the width.
					if (vax.isVisible()) {
						Insets inset = vax.getPreferredInsets();
						preferredInsets.top = Math.max(preferredInsets.top,
								inset.top);
						preferredInsets.bottom = Math.max(
								preferredInsets.bottom, inset.bottom);
						maxWidth = Math.max(maxWidth, vax.getWidth());
					}
					
				}
				if (breakLine != null && subgroup.size() == 2) {
					breakLine.setBreakPosition(widthLeft, widthRight);
				}
				// The compound assignment truncates to int after each addition, so 40 plus 12.7
				// stores 52.
				preferredWidth += maxWidth;
				widths.put(subgroup, maxWidth);
			}
		}
		
		private void updateBoundForGroupedAxis(Axis2DY vax, Axis baxis,
				boolean em, Rectangle2D b, AbstractGraphics g, Rectangle2D area,
				Rectangle2D boundary) {
			// Works out the vertical extent of one axis in a stacked group. Range fraction r maps
			// to y = area.y + (1 - r) * area.height, so a higher r lies nearer the top.
			int th = getTickHeight(vax, g);
			AxisMapperRange cRange = vax.getMapper().getProjectionRange();
			// The first axis in a group runs from the top of the boundary down to the bottom of
			// its range plus half a tick height. With area.y 50, height 300, range minimum 0.55
			// and tick 9, it ends at floor(50 + 135 + 9).
			if (baxis == null) {
				b.y = boundary.y;
				b.height = Math.floor(area.y + (1d - cRange.getMinimum().doubleValue())
						* area.height + th - b.y);
			} else {
				AxisMapperRange bRange = baxis.getMapper().getProjectionRange();
				int vgap = g.getFontMetrics(vax.style.getFont("title"))
						.getHeight();
				int bth = getTickHeight(baxis, g);
				// A later axis starts at the lower of two points: above its range top by its title
				// font height plus half a tick, or below the previous axis's range bottom by that
				// axis's half tick. The last axis reaches the boundary bottom.
				double cy = area.y + (1d - cRange.getMaximum().doubleValue()) * area.height
						- vgap;
				b.y = Math.floor(Math.max(cy - th, area.y
						+ (1d - bRange.getMinimum().doubleValue()) * area.height + bth));
				b.height = em ? (boundary.y + boundary.height - b.y) : Math
						.floor(area.y + (1d - cRange.getMinimum().doubleValue())
								* area.height + th - b.y);
			}
		}
		
		private void setBoundsForGroup(ArrayList<Axis2DY> subgroup,
				Rectangle2D b, AbstractGraphics g, Rectangle2D area,
				Rectangle2D boundary) {
			int size = subgroup.size();
			for (int j = 0; j < size; j++) {
				Axis2DY vax = subgroup.get(j);
				Axis2DX hax = null;
				double vaxXCoord = 0d;
				// An axis tied to a value on an x axis is placed at that value's x coordinate; a
				// left-aligned axis is moved left by its width so that it ends there. b is shared
				// by the whole group, so this x and width carry over to later axes in it.
				if (vax.getMappedValue() != null) {
					hax = (Axis2DX) vax.getMappedAxis();
					hax.prepare(g);
					vaxXCoord = mapYAxisToXValue(hax, vax,
							vax.getMappedValue(), area, g);
					double width = vax.getWidth();
					if (vax.getAxisAlign() == Alignment.LEFT) {
						vaxXCoord -= width;
					}
					b.x = vaxXCoord;
					b.width = width;
				}
				
				// A lone axis spans the whole boundary height; stacked axes get their part of it.
				if (size == 1) {
					b.y = boundary.y;
					b.height = boundary.height;
				} else {
					updateBoundForGroupedAxis(vax, j != 0 ? subgroup.get(j - 1)
							: null, j == size - 1, b, g, area, boundary);
				}
				// Stores b.x, whether it came from the mapped value or from setBounds.
				vax.setMappedValueCoord(b.x);
				vax.setBounds(new Rectangle2D(b));
			}
		}
		
		/**
		 * Set left or right axis bounds
		 * 
		 * @param g
		 * @param area
		 * @param boundary
		 * @param alignRight
		 */
		protected void setBounds(AbstractGraphics g, Rectangle2D area,
				Rectangle2D boundary, boolean alignRight) {
			
			// Groups are packed outward from the plot area, the first group next to it. On the
			// left, with area.x 100 and widths 40 and 30, the groups start at 61 and 31; on the
			// right they start at the area's right edge minus one, then further out.
			int size = groups.size();
			int delta = 0;
			for (int i = 0; i < size; i++) {
				ArrayList<Axis2DY> subgroup = groups.get(i);
				Rectangle2D b = new Rectangle2D();
				double realw = widths.get(subgroup);
				b.x = !alignRight ? area.x - delta - realw + 1d : area.x
						+ area.width - 1d + delta;
				b.width = realw;
				setBoundsForGroup(subgroup, b, g, area, boundary);
				delta += realw;
			}
			
		}
		
		/**
		 * Map the vax value to a horizontal axis X coord
		 */
		private double mapYAxisToXValue(Axis haxis, Axis vax, Object d,
				Rectangle2D area, AbstractGraphics g) {
			// Maps the value to a 0..1 fraction on the x mapper, clamped at both ends. It then
			// narrows a clone of the chart's projector to the mapper's range slice, projects (n,
			// 0) and returns its x.
			AxisMapper mapper = haxis.getMapper();
			Point2D p = new Point2D();
			if (mapper != null) {
				double n = mapper.map(d);
				if (n > 1d) {
					n = 1d;
				} else if (n < 0d) {
					n = 0d;
				}
				Projector projector = (Projector) Chart2D.this.projector.clone();
				Rectangle2D projArea = projector.getProjectionAreaReference();
				// An x range fraction r lies at area.x + (1 - r) * area.width. With x 100, width
				// 400 and range [0.5, 1.0], the slice starts at 100 and is 200 wide.
				projArea.x = (int) (projArea.x + projArea.width
						- projArea.width * mapper.getProjectionRange().getMaximum().doubleValue());
				projArea.width = (int) (projArea.width * (mapper.getProjectionRange().getMaximum().doubleValue()
						- mapper.getProjectionRange().getMinimum().doubleValue()));
				projector.setProjectionArea(projArea);
				PlaneMapper2D transformer = new PlaneMapper2D();
				transformer.map(n, 0, p);
				projector.project(p, p);
			}
			return p.x;
		}
		
		/**
		 * Group axes according to stackAxis2DY referencing
		 * 
		 * <p>
		 * Each group starts at an axis that no other axis is stacked on and
		 * follows its stackAxis2DY chain; axes of the chain that no longer
		 * belong to a chart are skipped.
		 * </p>
		 */
		private void groupAxis() {
			// A root is an axis that no other registered axis stacks on. If A stacks on B and B on
			// C, only A is a root and the single group is [A, B, C].
			ArrayList<Axis2DY> rootswithparents = new ArrayList<Axis2DY>();
			
			for (int j = 0; j < axis2DY.size(); j++) {
				boolean isroot = true;
				
				for (int k = 0; k < axis2DY.size(); k++) {
					if (j != k) {
						if (axis2DY.get(k).getStackAxis2DY() != null) {
							if (axis2DY.get(k).getStackAxis2DY()
									.equals(axis2DY.get(j))) {
								isroot = false;
								break;
							}
						}
					}
				}
				
				if (isroot) {
					rootswithparents.add(axis2DY.get(j));
				}
			}
			
			int roots = rootswithparents.size();
			groups = new ArrayList<ArrayList<Axis2DY>>(roots);
			for (int i = 0; i < roots; i++) {
				
				final Axis2DY rootParent = rootswithparents.get(i);
				ArrayList<Axis2DY> family = new ArrayList<Axis2DY>();
				Axis2DY child = rootParent;
				while (child != null) {
					// A link to an axis that no longer has a chart is skipped by relinking the
					// current axis to that axis's own stack target. This changes the axis itself,
					// and the loop then checks the current axis again.
					if (child.getStackAxis2DY() != null
							&& child.getStackAxis2DY().getChart() == null) {
						child.setStackAxis2DY(child.getStackAxis2DY()
								.getStackAxis2DY());
						continue;
					}
					family.add(child);
					child = child.getStackAxis2DY();
				}
				groups.add(family);
			}
			
		}
		
		/**
		 * Set the proportion between stacked Y-axes.
		 * 
		 * <p>
		 * The sum of all the proportions should not be larger than 1
		 * </p>
		 * 
		 * @param stackedYAxisProportion
		 * @throws IllegalArgumentException
		 *             , if one of the proportion is less than 0 or more than 1
		 */
		protected void setStackedYAxisProportion(
				double[] stackedYAxisProportion) throws IllegalArgumentException {
			// Every entry must lie in [0,1], otherwise IllegalArgumentException is thrown. A null
			// array fails in the loop, and the array is kept, not copied.
			for (double a : stackedYAxisProportion) {
				if (a < 0) {
					throw new IllegalArgumentException(
							"The proportion is less than 0");
				} else if (a > 1) {
					throw new IllegalArgumentException(
							"The proportion is more than 1");
				}
			}
			this.stackedYAxisProportion = stackedYAxisProportion;
		}
		
		protected int getGruopSize() {
			int groupsize = 0;
			// 1 plus the extra axes in every group: groups of sizes 3 and 1 give 1 + 2 + 0 = 3.
			// groups must have been built by layout first.
			int size = groups.size();
			for (int i = 0; i < size; i++) {
				ArrayList<Axis2DY> subgroup = groups.get(i);
				groupsize += subgroup.isEmpty() ? 0 : subgroup.size() - 1;
			}
			return groupsize + 1;
		}
	}
	
	/**
	 * @see Axis2DYManager
	 *
	 */
	private class Axis2DXManager implements Serializable {
		
		private static final long serialVersionUID = 8206879789567055248L;
		
		/**
		 * Registered x axes in order, without duplicates; getXAxes reads it directly.
		 */
		private ArrayList<Axis2DX> axis2DX = new ArrayList<Axis2DX>();
		
		/**
		 * Rebuilt by groupAxis on each layout, as in Axis2DYManager.
		 */
		private ArrayList<ArrayList<Axis2DX>> groups;
		
		/**
		 * Largest left and right insets wanted by visible x axes; addHeight also adds pixels to
		 * top or bottom.
		 */
		private Insets preferredInsets;
		
		/**
		 * Sum of the tallest visible axis per group, plus any pixels added later by addHeight.
		 */
		private int preferredHeight;
		
		/**
		 * Tallest visible axis per group, keyed by the group list; read by setBounds and raised by
		 * addHeight.
		 */
		private Hashtable<ArrayList<Axis2DX>, Double> heights = new Hashtable<ArrayList<Axis2DX>, Double>();
		
		private double[] stackedXAxisProportion;
		
		protected void cleanup() {
			// Resets mapper spacing and empties the lists, as in Axis2DYManager.cleanup.
			if (axis2DX != null) {
				int size = axis2DX.size();
				for (int i = 0; i < size; i++) {
					Axis2DX ax = axis2DX.get(i);
					if (ax.getMapper() != null) {
						ax.getMapper().setDefaultSeriesSpacing();
						ax.getMapper().setDefaultBarSpacing();
					}
				}
				axis2DX.clear();
			}
			if (groups != null) {
				groups.clear();
			}
			if (heights != null) {
				heights.clear();
			}
			preferredInsets = null;
		}
		
		@Override
		protected void finalize() throws Throwable {
			cleanup();
			super.finalize();
		}
		
		/**
		 * Add the axis inside the interface structure
		 * 
		 * @param axis
		 */
		protected void registerAxis(Axis2DX axis) {
			// Membership is checked with equals, so a second add changes nothing.
			if (axis2DX.indexOf(axis) == -1) {
				axis2DX.add(axis);
			}
		}
		
		/**
		 * Remove the axis from the interface structure
		 * 
		 * @param axis
		 */
		protected void unregisterAxis(Axis2DX axis) {
			axis2DX.remove(axis);
		}
		
		/**
		 * 
		 * @return The prefered height accumulated through all groups of mutual
		 *         referenced axes in {@link Axis2DXManager#axis2DX} after
		 *         calling {@link Axis2DXManager#layout}.
		 */
		protected int getPreferredHeight() {
			return preferredHeight;
		}
		
		protected Insets getPreferredInsets() {
			return preferredInsets;
		}
		
		protected void layout(AbstractGraphics g) {
			heights.clear();
			groupAxis();
			
			preferredHeight = 0;
			preferredInsets = new Insets(0, 0, 0, 0);
			
			int size = groups.size();
			for (int i = 0; i < size; i++) {
				ArrayList<Axis2DX> subgroup = groups.get(i);
				double[] proportion = calculateProportions(subgroup,
						stackedXAxisProportion);
				// the ('remaining') sub-axes' width
				double availableWidth = 1d - marginAfterLeftAxis
						- marginAfterRightAxis;
				double axisWidth = 1d;
				double stackmarginRealative;
				if (subgroup.size() > 1) {
					// A sub-axis's width
					axisWidth = (availableWidth - xAxisStackMargin) / subgroup.size();
					stackmarginRealative = (double) xAxisStackMargin
							/ (subgroup.size() - 1);
				} else {
					stackmarginRealative = 0d;
				}
				double maxHeight = 0d;
				for (int j = 0; j < subgroup.size(); j++) {
					Axis2DX hax = subgroup.get(j);
					hax.prepare(g);
					// Same even split, and the same use of cumulative bounds, as the y manager,
					// but always from the chart's own x settings, since the break line affects
					// only y axes.
					if (proportion == null) {
						AxisMapper mapper = hax.getMapper();
						double offset = j * (stackmarginRealative + axisWidth);
						mapper.setProjectionRange(
								availableWidth - (offset + axisWidth)
										+ marginAfterRightAxis,
								availableWidth - offset + marginAfterRightAxis);
					} else {
						double p = j > 0 ? proportion[j - 1] : 0;
						AxisMapper mapper = hax.getMapper();
						mapper.setProjectionRange(availableWidth
								- (stackmarginRealative * j + (proportion[j] - stackmarginRealative))
								+ marginAfterRightAxis, availableWidth
								- (stackmarginRealative * j + (p - stackmarginRealative))
								+ marginAfterRightAxis);
					}
					// Hidden axes get a range but add nothing to the insets or the height.
					if (hax.isVisible()) {
						Insets inset = hax.getPreferredInsets();
						preferredInsets.left = Math.max(preferredInsets.left,
								inset.left);
						preferredInsets.right = Math.max(preferredInsets.right,
								inset.right);
						maxHeight = Math.max(maxHeight, hax.getHeight());
					}
					
				}
				// Same int truncation as in the y manager.
				preferredHeight += maxHeight;
				heights.put(subgroup, maxHeight);
			}
		}
		
		/**
		 * Set top or bottom axis bounds
		 * 
		 * @param g
		 * @param area
		 * @param boundary
		 * @param alignTop
		 */
		protected void setBounds(AbstractGraphics g, Rectangle2D area,
				Rectangle2D boundary, boolean alignTop) {
			
			int size = groups.size();
			int delta = 0;
			// The total height of all groups is needed first, because groups are placed from the
			// outer edge inward.
			double total = 0;
			for (int i = 0; i < size; i++) {
				ArrayList<Axis2DX> subgroup = groups.get(i);
				total += heights.get(subgroup);
			}
			for (int i = 0; i < size; i++) {
				ArrayList<Axis2DX> subgroup = groups.get(i);
				Rectangle2D b = new Rectangle2D();
				double realh = heights.get(subgroup);
				// The first group is the outermost on either side. At the bottom, with area.y 0,
				// height 300 and heights 20 and 30, the groups start at 329 and 299; at the top,
				// with area.y 60, they start at 11 and 31.
				b.y = alignTop ? area.y - total + delta + 1d : area.y
						+ area.height + total - delta - realh - 1d;
				b.height = realh;
				setBoundsForGroup(subgroup, b, g, area, boundary);
				delta += realh;
			}
		}
		
		private void setBoundsForGroup(ArrayList<Axis2DX> subgroup,
				Rectangle2D b, AbstractGraphics g, Rectangle2D area,
				Rectangle2D boundary) {
			int size = subgroup.size();
			for (int j = 0; j < size; j++) {
				Axis2DX hax = subgroup.get(j);
				Axis2DY vax = null;
				double haxYCoord = 0d;
				// An axis tied to a value on a y axis is placed at that value's y coordinate; a
				// top-aligned axis is moved up by its height. b is shared by the whole group, so
				// this y and height carry over to later axes in it.
				if (hax.getMappedValue() != null) {
					vax = (Axis2DY) hax.getMappedAxis();
					vax.prepare(g);
					haxYCoord = mapXAxisToYValue(hax, vax,
							hax.getMappedValue(), area, g);
					double height = hax.getHeight();
					if (hax.getAxisAlign() == Alignment.TOP) {
						haxYCoord -= height;
					}
					b.y = haxYCoord;
					b.height = height;
				}
				
				// A lone axis spans the whole boundary width; stacked axes get their part of it.
				if (size == 1) {
					b.x = boundary.x;
					b.width = boundary.width;
				} else {
					updateBoundForGroupedAxis(hax, j != 0 ? subgroup.get(j - 1)
							: null, j == size - 1, b, g, area, boundary);
				}
				hax.setMappedValueCoord(b.y);
				hax.setBounds(new Rectangle2D(b));
			}
		}
		
		private void updateBoundForGroupedAxis(Axis2DX hax, Axis baxis,
				boolean em, Rectangle2D b, AbstractGraphics g, Rectangle2D area,
				Rectangle2D boundary) {
			// Horizontal counterpart of the y version, with no tick or title allowance. Range
			// fraction r lies at area.x + (1 - r) * area.width, so the first axis starts at the
			// boundary's left edge.
			AxisMapperRange cRange = hax.getMapper().getProjectionRange();
			if (baxis == null) {
				b.x = boundary.x;
				b.width = Math.floor(area.x + (1d - cRange.getMinimum().doubleValue())
						* area.width - b.x);
			} else {
				AxisMapperRange bRange = baxis.getMapper().getProjectionRange();
				// A later axis starts at the right-most of its own range start and the previous
				// axis's range end; the last one reaches the boundary's right edge.
				b.x = Math.floor(Math.max(area.x + (1d - cRange.getMaximum().doubleValue())
						* area.width, area.x + (1d - bRange.getMinimum().doubleValue())
						* area.width));
				b.width = em ? (boundary.x + boundary.width - b.x) : Math
						.floor(area.x + (1d - cRange.getMinimum().doubleValue()) * area.width
								- b.x);
			}
		}
		
		/**
		 * Map the hax value to a vertical axis Y coord
		 */
		private double mapXAxisToYValue(Axis haxis, Axis vax, Object d,
				Rectangle2D area, AbstractGraphics g) {
			// Maps the value to a 0..1 fraction on the y mapper, clamped at both ends. It then
			// narrows a clone of the projector vertically to that mapper's range slice, projects
			// (0, n) and returns its y.
			AxisMapper mapper = vax.getMapper();
			Point2D p = new Point2D();
			if (mapper != null) {
				double n = mapper.map(d);
				if (n > 1d) {
					n = 1d;
				} else if (n < 0d) {
					n = 0d;
				}
				Projector projector = (Projector) Chart2D.this.projector.clone();
				Rectangle2D projArea = projector.getProjectionAreaReference();
				// A y range fraction r lies at area.y + (1 - r) * area.height, so a range up to
				// 1.0 keeps the slice's top at area.y.
				projArea.y = (int) (projArea.y + projArea.height
						- projArea.height * mapper.getProjectionRange().getMaximum().doubleValue());
				projArea.height = (int) (projArea.height * (mapper.getProjectionRange().getMaximum().doubleValue()
						- mapper.getProjectionRange().getMinimum().doubleValue()));
				projector.setProjectionArea(projArea);
				PlaneMapper2D transformer = new PlaneMapper2D();
				transformer.map(0, n, p);
				projector.project(p, p);
			}
			return p.y;
		}
		
		/**
		 * As in class {@link Axis2DYManager}
		 */
		private void groupAxis() {
			// Roots and chains are found as in Axis2DYManager.groupAxis, following
			// getStackAxis2DX.
			ArrayList<Axis2DX> rootswithparents = new ArrayList<Axis2DX>();
			
			for (int j = 0; j < axis2DX.size(); j++) {
				boolean isroot = true;
				
				for (int k = 0; k < axis2DX.size(); k++) {
					if (j != k) {
						if (axis2DX.get(k).getStackAxis2DX() != null) {
							if (axis2DX.get(k).getStackAxis2DX()
									.equals(axis2DX.get(j))) {
								isroot = false;
								break;
							}
						}
					}
				}
				
				if (isroot) {
					rootswithparents.add(axis2DX.get(j));
				}
			}
			
			int roots = rootswithparents.size();
			groups = new ArrayList<ArrayList<Axis2DX>>(roots);
			for (int i = 0; i < roots; i++) {
				
				final Axis2DX rootParent = rootswithparents.get(i);
				ArrayList<Axis2DX> family = new ArrayList<Axis2DX>();
				Axis2DX child = rootParent;
				while (child != null) {
					if (child.getStackAxis2DX() != null
							&& child.getStackAxis2DX().getChart() == null) {
						child.setStackAxis2DX(child.getStackAxis2DX()
								.getStackAxis2DX());
						continue;
					}
					family.add(child);
					child = child.getStackAxis2DX();
				}
				groups.add(family);
			}
			
		}
		
		protected void setStackedXAxisProportion(
				double[] stackedXAxisProportion) throws IllegalArgumentException {
			// Each entry must lie in [0,1], otherwise IllegalArgumentException is thrown; the
			// array is kept by reference.
			for (double a : stackedXAxisProportion) {
				if (a < 0) {
					throw new IllegalArgumentException(
							"The proportion is less than 0");
				} else if (a > 1) {
					throw new IllegalArgumentException(
							"The proportion is more than 1");
				}
			}
			this.stackedXAxisProportion = stackedXAxisProportion;
		}
		
		protected void addHeight(int h, boolean atTop) {
			
			// Does nothing before a layout has filled heights or when there are no groups.
			if (heights.isEmpty()) {
				return;
			}
			// The pixels go to one group only: the first key the Hashtable enumerates, which is
			// the only one for a single group.
			ArrayList<Axis2DX> families = heights.keys().nextElement();
			Double b = heights.get(families);
			if (b == null) {
				return;
			}
			// The stored group height, the total height and the inset on the given side all grow
			// together, so setBounds and later reads stay consistent.
			heights.put(families, b + h);
			preferredHeight += h;
			if (atTop) {
				preferredInsets.top += h;
			} else {
				preferredInsets.bottom += h;
			}
		}
		
	}
	
}
