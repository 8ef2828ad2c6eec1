package com.draleto.xray.viewlets.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.ColorPallete;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.utils.ColorUtils;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.TimeIntervalFormat;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.CustomSnackbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.Grid;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.series.BarSeries;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.SimpleHotSpotMap;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.AnalogAxisMapper;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.plugins.DrillDown;
import lt.selmera.chart.style.enums.Alignment;
import lt.selmera.chart.style.enums.AxisNumberFormat;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.view.LabeledChart;

/**
 * Column chart built on BaseChart's context, viewletData, snackbar and label helpers; only the V3
 * path keeps state in the fields below, while the V1 and V2 builders use local lists with the same
 * names.
 */
public class ColChart extends BaseChart {

    /**
     * Bar series of the left and right y axis from the latest createChartV3 run; the listener from
     * createDrillDown searches them to find which series a tapped bar belongs to, left list first.
     */
    private List<BarSeries> cols;
    private List<BarSeries> cols2;

    /**
     * One ChartDataModel per series for the left and right axis, filled by createDataModels; the
     * range scans in createChartV3 cast each stored VALUE to Number.
     */
    private List<ChartDataModel> dataModels;
    private List<ChartDataModel> dataModels2;
    /**
     * Names of collated series, primary axis names first and secondary names after them, so
     * secondary series i is named by entry i plus the primary model count.
     */
    private List<String> colLabels;
    /**
     * X axis labels in row order, written only by the primary createDataModels pass and read back
     * by the secondary pass and by the label mapper.
     */
    private List<String> labels;
    /**
     * Raw y header strings from the settings keys y.0.headers.N, in key order up to the first
     * missing or non-string key; y2Headers holds the y.1.headers.N strings the same way.
     */
    private List<String> yHeaders;
    private List<String> y2Headers;
    /**
     * Raw collation header strings from collatedBy.0.headers.N; each row's values in these columns
     * are joined into the name of the series the row belongs to.
     */
    private List<String> collatedByFields;

    /**
     * isCollated is set when the first collation header is a string; isGrouped is set when the
     * parsed statement has group-by fields, and it makes createDataModels add an x label only for
     * a new row position.
     */
    private boolean isCollated;
    private boolean isGrouped;

    /**
     * Data type of the first y header on each axis, reset to empty by createChartV3 so
     * createDataModels sets it once; it decides the time interval scaling of limits and the axis
     * number format.
     */
    private String yColumnType;
    private String y2ColumnType;
    /**
     * Data type of the x column, passed to parseLabel when each row's x label is built.
     */
    private String xColumnType;


    /* Used by createChartV3() and createDataModels() */
    private int xHeaderIndex;

    /**
     * Only hands its arguments to BaseChart; the V3 fields stay null until createChartV3 runs.
     */
    public ColChart(Context context, ViewletData viewletData, UserSettings userSettings, ImageView viewletSnackbarView) {
        super(context, viewletData, userSettings, viewletSnackbarView);
    }

    @Override
    public AndroidChart createEmptyChart() {
        // Without a context neither resources nor views can be made, so the result is null rather
        // than a message chart.
        if (context == null) return null;

        // The generic cannot-render message stays when the row list is null; only a non-null but
        // empty row list switches to the no-data message.
        String title = "\n" + context.getResources().getString(R.string.error_colchart_cannot_render);
        if (viewletData.getRows() != null) {
            if (viewletData.getRows().isEmpty()) {
                title = "\n" + context.getResources().getString(R.string.error_colchart_no_data);
            }
        }

        // The message is the title of a plane with no axes, series or plugins, and it gets the
        // same background constant and null foreground as the real charts built below.
        Chart2D chart2d = new Chart2D();
        LabeledChart labeledChart = new LabeledChart(chart2d);
        labeledChart.setTitle(title);
        labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
        labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, DEFAULT_NO_DATA_FONT_SIZE));
        AndroidChart colChart = new AndroidChart(labeledChart, context);
        colChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        colChart.getPaintStyle().setForeground(null);
        colChart.setBackgroundColor(null);
        return colChart;
    }

    @Override
    public AndroidChart createChart(String version) {
        // createEmptyChart needs the context as well, so a null context returns null here before
        // the data check runs.
        if (context == null) return null;
        // isSufficientData makes the same version comparisons as the branches below, so the data
        // check and the builder always read the same settings format; a failed check gives the
        // message chart.
        if (!isSufficientData(version)) return createEmptyChart();
        // V3 is built when VersionUtils.isNewerVersion("1.3", version) is false; otherwise the
        // same test with "1.2" selects V2, and V1 with typed settings handles every other version.
        if (!VersionUtils.isNewerVersion("1.3", version)) {
            return createChartV3();
        } else if (!VersionUtils.isNewerVersion("1.2", version)) {
            return createChartV2();
        }
        return createChartV1();
    }

    /**
     * Creates a ColChart.
     */
    @SuppressWarnings("unchecked")
    private AndroidChart createChartV1() {
        // Screen width and orientation only size fonts and touch distances; they are read once per
        // build, so a rotation takes effect only when the chart is built again.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int orientation = context.getResources().getConfiguration().orientation;

        // These locals shadow the V3 fields of the same names; the drill-down lambda below
        // captures the local cols lists, so this chart never reads or writes the shared fields.
        List<ChartDataModel> dataModels = new ArrayList<>();
        List<ChartDataModel> dataModels2 = new ArrayList<>();
        List<String> labels = new ArrayList<>();	// x axis values/labels
        List<String> columnNames = new ArrayList<>();
        List<BarSeries> cols = new ArrayList<>();
        List<BarSeries> cols2 = new ArrayList<>();

        // x axis field
        String yAxisHeader = viewletData.getChartSettings().getAxes().getX().get(0).getHeader();
        yAxisHeader = formatPropertiesHeaderToLabel(yAxisHeader);
        // yAxisHeader is read from the first x axis entry, so yIndex is the position of the x
        // column; a configured header not found among the data headers ends in the empty chart.
        int yIndex = viewletData.getHeaders().indexOf(yAxisHeader);
        if (yIndex < 0) {
            return createEmptyChart();
        }
        String yColumnType = viewletData.getTypes().get(yIndex);

        // Each row yields up to two points with the same x key, one for the left axis and one for
        // the right; a row whose y cell is not numeric adds no point and no label for that axis.
        for (int i=0; i<viewletData.getRows().size(); i++) {
            // row arrays for the two y axis'
            List<Object[]> rows = new ArrayList<>();
            // The five-slot arrays are the rows handed to ChartDataModel; their KEY, VALUE, EXTRA
            // and EXTRA2 slots are read back by the range scans and by the drill-down listener.
            Object[] rowY1 = new Object[5];
            Object[] rowY2 = new Object[5];
            rows.add(rowY1);
            rows.add(rowY2);

            String key1 = "";
            String key2;

            // With collation, each row is placed in a series named by its collation values;
            // without it, all left points go to one model at index 0 and all right points to its
            // partner.
            if (viewletData.getChartSettings().getAxes().getCollatedBy() != null && viewletData.getChartSettings().getAxes().getCollatedBy().size() > 0) {

                for (int k=0; k<viewletData.getChartSettings().getAxes().getCollatedBy().size(); k++) {

                    if (yIndex >= 0 && viewletData.getRows().get(i).get(yIndex) != null) {
                        key1 = (String) rows.get(0)[KEY_INDEX];
                        key1 = parseLabel(viewletData.getRows().get(i).get(yIndex), yColumnType, key1);
                    } else {
                        key1 = "";
                    }

                    // An empty key becomes a single space, so a missing x value still gets a
                    // position; the check after the loop turns an empty string label into the
                    // empty chart.
                    if (key1.isEmpty()) key1 = " ";
                    rows.get(0)[KEY_INDEX] = wrapLabel(key1, 10);
                    // The right-axis key gets a trailing space, so the left and right points of
                    // one row carry different label strings, e.g. "Jan" and "Jan ".
                    rows.get(1)[KEY_INDEX] = wrapLabel(key1 + " ", 10);

                    int index = -1;
                    /*
                     * if there are multiple fields of which to define the series by, the field values
                     * are joined into one series name, so there is only one series definition
                     */
                    if (viewletData.getChartSettings().getAxes().getCollatedBy().get(k).getFields() != null) {
                        // Clearing the key slot makes parseLabel below start the x label from an
                        // empty string instead of the key set above; the x label is then rebuilt
                        // after the series name.
                        rows.get(0)[KEY_INDEX] = "";
                        String seriesName = "";

                        // parse series name from columns in viewletData.getHeaders()
                        for (int j=0; j<viewletData.getChartSettings().getAxes().getCollatedBy()
                                .get(k).getFields().size(); j++) {
                            String fieldStr = viewletData.getChartSettings().getAxes().getCollatedBy()
                                    .get(k).getFields().get(j);
                            fieldStr = formatPropertiesHeaderToLabel(fieldStr);
                            int index2 = viewletData.getHeaders().indexOf(fieldStr);
                            if (index2 < 0) {
                                return createEmptyChart();
                            }
                            String columnType = viewletData.getTypes().get(index2);
                            // Each field value is parsed onto the name built so far and passed
                            // through separateLabel; the series is looked up only after the last
                            // field, by the complete name.
                            seriesName = separateLabel(parseLabel(viewletData.getRows().get(i).get(index2), columnType, seriesName));

                            if (j == viewletData.getChartSettings().getAxes().getCollatedBy().get(k)
                                    .getFields().size()-1) {
                                index = addLabel(columnNames, seriesName);
                            }
                        }

                        // handling key2 as current X axis field
                        key2 = (String) rows.get(0)[KEY_INDEX];
                        key2 = parseLabel(viewletData.getRows().get(i).get(yIndex), yColumnType, key2);
                        rows.get(0)[KEY_INDEX] = wrapLabel(key2, 10);
                        rows.get(1)[KEY_INDEX] = wrapLabel(key2 + " ", 10);

                        // An addLabel result equal to the current model count marks a new series
                        // name, so a left and a right model are added together and both lists keep
                        // the same indexes.
                        if (index == dataModels.size()) {
                            dataModels.add(new ChartDataModel());
                            dataModels2.add(new ChartDataModel());
                        }

                        // retrieve first Y axis col value
                        String headerStr = viewletData.getChartSettings().getAxes()
                                .getY().get(0).getHeader();
                        headerStr = formatPropertiesHeaderToLabel(headerStr);

                        int index2 = viewletData.getHeaders().indexOf(headerStr);
                        // Only numeric cells become points; a null or non-numeric value leaves the
                        // row out of this series and out of the labels.
                        if (index2 >= 0 && viewletData.getRows().get(i).get(index2) instanceof Number) {
                            rows.get(0)[VALUE_INDEX] = viewletData.getRows().get(i).get(index2);
                            rows.get(0)[EXTRA_INDEX] = i;
                            String headerType = viewletData.getTypes().get(index2);
                            rows.get(0)[EXTRA2_INDEX] = headerType;

                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(headerType)) {
                                // Time interval cells are divided by 1000.0 before plotting, e.g.
                                // 2500 becomes 2.5, and the axis format set after the loop adds
                                // the ms suffix; the cell must be a Long here because it is cast.
                                rows.get(0)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(index2)) / 1000.0;
                            }

                            dataModels.get(index).add(rows.get(0));
                            // Each added point appends its key, so labels holds one entry per
                            // plotted point in row order, with the left and right points of a row
                            // next to each other.
                            labels.add(rows.get(0)[KEY_INDEX] != null ? (String) rows.get(0)[KEY_INDEX] : " ");
                        }

                    } else {
                        String labels1 = formatPropertiesHeaderToLabel(viewletData.getChartSettings()
                                .getAxes().getCollatedBy().get(k).getHeader());
                        int index2 = viewletData.getHeaders().indexOf(labels1);

                        if (index2 < 0) {
                            return createEmptyChart();
                        }
                        String columnType = viewletData.getTypes().get(index2);
                        key1 = parseLabel(viewletData.getRows().get(i).get(index2), columnType, "");

                        // A single collation header names the series by its one parsed and
                        // separated value.
                        index = addLabel(columnNames, separateLabel(key1));

                        if (index == dataModels.size()) {
                            dataModels.add(new ChartDataModel());
                            dataModels2.add(new ChartDataModel());
                        }

                        // retrieve first Y axis col value
                        String headerStr = viewletData.getChartSettings().getAxes()
                                .getY().get(0).getHeader();
                        headerStr = formatPropertiesHeaderToLabel(headerStr);

                        int index3 = viewletData.getHeaders().indexOf(headerStr);
                        if (index3 >= 0 && viewletData.getRows().get(i).get(index3) instanceof Number) {
                            rows.get(0)[VALUE_INDEX] = viewletData.getRows().get(i).get(index3);
                            rows.get(0)[EXTRA_INDEX] = i;
                            String yType = viewletData.getTypes().get(index3);
                            rows.get(0)[EXTRA2_INDEX] = yType;

                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType)) {
                                rows.get(0)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(index3)) / 1000.0;
                            }

                            dataModels.get(index).add(rows.get(0));
                            labels.add(rows.get(0)[KEY_INDEX] != null ? (String) rows.get(0)[KEY_INDEX] : " ");
                        }

                    }

                    // add data model for right y axis field
                    if (viewletData.getChartSettings().getAxes().getY().size() == 2) {
                        String y2AxisHeader2 = viewletData.getChartSettings().getAxes()
                                .getY().get(1).getHeader();
                        y2AxisHeader2 = formatPropertiesHeaderToLabel(y2AxisHeader2);
                        int y2Index2 = viewletData.getHeaders().indexOf(y2AxisHeader2);
                        if (y2Index2 >= 0 && viewletData.getRows().get(i).get(y2Index2) instanceof Number) {
                            rows.get(1)[VALUE_INDEX] = viewletData.getRows().get(i).get(y2Index2);
                            rows.get(1)[EXTRA_INDEX] = i;

                            String y2Type2 = viewletData.getTypes().get(y2Index2);
                            rows.get(1)[EXTRA2_INDEX] = y2Type2;

                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(y2Type2)) {
                                rows.get(1)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(y2Index2)) / 1000.0;
                            }

                            dataModels2.get(index).add(rows.get(1));
                            labels.add(rows.get(1)[KEY_INDEX] != null ? (String) rows.get(1)[KEY_INDEX] : " ");
                        }
                    }
                }
            } else {
                // Without collation, one left and one right model are created on the first row and
                // reused for every later row.
                if (dataModels.isEmpty()) {
                    dataModels.add(new ChartDataModel());
                    dataModels2.add(new ChartDataModel());
                }

                if (yIndex >= 0 && viewletData.getRows().get(i).get(yIndex) != null) {
                    key1 = (String) rows.get(0)[KEY_INDEX];
                    key1 = parseLabel(viewletData.getRows().get(i).get(yIndex), yColumnType, key1);
                } else if (viewletData.getChartSettings().getAxes().getX().get(0).getFields() != null && viewletData.getChartSettings().getAxes().getX().get(0).getFields().size() > 0) {
                    // Without an x value, the key is built from the columns of the x fields, looked
                    // up by header name. An x field missing from the headers gives the empty chart.
                    key1 = "";
                    for (int j=0; j<viewletData.getChartSettings().getAxes().getX().get(0).getFields().size(); j++) {
                        int xFieldIndex = viewletData.getHeaders().indexOf(formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getX().get(0).getFields().get(j)));
                        if (xFieldIndex < 0) {
                            return createEmptyChart();
                        }
                        key1 = parseLabel(viewletData.getRows().get(i).get(xFieldIndex), viewletData.getTypes().get(xFieldIndex), key1);
                    }
                }

                if (key1.isEmpty()) key1 = " ";
                rows.get(0)[KEY_INDEX] = wrapLabel(key1, 10);
                rows.get(1)[KEY_INDEX] = wrapLabel(key1 + " ", 10);

                // The x key is recorded in columnNames too, but without collation the single-model
                // branch below names the series from the y axis label instead.
                addLabel(columnNames, key1);

                // add data model for left y axis field
                String labels1 = viewletData.getChartSettings().getAxes().getY().get(0).getHeader();
                labels1 = formatPropertiesHeaderToLabel(labels1);

                int index2 = viewletData.getHeaders().indexOf(labels1);
                if (index2 >= 0 && viewletData.getRows().get(i).get(index2) instanceof Number) {
                    rows.get(0)[VALUE_INDEX] = viewletData.getRows().get(i).get(index2);
                    rows.get(0)[EXTRA_INDEX] = i;
                    String yType1 = viewletData.getTypes().get(index2);
                    rows.get(0)[EXTRA2_INDEX] = yType1;

                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType1)) {
                        rows.get(0)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(index2)) / 1000.0;
                    }

                    dataModels.get(0).add(rows.get(0));
                    labels.add(rows.get(0)[KEY_INDEX] != null ? (String) rows.get(0)[KEY_INDEX] : " ");
                }

                // add data model for right y axis field
                if (viewletData.getChartSettings().getAxes().getY().size() == 2) {
                    String y2AxisHeader2 = viewletData.getChartSettings().getAxes().getY().get(1).getHeader();
                    y2AxisHeader2 = formatPropertiesHeaderToLabel(y2AxisHeader2);
                    int y2Index2 = viewletData.getHeaders().indexOf(y2AxisHeader2);
                    if (y2Index2 >= 0 && viewletData.getRows().get(i).get(y2Index2) instanceof Number) {
                        rows.get(1)[VALUE_INDEX] = viewletData.getRows().get(i).get(y2Index2);
                        rows.get(1)[EXTRA_INDEX] = i;

                        String y2Type2 = viewletData.getTypes().get(y2Index2);
                        rows.get(1)[EXTRA2_INDEX] = y2Type2;

                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(y2Type2)) {
                            rows.get(1)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(y2Index2)) / 1000.0;
                        }

                        dataModels2.get(0).add(rows.get(1));
                        labels.add(rows.get(1)[KEY_INDEX] != null ? (String) rows.get(1)[KEY_INDEX] : " ");
                    }

                }
            }
        }

        // create x axis mapper with labels
        if (labels.isEmpty() || labels.contains("") || labels.contains(null)) {
            // A chart needs at least one plotted point; an empty-string or null label also ends
            // here with the empty chart.
            return createEmptyChart();
        }
        LabelAxisMapper xMapper = new LabelAxisMapper(labels.toArray());

        // get y axis range
        MathAxisMapper yMapper = new MathAxisMapper(0, 1);
        // Both extremes start at 0, so the axis always includes zero; e.g. values 3, 8 and -2 give
        // the range -2.1 to 8.4 after the 5% padding, and values 4 and 40 give 0 to 42.
        double maxY = 0;
        double minY = 0;

        // for primary y axis
        for (int i=0; i<dataModels.size(); i++) {
            for (int j=dataModels.get(i).getPointCount()-1; j>=0; j--) {
                double val = ((Number) dataModels.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                maxY = Math.max(maxY, val);
                minY = Math.min(minY, val);
            }
        }

        // When the extremes are equal, e.g. all values are 0, no range is set and the mapper keeps
        // its initial range of 0 to 1.
        if (maxY > minY) {
            yMapper.setRange(minY == 0 ? 0 : minY * 1.05, maxY * 1.05);
        }

        String yHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
        // The first y header is looked up again to name collated series and choose the number
        // format; if it is not among the headers, the empty chart is returned.
        int headerIndex = viewletData.getHeaders().indexOf(yHeader);
        if (headerIndex < 0) {
            return createEmptyChart();
        }
        String headerType = viewletData.getTypes().get(headerIndex);
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(headerType)) {
            yMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }


        // setup x axis
        Axis2DX xAxis = new Axis2DX(xMapper);
        // Font size scales with screen width: a 1080 px wide screen gives 21 in portrait (1080 /
        // 50, integer division) and 18 in landscape (1080 / 60).
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        xAxis.setTitle(viewletData.getChartSettings().getAxes().getX().get(0).getLabel() != null ? viewletData.getChartSettings().getAxes().getX().get(0).getLabel() : "");
        xAxis.setScrollable(true);

        xAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        xAxis.getTextStyle().setColor(Color.WHITE);


        // setup y axis
        Axis2DY yAxis = new Axis2DY(yMapper);
        yAxis.setScrollable(true);
        yAxis.setTitle(viewletData.getChartSettings().getAxes().getY().get(0).getLabel());
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        yAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        yAxis.getTextStyle().setColor(Color.WHITE);

        // setup grid
        Grid grid = new Grid(new PlaneMapper2D(), null, yMapper);
        // The grid is painted as a gradient from black to black, a flat black fill, and follows
        // only the left y mapper.
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        // create bars
        if (dataModels.size() > 1) {
            for (int i=0; i<dataModels.size(); i++) {
                BarSeries col = new BarSeries(dataModels.get(i), xMapper, yMapper);
                col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                // The series name joins the collation name and the y header with a comma and a
                // line break, e.g. "Berlin,\nCount".
                col.setName(columnNames.get(i) + ",\n" + viewletData.getHeaders().get(headerIndex));

                Color color = ColorUtils.pickChartColor(i, col.getName(), true);
                col.getPaintStyle().getGradientStyle().setColors(color, color);
                cols.add(col);
            }
        } else if (dataModels.size() == 1) {
            BarSeries col = new BarSeries(dataModels.get(0), xMapper, yMapper);
            col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            col.getPaintStyle().getGradientStyle().setColors(ColorPallete.BLUE.getChartColor1(), ColorPallete.BLUE.getChartColor2());
            col.setName(viewletData.getChartSettings().getAxes().getY().get(0).getLabel());
            cols.add(col);
        }

        // create chart plane
        Chart2D chartPlane = new Chart2D();
        // The grid is set as the plane's first object, then the left bars are appended and the
        // right bars after them.
        chartPlane.setObjects(new ChartObject[]{grid});
        chartPlane.setXAxis(xAxis);
        chartPlane.setYAxis(yAxis);

        // add bars
        for (BarSeries bar : cols) {
            chartPlane.addObject(bar);
        }

        // add right y axis and bars
        if (viewletData.getChartSettings().getAxes().getY().size() == 2) {
            // The right axis gets its own mapper, scanned from dataModels2 with the same
            // zero-anchored rules, so each axis scales to its own values.
            MathAxisMapper yMapper2 = new MathAxisMapper(0, 1);
            double maxY2 = 0;
            double minY2 = 0;

            for (int i=0; i<dataModels2.size(); i++) {
                for (int j=dataModels2.get(i).getPointCount()-1; j>=0; j--) {
                    double val = ((Number) dataModels2.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                    maxY2 = Math.max(maxY2, val);
                    minY2 = Math.min(minY2, val);
                }
            }

            if (maxY2 > minY2) {
                yMapper2.setRange(minY2 == 0 ? 0 : minY2 * 1.05, maxY2 * 1.05);
            }

            String y2AxisHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
            int headerIndex2 = viewletData.getHeaders().indexOf(y2AxisHeader);
            if (headerIndex2 < 0) {
                return createEmptyChart();
            }
            String headerType2 = viewletData.getTypes().get(headerIndex2);
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(headerType2)) {
                yMapper2.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }

            // setup bars for right axis
            if (dataModels2.size() > 1) {
                for (int i = 0; i < dataModels2.size(); i++) {
                    BarSeries col = new BarSeries(dataModels2.get(i), xMapper, yMapper2);
                    col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    col.setName(columnNames.get(i) + ",\n" + viewletData.getHeaders().get(headerIndex2));

                    // Right series colors continue after the left series, e.g. with 3 left series
                    // the first right one uses index 3, and unlike the left bars their two
                    // gradient ends differ.
                    Color color1 = ColorUtils.pickChartColor(dataModels.size() + i, col.getName(), true);
                    Color color2 = ColorUtils.pickChartColor(dataModels.size() + i, col.getName(), false);
                    col.getPaintStyle().getGradientStyle().setColors(color1, color2);
                    cols2.add(col);
                }
            } else if (dataModels2.size() == 1) {
                BarSeries col = new BarSeries(dataModels2.get(0), xMapper, yMapper2);
                col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                col.setName(viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
                // A lone right series uses the green palette pair and the label of the second y
                // axis as its name.
                col.getPaintStyle().getGradientStyle().setColors(ColorPallete.GREEN.getChartColor1(), ColorPallete.GREEN.getChartColor2());
                cols2.add(col);
            }

            // setup right y axis
            Axis2DY yAxis2 = new Axis2DY(yMapper2);
            yAxis2.setScrollable(true);
            yAxis2.setTitle(viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            } else {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }

            yAxis2.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            yAxis2.getTextStyle().setColor(Color.WHITE);

            // add right bars
            for (BarSeries bar2 : cols2) {
                chartPlane.addObject(bar2);
            }

            // add right y axis
            chartPlane.addYAxis(yAxis2, Alignment.RIGHT);
        }

        // setup drill-down
        final DrillDown drillDown = new DrillDown();
        // The listener finds the tapped bar's series by comparing the element's parent entity with
        // each left series, then each right one; index stays -1 when the parent is neither.
        drillDown.addActionListener(e -> {
            if (drillDown.getLastSelectedEntity() != null) {
                ChartEntity entity = drillDown.getLastSelectedEntity();
                // check entity source
                ChartEntity parent = entity.getParentEntity();
                List<BarSeries> series = new ArrayList<>();
                int index = -1;

                for (int i = 0; i < cols.size(); i++) {
                    if (cols.get(i).equals(parent)) {
                        series = cols;
                        index = i;
                        break;
                    }
                }

                if (index < 0) {
                    for (int i = 0; i < cols2.size(); i++) {
                        if (cols2.get(i).equals(parent)) {
                            series = cols2;
                            index = i;
                            break;
                        }
                    }
                }

                if (entity instanceof IndexedChartElementEntity && index > -1) {
                    // The key is unwrapped for display and the value formatted with the data type
                    // kept in EXTRA2; the text is the label, a line break, the value resource text
                    // and the formatted value.
                    String message = unwrapLabel(((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity) entity).getIndex()).toString());
                    String message2 = ViewletData.getFormattedValueString(((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity) entity).getIndex()), (String) ((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) entity).getIndex()));
                    Object dataIndex = ((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) entity).getIndex());
                    // The context is cast to Activity to reach the content view, so this listener
                    // needs an Activity context; the snackbar stays until it is dismissed.
                    ViewGroup rootView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                    snackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(message + '\n' + context.getResources().getString(R.string.value) + ": " + message2);
                    // The details action reads the row index kept in EXTRA and shows the text of
                    // viewletData.buildDrilldownQuery for that row in a smaller snackbar,
                    // replacing the shared snackbar reference.
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        String str = viewletData.buildDrilldownQuery(((Number) dataIndex).intValue());
                        snackbar = CustomSnackbar.makeSmall(rootView, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setText(str);
                        snackbar.show();
                    });
                    snackbar.show();
                }
            }
        });
        // to enable the listener
        chartPlane.addPlugin(drillDown);
        // The touch distance for the range adjusters is screen width / 23, or / 40 in landscape,
        // e.g. 46 or 27 px on a 1080 px wide screen.
        int touchDistance = screenWidth / 23;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            touchDistance = screenWidth / 40;
        }
        // add zoom functionality
        addRangeAdjusters(chartPlane, xAxis, yAxis, touchDistance);
        addTouchZoomer(chartPlane);

        // create the box that contains the graph
        LabeledChart labeledChart = new LabeledChart(chartPlane);
        // check if legend should be visible
        if (viewletData.getChartSettings().getLegend() != null && viewletData.getChartSettings().getLegend().getIsVisible()) {
            // The legend is built only when the legend settings say it is visible; in portrait up
            // to three entries go below the chart in at most three columns and more move to the
            // right, while landscape always uses the right side.
            Legend legend = new Legend(chartPlane);
            legend.getTextStyle().setColor(Color.WHITE);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                Enumeration<LegendEntry> legendEntries = legend.getEntries();

                int legendCount = 0;
                // The entries come as an Enumeration, which has no size, so they are counted by
                // walking it once.
                while (legendEntries.hasMoreElements()) {
                    legendEntries.nextElement();
                    legendCount++;
                }

                if (legendCount > 3)
                    labeledChart.setRightView(legend);
                else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                labeledChart.setRightView(legend);
            }

            legend.setWordWrappingEnabled(true);
        }

        // Same finishing steps as createEmptyChart, plus a SimpleHotSpotMap set on the view.
        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    @SuppressWarnings("unchecked")
    private AndroidChart createChartV2() {
        // Builds the same chart as V1 from flat settings keys; in addition, values may come
        // wrapped in a map, each point carries a text of its whole row for the drill-down, and
        // timestamp x columns are sorted first.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int orientation = context.getResources().getConfiguration().orientation;

        List<ChartDataModel> dataModels = new ArrayList<>();
        List<ChartDataModel> dataModels2 = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> columnNames = new ArrayList<>();
        List<BarSeries> cols = new ArrayList<>();
        List<BarSeries> cols2 = new ArrayList<>();


        // x axis field
        String yAxisHeader = (String) viewletData.getSettings().get("settings.chart.axes.x.0.header");
        yAxisHeader = formatPropertiesHeaderToLabel(yAxisHeader);
        // getHeaderFieldIndex takes the place of V1's headers.indexOf; a negative result still
        // means the configured column is missing.
        int yIndex = getHeaderFieldIndex(yAxisHeader);

        if (yIndex < 0) {
            return createEmptyChart();
        }

        String yColumnType = viewletData.getTypes().get(yIndex);

        // if the x axis field contains timestamps, sort rows in ascending order
        if (DataType.TIMESTAMP_EXT.getLabel().equals(yColumnType) || DataType.RANGE_TIMESTAMP.getLabel().equals(yColumnType)) {
            final int finalIndex = yIndex;
            // Sorts the shared row list in place, in the order described in createChartV3, before
            // any point is built, so the row positions kept in EXTRA refer to the sorted list.
            Collections.sort(viewletData.getRows(), (o1, o2) -> {
                if (o1.size() <= finalIndex) return o2.size() <= finalIndex ? 0 : -1;
                else if (o2.size() <= finalIndex) return 1;

                Object yField1 = o1.get(finalIndex);
                Object yField2 = o2.get(finalIndex);

                if (yField1 == null && yField2 != null) {
                    return -1;
                } else if (yField1 != null && yField2 == null) {
                    return 1;
                } else if (yField1 instanceof Long && yField2 instanceof Long) {
                    return Long.compare((Long) yField1, (Long) yField2);
                } else if (yField1 instanceof TimeRange && ((TimeRange) yField1).getBegin() != null && yField2 instanceof TimeRange && ((TimeRange) yField2).getBegin() != null) {
                    return Long.compare(((TimeRange) yField1).getBegin(), ((TimeRange) yField2).getBegin());
                } else {
                    return compareByTime(yField1, yField2);
                }
            });
        }

        // left y axis field
        String yAxisHeader2 = (String) viewletData.getSettings().get("settings.chart.axes.y.0.header");
        yAxisHeader2 = formatPropertiesHeaderToLabel(yAxisHeader2);
        int yIndex2 = getHeaderFieldIndex(yAxisHeader2);
        if (yIndex2 < 0) {
            return createEmptyChart();
        }

        String yColumnType2 = viewletData.getTypes().get(yIndex2);
        boolean collated = false;
        String[] collatedByString = new String[0];

        if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.header") && viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header") instanceof String) {
            collated = true;
            // The single header setting may list several columns separated by commas, e.g.
            // "region,year" gives two collation columns.
            collatedByString = ((String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header")).split(",");
        }

        for (int i=0; i<viewletData.getRows().size(); i++) {
            List<Object[]> rows = new ArrayList<>();
            // x1 holds the left point and y1 the right point; y1 is the same array as rows.get(1),
            // so the code below uses both names for it.
            Object[] x1 = new Object[5];
            Object[] y1 = new Object[5];

            rows.add(x1);
            rows.add(y1);

            String uniqueName = "";
            String key1;

            // The x cell is read here without a bounds check, so every row must contain the x
            // column.
            if (viewletData.getRows().get(i).get(yIndex) != null) {
                key1 = (String) rows.get(0)[KEY_INDEX];
                key1 = parseLabel(viewletData.getRows().get(i).get(yIndex), yColumnType, key1);
            } else {
                key1 = "";
            }

            if (key1.isEmpty()) key1 = " ";
            rows.get(0)[KEY_INDEX] = wrapLabel(key1, 10);
            rows.get(1)[KEY_INDEX] = wrapLabel(key1 + " ", 10);

            if (collated) {

                int index = -1;
                // with multiple collation columns, the series name includes each of their values
                if (collatedByString.length > 0) {
                    for (int k = 0; k < collatedByString.length; k++) {
                        int index3 = getHeaderFieldIndex(formatPropertiesHeaderToLabel(collatedByString[k]));
                        if (index3 < 0) {
                            return createEmptyChart();
                        }
                        String columnType = viewletData.getTypes().get(index3);
                        // Each collation value is parsed onto the name built so far, so a row's
                        // series name combines all listed columns in order, and the series is
                        // looked up after the last one.
                        uniqueName = parseLabel(viewletData.getRows().get(i).get(index3), columnType, uniqueName);
                        uniqueName = separateLabel(uniqueName);
                        if (k == collatedByString.length - 1) {
                            index = addLabel(columnNames, uniqueName);
                        }
                    }


                } else {
                    // with a single collation column, its value is the series name

                    int index3 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header")));
                    if (index3 < 0) {
                        return createEmptyChart();
                    }
                    String columnType = viewletData.getTypes().get(index3);
                    uniqueName = parseLabel(viewletData.getRows().get(i).get(index3), columnType, uniqueName);
                    uniqueName = separateLabel(uniqueName);
                    index = addLabel(columnNames, uniqueName);
                }


                if (index == dataModels.size()) {
                    dataModels.add(new ChartDataModel());
                    dataModels2.add(new ChartDataModel());
                }


                // retrieve and handle first Y value
                if (viewletData.getRows().get(i).get(yIndex2) != null) {
                    // A numeric cell is used directly; a HashMap cell contributes the value of the
                    // first entry its iterator returns, and only when that value is numeric.
                    if (viewletData.getRows().get(i).get(yIndex2) instanceof Number) {
                        rows.get(0)[VALUE_INDEX] = viewletData.getRows().get(i).get(yIndex2);
                    } else if (viewletData.getRows().get(i).get(yIndex2) instanceof HashMap) {
                        Map.Entry entry = ((HashMap<String, Object>) viewletData.getRows().get(i).get(yIndex2)).entrySet().iterator().next();
                        if (entry.getValue() instanceof Number) {
                            rows.get(0)[VALUE_INDEX] = entry.getValue();
                        }
                    }

                    // EXTRA keeps the row's position in the possibly sorted row list, which the
                    // details action passes to buildDrilldownQuery.
                    rows.get(0)[EXTRA_INDEX] = i;

                    StringBuilder extraInfo = new StringBuilder();

                    // EXTRA2 gets one line per column of the row in the form "label: value", e.g.
                    // "Region: North\nCount: 12", with the NUMBER_OF label replaced by the
                    // item-type text; the V2 drill-down shows this text as it is.
                    for (int a = 0; a < viewletData.getRows().get(i).size(); a++) {
                        String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(a), viewletData.getTypes().get(a));
                        String headerName = viewletData.getLabels().get(a).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(a);

                        if (extraInfo.toString().length() > 0) extraInfo.append("\n");
                        extraInfo.append(headerName).append(": ").append(value);
                    }

                    rows.get(0)[EXTRA2_INDEX] = extraInfo.toString();


                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType2)) {
                        // For time interval columns the cell is divided by 1000.0, replacing the
                        // value taken above; the cast needs the raw cell to be a Long.
                        rows.get(0)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(yIndex2)) / 1000.0;

                    }

                    dataModels.get(index).add(rows.get(0));
                    labels.add(rows.get(0)[KEY_INDEX] != null ? (String) rows.get(0)[KEY_INDEX] : " ");
                }


                // add data model for right y axis field if present
                if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
                    // Right points are read only when both the y.0 and y.1 header keys exist; a
                    // y.1 column missing from the data simply adds no right points.
                    String yAxisHeader3 = (String) viewletData.getSettings().get("settings.chart.axes.y.1.header");
                    yAxisHeader3 = formatPropertiesHeaderToLabel(yAxisHeader3);

                    int yIndex3 = getHeaderFieldIndex(yAxisHeader3);

                    if (yIndex3 >= 0 && viewletData.getRows().get(i).get(yIndex3) != null) {
                        if (viewletData.getRows().get(i).get(yIndex3) instanceof Number) {
                            y1[VALUE_INDEX] = viewletData.getRows().get(i).get(yIndex3);
                        } else if (viewletData.getRows().get(i).get(yIndex3) instanceof HashMap) {
                            Map.Entry entry = ((HashMap<String, Object>) viewletData.getRows().get(i).get(yIndex3)).entrySet().iterator().next();
                            if (entry.getValue() instanceof Number) {
                                y1[VALUE_INDEX] = entry.getValue();
                            }
                        }

                        y1[EXTRA_INDEX] = i;

                        StringBuilder extraInfo = new StringBuilder();

                        for (int a = 0; a < viewletData.getRows().get(i).size(); a++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(a), viewletData.getTypes().get(a));
                            String headerName = viewletData.getLabels().get(a).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(a);

                            if (extraInfo.toString().length() > 0) extraInfo.append("\n");
                            extraInfo.append(headerName).append(": ").append(value);
                        }

                        y1[EXTRA2_INDEX] = extraInfo.toString();
                        String metaData = viewletData.getTypes().get(yIndex3);

                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(metaData)) {
                            y1[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(yIndex3)) / 1000.0;
                        }

                        // The right point goes into the right model with the same series index as
                        // the left point of this row.
                        dataModels2.get(index).add(rows.get(1));
                        labels.add(y1[KEY_INDEX] != null ? (String) y1[KEY_INDEX] : " ");

                    }
                }
            } else {

                if (dataModels.isEmpty()) {
                    dataModels.add(new ChartDataModel());
                    dataModels2.add(new ChartDataModel());
                }


                // retrieve and handle first Y value
                if (viewletData.getRows().get(i).get(yIndex2) != null) {

                    if (viewletData.getRows().get(i).get(yIndex2) instanceof Number) {
                        rows.get(0)[VALUE_INDEX] = viewletData.getRows().get(i).get(yIndex2);
                    } else if (viewletData.getRows().get(i).get(yIndex2) instanceof HashMap) {
                        Map.Entry entry = ((HashMap<String, Object>) viewletData.getRows().get(i).get(yIndex2)).entrySet().iterator().next();
                        if (entry.getValue() instanceof Number) {
                            rows.get(0)[VALUE_INDEX] = entry.getValue();
                        }
                    }

                    rows.get(0)[EXTRA_INDEX] = i;
                    StringBuilder extraInfo = new StringBuilder();

                    for (int a = 0; a < viewletData.getRows().get(i).size(); a++) {
                        String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(a), viewletData.getTypes().get(a));
                        String headerName = viewletData.getLabels().get(a).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(a);

                        if (extraInfo.toString().length() > 0) extraInfo.append("\n");
                        extraInfo.append(headerName).append(": ").append(value);
                    }

                    rows.get(0)[EXTRA2_INDEX] = extraInfo.toString();

                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType2)) {
                        rows.get(0)[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(yIndex2)) / 1000.0;
                    }

                    // Without collation the key goes through addAndReturnLabel with labels, and
                    // the returned string becomes the point's key.
                    rows.get(0)[KEY_INDEX] = addAndReturnLabel(labels, rows.get(0)[KEY_INDEX] != null ? (String) rows.get(0)[KEY_INDEX] : " ");
                    dataModels.get(0).add(rows.get(0));
                }

                // add data model for right y axis field
                if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
                    String yAxisHeader3 = (String) viewletData.getSettings().get("settings.chart.axes.y.1.header");
                    yAxisHeader3 = formatPropertiesHeaderToLabel(yAxisHeader3);

                    int yIndex3 = getHeaderFieldIndex(yAxisHeader3);

                    if (yIndex3 >= 0 && viewletData.getRows().get(i).get(yIndex3) != null) {

                        if (viewletData.getRows().get(i).get(yIndex3) instanceof Number) {
                            y1[VALUE_INDEX] = viewletData.getRows().get(i).get(yIndex3);
                        } else if (viewletData.getRows().get(i).get(yIndex3) instanceof HashMap) {
                            Map.Entry entry = ((HashMap<String, Object>) viewletData.getRows().get(i).get(yIndex3)).entrySet().iterator().next();
                            if (entry.getValue() instanceof Number) {
                                y1[VALUE_INDEX] = entry.getValue();
                            }
                        }

                        y1[EXTRA_INDEX] = i;
                        String metaData = viewletData.getTypes().get(yIndex3);

                        StringBuilder extraInfo = new StringBuilder();

                        for (int a = 0; a < viewletData.getRows().get(i).size(); a++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(a), viewletData.getTypes().get(a));
                            String headerName = viewletData.getLabels().get(a).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(a);

                            if (extraInfo.toString().length() > 0) extraInfo.append("\n");
                            extraInfo.append(headerName).append(": ").append(value);
                        }

                        y1[EXTRA2_INDEX] = extraInfo.toString();

                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(metaData)) {
                            y1[VALUE_INDEX] = ((Long) viewletData.getRows().get(i).get(yIndex3)) / 1000.0;
                        }

                        y1[KEY_INDEX] = addAndReturnLabel(labels, y1[KEY_INDEX] != null ? (String) y1[KEY_INDEX] : " ");

                        dataModels2.get(0).add(y1);
                    }

                }

            }
        }


        // create x axis mapper with labels
        if (labels.isEmpty() || labels.contains("") || labels.contains(null)) {
            return createEmptyChart();
        }
        // Labels from both axes feed one label mapper: collated points append their key directly,
        // while the non-collated path registers them through addAndReturnLabel.
        LabelAxisMapper xMapper = new LabelAxisMapper(labels.toArray());

        // get y axis range
        MathAxisMapper yMapper = new MathAxisMapper(0, 1);

        // Same zero-anchored range as V1: both extremes start at 0, the maximum always gets 5%
        // padding and the minimum only when it is below zero.
        double maxY = 0;
        double minY = 0;

        // for primary y axis
        for (int i = 0; i < dataModels.size(); i++) {
            for (int j = dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                double val = ((Number) dataModels.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                maxY = Math.max(maxY, val);
                minY = Math.min(minY, val);
            }
        }

        if (maxY > minY) {
            yMapper.setRange(minY == 0 ? 0 : minY * 1.05, maxY * 1.05);
        }

        // Only the number format follows the y column type here; the values were already divided
        // by 1000 when the points were built.
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType2)) {
            yMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }


        // setup x axis
        Axis2DX xAxis = new Axis2DX(xMapper);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        // Axis titles come from the column labels, with the NUMBER_OF label replaced by the
        // item-type text, the same rule as in the drill-down text.
        String xHeaderName = viewletData.getLabels().get(yIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yIndex);

        xAxis.setTitle(xHeaderName);
        xAxis.setScrollable(true);

        xAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        xAxis.getTextStyle().setColor(Color.WHITE);


        // setup y axis
        Axis2DY yAxis = new Axis2DY(yMapper);
        yAxis.setScrollable(true);

        String yAxisName = viewletData.getLabels().get(yIndex2).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yIndex2);

        yAxis.setTitle(yAxisName);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        yAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        yAxis.getTextStyle().setColor(Color.WHITE);

        // setup grid
        Grid grid = new Grid(new PlaneMapper2D(), null, yMapper);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        // create bars
        if (dataModels.size() >= 1 && columnNames.size() >= dataModels.size() && collated) {
            // Series per collation value are built only when collated and there are at least as
            // many names as models; otherwise a lone model becomes one series named after the y
            // column.
            for (int i = 0; i < dataModels.size(); i++) {
                BarSeries col = new BarSeries(dataModels.get(i), xMapper, yMapper);
                col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);

                // With a right axis, each left series name also carries the left y label, so left
                // and right series of the same collation value get different names.
                if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
                    String name = viewletData.getLabels().get(yIndex2).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yIndex2);

                    col.setName(columnNames.get(i) + ",\n" + name);
                } else {
                    col.setName(columnNames.get(i));
                }


                Color color = ColorUtils.pickChartColor(i, col.getName(), true);
                col.getPaintStyle().getGradientStyle().setColors(color, color);
                cols.add(col);
            }
        } else if (dataModels.size() == 1) {
            BarSeries col = new BarSeries(dataModels.get(0), xMapper, yMapper);
            col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            // The lone series takes its color from index 0 and the y column label.
            Color color = ColorUtils.pickChartColor(0, viewletData.getLabels().get(yIndex2), true);

            col.getPaintStyle().getGradientStyle().setColors(color, color);
            col.setName(viewletData.getLabels().get(yIndex2).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yIndex2));
            cols.add(col);
        }

        // create chart plane
        Chart2D chartPlane = new Chart2D();
        chartPlane.setObjects(new ChartObject[]{grid});
        chartPlane.setXAxis(xAxis);
        chartPlane.setYAxis(yAxis);

        // add bars
        for (BarSeries bar : cols) {
            chartPlane.addObject(bar);
        }

        // add right y axis and bars
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
            // The right mapper is scaled from dataModels2 with the same zero-anchored rules as the
            // left one.
            MathAxisMapper yMapper2 = new MathAxisMapper(0, 1);
            double maxY2 = 0;
            double minY2 = 0;

            for (int i=0; i<dataModels2.size(); i++) {
                for (int j=dataModels2.get(i).getPointCount()-1; j>=0; j--) {
                    double val = ((Number) dataModels2.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                    maxY2 = Math.max(maxY2, val);
                    minY2 = Math.min(minY2, val);
                }
            }

            if (maxY2 > minY2) {
                yMapper2.setRange(minY2 == 0 ? 0 : minY2 * 1.05, maxY2 * 1.05);
            }


            // The right y header is looked up again for its type and labels; a missing column
            // gives the empty chart even though the left side was already built.
            int headerIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.1.header")));
            if (headerIndex2 < 0) {
                return createEmptyChart();
            }
            String headerType2 = viewletData.getTypes().get(headerIndex2);
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(headerType2)) {
                yMapper2.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }

            // setup bars for right axis

            if (dataModels2.size() >= 1 && columnNames.size() >= dataModels2.size() && collated) {
                for (int i = 0; i < dataModels2.size(); i++) {
                    BarSeries col = new BarSeries(dataModels2.get(i), xMapper, yMapper2);
                    col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    String name = viewletData.getLabels().get(headerIndex2).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(headerIndex2);

                    col.setName(columnNames.get(i) + ",\n" + name);

                    // Right series colors continue after the left series count, e.g. with 2 left
                    // series the first right series uses color index 2.
                    Color color = ColorUtils.pickChartColor(dataModels.size() + i, col.getName(), true);
                    col.getPaintStyle().getGradientStyle().setColors(color, color);
                    cols2.add(col);
                }
            } else if (dataModels2.size() == 1) {
                BarSeries col = new BarSeries(dataModels2.get(0), xMapper, yMapper2);
                col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                col.setName(viewletData.getLabels().get(headerIndex2).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(headerIndex2));
                // A lone right series takes its color from index 0 and its own label.
                Color color = ColorUtils.pickChartColor(0, viewletData.getLabels().get(headerIndex2), true);
                col.getPaintStyle().getGradientStyle().setColors(color, color);
                cols2.add(col);
            }

            // setup right y axis
            Axis2DY yAxis2 = new Axis2DY(yMapper2);
            yAxis2.setScrollable(true);

            // The right axis title is the raw column label, without the NUMBER_OF replacement used
            // for the series names above.
            yAxis2.setTitle(viewletData.getLabels().get(headerIndex2));
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            } else {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }

            yAxis2.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            yAxis2.getTextStyle().setColor(Color.WHITE);

            // add right bars
            for (BarSeries bar2 : cols2) {
                chartPlane.addObject(bar2);
            }

            // add right y axis
            chartPlane.addYAxis(yAxis2, Alignment.RIGHT);
        }

        //setup drill-down
        final DrillDown drillDown = new DrillDown();
        // Same series lookup as in V1, but the message is the row text from EXTRA2 instead of a
        // key and value pair.
        drillDown.addActionListener(e -> {
            if (drillDown.getLastSelectedEntity() != null) {
                ChartEntity entity = drillDown.getLastSelectedEntity();
                // check entity source
                ChartEntity parent = entity.getParentEntity();
                List<BarSeries> series = new ArrayList<>();
                int index = -1;

                for (int i = 0; i < cols.size(); i++) {
                    if (cols.get(i).equals(parent)) {
                        series = cols;
                        index = i;
                        break;
                    }
                }

                if (index < 0) {
                    for (int i = 0; i < cols2.size(); i++) {
                        if (cols2.get(i).equals(parent)) {
                            series = cols2;
                            index = i;
                            break;
                        }
                    }
                }

                if (entity instanceof IndexedChartElementEntity && index > -1) {
                    String message = (String) ((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) entity).getIndex());
                    Object dataIndex = ((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) entity).getIndex());
                    ViewGroup rootView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                    snackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(message);
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        String str = viewletData.buildDrilldownQuery(((Number) dataIndex).intValue());
                        snackbar = CustomSnackbar.makeSmall(rootView, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setText(str);
                        snackbar.show();
                    });
                    snackbar.show();
                }
            }
        });
        // to enable the listener
        chartPlane.addPlugin(drillDown);
        int touchDistance = screenWidth / 23;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            touchDistance = screenWidth / 40;
        }
        // add zoom functionality
        addRangeAdjusters(chartPlane, xAxis, yAxis, touchDistance);
        addTouchZoomer(chartPlane);

        // create the box that contains the graph
        LabeledChart labeledChart = new LabeledChart(chartPlane);
        // check if legend should be visible
        if (viewletData.getSettings().containsKey("settings.legend.on") && Objects.equals(viewletData.getSettings().get("settings.legend.on"), true)) {
            Legend legend = new Legend(chartPlane);
            legend.getTextStyle().setColor(Color.WHITE);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                Enumeration<LegendEntry> legendEntries = legend.getEntries();

                int legendCount = 0;
                while (legendEntries.hasMoreElements()) {
                    legendEntries.nextElement();
                    legendCount++;
                }

                if (legendCount > 3)
                    labeledChart.setRightView(legend);
                else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                labeledChart.setRightView(legend);
            }

            legend.setWordWrappingEnabled(true);
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    /* Uses member fields shared with createDataModels() and createDrillDown() */
    @SuppressWarnings("unchecked")
    private AndroidChart createChartV3() {
        // Builds the chart from the indexed settings keys, keeping its state in the instance
        // fields so that createDataModels and createDrillDown can share it.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int orientation = context.getResources().getConfiguration().orientation;

        // All shared state is reset here, so building again on the same instance starts from empty
        // lists instead of adding to the previous chart's series, labels and column types.
        dataModels = new ArrayList<>();
        dataModels2 = new ArrayList<>();
        cols = new ArrayList<>();
        cols2 = new ArrayList<>();
        labels = new ArrayList<>();	// x axis values/labels
        isCollated = false;
        collatedByFields = new ArrayList<>();
        colLabels = new ArrayList<>();
        yColumnType = "";
        y2ColumnType = "";

        // x axis field
        String xAxisHeader = formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.x.0.headers.0"));
        // xHeaderIndex must be set before the sort and before createDataModels, since both read
        // it.
        xHeaderIndex = getHeaderFieldIndex(xAxisHeader);
        if (xHeaderIndex < 0) {
            return createEmptyChart();
        }
        xColumnType = viewletData.getTypes().get(xHeaderIndex);


        // if the x axis field contains timestamps, sort rows in ascending order
        if (DataType.TIMESTAMP_EXT.getLabel().equals(xColumnType) || DataType.RANGE_TIMESTAMP.getLabel().equals(xColumnType)) {
            // Sorts viewletData's own row list in place. Every later pass sees the sorted order,
            // and so does the row index kept in EXTRA for drill-down. Order of the comparisons:
            // rows too short to hold the x column come first, then rows whose x value is null, then
            // values without a time, then Long values and TimeRange values by their time (a
            // TimeRange by its begin). Values without a time compare as equal, and Collections.sort
            // is stable, so those rows keep their relative order.
            Collections.sort(viewletData.getRows(), (o1, o2) -> {
                if (o1.size() <= xHeaderIndex) return o2.size() <= xHeaderIndex ? 0 : -1;
                else if (o2.size() <= xHeaderIndex) return 1;

                Object yField1 = o1.get(xHeaderIndex);
                Object yField2 = o2.get(xHeaderIndex);

                if (yField1 == null && yField2 != null) {
                    return -1;
                } else if (yField1 != null && yField2 == null) {
                    return 1;
                } else if (yField1 instanceof Long && yField2 instanceof Long) {
                    return Long.compare((Long) yField1, (Long) yField2);
                } else if (yField1 instanceof TimeRange && ((TimeRange) yField1).getBegin() != null && yField2 instanceof TimeRange && ((TimeRange) yField2).getBegin() != null) {
                    return Long.compare(((TimeRange) yField1).getBegin(), ((TimeRange) yField2).getBegin());
                } else {
                    return compareByTime(yField1, yField2);
                }
            });
        }

        // Group-by fields in the parsed statement make createDataModels add an x label only when
        // the row position is new.
        if (viewletData.getStatement().getFullParsedStatement().getGroupByFields() != null && viewletData.getStatement().getFullParsedStatement().getGroupByFields().size() > 0) {
            isGrouped = true;
        } else {
            isGrouped = false;
        }

        // get y headers for primary (left) axis
        yHeaders = new ArrayList<>();
        // Reads y.0.headers.0, .1, ... in order and stops at the first key that is missing or not
        // a string, e.g. keys .0, .1 and .3 give two headers.
        int y = 0;
        while (y >= 0) {
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers." +y) && (viewletData.getSettings().get("settings.chart.axes.y.0.headers." +y) instanceof String)) {
                String header = (String) viewletData.getSettings().get("settings.chart.axes.y.0.headers." + y);
                yHeaders.add(header);
                y++;
            } else {
                y = -1;
            }
        }

        // get y headers for secondary (right) axis
        y2Headers = new ArrayList<>();
        int j = 0;
        while (j >= 0) {
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers." +j) && (viewletData.getSettings().get("settings.chart.axes.y.1.headers." +j) instanceof String)) {
                String header = (String) viewletData.getSettings().get("settings.chart.axes.y.1.headers." + j);
                y2Headers.add(header);
                j++;
            } else {
                j = -1;
            }
        }


        // Collation is on only when its first header is a string; later headers are read while
        // their keys exist, e.g. headers.0 to headers.2 give three fields.
        if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers.0") && (viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers.0") instanceof String)) {
            isCollated = true;
            int z = 0;
            boolean loop = true;

            while (loop) {
                if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers." +z)) {
                    String header = (String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers." + z);
                    collatedByFields.add(header);
                    z++;
                } else {
                    loop = false;
                }
            }
        }

        // create dataModels from headers for primary y axis
        if (!createDataModels(true)) {
            // A false result means a y or collation column is missing; the primary pass must run
            // first because the secondary pass reuses its labels and offsets its series names by
            // the primary model count.
            return createEmptyChart();
        }

        // create dataModels from headers for secondary y axis
        if (!createDataModels(false)) {
            return createEmptyChart();
        }


        // create x axis mapper with labels
        if (labels.isEmpty() || labels.contains("") || labels.contains(null)) {
            return createEmptyChart();
        }
        // Only the primary pass adds labels, and the secondary points reuse them, so the x axis
        // has one position per label the primary pass produced.
        LabelAxisMapper xMapper = new LabelAxisMapper(labels.toArray());

        // get y axis range
        AnalogAxisMapper yMapper;
        // A "Logarithmic" axisType setting gives a log mapper with decimal numbers and sub-scale
        // marks; any other value keeps a linear mapper starting at 0 to 1.
        boolean isLog = false;

        // use a logarithmic axis
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.axisType") && viewletData.getSettings().get("settings.chart.axes.y.0.axisType") != null && Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.axisType"), "Logarithmic")) {
            LogAxisMapper mapper = new LogAxisMapper();
            yMapper = mapper;
            mapper.setNumberFormat(AxisNumberFormat.DECIMAL);
            mapper.setDrawSubScale(true);
            isLog = true;
        } else {
            yMapper = new MathAxisMapper(0, 1);
        }

        double maxY = 0;
        double minY = 0;

        if (isLog) {
            // A log axis starts its minimum just above 1 instead of 0.
            minY = 1.00001;
        }

        // A minimum setting other than null or "auto" replaces the data minimum; a string goes
        // through parseAxisLimit and a number is used as it is.
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.minimum") && viewletData.getSettings().get("settings.chart.axes.y.0.minimum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.minimum"), "auto")) {
            if (viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof String) {
                // A configured limit given as a string may be fractional, for example "12.5". A
                // string that is not a number keeps the starting value. Numeric settings may be
                // fractional too.
                minY = parseAxisLimit((String) viewletData.getSettings().get("settings.chart.axes.y.0.minimum"), minY);
            } else if (viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof Number) {
                minY = ((Number) viewletData.getSettings().get("settings.chart.axes.y.0.minimum")).doubleValue();
            }

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)) {
                // Time interval points are plotted as raw values, so a configured limit is
                // multiplied by 1,000,000, e.g. "2.5" becomes 2,500,000.
                minY = minY * 1000000;
            }
        } else {
            // The automatic minimum is the smallest plotted value but never above the starting 0
            // (or 1.00001 on a log axis); a negative minimum on a linear axis gets 5% extra, e.g.
            // -20 becomes -21.
            for (int i=0; i<dataModels.size(); i++) {
                for (int k=dataModels.get(i).getPointCount()-1; k >= 0; k--) {
                    double val = ((Number) dataModels.get(i).getValueAt(DataColumnType.VALUE, k)).doubleValue();

                    minY = Math.min(minY, val);
                }
            }

            if (minY < 0 && !isLog) { // minY is less than 0 and not log
                minY = minY * 1.05;
            }
        }

        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.maximum") && viewletData.getSettings().get("settings.chart.axes.y.0.maximum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.maximum"), "auto")) {
            if (viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof String) {
                maxY = parseAxisLimit((String) viewletData.getSettings().get("settings.chart.axes.y.0.maximum"), maxY);
            } else if (viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof Number) {
                maxY = ((Number) viewletData.getSettings().get("settings.chart.axes.y.0.maximum")).doubleValue();
            }

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)) {
                maxY = maxY * 1000000;
            }
        } else {
            for (int i=0; i<dataModels.size(); i++) {
                for (int k=dataModels.get(i).getPointCount()-1; k >= 0; k--) {
                    double val = ((Number) dataModels.get(i).getValueAt(DataColumnType.VALUE, k)).doubleValue();

                    maxY = Math.max(maxY, val);
                }
            }

            // The automatic maximum is the largest value, at least 0, plus 5%, e.g. 200 gives 210;
            // a configured maximum gets no padding.
            maxY = maxY * 1.05;
        }

        // Nothing is set unless the maximum exceeds the minimum, so a linear mapper then keeps its
        // initial 0 to 1.
        if (maxY > minY) {
            if (yMapper instanceof MathAxisMapper) {
                ((MathAxisMapper) yMapper).setRange(minY, maxY);
            } else if (yMapper instanceof LogAxisMapper) {
                // A log range must stay above 1: a minimum below 1 is raised to 1.00001, and a
                // maximum left below it is raised just above it, e.g. 0.5 to 0.8 becomes 1.00001
                // to 1.00002.
                if (minY < 1) {
                    minY = 1.00001;
                }

                if (maxY < minY) {
                    maxY = 0.00001 + minY;
                }

                ((LogAxisMapper) yMapper).setRange(minY, maxY);
                ((LogAxisMapper) yMapper).setVisibleRange(minY, maxY);
            }
        }

        // setup custom y axis formats
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)) {
            // Time interval axes format their raw values with TimeIntervalFormat, through the
            // setter each mapper type offers.
            if (yMapper instanceof MathAxisMapper) {
                ((MathAxisMapper) yMapper).setNumberFormat(new TimeIntervalFormat());
            } else if (yMapper instanceof LogAxisMapper) {
                ((LogAxisMapper) yMapper).setCustomNumberFormat(new TimeIntervalFormat());
            }
        }


        // setup x axis
        Axis2DX xAxis = new Axis2DX(xMapper);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        String nameX = viewletData.getLabels().get(xHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(xHeaderIndex);

        xAxis.setTitle(nameX);
        xAxis.setScrollable(true);

        xAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        xAxis.getTextStyle().setColor(Color.WHITE);


        // setup y axis
        Axis2DY yAxis = new Axis2DY(yMapper);
        yAxis.setScrollable(true);

        // The first primary header is looked up again only to name the axis; a column missing from
        // the data gives the empty chart.
        int headerIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.0.headers.0")));
        if (headerIndex < 0) {
            return createEmptyChart();
        }

        // format the first header name
        String yHeaderName = viewletData.getLabels().get(headerIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : trimDataTypePrefix(yHeaders.get(0));
        if (!viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.1")) {	// only set label if we have just one data series
            yAxis.setTitle(yHeaderName);
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        yAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        yAxis.getTextStyle().setColor(Color.WHITE);

        // create bars
        if (dataModels.size() >= 1 && colLabels.size() >= dataModels.size() && isCollated) {
            // Collated series are named from the first part of colLabels, passed through wrapLabel
            // with 30, and colored by their position.
            for (int i = 0; i < dataModels.size(); i++) {
                BarSeries col = new BarSeries(dataModels.get(i), xMapper, yMapper);
                col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                col.setName(wrapLabel(colLabels.get(i), 30));

                Color color = ColorUtils.pickChartColor(i, col.getName(), true);
                col.getPaintStyle().getGradientStyle().setColors(color, color);
                cols.add(col);
            }
        } else { // no collation
            for (int i=0; i<dataModels.size(); i++) {
                // Without collation each primary y header has its own model in the same order, so
                // header i names and colors series i; if there are fewer headers than models, the
                // loop stops before building any series.
                if (yHeaders.size() < dataModels.size()) {
                    break;
                }

                int index = getHeaderFieldIndex(formatPropertiesHeaderToLabel(yHeaders.get(i)));
                if (index < 0) {
                    return createEmptyChart();
                }


                BarSeries col = new BarSeries(dataModels.get(i), xMapper, yMapper);
                col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                String name;

                // A NUMBER_OF column is named by the item-type text; other series use the header
                // string after trimDataTypePrefix.
                if (viewletData.getLabels().get(index).equals(FieldType.NUMBER_OF.getLabel())) {
                    name = FieldType.formatNumberOfStr(viewletData.getItemType());
                } else {
                    name = trimDataTypePrefix(yHeaders.get(i));
                }
                col.setName(name);
                Color color = ColorUtils.pickChartColor(i, name, true);
                col.getPaintStyle().getGradientStyle().setColors(color, color);
                cols.add(col);

            }
        }

        // setup grid
        Grid grid = new Grid(new PlaneMapper2D(), null, yMapper);
        // Unlike V1 and V2, the grid is made after the bars here, but it is still set as the
        // plane's first object.
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        // create chart plane
        Chart2D chartPlane = new Chart2D();
        chartPlane.setObjects(new ChartObject[]{grid});
        chartPlane.setXAxis(xAxis);
        chartPlane.setYAxis(yAxis);

        // add bars
        for (BarSeries bar : cols) {
            chartPlane.addObject(bar);
        }

        // isLog2 stays false when there is no right axis, so then only the left axis decides about
        // the zoom tools.
        boolean isLog2 = false;

        // add right y axis and bars
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers.0")) {	// only make secondary data series visible if it is set
            AnalogAxisMapper yMapper2;

            // use a logarithmic axis
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.axisType") && viewletData.getSettings().get("settings.chart.axes.y.1.axisType") != null && Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.1.axisType"), "Logarithmic")) {
                LogAxisMapper mapper = new LogAxisMapper();
                yMapper2 = mapper;
                mapper.setNumberFormat(AxisNumberFormat.DECIMAL);
                mapper.setDrawSubScale(true);
                isLog2 = true;
            } else {
                yMapper2 = new MathAxisMapper(0, 1);
            }

            double maxY2 = 0;
            double minY2 = 0;

            // The first secondary header must exist in the data; its label titles the right axis
            // below, while the number format follows y2ColumnType set by createDataModels.
            int indexY2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.1.headers.0")));
            if (indexY2 < 0) {
                return createEmptyChart();
            }

            String metaDataY2 = y2ColumnType;

            // get number format for right y axis (currently only for time interval)
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(metaDataY2)) {
                if (yMapper2 instanceof MathAxisMapper) {
                    ((MathAxisMapper) yMapper2).setNumberFormat(new TimeIntervalFormat());
                } else if (yMapper2 instanceof LogAxisMapper) {
                    ((LogAxisMapper) yMapper2).setCustomNumberFormat(new TimeIntervalFormat());
                }
            }

            // The right range follows the left rules: a log start just above 1, configured limits
            // parsed and scaled for time intervals, automatic limits padded by 5%, and the log
            // clamp above 1.
            if (isLog2) {
                minY2 = 1.00001;
            }

            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.minimum") && viewletData.getSettings().get("settings.chart.axes.y.1.minimum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.1.minimum"), "auto")) {
                if (viewletData.getSettings().get("settings.chart.axes.y.1.minimum") instanceof String) {
                    minY2 = parseAxisLimit((String) viewletData.getSettings().get("settings.chart.axes.y.1.minimum"), minY2);
                } else if (viewletData.getSettings().get("settings.chart.axes.y.1.minimum") instanceof Number) {
                    minY2 = ((Number) viewletData.getSettings().get("settings.chart.axes.y.1.minimum")).doubleValue();
                }

                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(metaDataY2)) {
                    minY2 = minY2 * 1000000;
                }
            } else {
                for (int i=0; i<dataModels2.size(); i++) {
                    for (int k=dataModels2.get(i).getPointCount()-1; k >= 0; k--) {
                        double val = ((Number) dataModels2.get(i).getValueAt(DataColumnType.VALUE, k)).doubleValue();

                        minY2 = Math.min(minY2, val);
                    }
                }

                if (minY2 < 0 && !isLog2) {
                    minY2 = minY2 * 1.05;
                }
            }

            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.maximum") && viewletData.getSettings().get("settings.chart.axes.y.1.maximum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.1.maximum"), "auto")) {

                if (viewletData.getSettings().get("settings.chart.axes.y.1.maximum") instanceof String) {
                    maxY2 = parseAxisLimit((String) viewletData.getSettings().get("settings.chart.axes.y.1.maximum"), maxY2);
                } else if (viewletData.getSettings().get("settings.chart.axes.y.1.maximum") instanceof Number) {
                    maxY2 = ((Number) viewletData.getSettings().get("settings.chart.axes.y.1.maximum")).doubleValue();
                }

                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(metaDataY2)) {
                    maxY2 = maxY2 * 1000000;
                }
            } else {
                for (int i=0; i<dataModels2.size(); i++) {
                    for (int k=dataModels2.get(i).getPointCount()-1; k >= 0; k--) {
                        double val = ((Number) dataModels2.get(i).getValueAt(DataColumnType.VALUE, k)).doubleValue();

                        maxY2 = Math.max(maxY2, val);
                    }
                }

                maxY2 = maxY2 * 1.05;
            }

            if (maxY2 > minY2) {
                if (yMapper2 instanceof MathAxisMapper) {
                    ((MathAxisMapper) yMapper2).setRange(minY2, maxY2);
                } else if (yMapper2 instanceof LogAxisMapper) {
                    if (minY2 < 1) {
                        minY2 = 1.00001;
                    }

                    if (maxY2 < minY2) {
                        maxY2 = 0.00001 + minY2;
                    }

                    ((LogAxisMapper) yMapper2).setRange(minY2, maxY2);
                    ((LogAxisMapper) yMapper2).setVisibleRange(minY2, maxY2);
                }
            }

            // setup bars for right axis
            if (dataModels2.size() >= 1 && colLabels.size() >= dataModels2.size() && isCollated) {
                // Secondary collated names come after the primary ones in colLabels, e.g. with 2
                // primary models series i uses entry i + 2; their colors continue at the same
                // offset.
                for (int i = 0; i < dataModels2.size(); i++) {
                    BarSeries col = new BarSeries(dataModels2.get(i), xMapper, yMapper2);
                    col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);

                    col.setName(wrapLabel(colLabels.get(i+dataModels.size()), 30));

                    Color color = ColorUtils.pickChartColor(i+dataModels.size(), col.getName(), true);
                    col.getPaintStyle().getGradientStyle().setColors(color, color);
                    cols2.add(col);
                }
            } else { // no collation
                for (int i=0; i<dataModels2.size(); i++) {
                    if (y2Headers.size() < dataModels2.size()) {
                        break;
                    }

                    int index = getHeaderFieldIndex(formatPropertiesHeaderToLabel(y2Headers.get(i)));
                    if (index < 0) {
                        return createEmptyChart();
                    }

                    BarSeries col = new BarSeries(dataModels2.get(i), xMapper, yMapper2);
                    col.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);

                    String name;
                    if (viewletData.getLabels().get(index).equals(FieldType.NUMBER_OF.getLabel())) {
                        name = FieldType.formatNumberOfStr(viewletData.getItemType());
                    } else {
                        name = trimDataTypePrefix(y2Headers.get(i));
                    }

                    col.setName(name);
                    // Non-collated right series are colored from their own index 0, 1, ... with
                    // two different gradient ends, not offset by the left series count.
                    Color color1 = ColorUtils.pickChartColor(i, name, true);
                    Color color2 = ColorUtils.pickChartColor(i, name, false);

                    col.getPaintStyle().getGradientStyle().setColors(color1, color2);
                    cols2.add(col);
                }

            }

            // setup right y axis
            Axis2DY yAxis2 = new Axis2DY(yMapper2);
            yAxis2.setScrollable(true);
            String yAxisName2 = viewletData.getLabels().get(indexY2).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(indexY2);

            // As on the left, the right axis gets a title only when there is a single secondary
            // header.
            if (!viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers.1")) {
                yAxis2.setTitle(yAxisName2);
            }
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            } else {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }

            yAxis2.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            yAxis2.getTextStyle().setColor(Color.WHITE);

            // add right bars
            for (BarSeries bar2 : cols2) {
                chartPlane.addObject(bar2);
            }

            // add right y axis
            chartPlane.addYAxis(yAxis2, Alignment.RIGHT);
        }

        //setup drill-down
        chartPlane.addPlugin(createDrillDown());

        // range adjusters and zooming are only added when no axis is logarithmic
        if (!isLog && !isLog2) {
            // Same touch distance as V1: screen width / 23, or / 40 in landscape.
            int touchDistance = screenWidth / 23;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                touchDistance = screenWidth / 40;
            }
            // add zoom functionality
            addRangeAdjusters(chartPlane, xAxis, yAxis, touchDistance);
            addTouchZoomer(chartPlane);
        }



        // create the box that contains the graph
        LabeledChart labeledChart = new LabeledChart(chartPlane);
        // check if legend should be visible
        if (viewletData.getSettings().containsKey("settings.legend.on") && Objects.equals(viewletData.getSettings().get("settings.legend.on"), true)) {
            // Legend placement follows the same portrait and landscape rules as V1 and V2.
            Legend legend = new Legend(chartPlane);
            legend.getTextStyle().setColor(Color.WHITE);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                Enumeration<LegendEntry> legendEntries = legend.getEntries();

                int legendCount = 0;
                while (legendEntries.hasMoreElements()) {
                    legendEntries.nextElement();
                    legendCount++;
                }

                if (legendCount > 3)
                    labeledChart.setRightView(legend);
                else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                labeledChart.setRightView(legend);
            }

            legend.setWordWrappingEnabled(true);
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }


    /**
     * Turns every row into one point per y header of one axis; the primary pass writes the x
     * labels and the secondary pass reuses them by row position. Returns false when a y or
     * collation header is missing, which createChartV3 turns into the empty chart.
     */
    @SuppressWarnings("unchecked")
    private boolean createDataModels(boolean isPrimaryAxis) {
        List<ChartDataModel> usedDataModels;
        List<String> usedHeaders;

        if (isPrimaryAxis) {
            usedDataModels = dataModels;
            usedHeaders = yHeaders;
        } else {
            usedDataModels = dataModels2;
            usedHeaders = y2Headers;
        }

        // The header lists are null only before createChartV3 has filled them.
        if (usedHeaders == null) return false;

        // loop over the y headers of this axis
        for (String header : usedHeaders) {
            String yAxisHeader = formatPropertiesHeaderToLabel(header);
            int yIndex = getHeaderFieldIndex(yAxisHeader);
            if (yIndex < 0) {
                return false;
            }

            // the first header of an axis defines its column type
            if (isPrimaryAxis) {
                // Only the first header sets the axis type; a later header of another type is
                // still plotted, but limits and format follow the first one's type.
                if (yColumnType == null || yColumnType.isEmpty()) {
                    yColumnType = viewletData.getTypes().get(yIndex);
                }
            } else {
                if (y2ColumnType == null || y2ColumnType.isEmpty()) {
                    y2ColumnType = viewletData.getTypes().get(yIndex);
                }
            }

            // loop over data model rows
            for (int i = 0; i < viewletData.getRows().size(); i++) {
                // A fresh array per header and row, so one row yields a separate point for each y
                // header.
                Object[] row = new Object[5];

                // retrieve x axis value(s)
                Object xVal1 = viewletData.getRows().get(i).get(xHeaderIndex);
                String seriesName = "";
                String key1 = "";
                // The fresh array's key slot is null, so parseLabel gets null as the label built
                // so far; a null x cell keeps the empty key, which then becomes a single space.
                if (xVal1 != null) {	// only parse x values if not null
                    key1 = (String) row[KEY_INDEX];
                    key1 = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xColumnType, key1);
                }

                if (key1.isEmpty()) key1 = " ";

                if (isPrimaryAxis) {
                    // grouped statement: one label per row
                    if (isGrouped) {
                        // Grouped data: labels grows only when the row position is new, so the
                        // first header's pass adds one label per row and later headers add none.
                        row[KEY_INDEX] = wrapLabel(key1, 10);

                        if (labels.size() <= i) {
                            labels.add(row[KEY_INDEX] != null ? (String) row[KEY_INDEX] : " ");
                        }
                    } else {
                        // Ungrouped data: the first header registers each row's label through
                        // addAndReturnLabel, and later headers take labels.get(i), the entry at
                        // the row's position.
                        if (yHeaders.indexOf(header) == 0) {
                            row[KEY_INDEX] = addAndReturnLabel(labels, wrapLabel(key1, 10));
                        } else {
                            row[KEY_INDEX] = labels.get(i);
                        }
                    }
                } else {
                    // Secondary points take the primary label at the same row position, or a
                    // single space when the primary pass produced fewer labels.
                    row[KEY_INDEX] = i < labels.size() ? labels.get(i) : " ";
                }

                // retrieve y axis value
                Object yVal1 = viewletData.getRows().get(i).get(yIndex);

                if (isCollated) {
                    // Collation switched on without any collation field makes the whole build
                    // fail.
                    if (collatedByFields == null || collatedByFields.isEmpty()) {
                        return false;
                    }
                    int index = -1;

                    // the values of all collation fields are joined into one series name
                    for (int j = 0; j < collatedByFields.size(); j++) {
                        String yFieldStr = collatedByFields.get(j);

                        yFieldStr = formatPropertiesHeaderToLabel(yFieldStr);
                        int yIndex2 = getHeaderFieldIndex(yFieldStr);

                        if (yIndex2 < 0) {
                            return false;
                        }

                        String type = viewletData.getTypes().get(yIndex2);
                        // Each collation value is parsed onto the name built so far and passed
                        // through separateLabel, so the final name combines the values of all
                        // collation fields in order.
                        seriesName = separateLabel(parseLabel(viewletData.getRows().get(i).get(yIndex2), type, seriesName));

                        if (j == collatedByFields.size() - 1) {
                            // with several y headers or on the secondary axis, the y header name is appended
                            if (usedHeaders.size() > 1 || !isPrimaryAxis)
                                seriesName += "; " + (yAxisHeader.equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : yAxisHeader);

                            // colLabels holds primary names first, so the secondary pass subtracts
                            // the primary model count: if addLabel places a new secondary name at
                            // position 2 after 2 primary names, it becomes index 0 of dataModels2.
                            index = addLabel(colLabels, seriesName) - (isPrimaryAxis ? 0 : dataModels.size());
                        }
                    }

                    // An index equal to the model count marks a name not seen before, so a model
                    // is appended for it.
                    if (index == usedDataModels.size()) {    // first time
                        usedDataModels.add(new ChartDataModel());
                    }

                    // A null y cell adds no point for this row, but on the primary axis its x
                    // label was already registered above.
                    if (yVal1 != null) {
                        if (yVal1 instanceof Number) {
                            row[VALUE_INDEX] = yVal1;
                        } else if (yVal1 instanceof HashMap) {    // value wrapped in a map: use its first entry
                            Map.Entry entry = ((HashMap<String, Object>) yVal1).entrySet().iterator().next();
                            if (entry.getValue() instanceof Number) {
                                row[VALUE_INDEX] = entry.getValue();
                            }
                        }

                        // EXTRA2 lists every column of the row as "name: value" lines; a column
                        // that is a y header of this axis shows the trimmed header instead of its
                        // label, and a NUMBER_OF column shows the item-type text.
                        StringBuilder extraInfo = new StringBuilder();

                        for (int a = 0; a < viewletData.getRows().get(i).size(); a++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(a), viewletData.getTypes().get(a));
                            String headerName = viewletData.getLabels().get(a);

                            for (String yHeader : usedHeaders) {
                                int yIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel(yHeader));
                                if (yIndex2 >= 0 && yIndex2 == a) {
                                    headerName = trimDataTypePrefix(yHeader);
                                }
                            }

                            if (viewletData.getLabels().get(a).equals(FieldType.NUMBER_OF.getLabel())) {	// formatting
                                headerName = FieldType.formatNumberOfStr(viewletData.getItemType());
                            }

                            if (extraInfo.toString().length() > 0) extraInfo.append("\n");
                            extraInfo.append(headerName).append(": ").append(value);
                        }

                        row[EXTRA_INDEX] = i;
                        row[EXTRA2_INDEX] = extraInfo.toString();
                        // Only points with a numeric value are kept, so the range scans in
                        // createChartV3 can cast every VALUE to Number.
                        if (row[VALUE_INDEX] != null) {
                            usedDataModels.get(index).add(row);
                        }
                    }
                }
                else {
                    // one data model per y header
                    if (usedDataModels.size() <= usedHeaders.indexOf(header)) {
                        // usedHeaders.indexOf picks this header's model, so a header listed twice
                        // adds its points again to the model of its first occurrence.
                        usedDataModels.add(new ChartDataModel());
                    }

                    if (yVal1 != null) {
                        if (yVal1 instanceof Number) {
                            row[VALUE_INDEX] = yVal1;
                        } else if (yVal1 instanceof HashMap) {    // value wrapped in a map: use its first entry
                            Map.Entry entry = ((HashMap<String, Object>) yVal1).entrySet().iterator().next();
                            if (entry.getValue() instanceof Number) {
                                row[VALUE_INDEX] = entry.getValue();
                            }
                        }

                        StringBuilder extraInfo = new StringBuilder();

                        for (int a = 0; a < viewletData.getRows().get(i).size(); a++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(a), viewletData.getTypes().get(a));
                            String headerName = viewletData.getLabels().get(a);

                            for (String yHeader : usedHeaders) {
                                int yIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel(yHeader));
                                if (yIndex2 >= 0 && yIndex2 == a) {
                                    headerName = trimDataTypePrefix(yHeader);
                                }
                            }

                            if (viewletData.getLabels().get(a).equals(FieldType.NUMBER_OF.getLabel())) {	// formatting
                                headerName = FieldType.formatNumberOfStr(viewletData.getItemType());
                            }

                            if (extraInfo.toString().length() > 0) extraInfo.append("\n");
                            extraInfo.append(headerName).append(": ").append(value);
                        }

                        row[EXTRA_INDEX] = i;
                        row[EXTRA2_INDEX] = extraInfo.toString();
                        if (row[VALUE_INDEX] != null) {
                            usedDataModels.get(usedHeaders.indexOf(header)).add(row);
                        }
                    }
                }
            }
        }

        // Every header and row has been processed; an axis without headers returns true with no
        // models.
        return true;
    }

    /**
     * Reads a configured axis limit from text, ignoring surrounding whitespace, e.g. " 12.5 "
     * gives 12.5; text that is not a number returns the fallback. The value must not be null; the
     * callers check that first.
     */
    private static double parseAxisLimit(String value, double fallback) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }


    /**
     * Builds the V3 tap handler. The lambda reads the cols and cols2 fields when a bar is tapped,
     * not when it is built, so it matches against the series of the latest createChartV3 run on
     * this instance.
     */
    @Override
    protected DrillDown createDrillDown() {
        //setup drill-down
        final DrillDown drillDown = new DrillDown();
        drillDown.addActionListener(e -> {
            ChartEntity entity = drillDown.getLastSelectedEntity();
            if (entity == null) {
                return;
            }
            // check entity source
            ChartEntity parent = entity.getParentEntity();
            List<BarSeries> series = new ArrayList<>();
            int index = -1;

            for (int i = 0; i < cols.size(); i++) {
                if (cols.get(i).equals(parent)) {
                    series = cols;
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                for (int i = 0; i < cols2.size(); i++) {
                    if (cols2.get(i).equals(parent)) {
                        series = cols2;
                        index = i;
                        break;
                    }
                }
            }

            // The message is the row text built by createDataModels; the tapped element's index
            // selects the point within the series' model.
            if (entity instanceof IndexedChartElementEntity && index > -1) {
                String message = (String) ((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) entity).getIndex());
                Object dataIndex = ((ChartDataModel) series.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) entity).getIndex());
                ViewGroup rootView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

                snackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                snackbar.setText(message);

                // The details action is offered only when canBuildDrilldownQuery allows it;
                // otherwise the snackbar shows the text alone.
                if (canBuildDrilldownQuery()) {
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        String str = viewletData.buildDrilldownQuery(((Number) dataIndex).intValue());
                        snackbar = CustomSnackbar.makeSmall(rootView, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setText(str);
                        snackbar.show();
                    });
                }
                snackbar.show();
            }
        });

        return drillDown;
    }

    @Override
    public boolean isSufficientData(String version) {
        // Uses the same version tests as createChart, so each builder is checked against the
        // settings format it reads.
        if (!VersionUtils.isNewerVersion("1.3", version)) {
            return isSufficientDataV3();
        } else if (!VersionUtils.isNewerVersion("1.2", version)) {
            return isSufficientDataV2();
        }
        return isSufficientDataV1();
    }

    private boolean isSufficientDataV1() {
        // V1 needs at least one row, two headers, typed chart settings with axes, and an id, name
        // and viewlet type; the chain stops at the first null.
        return viewletData != null && viewletData.getRows() != null && viewletData.getRows().size() > 0 && viewletData.getHeaders() != null && viewletData.getHeaders().size() >= 2 && viewletData.getChartSettings() != null && viewletData.getChartSettings().getAxes() != null && viewletData.getId() != null && viewletData.getName() != null && viewletData.getViewletType() != null;
    }

    private boolean isSufficientDataV2() {
        boolean hasAxes = true;

        // hasAxes ends false only when viewletData, its settings and both the x and y header keys
        // exist; the result needs it false, so the later viewletData calls never run on a null
        // viewletData.
        if (!(viewletData == null || viewletData.getSettings() == null || !viewletData.getSettings().containsKey("settings.chart.axes.x.0.header") || !viewletData.getSettings().containsKey("settings.chart.axes.y.0.header"))) {
            hasAxes = false;
        }

        // Besides the row and header rules of V1, V2 requires the viewlet type to be COLCHART.
        return !hasAxes && viewletData.getRows() != null && viewletData.getRows().size() > 0 && viewletData.getHeaders() != null && viewletData.getHeaders().size() >= 2 && viewletData.getId() != null && viewletData.getName() != null && viewletData.getViewletType().equals(ViewletType.COLCHART);
    }

    private boolean isSufficientDataV3() {
        boolean hasAxes = true;

        // Same test as V2, with the indexed keys x.0.headers.0 and y.0.headers.0 that
        // createChartV3 reads first.
        if (!(viewletData == null || viewletData.getSettings() == null || !viewletData.getSettings().containsKey("settings.chart.axes.x.0.headers.0") || !viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0"))) {
            hasAxes = false;
        }

        return !hasAxes && viewletData.getRows() != null && viewletData.getRows().size() > 0 && viewletData.getHeaders() != null && viewletData.getHeaders().size() >= 2 && viewletData.getId() != null && viewletData.getName() != null && viewletData.getViewletType().equals(ViewletType.COLCHART);
    }

}
