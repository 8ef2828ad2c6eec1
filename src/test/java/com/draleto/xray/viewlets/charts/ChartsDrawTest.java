package com.draleto.xray.viewlets.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.ChartSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.SparklineData;
import com.draleto.xray.storage.LocalPersistence;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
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
    private static final int W = 720, H = 900;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserSettings settings = new LocalPersistence(context).getUserSettings();

    private static final Object[][] DAYS = {{day(0), 10}, {day(1), 14}, {day(2), 6}, {day(3), 12}};
    private static final Object[][] SEVERITIES = {{severity("ERROR"), 12}, {severity("WARNING"), 40}, {severity("INFO"), 31}};

    @Test
    public void lineAndAreaChartsDrawTheirSeries() {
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
        Object[][] buckets = {{new TimeRange(0L, 999999L), 7}, {new TimeRange(1000000L, 1999999L), 15}, {new TimeRange(2000000L, 2999999L), 4}};
        assertEquals(1, seriesColours(draw(new Histogram(context, data(ViewletType.HISTOGRAM, "ElapsedTime,NumberOf",
                "RANGE(TIMEINTERVAL),INTEGER", "x.0.headers.0=ElapsedTime,y.0.headers.0=NumberOf", buckets), this.settings, null))));
    }

    /** Stacks and slices get one colour per severity: two stacked series, three slices. */
    @Test
    public void stackAndPieChartsDrawOneColourPerKey() {
        Object[][] rows = {{day(0), severity("ERROR"), 3}, {day(0), severity("INFO"), 9}, {day(1), severity("ERROR"), 5},
                {day(1), severity("INFO"), 4}, {day(2), severity("ERROR"), 2}, {day(2), severity("INFO"), 11}};
        assertEquals(2, seriesColours(draw(new StackChart(context, data(ViewletType.STACKCHART, "StartTime,Severity,NumberOf",
                "RANGE(TIMESTAMP),ENUM,INTEGER", "x.0.headers.0=StartTime,y.0.headers.0=NumberOf,stackedBy.0.headers.0=Severity", rows),
                settings, null))));
        assertEquals(3, seriesColours(draw(new PieChart(context, data(ViewletType.PIECHART, "Severity,NumberOf", "ENUM,INTEGER",
                "title.0.headers.0=Severity,value.0.headers.0=NumberOf", SEVERITIES), settings, null))));
    }

    /** The summary sparkline draws its line in the user's colour over a transparent background. */
    @Test
    public void summarySparklineDrawsOverTransparentBackground() {
        SparklineData sparkline = new SparklineData("NumberOf");
        for (Object[] row : DAYS) sparkline.addXYValue((double) ((TimeRange) row[0]).getBegin(), (Integer) row[1]);
        Bitmap bitmap = render(new SummaryLineChart(context, sparkline, settings).createChart(SERVICE_VERSION));
        assertEquals(1, seriesColours(bitmap));
        assertEquals(0, Color.alpha(bitmap.getPixel(W / 2, H - 40)));
    }

    /** Bar charts from older servers (V1 chart settings, V2 flat keys) lay their bars out horizontally too. */
    @Test
    public void olderServersBarChartsDrawTheirBars() throws Exception {
        ViewletData v2 = data(ViewletType.BARCHART, "Severity,NumberOf", "ENUM,INTEGER", "x.0.header=Severity,y.0.header=NumberOf", SEVERITIES);
        assertEquals(1, seriesColours(render(new BarChart(context, v2, settings, null).createViewlet("1.2"))));
        ViewletData v1 = data(ViewletType.BARCHART, "Severity,NumberOf", "ENUM,INTEGER", "", SEVERITIES);
        v1.setChartSettings(new ObjectMapper().readValue("{\"axes\":{\"x\":[{\"header\":\"Severity\"}],"
                + "\"y\":[{\"header\":\"NumberOf\",\"label\":\"NumberOf\"}]}}", ChartSettings.class));
        assertEquals(1, seriesColours(render(new BarChart(context, v1, settings, null).createViewlet("1.1"))));
    }

    private static TimeRange day(int d) {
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
        List<String> columns = Arrays.asList(headers.split(","));
        data.setHeaders(columns);
        data.setNames(columns);
        data.setLabels(columns);
        data.setTypes(Arrays.asList(types.split(",")));
        Map<String, Object> map = new HashMap<>();
        for (String entry : chartSettings.split(","))
            if (!entry.isEmpty()) map.put("settings.chart.axes." + entry.split("=")[0], entry.split("=")[1]);
        data.setSettings(map);
        List<List<Object>> table = new ArrayList<>();
        for (Object[] row : rows) table.add(new ArrayList<>(Arrays.asList(row)));
        data.setRows(table);
        data.setTotalRowCount(table.size());
        return data;
    }

    private Bitmap draw(BaseChart chart) {
        return render(chart.createViewlet(SERVICE_VERSION));
    }

    private static Bitmap render(View view) {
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
        for (int y = 40; y < H - 80; y++) {
            for (int x = 100; x < W - 20; x++) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                if (Color.alpha(c) == 255 && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 24)
                    counts.merge(c, 1, Integer::sum);
            }
        }
        int colours = (int) counts.values().stream().filter(n -> n >= 1500).count();
        assertTrue("no series pixels in the plot area", colours > 0);
        return colours;
    }
}
