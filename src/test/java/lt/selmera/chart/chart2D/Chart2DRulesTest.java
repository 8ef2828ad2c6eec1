/*
 * Builds Chart2D charts from label and linear axis mappers and draws each through an AndroidChart
 * onto a 400 by 300 bitmap with native graphics. It then checks the result by reading pixels and
 * by querying the SimpleHotSpotMap installed on the view. Helpers build the data model, the chart
 * with its two axes, and the measure, layout and draw step. Pixel scans locate the red bars or
 * line points, and those positions then serve as touch points for the map. Two further checks run
 * Transformation and PolarProjector directly on rectangles.
 */
package lt.selmera.chart.chart2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.engine.PolarProjector;
import lt.selmera.chart.chart2D.engine.Transformation;
import lt.selmera.chart.chart2D.series.BarSeries;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.SimpleHotSpotMap;
import lt.selmera.chart.mapper.AxisMapper;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.text.AbstractAxisLabel;
import lt.selmera.chart.text.AxisLabel;
import lt.selmera.math.geom.Point2D;
import lt.selmera.math.geom.Polygon2D;
import lt.selmera.math.geom.Rectangle2D;

/**
 * A Chart2D built as the app's bar and line charts build it, drawn by an AndroidChart onto a
 * bitmap: the value axis labels its round steps, and a touch on a drawn bar or point finds that
 * element through the hot-spot map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Chart2DRulesTest {

    /**
     * The same size is used for the measure specs, the layout and the bitmap, so bitmap pixels
     * coincide with view coordinates.
     */
    private static final int W = 400, H = 300;

    private static ChartDataModel model(Object[] keys, double... values) {
        ChartDataModel m = new ChartDataModel();
        for (int i = 0; i < values.length; i++) {
            // Each row is a five-slot array indexed by DataColumnType ordinals. Only KEY and VALUE
            // are filled, and the other slots stay null.
            Object[] point = new Object[5];
            point[DataColumnType.KEY.ordinal()] = keys[i];
            point[DataColumnType.VALUE.ordinal()] = values[i];
            m.add(point);
        }
        return m;
    }

    private static Chart2D plane(AxisMapper x, Axis2DY yAxis) {
        Chart2D chart = new Chart2D();
        chart.setXAxis(new Axis2DX(x));
        chart.setYAxis(yAxis);
        return chart;
    }

    private static AndroidChart draw(Chart2D chart, Bitmap bitmap) {
        AndroidChart view = new AndroidChart(chart, RuntimeEnvironment.getApplication());
        // The map is installed before drawing, and the tests query it afterwards for the drawn
        // elements.
        view.setHotSpotMap(new SimpleHotSpotMap());
        // EXACTLY specs pin the view to W by H before layout and draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        view.draw(new Canvas(bitmap));
        return view;
    }

    /**
     * Thresholds are used instead of equality, so pixels close to pure red also count.
     */
    private static boolean red(int pixel) {
        return android.graphics.Color.red(pixel) > 180 && android.graphics.Color.green(pixel) < 90
                && android.graphics.Color.blue(pixel) < 90;
    }

    private static int index(ChartEntity entity) {
        // A null hit or any other entity type fails here, and the message shows what was found.
        assertTrue("no series element there: " + entity, entity instanceof IndexedChartElementEntity);
        return ((IndexedChartElementEntity) entity).getIndex();
    }

    @Test
    public void valueAxisLabelsItsRoundStepsEvenly() {
        MathAxisMapper y = new MathAxisMapper(0, 1);
        y.setRange(0, 100);
        Axis2DY yAxis = new Axis2DY(y);
        Chart2D chart = plane(new LabelAxisMapper(new Object[] { "A", "B" }), yAxis);
        draw(chart, Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));

        // the main labels, ordered by their value
        TreeMap<Double, Double> positionOf = new TreeMap<Double, Double>();
        for (AbstractAxisLabel label : yAxis.getVisibleLabels()) {
            // Only level 1 labels are kept. The TreeMap keys them by their parsed numeric text, so
            // they come out sorted by value whatever order getVisibleLabels returns.
            if (label.level() == 1) {
                positionOf.put(Double.valueOf(((AxisLabel) label).getText()), label.position());
            }
        }
        List<Double> values = new ArrayList<Double>(positionOf.keySet());
        assertTrue("labels " + values, values.size() >= 3);
        int n = values.size();
        assertEquals(0, values.get(0), 0);
        assertEquals(100, values.get(n - 1), 0);
        // Because the labels start at 0, the second label's value is the step. For example, a step
        // of 20 expects the labels 0, 20, 40, 60, 80 and 100.
        double step = values.get(1);
        assertTrue("round step " + step, step == 5 || step == 10 || step == 20 || step == 25 || step == 50);
        for (int i = 0; i < n; i++) {
            assertEquals(i * step, values.get(i), 0);
        }
        // evenly spaced, 0 at the bottom of the plot and 100 at its top
        double gap = positionOf.get(values.get(1)) - positionOf.get(0d);
        // The gap is negative because larger values sit at smaller screen y. The tolerance of 1.0
        // below allows for pixel rounding.
        assertTrue(gap < 0);
        for (int i = 2; i < n; i++) {
            assertEquals(gap, positionOf.get(values.get(i)) - positionOf.get(values.get(i - 1)), 1.0);
        }
    }

    @Test
    public void touchOnADrawnBarFindsThatBar() {
        Object[] keys = { "Mon", "Tue", "Wed" };
        MathAxisMapper y = new MathAxisMapper(0, 1);
        y.setRange(0, 100);
        LabelAxisMapper x = new LabelAxisMapper(keys);
        BarSeries bars = new BarSeries(model(keys, 20, 50, 80), x, y);
        bars.getPaintStyle().setPaintMode(PaintMode.FILL_PAINT);
        bars.getPaintStyle().setBackground(Color.RED);
        Chart2D chart = plane(x, new Axis2DY(y));
        chart.addObject(bars);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        AndroidChart view = draw(chart, bitmap);

        // the red runs along a row just above the value axis' zero, left to right
        int row = -1;
        // This scans from the bottom row upward for the first red pixel. The scan row is set two
        // rows above it, inside the bars and clear of their lower edge, and setting row ends the
        // outer loop.
        for (int yy = H - 1; yy > 0 && row < 0; yy--) {
            for (int xx = 0; xx < W; xx++) {
                if (red(bitmap.getPixel(xx, yy))) {
                    row = yy - 2;
                    break;
                }
            }
        }
        List<int[]> runs = new ArrayList<int[]>();
        for (int xx = 0; xx < W; xx++) {
            if (red(bitmap.getPixel(xx, row))) {
                // A red pixel extends the last run when it is adjacent to that run's end, and
                // starts a new run otherwise. Each run holds one bar's start and end x.
                if (runs.isEmpty() || runs.get(runs.size() - 1)[1] != xx - 1) {
                    runs.add(new int[] { xx, xx });
                } else {
                    runs.get(runs.size() - 1)[1] = xx;
                }
            }
        }
        assertEquals(3, runs.size());
        for (int i = 0; i < 3; i++) {
            // The run's middle is used as the touch point, away from the bar's edges.
            int cx = (runs.get(i)[0] + runs.get(i)[1]) / 2;
            ChartEntity hit = view.getHotSpotMap().findEntityAt(new Point2D(cx, row));
            assertEquals(i, index(hit));
            // This is an identity check that the hit's parent is the very series object added to
            // the chart.
            assertTrue(hit.getParentEntity() == bars);
        }
        // the bars' heights follow their values 20, 50, 80
        int[] tops = new int[3];
        int[] heights = new int[3];
        for (int i = 0; i < 3; i++) {
            int cx = (runs.get(i)[0] + runs.get(i)[1]) / 2;
            int top = row, bottom = row;
            // Walking up and down from the scan row while the pixels stay red gives each bar's top
            // row and its height in pixels.
            while (top > 0 && red(bitmap.getPixel(cx, top - 1))) {
                top--;
            }
            while (bottom < H - 1 && red(bitmap.getPixel(cx, bottom + 1))) {
                bottom++;
            }
            tops[i] = top;
            heights[i] = bottom - top + 1;
        }
        // Values 20, 50 and 80 give height ratios of 2.5 and 4 to the first bar, with 3 and 4
        // pixel tolerances for rounding. For example, a 40 px first bar expects 100 and 160.
        assertEquals(heights[0] * 2.5, heights[1], 3);
        assertEquals(heights[0] * 4.0, heights[2], 4);
        // above Mon's top, at its x, no bar is hit
        int cx0 = (runs.get(0)[0] + runs.get(0)[1]) / 2;
        assertFalse(view.getHotSpotMap().findEntityAt(new Point2D(cx0, tops[0] - 10)) instanceof IndexedChartElementEntity);
        // between two bars neither is hit
        int gapX = (runs.get(0)[1] + runs.get(1)[0]) / 2;
        assertFalse(view.getHotSpotMap().findEntityAt(new Point2D(gapX, row)) instanceof IndexedChartElementEntity);
        // a selection drawn round Tue's bar finds that bar alone
        Rectangle2D aroundTue = new Rectangle2D(runs.get(1)[0] - 3, tops[1] - 3, runs.get(1)[1] - runs.get(1)[0] + 6, heights[1] + 6);
        Object[] inside = ((SimpleHotSpotMap) view.getHotSpotMap()).findEntitiesInside(aroundTue);
        assertEquals(1, inside.length);
        assertEquals(1, index((ChartEntity) inside[0]));
    }

    @Test
    public void aLineBeyondTheVisibleRangeIsClippedToThePlot() {
        Object[] keys = { 0d, 1d, 2d, 3d, 4d };
        MathAxisMapper x = new MathAxisMapper(0, 1);
        x.setRange(0, 4);
        // Data spans 0 to 4 but only 1 to 3 is visible, so the points at keys 0 and 4 map outside
        // the plot horizontally.
        x.setVisibleRange(1, 3);
        MathAxisMapper y = new MathAxisMapper(0, 1);
        y.setRange(0, 100);
        LineSeries line = new LineSeries(model(keys, 50, 50, 50, 50, 50), x, y);
        line.getPaintStyle().setForeground(Color.RED);
        Chart2D chart = plane(x, new Axis2DY(y));
        chart.addObject(line);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        draw(chart, bitmap);

        // This is the projector's projection area after drawing. Only the x extent is checked,
        // with one pixel of slack on each side.
        Rectangle2D plot = chart.projector().getProjectionAreaReference();
        int reds = 0;
        for (int yy = 0; yy < H; yy++) {
            for (int xx = 0; xx < W; xx++) {
                if (red(bitmap.getPixel(xx, yy))) {
                    reds++;
                    assertTrue("red at " + xx + "," + yy + " outside the plot " + plot,
                            xx >= plot.x - 1 && xx <= plot.x + plot.width + 1);
                }
            }
        }
        assertTrue("the line is drawn", reds > 0);
    }

    @Test
    public void rectanglesAreShiftedAndProjectedWhole() {
        // These six values shift x by 5 and leave y as it is, as the expected (15,20,4,6) shows.
        Transformation shift = new Transformation(1, 0, 0, 1, 5, 0);
        Rectangle2D bar = new Rectangle2D(10, 20, 4, 6);
        // transform returns a new rectangle and leaves its argument unchanged, while
        // transformInplace alters the rectangle it is given.
        assertEquals(new Rectangle2D(15, 20, 4, 6), shift.transform(bar));
        assertEquals(new Rectangle2D(10, 20, 4, 6), bar);
        shift.transformInplace(bar);
        assertEquals(new Rectangle2D(15, 20, 4, 6), bar);

        // x runs along the angle from the top, y along the radius: a quarter from the centre
        PolarProjector polar = new PolarProjector();
        polar.setProjectionArea(new Rectangle2D(0, 0, 100, 100));
        // For a 100 by 100 area the centre is (50,50) and radius 0.5 reaches the edge. A quarter
        // turn from the top therefore spans x 50 to 100 and y 0 to 50.
        Polygon2D quarter = polar.project(new Rectangle2D(0, 0, Math.PI / 2, 0.5));
        assertEquals(new Rectangle2D(50, 0, 50, 50), quarter.getBounds2D());
    }

    @Test
    public void touchOnADrawnLinePointFindsThatPoint() {
        Object[] keys = { 0d, 1d, 2d };
        MathAxisMapper x = new MathAxisMapper(0, 1);
        x.setRange(0, 2);
        MathAxisMapper y = new MathAxisMapper(0, 1);
        y.setRange(0, 100);
        LineSeries line = new LineSeries(model(keys, 10, 90, 10), x, y);
        line.getPaintStyle().setForeground(Color.RED);
        Chart2D chart = plane(x, new Axis2DY(y));
        chart.addObject(line);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        AndroidChart view = draw(chart, bitmap);

        // the peak of the drawn line is the middle point
        Point2D peak = null;
        // Scanning rows from the top, the first red pixel is the highest drawn point. With values
        // 10, 90 and 10 that is the middle key's point.
        for (int yy = 0; yy < H && peak == null; yy++) {
            for (int xx = 0; xx < W; xx++) {
                if (red(bitmap.getPixel(xx, yy))) {
                    peak = new Point2D(xx, yy);
                    break;
                }
            }
        }
        assertNotNull("the line is drawn", peak);
        assertEquals(1, index(view.getHotSpotMap().findEntityAt(peak)));
        // left and right of the peak, well away from every point, nothing is hit
        assertFalse(view.getHotSpotMap().findEntityAt(new Point2D(peak.x - 40, peak.y)) instanceof IndexedChartElementEntity);
        assertFalse(view.getHotSpotMap().findEntityAt(new Point2D(peak.x + 40, peak.y)) instanceof IndexedChartElementEntity);
    }
}
