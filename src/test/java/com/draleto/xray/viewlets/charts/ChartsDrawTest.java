/*
 * Builds each chart kind from hand-made ViewletData tables through data(), renders it at 720 by
 * 900 with native graphics, and counts the saturated colours in the plot area with seriesColours.
 * Collated charts come from collatedChart, and part walks the chart engine's view tree to reach
 * its legend and axes for the legend and axis-title checks. Every chart gets the user settings
 * loaded once per test instance from LocalPersistence. Most charts are created with
 * SERVICE_VERSION; the bar charts in olderServersBarChartsDrawTheirBars are built with older
 * versions and older chart settings.
 */
package com.draleto.xray.viewlets.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.ChartSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.SparklineData;
import com.draleto.xray.storage.LocalPersistence;
import com.draleto.xray.utils.ColorUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.Graphics2D;
import lt.selmera.chart.android.stubs.lt.monarch.chart.engine.JavaGraphics;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.axis.Axis2D;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisTextPaintTags;
import lt.selmera.chart.view.CompositeView;
import lt.selmera.math.geom.Rectangle2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each kind of chart the dashboard builds (as FragmentDashboard.updateDashboardUI does, drawn with
 * the version the server reported) puts its series on the canvas: the plot area holds pixels in
 * the series colours, not only the black background, white axes and grey handles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChartsDrawTest {

    /** The service version ServiceClient holds after /version; 1.3 and up read the V3 settings. */
    private static final String SERVICE_VERSION = "1.5";
    /**
     * Render size; the plot-area margins in seriesColours and the transparency probe are measured
     * against these.
     */
    private static final int W = 720, H = 900;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserSettings settings = new LocalPersistence(context).getUserSettings();

    /**
     * Four consecutive day ranges with counts, and three severities with counts.
     */
    private static final Object[][] DAYS = {{day(0), 10}, {day(1), 14}, {day(2), 6}, {day(3), 12}};
    private static final Object[][] SEVERITIES = {{severity("ERROR"), 12}, {severity("WARNING"), 40}, {severity("INFO"), 31}};

    @Test
    public void lineAndAreaChartsDrawTheirSeries() {
        // key=header pairs that data() turns into settings.chart.axes keys.
        String settings = "x.0.headers.0=StartTime,y.0.headers.0=NumberOf";
        assertEquals(1, seriesColours(draw(new LineChart(context, data(ViewletType.LINECHART,
                "StartTime,NumberOf", "RANGE(TIMESTAMP),INTEGER", settings, DAYS), this.settings, null))));
        assertEquals(1, seriesColours(draw(new AreaChart(context, data(ViewletType.AREACHART,
                "StartTime,NumberOf", "RANGE(TIMESTAMP),INTEGER", settings, DAYS), this.settings, null))));
    }

    @Test
    public void colBarAndHistogramChartsDrawTheirBars() {
        String settings = "x.0.headers.0=Severity,y.0.headers.0=NumberOf";
        assertEquals(1, seriesColours(draw(new ColChart(context, data(ViewletType.COLCHART,
                "Severity,NumberOf", "ENUM,INTEGER", settings, SEVERITIES), this.settings, null))));
        assertEquals(1, seriesColours(draw(new BarChart(context, data(ViewletType.BARCHART,
                "Severity,NumberOf", "ENUM,INTEGER", settings, SEVERITIES), this.settings, null))));
        // Adjacent, non-overlapping buckets, each starting one unit after the previous one ends.
        Object[][] buckets = {{new TimeRange(0L, 999999L), 7}, {new TimeRange(1000000L, 1999999L), 15}, {new TimeRange(2000000L, 2999999L), 4}};
        assertEquals(1, seriesColours(draw(new Histogram(context, data(ViewletType.HISTOGRAM, "ElapsedTime,NumberOf",
                "RANGE(TIMEINTERVAL),INTEGER", "x.0.headers.0=ElapsedTime,y.0.headers.0=NumberOf", buckets), this.settings, null))));
    }

    /** Stacks and slices get one colour per severity: two stacked series, three slices. */
    @Test
    public void stackAndPieChartsDrawOneColourPerKey() {
        // Two severities over three days, so the stack shows two colours.
        Object[][] rows = {{day(0), severity("ERROR"), 3}, {day(0), severity("INFO"), 9}, {day(1), severity("ERROR"), 5},
                {day(1), severity("INFO"), 4}, {day(2), severity("ERROR"), 2}, {day(2), severity("INFO"), 11}};
        assertEquals(2, seriesColours(draw(new StackChart(context, data(ViewletType.STACKCHART, "StartTime,Severity,NumberOf",
                "RANGE(TIMESTAMP),ENUM,INTEGER", "x.0.headers.0=StartTime,y.0.headers.0=NumberOf,stackedBy.0.headers.0=Severity", rows),
                settings, null))));
        // The pie reads title and value keys instead of x and y, and draws one slice per severity.
        assertEquals(3, seriesColours(draw(new PieChart(context, data(ViewletType.PIECHART, "Severity,NumberOf", "ENUM,INTEGER",
                "title.0.headers.0=Severity,value.0.headers.0=NumberOf", SEVERITIES), settings, null))));
    }

    /** The summary sparkline draws its line in the user's colour over a transparent background. */
    @Test
    public void summarySparklineDrawsOverTransparentBackground() {
        SparklineData sparkline = new SparklineData("NumberOf");
        // Each point's x is its day's begin as a double.
        for (Object[] row : DAYS) sparkline.addXYValue((double) ((TimeRange) row[0]).getBegin(), (Integer) row[1]);
        Bitmap bitmap = render(new SummaryLineChart(context, sparkline, settings).createChart(SERVICE_VERSION));
        assertEquals(1, seriesColours(bitmap));
        // Near the bottom middle, at (360, 860), the sparkline leaves the pixel fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(W / 2, H - 40)));
    }

    /** Bar charts from older servers (V1 chart settings, V2 flat keys) lay their bars out horizontally too. */
    @Test
    public void olderServersBarChartsDrawTheirBars() throws Exception {
        // Flat "x.0.header" keys paired with version "1.2".
        ViewletData v2 = data(ViewletType.BARCHART, "Severity,NumberOf", "ENUM,INTEGER", "x.0.header=Severity,y.0.header=NumberOf", SEVERITIES);
        assertEquals(1, seriesColours(render(new BarChart(context, v2, settings, null).createViewlet("1.2"))));
        // An empty settings string gives an empty map, so v1's axes come only from the
        // ChartSettings object parsed from JSON, used with version "1.1".
        ViewletData v1 = data(ViewletType.BARCHART, "Severity,NumberOf", "ENUM,INTEGER", "", SEVERITIES);
        v1.setChartSettings(new ObjectMapper().readValue("{\"axes\":{\"x\":[{\"header\":\"Severity\"}],"
                + "\"y\":[{\"header\":\"NumberOf\",\"label\":\"NumberOf\"}]}}", ChartSettings.class));
        assertEquals(1, seriesColours(render(new BarChart(context, v1, settings, null).createViewlet("1.1"))));
    }

    /**
     * Three days of severities with counts and an average; day 2 has no INFO row.
     */
    private static final Object[][] SEVERITY_DAYS = {{day(0), severity("ERROR"), 3, 120.5}, {day(0), severity("INFO"), 9, 80.0},
            {day(1), severity("ERROR"), 5, 150.0}, {day(1), severity("INFO"), 4, 60.5}, {day(2), severity("ERROR"), 2, 90.0}};
    private static final String COLLATED = "x.0.headers.0=StartTime,y.0.headers.0=NumberOf,collatedBy.0.headers.0=Severity";

    /**
     * Collated line, column and bar charts with a second y axis draw a series per collation on each
     * axis, and their legend names both axes' series.
     */
    @Test
    public void collatedChartsWithASecondAxisDrawBothAxesSeries() {
        // With the second y axis, each chart's legend holds four entries, and the last two are the
        // collations on avgElapsed, labelled "<severity>; <header>".
        for (ViewletType type : List.of(ViewletType.LINECHART, ViewletType.COLCHART, ViewletType.BARCHART)) {
            AndroidChart chart = collatedChart(type, COLLATED + ",y.1.headers.0=avgElapsed");
            render(chart);
            List<String> labels = new ArrayList<>();
            for (LegendEntry entry : legendEntries(chart)) labels.add(entry.getLabel());
            assertEquals(type.name(), 4, labels.size());
            assertEquals(type.name(), List.of("ERROR; avgElapsed", "INFO; avgElapsed"), labels.subList(2, 4));
        }
    }

    /** Each bar legend symbol paints its series' gradient colours, the same on every rebuild of the chart. */
    @Test
    public void barLegendSymbolsPaintTheirBarsColours() {
        List<Integer> first = new ArrayList<>();
        // Builds the chart twice, so every symbol's colour is checked both against the palette and
        // for being the same on the rebuild.
        for (int build = 0; build < 2; build++) {
            List<LegendEntry> entries = legendEntries(collatedChart(ViewletType.COLCHART, COLLATED));
            for (int i = 0; i < entries.size(); i++) {
                // Fills each legend symbol into a 40 by 40 bitmap and samples its centre.
                Bitmap symbol = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
                entries.get(i).getSymbol().draw(new JavaGraphics(new Graphics2D(new Canvas(symbol), new Paint())), null,
                        new Rectangle2D(0, 0, 40, 40), PaintMode.FILL_PAINT);
                int c = symbol.getPixel(20, 20);
                // The colours picked with true and false are taken as the gradient's ends; each
                // channel at the centre must lie between them.
                lt.selmera.chart.android.stubs.java.awt.Color c1 = ColorUtils.pickChartColor(i, entries.get(i).getLabel(), true);
                lt.selmera.chart.android.stubs.java.awt.Color c2 = ColorUtils.pickChartColor(i, entries.get(i).getLabel(), false);
                assertTrue(entries.get(i).getLabel(), between(Color.red(c), c1.getRed(), c2.getRed())
                        && between(Color.green(c), c1.getGreen(), c2.getGreen()) && between(Color.blue(c), c1.getBlue(), c2.getBlue()));
                // The first build records each colour, and the second must match it exactly.
                if (build == 0) first.add(c);
                else assertEquals(first.get(i).intValue(), c);
            }
        }
    }

    /** Axis titles take the white that the chart gives its axes' text after titling them, not the stylesheet's black. */
    @Test
    public void axisTitlesShowInTheAxisTextColour() {
        // COLLATED names a single y axis, so the first plane holds one x and one y axis.
        Chart2D plane = part(collatedChart(ViewletType.COLCHART, COLLATED).getView(), Chart2D.class);
        List<Axis2D> axes = new ArrayList<>(Arrays.asList(plane.getXAxes()));
        axes.addAll(Arrays.asList(plane.getYAxes()));
        assertEquals(2, axes.size());
        for (Axis2D axis : axes)
            assertEquals(axis.getTitle(), lt.selmera.chart.android.stubs.java.awt.Color.WHITE,
                    axis.getTitles().get(0).getTextStyle().getColor(AxisTextPaintTags.TITLE));
    }

    private static boolean between(int value, int a, int b) {
        // Allows 2 either side for rounding: ends 100 and 140 accept 98 to 142.
        return value >= Math.min(a, b) - 2 && value <= Math.max(a, b) + 2;
    }

    /** A chart of SEVERITY_DAYS with its legend on, built for the screen. */
    private AndroidChart collatedChart(ViewletType type, String chartSettings) {
        ViewletData data = data(type, "StartTime,Severity,NumberOf,avgElapsed", "RANGE(TIMESTAMP),ENUM,INTEGER,FLOAT",
                chartSettings, SEVERITY_DAYS);
        // Turns the legend on, so legendEntries finds one.
        data.getSettings().put("settings.legend.on", true);
        // LINECHART maps to LineChart, COLCHART to ColChart, and any other type to BarChart.
        BaseChart chart = type == ViewletType.LINECHART ? new LineChart(context, data, settings, null)
                : type == ViewletType.COLCHART ? new ColChart(context, data, settings, null) : new BarChart(context, data, settings, null);
        return (AndroidChart) chart.createViewlet(SERVICE_VERSION);
    }

    private static List<LegendEntry> legendEntries(AndroidChart chart) {
        // Collections.list turns the legend's enumeration into a list in enumeration order.
        return Collections.list(part(chart.getView(), Legend.class).getEntries());
    }

    /** The first view of the type in the chart's view tree. */
    private static <T> T part(lt.selmera.chart.engine.View view, Class<T> type) {
        // Depth-first through composite views, returning the first match or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof CompositeView)
            for (Object child : ((CompositeView<?>) view).getContainingObjects()) {
                T found = part((lt.selmera.chart.engine.View) child, type);
                if (found != null) return found;
            }
        return null;
    }

    private static TimeRange day(int d) {
        // Day d begins 86400000000 units after day 0 and ends one unit before day d + 1 begins.
        long begin = 1714521600000000L + d * 86400000000L;
        return new TimeRange(begin, begin + 86399999999L);
    }

    private static EnumData severity(String name) {
        EnumData value = new EnumData();
        value.setName(name);
        value.setType("Severity");
        return value;
    }

    /** A result table as the server sends it (header = name = label) with "key=header" chart settings. */
    private static ViewletData data(ViewletType type, String headers, String types, String chartSettings, Object[][] rows) {
        ViewletData data = new ViewletData();
        data.setId("v1");
        data.setName(type.name());
        data.setViewletType(type);
        data.setItemType("Event");
        // Header, name and label are the same list for every column.
        List<String> columns = Arrays.asList(headers.split(","));
        data.setHeaders(columns);
        data.setNames(columns);
        data.setLabels(columns);
        data.setTypes(Arrays.asList(types.split(",")));
        Map<String, Object> map = new HashMap<>();
        // Each entry splits on "=", so "x.0.headers.0=StartTime" becomes key
        // settings.chart.axes.x.0.headers.0 with value StartTime; values can't contain "," or "=",
        // and empty entries are skipped.
        for (String entry : chartSettings.split(","))
            if (!entry.isEmpty()) map.put("settings.chart.axes." + entry.split("=")[0], entry.split("=")[1]);
        data.setSettings(map);
        List<List<Object>> table = new ArrayList<>();
        // Rows are copied into mutable lists instead of the fixed-size Arrays.asList views.
        for (Object[] row : rows) table.add(new ArrayList<>(Arrays.asList(row)));
        data.setRows(table);
        // The total row count equals the rows given, so the data describes a single page.
        data.setTotalRowCount(table.size());
        return data;
    }

    private Bitmap draw(BaseChart chart) {
        return render(chart.createViewlet(SERVICE_VERSION));
    }

    private static Bitmap render(View view) {
        // Measuring exactly and laying out first gives the view its W by H size; an unmeasured
        // view has zero size and draws nothing.
        view.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, W, H);
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts the distinct saturated colours that cover at least 1500 pixels of the plot area (inside
     * the axes and their labels); axes, text, grid and range handles are black, white or grey.
     */
    private static int seriesColours(Bitmap bitmap) {
        Map<Integer, Integer> counts = new HashMap<>();
        // Only the plot area counts: y from 40 to 819 and x from 100 to 699, leaving out the axis
        // labels around it.
        for (int y = 40; y < H - 80; y++) {
            for (int x = 100; x < W - 20; x++) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // A channel spread above 24 marks a saturated colour; black, white and grey have
                // nearly equal channels.
                if (Color.alpha(c) == 255 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 24)
                    counts.merge(c, 1, Integer::sum);
            }
        }
        // A colour needs at least 1500 pixels, so colours covering only a few pixels aren't
        // counted as series.
        int colours = (int) counts.values().stream().filter(n -> n >= 1500).count();
        // A chart that drew no series fails here with a message instead of returning 0.
        assertTrue("no series pixels in the plot area", colours > 0);
        return colours;
    }
}
