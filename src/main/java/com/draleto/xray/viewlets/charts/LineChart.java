/*
 * Builds a viewlet's line chart from its tabular ViewletData, using one of three builders chosen
 * by the version string. createChartV1 reads typed chart settings, while createChartV2 and
 * createChartV3 read flat settings keys. Each builder turns rows into ChartDataModel point arrays,
 * one model per collation value or per Y column, and sizes a label X axis and one or two value Y
 * axes. It then adds a LineSeries per model, a drill-down plugin and an optional legend, and wraps
 * the result in an AndroidChart. The fields hold the models and series of the latest build, so
 * drill-down listeners that fire later on a tap search lines and lines2 for the tapped series.
 * isSufficientData applies the same version tests as createChart, and a header lookup that finds
 * nothing falls back to createEmptyChart.
 */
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
import java.util.Set;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.Grid;
import lt.selmera.chart.chart2D.axis.Axis2DX;
import lt.selmera.chart.chart2D.axis.Axis2DY;
import lt.selmera.chart.chart2D.engine.PlaneMapper2D;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.SimpleHotSpotMap;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.mapper.AbstractAxisMapper;
import lt.selmera.chart.mapper.AnalogAxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.marker.DotMarker;
import lt.selmera.chart.marker.SquareMarker;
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
 * Line chart viewlet built on the BaseChart helpers used here (label parsing and wrapping, header
 * lookup, range adjusters, touch zoom). Each builder replaces the list fields with fresh lists
 * before filling them, so an instance can be rebuilt. A listener attached during an earlier build
 * reads whatever the fields hold at the moment it fires.
 */
public class LineChart extends BaseChart {

    /**
     * Type name of the X column, taken from the types list at xHeaderIndex. createDataModels
     * passes it to parseLabel for every row. Only createChartV3 sets it.
     */
    private String xColumnType;
    /**
     * Position of the X column in the headers. createChartV1 and createChartV3 both set it. The V3
     * sort comparator reads this field directly, so it must be assigned before the sort runs.
     */
    private int xHeaderIndex;
    /**
     * X mapper of the V3 chart, a LabelAxisMapper over the labels list. Every first-axis and
     * second-axis series shares it, so points from both axes land on the same X positions.
     */
    private AbstractAxisMapper xMapper;

    /**
     * Series drawn against the left Y axis, in model order. Drill-down looks for a tapped point's
     * series here before it tries lines2.
     */
    private List<LineSeries> lines;

    /**
     * One ChartDataModel per first-axis series. When collated there is one per collation name,
     * with index i matching index i in colLabels. In V3 without collation there is one per Y
     * column.
     */
    private List<ChartDataModel> dataModels;
    /**
     * X axis labels handed to the LabelAxisMapper. V1 appends one per added point, so repeats stay
     * in the list. V2 without collation and V3 route labels through addAndReturnLabel or a per-row
     * slot. An empty or null entry makes every builder return the empty chart.
     */
    private List<String> labels;

    /**
     * Series drawn against the right Y axis. Drill-down searches them only when the tapped element
     * belongs to no first-axis series.
     */
    private List<LineSeries> lines2;
    /**
     * Models for the second Y axis. In V1 and V2 this list gains a model each time dataModels
     * does, so both lists have the same size. V3 grows it separately in createDataModels(false).
     */
    private List<ChartDataModel> dataModels2;

    /**
     * Series names for collated charts, registered through addLabel. In V3 the first-axis names
     * come first and the second-axis names follow them. That is why second-axis positions are
     * offset by dataModels.size() in createDataModels and when naming the right-axis series.
     */
    private List<String> colLabels;
    /**
     * V3 collation headers, in settings index order. createDataModels chains their parsed values
     * into one series name per row.
     */
    private List<String> collatedByFields;

    /**
     * True when rows are split into one series per collation name. V2 also sets it when the parsed
     * statement groups by more than one field, even without a collatedBy setting.
     */
    private boolean isCollated;
    /**
     * V3 only: true when the parsed statement has at least one group-by field. When set, a
     * first-axis key is the wrapped X label itself and labels gets one entry per row index.
     * Otherwise the first column's keys come back from addAndReturnLabel.
     */
    private boolean isGrouped;

    /**
     * Type of the first sorted first-axis Y column, recorded once by createDataModels. It decides
     * whether explicit limits are scaled by 1,000,000 and whether the axis uses
     * TimeIntervalFormat.
     */
    private String yColumnType;
    /**
     * First-axis Y headers read from settings.chart.axes.y.0.headers.N. Reading stops at the first
     * missing or non-String index, and the list is then passed through sortStringsAscending.
     */
    private List<String> yHeaders;
    /**
     * Left axis mapper of V3: a LogAxisMapper when the axis type setting equals "Logarithmic",
     * otherwise a MathAxisMapper. The grid is drawn against it.
     */
    private AnalogAxisMapper yMapper;

    /**
     * Second-axis counterpart of yColumnType, taken from the first sorted y2 header.
     */
    private String y2ColumnType;
    /**
     * Second-axis Y headers from settings.chart.axes.y.1.headers.N, read and sorted the same way
     * as yHeaders.
     */
    private List<String> y2Headers;
    /**
     * Right axis mapper of V3, chosen by the y.1 axis type setting in the same way as yMapper.
     */
    private AnalogAxisMapper y2Mapper;

    public LineChart(Context context, ViewletData viewletData, UserSettings userSettings, ImageView copyImageView) {
        super(context, viewletData, userSettings, copyImageView);
    }

    /**
     * Builds a chart that carries only a white title message. The no-data text is used when the
     * rows list exists and is empty. The cannot-render text is used in every other case, including
     * a null rows list. The leading newline pushes the message down one line. The method returns
     * null without a context, because the strings come from its resources.
     */
    @Override
    public AndroidChart createEmptyChart() {
        if (this.context == null) {
            return null;
        }
        String title = "\n" + context.getResources().getString(R.string.error_linechart_cannot_render);
        if (this.viewletData.getRows() != null && this.viewletData.getRows().isEmpty()) {
            title = "\n" + context.getResources().getString(R.string.error_linechart_no_data);
        }

        Chart2D chart = new Chart2D();
        LabeledChart labeledChart = new LabeledChart(chart);
        labeledChart.setTitle(title);
        labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);

        Font font = new Font("Verdana",Font.PLAIN,DEFAULT_NO_DATA_FONT_SIZE);
        labeledChart.getTitleView().getTextStyle().setFont(font);

        AndroidChart androidChart = new AndroidChart(labeledChart, this.context);
        // Same background setup as the real charts, so the empty state matches them: the project
        // chart background on the paint style, no foreground and no view background colour.
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        return androidChart;
    }

    /**
     * Picks a builder by version. The "1.3" test runs first, so a version for which isNewerVersion
     * returns false against "1.3" gets V3 even if it would also pass the "1.2" test. When only the
     * "1.2" test is false the version gets V2, and any other version gets V1. isSufficientData
     * uses the same order, so the data check and the builder always agree on the version.
     */
    @Override
    public AndroidChart createChart(String versionNumber) {
        if (this.context == null) {
            return null;
        }
        // The data check runs before any builder. The builders index into settings, headers and
        // rows without repeating the null and size tests made there.
        if (!isSufficientData(versionNumber)) {
            return createEmptyChart();
        }

        if (!VersionUtils.isNewerVersion("1.3", versionNumber)) {
            return createChartV3();
        }
        if (!VersionUtils.isNewerVersion("1.2", versionNumber)) {
            return createChartV2();
        }

        return createChartV1();
    }

    /**
     * Builds from the typed settings in getChartSettings().getAxes(). Each row yields up to two
     * point arrays, one per Y axis, that share a key label. With collations, a point goes to the
     * model at the index addLabel returns for the row's collation name. Afterwards the method
     * scales both Y axes, makes a series per model and wires a drill-down that shows the tapped
     * point's label and formatted value.
     */
    private AndroidChart createChartV1() {
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int orientation = this.context.getResources().getConfiguration().orientation;

        // Fresh lists on every call, so a rebuild starts empty and the new chart's drill-down only
        // finds its own series.
        this.dataModels = new ArrayList<ChartDataModel>();
        this.dataModels2 = new ArrayList<ChartDataModel>();
        this.labels = new ArrayList<String>();
        this.colLabels = new ArrayList<String>();
        this.lines = new ArrayList<LineSeries>();
        this.lines2 = new ArrayList<LineSeries>();

        String xAxisTitle = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getX().get(0).getHeader());
        // Lookup by formatted header label; -1 when the configured X header is absent, which leads
        // to the empty chart below.
        this.xHeaderIndex = this.viewletData.getHeaders().indexOf(xAxisTitle);
        int xAxisTitleIndex = this.xHeaderIndex;

        if (xAxisTitleIndex < 0) {
            return createEmptyChart();
        }
        String xAxisTitleType = this.viewletData.getTypes().get(xAxisTitleIndex);

        // One pass per row. Two five-slot arrays are made per row: index 0 for the first Y axis
        // and index 1 for the second. Each is filled through the KEY_INDEX, VALUE_INDEX,
        // EXTRA_INDEX (source row index) and EXTRA2_INDEX (Y column type) slots, and drill-down
        // reads them back through the matching DataColumnType columns.
        for (int i = 0; i < this.viewletData.getRows().size(); i++) {
            List<Object[]> objects = new ArrayList<Object[]>();
            objects.add(new Object[5]);
            objects.add(new Object[5]);
            if (this.viewletData.getChartSettings().getAxes().getCollatedBy() != null &&
                    this.viewletData.getChartSettings().getAxes().getCollatedBy().size() > 0) {
                // The row is processed once per configured collation entry, so with several
                // entries one row can add several points, each to the model picked for that
                // entry's name.
                for (int j = 0; j < this.viewletData.getChartSettings().getAxes().getCollatedBy().size(); j++) {

                    if (this.viewletData.getRows().get(i).get(xAxisTitleIndex) != null) {
                        String previousJsonString = (String) objects.get(0)[KEY_INDEX];
                        String currentJsonString = parseLabel(this.viewletData.getRows().get(i).get(xAxisTitleIndex), xAxisTitleType, previousJsonString);
                        // Labels are wrapped at width 10 before they become keys. The V1
                        // drill-down calls unwrapLabel before it shows the key.
                        objects.get(0)[KEY_INDEX] = wrapLabel(currentJsonString, 10);
                        objects.get(1)[KEY_INDEX] = wrapLabel(currentJsonString, 10);
                    }

                    int colIndex;
                    // An entry with a field list builds its name from several columns. An entry
                    // without one falls to the else branch and uses its single header column.
                    if (this.viewletData.getChartSettings().getAxes().getCollatedBy().get(j).getFields() != null) {
                        colIndex = -1;
                        String previousJsonString = "";
                        // Each field's parse receives the previous field's separated result. Only
                        // the result after the last field is registered with addLabel. A field
                        // missing from the headers aborts the whole build with the empty chart.
                        for (int k = 0; k < this.viewletData.getChartSettings().getAxes().getCollatedBy().get(j).getFields().size(); k++) {
                            String collatedColFormatted = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getCollatedBy().get(j).getFields().get(k));
                            int collatedColIndex = this.viewletData.getHeaders().indexOf(collatedColFormatted);

                            if (collatedColIndex < 0) {
                                // Invalid index
                                return createEmptyChart();
                            }
                            String collatedColType = this.viewletData.getTypes().get(collatedColIndex);
                            String parsedCollatedCol = separateLabel(parseLabel(this.viewletData.getRows().get(i).get(collatedColIndex), collatedColType, previousJsonString));
                            previousJsonString = parsedCollatedCol;
                            if (k == this.viewletData.getChartSettings().getAxes().getCollatedBy().get(j).getFields().size() - 1) {
                                colIndex = addLabel(this.colLabels, parsedCollatedCol);
                            }
                        }

                        // The code treats an addLabel return equal to the current model count as a
                        // name not seen before. It opens one model on each axis for it, which
                        // keeps the two model lists the same size.
                        if (colIndex == this.dataModels.size()) {
                            // New collation
                            this.dataModels.add(new ChartDataModel());
                            this.dataModels2.add(new ChartDataModel());
                        }

                        String yAxisTitle = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                        int yAxisTitleIndex = this.viewletData.getHeaders().indexOf(yAxisTitle);

                        // A point is added only when the configured header exists and the cell is
                        // a Number. Any other cell leaves this row without a first-axis point and
                        // without a label.
                        if (yAxisTitleIndex >= 0) {
                            // Add the Y value into the dataModel
                            if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof Number) {
                                objects.get(0)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex);
                                objects.get(0)[EXTRA_INDEX] = i;
                                String type = this.viewletData.getTypes().get(yAxisTitleIndex);
                                objects.get(0)[EXTRA2_INDEX] = type;

                                // Convert value for time interval
                                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                                    // Time intervals are read as Long and divided by 1000 for
                                    // plotting, e.g. 2500 becomes 2.5. The axis later gets a
                                    // number format with an "ms" suffix.
                                    objects.get(0)[VALUE_INDEX] = (((Long) this.viewletData.getRows().get(i).get(yAxisTitleIndex)) / 1000.0);
                                }

                                this.dataModels.get(colIndex).add(objects.get(0));
                                // One label per added point, with " " for a null key. labels can
                                // therefore hold the same text many times, and the LabelAxisMapper
                                // receives the whole list.
                                this.labels.add(objects.get(0)[KEY_INDEX] != null ? (String) objects.get(0)[KEY_INDEX] : " ");
                            }
                        }
                    } else {
                        // Single-column collation: the row's value in that column, parsed with an
                        // empty previous string and then separated, names the series.
                        String collatedColFormatted = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getCollatedBy().get(j).getHeader());
                        int collatedColIndex = this.viewletData.getHeaders().indexOf(collatedColFormatted);

                        if (collatedColIndex < 0) {
                            // Invalid index
                            return createEmptyChart();
                        }
                        String collatedColType = this.viewletData.getTypes().get(collatedColIndex);
                        String parsedCollatedCol = separateLabel(parseLabel(this.viewletData.getRows().get(i).get(collatedColIndex), collatedColType, ""));
                        colIndex = addLabel(this.colLabels, parsedCollatedCol);
                        if (colIndex == this.dataModels.size()) {
                            // New collation
                            this.dataModels.add(new ChartDataModel());
                            this.dataModels2.add(new ChartDataModel());
                        }

                        String yAxisTitle = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                        int yAxisTitleIndex = this.viewletData.getHeaders().indexOf(yAxisTitle);

                        if (yAxisTitleIndex >= 0) {
                            // Add the Y value into the dataModel
                            if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof Number) {
                                objects.get(0)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex);
                                objects.get(0)[EXTRA_INDEX] = i;
                                String type = this.viewletData.getTypes().get(yAxisTitleIndex);
                                objects.get(0)[EXTRA2_INDEX] = type;

                                // Convert value for time interval
                                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                                    objects.get(0)[VALUE_INDEX] = (((Long) this.viewletData.getRows().get(i).get(yAxisTitleIndex)) / 1000.0);
                                }

                                this.dataModels.get(colIndex).add(objects.get(0));
                                this.labels.add(objects.get(0)[KEY_INDEX] != null ? (String) objects.get(0)[KEY_INDEX] : " ");
                            }
                        }
                    }

                    // The second axis is read only when exactly two Y entries are configured. Its
                    // point goes to dataModels2 at the same collation index, and its key is
                    // appended to labels as well.
                    if (this.viewletData.getChartSettings().getAxes().getY().size() == 2) {
                        String yAxisTitle2 = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
                        int yAxisTitleIndex2 = this.viewletData.getHeaders().indexOf(yAxisTitle2);
                        if (yAxisTitleIndex2 >= 0) {
                            // Add the Y value into the dataModel2
                            if (this.viewletData.getRows().get(i).get(yAxisTitleIndex2) instanceof Number) {
                                objects.get(1)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex2);
                                objects.get(1)[EXTRA_INDEX] = i;
                                String type = this.viewletData.getTypes().get(yAxisTitleIndex2);
                                objects.get(1)[EXTRA2_INDEX] = type;

                                // Convert value for time interval
                                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                                    objects.get(1)[VALUE_INDEX] = (((Long) this.viewletData.getRows().get(i).get(yAxisTitleIndex2)) / 1000.0);
                                }

                                this.dataModels2.get(colIndex).add(objects.get(1));
                                this.labels.add(objects.get(1)[KEY_INDEX] != null ? (String) objects.get(1)[KEY_INDEX] : " ");
                            }
                        }
                    }
                }
            } else {
                // No collations
                if (this.dataModels.isEmpty()) {
                    // Without collations, each axis has exactly one model, created while the first
                    // row is processed.
                    this.dataModels.add(new ChartDataModel());
                    this.dataModels2.add(new ChartDataModel());
                }

                // X labels come from the X column. If its value is null, they come instead from
                // the columns of the configured X fields, looked up by header name and parsed in a
                // chain. An X field missing from the headers gives the empty chart.
                if (xAxisTitleIndex >= 0 && this.viewletData.getRows().get(i).get(xAxisTitleIndex) != null) {
                    // Add the X label to the column labels
                    String previousJsonString = (String) objects.get(0)[KEY_INDEX];
                    String currentJsonString = parseLabel(this.viewletData.getRows().get(i).get(xAxisTitleIndex), xAxisTitleType, previousJsonString);
                    objects.get(0)[KEY_INDEX] = wrapLabel(currentJsonString, 10);
                    objects.get(1)[KEY_INDEX] = wrapLabel(currentJsonString, 10);
                    // The raw, unwrapped label is also registered in colLabels.
                    addLabel(this.colLabels, currentJsonString);
                } else if (this.viewletData.getChartSettings().getAxes().getX().get(0).getFields() != null &&
                        this.viewletData.getChartSettings().getAxes().getX().get(0).getFields().size() > 0) {
                    for (int k = 0; k < this.viewletData.getChartSettings().getAxes().getX().get(0).getFields().size(); k++) {
                        int xFieldIndex = this.viewletData.getHeaders().indexOf(formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getX().get(0).getFields().get(k)));
                        if (xFieldIndex < 0) {
                            return createEmptyChart();
                        }
                        objects.get(0)[KEY_INDEX] = parseLabel(this.viewletData.getRows().get(i).get(xFieldIndex), this.viewletData.getTypes().get(xFieldIndex), (String) objects.get(0)[KEY_INDEX]);
                    }
                    // The chained label is copied to the second-axis array before both copies are
                    // wrapped, so both keys come from the same text.
                    objects.get(1)[KEY_INDEX] = objects.get(0)[KEY_INDEX];
                    objects.get(0)[KEY_INDEX] = wrapLabel((String) objects.get(0)[KEY_INDEX], 10);
                    objects.get(1)[KEY_INDEX] = wrapLabel((String) objects.get(1)[KEY_INDEX], 10);
                }

                String yAxisTitle = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                int yAxisTitleIndex = this.viewletData.getHeaders().indexOf(yAxisTitle);

                if (yAxisTitleIndex >= 0) {
                    // Add the Y value into the dataModel
                    if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof Number) {
                        objects.get(0)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex);
                        objects.get(0)[EXTRA_INDEX] = i;
                        String type = this.viewletData.getTypes().get(yAxisTitleIndex);
                        objects.get(0)[EXTRA2_INDEX] = type;

                        // Convert value for time interval
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                            objects.get(0)[VALUE_INDEX] = (((Long) this.viewletData.getRows().get(i).get(yAxisTitleIndex)) / 1000.0);
                        }

                        this.dataModels.get(0).add(objects.get(0));
                        this.labels.add(objects.get(0)[KEY_INDEX] != null ? (String) objects.get(0)[KEY_INDEX] : " ");
                    }
                }

                if (this.viewletData.getChartSettings().getAxes().getY().size() == 2) {
                    String yAxisTitle2 = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
                    int yAxisTitleIndex2 = this.viewletData.getHeaders().indexOf(yAxisTitle2);

                    if (yAxisTitleIndex2 >= 0) {
                        // Add the Y value into the dataModel2
                        if (this.viewletData.getRows().get(i).get(yAxisTitleIndex2) instanceof Number) {
                            objects.get(1)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex2);
                            objects.get(1)[EXTRA_INDEX] = i;
                            String type = this.viewletData.getTypes().get(yAxisTitleIndex2);
                            objects.get(1)[EXTRA2_INDEX] = type;

                            // Convert value for time interval
                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                                objects.get(1)[VALUE_INDEX] = (((Long) this.viewletData.getRows().get(i).get(yAxisTitleIndex2)) / 1000.0);
                            }

                            this.dataModels2.get(0).add(objects.get(1));
                            this.labels.add(objects.get(1)[KEY_INDEX] != null ? (String) objects.get(1)[KEY_INDEX] : " ");
                        }
                    }
                }
            }
        }

        LabelAxisMapper labelAxisMapper;
        // A label axis needs at least one label and no empty or null entry; otherwise the empty
        // chart is shown. A data set in which no Y cell was numeric ends here too, because it
        // added no labels.
        if (!this.labels.isEmpty() && !this.labels.contains("") && !this.labels.contains(null)) {
            labelAxisMapper = new LabelAxisMapper(this.labels.toArray());
        } else {
            return createEmptyChart();
        }

        MathAxisMapper mathAxisMapper = new MathAxisMapper(0, 1);

        // Both bounds start at 0, so any range that gets set includes zero. Values 10 to 40 give 0
        // to 42 (40 × 1.05). Values -20 to 30 give -21 to 31.5. When every value is 0 or there are
        // no points, max equals min and setRange is not called.
        double max = 0;
        double min = 0;
        for (int i = 0; i < this.dataModels.size(); i++) {
            for (int j = this.dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                // Only first-axis models are scanned here; the second axis gets its own mapper
                // further down.
                double y = ((Number) this.dataModels.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                max = Math.max(max, y);
                min = Math.min(min, y);
            }
        }

        if (max > min) {
            double internalMax = max * 1.05;

            if (min == 0) {
                min = 0;
            } else {
                min = min * 1.05;
            }

            mathAxisMapper.setRange(min, internalMax);
        }

        String yAxisTitle = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
        int yAxisTitleIndex = this.viewletData.getHeaders().indexOf(yAxisTitle);
        if (yAxisTitleIndex >= 0) {
            String type = this.viewletData.getTypes().get(yAxisTitleIndex);

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                // "#,###.######### ms" groups thousands, keeps up to nine decimals and appends "
                // ms"; 1234.5 shows as "1,234.5 ms".
                mathAxisMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }
        } else {
            // Invalid index
            return createEmptyChart();
        }

        Axis2DX xAxis = new Axis2DX(labelAxisMapper);
        // Font size scales with screen width: width/50 in portrait, width/60 otherwise, using
        // integer division. A 1080 px width gives 21, and a 1920 px width gives 32.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 50);
            xAxis.getTextStyle().setFont(font);
        } else {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 60);
            xAxis.getTextStyle().setFont(font);
        }
        // A null X label becomes an empty axis title.
        xAxis.setTitle(this.viewletData.getChartSettings().getAxes().getX().get(0).getLabel() != null ? this.viewletData.getChartSettings().getAxes().getX().get(0).getLabel() : "");
        xAxis.setScrollable(true);
        xAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        xAxis.getTextStyle().setColor(Color.WHITE);

        Axis2DY yAxis = new Axis2DY(mathAxisMapper);
        yAxis.setScrollable(true);
        yAxis.setTitle(this.viewletData.getChartSettings().getAxes().getY().get(0).getLabel());
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 50);
            yAxis.getTextStyle().setFont(font);
        } else {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 60);
            yAxis.getTextStyle().setFont(font);
        }
        yAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        yAxis.getTextStyle().setColor(Color.WHITE);


        // More than one model means collations. Each series takes its name from colLabels at the
        // same index. When a second axis exists, the first Y label is appended on a new line, so
        // the legend can tell the left-axis series from the right-axis series of the same
        // collation.
        if (dataModels.size() > 1) {
            for (int i = 0; i < this.dataModels.size(); i++) {
                LineSeries line = new LineSeries(this.dataModels.get(i), labelAxisMapper, mathAxisMapper);
                if (this.viewletData.getChartSettings().getAxes().getY().size() == 2) {
                    String yAxisLabel = this.viewletData.getChartSettings().getAxes().getY().get(0).getLabel();
                    line.setName(this.colLabels.get(i) + ",\n" + yAxisLabel);
                } else {
                    line.setName(this.colLabels.get(i));
                }
                ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);

                // The colour is picked from the series position and its name.
                Color color = ColorUtils.pickChartColor(i, line.getName(), true);

                colorMapper.setColorPalette(new Color[]{color});
                line.setColorMapper(colorMapper);
                line.getPaintStyle().setForeground(color);

                line.getPaintStyle().setStroke(new BasicStroke(5.0f));
                // First-axis series get dot markers and second-axis series get square markers, so
                // points on the two axes look different.
                DotMarker marker = new DotMarker();
                marker.setMarkerSize(25);

                line.addMarker(marker);
                this.lines.add(line);
            }
        } else if (dataModels.size() == 1) {

            LineSeries line = new LineSeries(this.dataModels.get(0), labelAxisMapper, mathAxisMapper);

            // A lone first-axis series is named after the first Y axis label rather than a
            // collation.
            line.setName(this.viewletData.getChartSettings().getAxes().getY().get(0).getLabel());

            ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);

            Color color = ColorUtils.pickChartColor(0, line.getName(), true);

            colorMapper.setColorPalette(new Color[]{color});
            line.setColorMapper(colorMapper);
            line.getPaintStyle().setForeground(color);

            line.getPaintStyle().setStroke(new BasicStroke(5.0f));
            DotMarker marker = new DotMarker();
            marker.setMarkerSize(25);

            line.addMarker(marker);
            this.lines.add(line);
        }

        // The grid follows the first Y mapper only; the X mapper argument is null.
        Grid grid = new Grid(new PlaneMapper2D(), null, mathAxisMapper);

        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        Chart2D chart = new Chart2D();
        // setObjects installs the grid first, and each series is then added after it.
        chart.setObjects(new ChartObject[]{grid});
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);

        for (LineSeries line : lines) {
            chart.addObject(line);
        }

        // The second axis uses its own mapper, scaled from dataModels2. Its lower bound stays at 0
        // and only the maximum is derived, so a peak of 80 gives 0 to 84. When no value exceeds 0,
        // setRange is not called.
        if (this.viewletData.getChartSettings().getAxes().getY().size() == 2) {
            MathAxisMapper mathAxisMapper2 = new MathAxisMapper(0, 1);

            max = 0;
            for (int i = 0; i < this.dataModels2.size(); i++) {
                for (int j = this.dataModels2.get(i).getPointCount() - 1; j >= 0; j--) {
                    double y = ((Number) this.dataModels2.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                    max = Math.max(max, y);
                }
            }

            if (max > 0) {
                max = max * 1.05;
                mathAxisMapper2.setRange(0, max);
            }

            String yAxisTitle2 = formatPropertiesHeaderToLabel(this.viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
            int yAxisTitleIndex2 = this.viewletData.getHeaders().indexOf(yAxisTitle2);

            if (yAxisTitleIndex2 >= 0) {
                String type = this.viewletData.getTypes().get(yAxisTitleIndex2);

                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(type)) {
                    mathAxisMapper2.setNumberFormat(new DecimalFormat("#,###.######### ms"));
                }
            } else {
                // Invalid index
                return createEmptyChart();
            }

            if (dataModels2.size() > 1) {
                for (int i = 0; i < this.dataModels2.size(); i++) {
                    LineSeries line2 = new LineSeries(this.dataModels2.get(i), labelAxisMapper, mathAxisMapper2);
                    if (this.viewletData.getChartSettings().getAxes().getY().size() == 2) {
                        String yAxisLabel2 = this.viewletData.getChartSettings().getAxes().getY().get(1).getLabel();
                        line2.setName(this.colLabels.get(i) + ",\n" + yAxisLabel2);
                    } else {
                        line2.setName(this.colLabels.get(i));
                    }
                    ColorMapper colorMapper2 = new ColorMapper(DataColumnType.VALUE);

                    // The colour index is offset by the second-axis model count, which equals the
                    // first-axis count in V1. With three collations, the right-axis series use
                    // indexes 3 to 5 while the left-axis series use 0 to 2.
                    Color color = ColorUtils.pickChartColor(i + this.dataModels2.size(), line2.getName(), true);

                    colorMapper2.setColorPalette(new Color[]{color});
                    line2.setColorMapper(colorMapper2);
                    line2.getPaintStyle().setForeground(color);

                    line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
                    SquareMarker marker2 = new SquareMarker();
                    marker2.setMarkerSize(25);

                    line2.addMarker(marker2);
                    this.lines2.add(line2);
                }
            } else if (dataModels2.size() == 1) {
                LineSeries line2 = new LineSeries(this.dataModels2.get(0), labelAxisMapper, mathAxisMapper2);
                line2.setName(this.viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
                ColorMapper colorMapper2 = new ColorMapper(DataColumnType.VALUE);

                // A lone second-axis series passes index 0, like the lone first-axis series; only
                // its name differs in the call.
                Color color = ColorUtils.pickChartColor(0, line2.getName(), true);
                colorMapper2.setColorPalette(new Color[]{color});
                line2.setColorMapper(colorMapper2);
                line2.getPaintStyle().setForeground(color);
                line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
                SquareMarker marker2 = new SquareMarker();
                marker2.setMarkerSize(25);
                line2.addMarker(marker2);
                this.lines2.add(line2);
            }

            Axis2DY yAxis2 = new Axis2DY(mathAxisMapper2);
            yAxis2.setScrollable(true);
            yAxis2.setTitle(this.viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Font font2 = new Font("Verdana", Font.PLAIN, screenWidth / 50);
                yAxis2.getTextStyle().setFont(font2);
            } else {
                Font font2 = new Font("Verdana", Font.PLAIN, screenWidth / 60);
                yAxis2.getTextStyle().setFont(font2);
            }
            yAxis2.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            yAxis2.getTextStyle().setColor(Color.WHITE);
            for (LineSeries line2 : this.lines2) {
                chart.addObject(line2);
            }
            // The second Y axis is attached on the right side of the plot.
            chart.addYAxis(yAxis2, Alignment.RIGHT);
        }

        // On a tap, the listener finds the series that owns the tapped element by comparing its
        // parent entity with each series, first-axis list first. It then shows the point's
        // unwrapped key and its value, formatted by the Y type stored in EXTRA2.
        final DrillDown drillDown = new DrillDown();
        drillDown.addActionListener(event -> {
            if (drillDown.getLastSelectedEntity() != null) {
                ChartEntity selectedEntity = drillDown.getLastSelectedEntity();
                ChartEntity parent = selectedEntity.getParentEntity();

                int selectedIndex = -1;
                List<LineSeries> lineList = new ArrayList<LineSeries>();
                for (int i = 0; i < LineChart.this.lines.size(); i++) {
                    if (LineChart.this.lines.get(i).equals(parent)) {
                        lineList = LineChart.this.lines;
                        selectedIndex = i;
                        break;
                    }
                }

                if (selectedIndex < 0) {
                    for (int i = 0; i < LineChart.this.lines2.size(); i++) {
                        if (LineChart.this.lines2.get(i).equals(parent)) {
                            lineList = LineChart.this.lines2;
                            selectedIndex = i;
                            break;
                        }
                    }
                }

                if (selectedEntity instanceof IndexedChartElementEntity && selectedIndex > -1) {
                    // The element's index selects the point inside the owning series' model.
                    String key = ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity) selectedEntity).getIndex()).toString();
                    key = unwrapLabel(key);
                    String valString = ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity) selectedEntity).getIndex()).toString();
                    String dataType = (String) ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) selectedEntity).getIndex());

                    // Format the value by its data type
                    valString = ViewletData.getFormattedValueString(valString, dataType);

                    Object indexObj = ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) selectedEntity).getIndex());
                    // The snackbar is anchored to the activity's content view, which requires the
                    // context to be an Activity.
                    final ViewGroup view = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                    // LENGTH_INDEFINITE: shown until dismissed
                    final CustomSnackbar snackbar = CustomSnackbar.make(view, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(key + "\n" + context.getResources().getString(R.string.value) + ": " + valString);
                    // Details shows the drill-down query for the row index stored in EXTRA. Each
                    // new snackbar replaces the one held in the inherited snackbar field.
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        // Get query
                        String query = LineChart.this.viewletData.buildDrilldownQuery(((Number) indexObj).intValue());
                        CustomSnackbar detailSnackbar = CustomSnackbar.makeSmall(view, Snackbar.LENGTH_INDEFINITE);
                        detailSnackbar.setText(query);
                        LineChart.this.snackbar = detailSnackbar;
                        detailSnackbar.show();
                    });
                    LineChart.this.snackbar = snackbar;
                    snackbar.show();
                }
            }
        });
        chart.addPlugin(drillDown);

        // Scroll step derived from width: width/23 in portrait and width/40 in landscape. 1080/23
        // gives 46 and 1920/40 gives 48. Range adjusters are added for the X axis and the first Y
        // axis only.
        int scrollLength = screenWidth / 23;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollLength = screenWidth / 40;
        }
        addRangeAdjusters(chart, xAxis, yAxis, scrollLength);

        addTouchZoomer(chart);

        LabeledChart labeledChart = new LabeledChart(chart);

        // A legend is built only when the settings contain one and it is marked visible.
        if (this.viewletData.getChartSettings().getLegend() != null) {
            if (this.viewletData.getChartSettings().getLegend().getIsVisible()) {

                Legend legend = new Legend(chart);
                legend.getTextStyle().setColor(Color.WHITE);
                legend.setWordWrappingEnabled(true);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                    // Counts the legend entries by walking the enumeration. More than three
                    // entries go in a right-hand column, and three or fewer sit below the plot in
                    // up to three columns. In landscape the legend always goes on the right.
                    Enumeration<LegendEntry> entries = legend.getEntries();
                    int i = 0;
                    while (entries.hasMoreElements()) {
                        entries.nextElement();
                        i++;
                    }

                    if (i > 3) {
                        labeledChart.setRightView(legend);
                    } else {
                        legend.setMaxColumns(3);
                        labeledChart.setBottomView(legend);
                    }
                } else {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                    labeledChart.setRightView(legend);
                }

            }
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, this.context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        // The hot-spot map is set on the returned chart, just before it is returned.
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    /**
     * Builds from flat settings keys such as settings.chart.axes.x.0.header. Unlike V1, it sorts
     * rows when the X column holds timestamps, can take its collation from the parsed statement's
     * group-by fields, and accepts map-valued Y cells. Each point's EXTRA2 holds a tooltip that
     * lists every column of its row, instead of the Y type.
     */
    private AndroidChart createChartV2() {
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int orientation = this.context.getResources().getConfiguration().orientation;

        this.dataModels = new ArrayList<ChartDataModel>();
        this.dataModels2 = new ArrayList<ChartDataModel>();
        this.labels = new ArrayList<String>();
        this.colLabels = new ArrayList<String>();
        this.lines = new ArrayList<LineSeries>();
        this.lines2 = new ArrayList<LineSeries>();

        this.isCollated = false;
        String[] collatedByFields = new String[0];

        // The settings value is cast to String and looked up with getHeaderFieldIndex; a negative
        // result gives the empty chart.
        int xAxisTitleIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.x.0.header")));

        if (xAxisTitleIndex < 0) {
            return createEmptyChart();
        }
        String xAxisTitleType = this.viewletData.getTypes().get(xAxisTitleIndex);

        if (DataType.TIMESTAMP_EXT.getLabel().equals(xAxisTitleType) || DataType.RANGE_TIMESTAMP.getLabel().equals(xAxisTitleType)) {
            final int sortIndex = xAxisTitleIndex;
            // This sort reorders viewletData's row list in place, and the EXTRA row indexes stored
            // below refer to that sorted order. Ordering rules: short rows first, then null
            // values, then values without a time, then Long values and TimeRange values by their
            // time (a TimeRange by its begin). Values without a time compare as equal.
            Collections.sort(this.viewletData.getRows(), (row1, row2) -> {
                if (row1.size() <= sortIndex) {
                    return row2.size() <= sortIndex ? 0 : -1;
                }

                if (row2.size() <= sortIndex) {
                    return 1;
                }

                Object value1 = row1.get(sortIndex);
                Object value2 = row2.get(sortIndex);

                if (value1 == null && value2 != null) {
                    return -1;
                }
                if (value1 != null && value2 == null) {
                    return 1;
                }
                if (value1 instanceof Long && value2 instanceof Long) {
                    return Long.compare((Long) value1, (Long) value2);
                }
                if (value1 instanceof TimeRange && ((TimeRange) value1).getBegin() != null &&
                        value2 instanceof TimeRange && ((TimeRange) value2).getBegin() != null) {
                    return Long.compare(((TimeRange) value1).getBegin(), ((TimeRange) value2).getBegin());
                }
                // Pairs the typed checks above do not cover, such as a Long against a TimeRange or
                // TimeRanges with a null begin, are left to compareByTime.
                return compareByTime(value1, value2);
            });
        }

        // The Y header must resolve as well, because every row reads its Y cell at this index.
        int yAxisTitleIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.y.0.header")));
        if (yAxisTitleIndex < 0) {
            return createEmptyChart();
        }
        String yAxisType = this.viewletData.getTypes().get(yAxisTitleIndex);

        // Get the collating fields
        String collatedBy;
        // collatedBy.0.header is a comma-separated list. "host,region" becomes two fields whose
        // parsed values are chained into one series name.
        if (this.viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.header") &&
                this.viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header") instanceof String) {
            // Collated by
            this.isCollated = true;
            collatedBy = (String) this.viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header");
            collatedByFields = collatedBy.split(",");
        } else if (this.viewletData.getStatement() != null && this.viewletData.getStatement().getFullParsedStatement() != null &&
                this.viewletData.getStatement().getFullParsedStatement().getGroupByFields() != null &&
                this.viewletData.getStatement().getFullParsedStatement().getGroupByFields().size() > 1) {
            // Group by more than 1 field so it is possible that there are collations
            this.isCollated = true;

            // toArray allocates a new array from the list, since the seed array is empty. The
            // series name then chains every group-by field.
            collatedByFields = this.viewletData.getStatement().getFullParsedStatement().getGroupByFields().toArray(collatedByFields);
            collatedBy = "";
        } else {
            // No collated by
            collatedBy = "";
        }

        for (int i = 0; i < this.viewletData.getRows().size(); i++) {
            List<Object[]> objects = new ArrayList<Object[]>();
            objects.add(new Object[5]);
            objects.add(new Object[5]);

            // Starts as " ", so a null X cell still produces a non-empty key that passes the label
            // check below.
            String currentJsonString = " ";
            if (this.viewletData.getRows().get(i).get(xAxisTitleIndex) != null) {
                String previousJsonString = (String) objects.get(0)[KEY_INDEX];
                currentJsonString = parseLabel(this.viewletData.getRows().get(i).get(xAxisTitleIndex), xAxisTitleType, previousJsonString);
            }
            objects.get(0)[KEY_INDEX] = wrapLabel(currentJsonString, 10);
            objects.get(1)[KEY_INDEX] = wrapLabel(currentJsonString, 10);

            if (this.isCollated) {
                int colIndex;
                if (collatedByFields.length > 0) {
                    colIndex = -1;
                    String previousJsonString = "";
                    for (int k = 0; k < collatedByFields.length; k++) {
                        int collatedColIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(collatedByFields[k]));

                        if (collatedColIndex < 0) {
                            // Invalid index
                            return createEmptyChart();
                        }
                        String collatedColType = this.viewletData.getTypes().get(collatedColIndex);
                        String parsedCollatedCol = separateLabel(parseLabel(this.viewletData.getRows().get(i).get(collatedColIndex), collatedColType, previousJsonString));
                        previousJsonString = parsedCollatedCol;
                        if (k == collatedByFields.length - 1) {
                            colIndex = addLabel(this.colLabels, parsedCollatedCol);
                        }
                    }

                    if (colIndex == this.dataModels.size()) {
                        // New collation
                        this.dataModels.add(new ChartDataModel());
                        this.dataModels2.add(new ChartDataModel());
                    }

                    // Add the Y value into the dataModel
                    if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) != null) {
                        // A Number is used directly. For a HashMap, the value of the first entry
                        // its iterator yields is used if that value is a Number.
                        if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof Number) {
                            objects.get(0)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex);
                        } else if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof HashMap) {
                            Set entrySet = ((HashMap) this.viewletData.getRows().get(i).get(yAxisTitleIndex)).entrySet();
                            Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                            if (value instanceof Number) {
                                objects.get(0)[VALUE_INDEX] = value;
                            }
                        }
                        // Row index in the sorted order; the drill-down passes it to
                        // buildDrilldownQuery.
                        objects.get(0)[EXTRA_INDEX] = i;

                        // The tooltip lists every column of the row as "label: formatted value",
                        // one per line, e.g. "Host: a" then "Count: 3" on the next line. A
                        // NUMBER_OF label is replaced by formatNumberOfStr for the item type. The
                        // V2 drill-down shows this text.
                        StringBuilder tooltipStringBuilder = new StringBuilder();
                        for (int j = 0; j < this.viewletData.getRows().get(i).size(); j++) {
                            String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(i).get(j), this.viewletData.getTypes().get(j));
                            String colName = this.viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ?
                                    FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(j);
                            if (tooltipStringBuilder.toString().length() > 0) {
                                tooltipStringBuilder.append("\n");
                            }
                            tooltipStringBuilder.append(colName).append(": ").append(rowVal);
                        }
                        objects.get(0)[EXTRA2_INDEX] = tooltipStringBuilder.toString();


                        // Convert value for time interval
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yAxisType)) {
                            // Division by 1000 goes through doubleValue, so any Number subtype is
                            // accepted; 1500 becomes 1.5.
                            objects.get(0)[VALUE_INDEX] = ((Number) objects.get(0)[VALUE_INDEX]).doubleValue() / 1000.0;
                        }

                        this.dataModels.get(colIndex).add(objects.get(0));
                        this.labels.add(objects.get(0)[KEY_INDEX] != null ? (String) objects.get(0)[KEY_INDEX] : " ");
                    }
                } else {
                    int collatedColIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(collatedBy));

                    if (collatedColIndex < 0) {
                        // Invalid index
                        return createEmptyChart();
                    }
                    String collatedColType = this.viewletData.getTypes().get(collatedColIndex);
                    String parsedCollatedCol = separateLabel(parseLabel(this.viewletData.getRows().get(i).get(collatedColIndex), collatedColType, ""));
                    colIndex = addLabel(this.colLabels, parsedCollatedCol);
                    if (colIndex == this.dataModels.size()) {
                        // New collation
                        this.dataModels.add(new ChartDataModel());
                        this.dataModels2.add(new ChartDataModel());
                    }

                    // Add the Y value into the dataModel
                    if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) != null) {
                        if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof Number) {
                            objects.get(0)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex);
                        } else if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof HashMap) {
                            Set entrySet = ((HashMap) this.viewletData.getRows().get(i).get(yAxisTitleIndex)).entrySet();
                            Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                            if (value instanceof Number) {
                                objects.get(0)[VALUE_INDEX] = value;
                            }
                        }
                        objects.get(0)[EXTRA_INDEX] = i;

                        StringBuilder tooltipStringBuilder = new StringBuilder();
                        for (int j = 0; j < this.viewletData.getRows().get(i).size(); j++) {
                            String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(i).get(j), this.viewletData.getTypes().get(j));
                            String colName = this.viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ?
                                    FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(j);
                            if (tooltipStringBuilder.toString().length() > 0) {
                                tooltipStringBuilder.append("\n");
                            }
                            tooltipStringBuilder.append(colName).append(": ").append(rowVal);
                        }
                        objects.get(0)[EXTRA2_INDEX] = tooltipStringBuilder.toString();

                        // Convert value for time interval
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yAxisType)) {
                            objects.get(0)[VALUE_INDEX] = ((Number) objects.get(0)[VALUE_INDEX]).doubleValue() / 1000.0;
                        }

                        this.dataModels.get(colIndex).add(objects.get(0));
                        this.labels.add(objects.get(0)[KEY_INDEX] != null ? (String) objects.get(0)[KEY_INDEX] : " ");
                    }
                }

                // The second axis needs both the y.0.header and the y.1.header keys. Its point
                // reuses the collation index computed above for the first axis.
                if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
                    int yAxisTitleIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.header")));

                    if (yAxisTitleIndex2 >= 0 && this.viewletData.getRows().get(i).get(yAxisTitleIndex2) != null) {
                        if (this.viewletData.getRows().get(i).get(yAxisTitleIndex2) instanceof Number) {
                            objects.get(1)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex2);
                        } else if (this.viewletData.getRows().get(i).get(yAxisTitleIndex2) instanceof HashMap) {
                            Set entrySet = ((HashMap) this.viewletData.getRows().get(i).get(yAxisTitleIndex2)).entrySet();
                            Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                            if (value instanceof Number) {
                                objects.get(1)[VALUE_INDEX] = value;
                            }
                        }
                        objects.get(1)[EXTRA_INDEX] = i;

                        StringBuilder tooltip2StringBuilder = new StringBuilder();
                        for (int j = 0; j < this.viewletData.getRows().get(i).size(); j++) {
                            String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(i).get(j), this.viewletData.getTypes().get(j));
                            String colName = this.viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ?
                                    FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(j);
                            if (tooltip2StringBuilder.toString().length() > 0) {
                                tooltip2StringBuilder.append("\n");
                            }
                            tooltip2StringBuilder.append(colName).append(": ").append(rowVal);
                        }
                        objects.get(1)[EXTRA2_INDEX] = tooltip2StringBuilder.toString();

                        // Convert value for time interval
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.viewletData.getTypes().get(yAxisTitleIndex2))) {
                            objects.get(1)[VALUE_INDEX] = ((Number) objects.get(1)[VALUE_INDEX]).doubleValue() / 1000.0;
                        }

                        this.dataModels2.get(colIndex).add(objects.get(1));
                        this.labels.add(objects.get(1)[KEY_INDEX] != null ? (String) objects.get(1)[KEY_INDEX] : " ");
                    }
                }
            } else {
                // No collations
                if (this.dataModels.isEmpty()) {
                    // Without collation, each axis has exactly one model, created on the first
                    // row.
                    this.dataModels.add(new ChartDataModel());
                    this.dataModels2.add(new ChartDataModel());
                }

                // Add the Y value into the dataModel
                if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) != null) {
                    if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof Number) {
                        objects.get(0)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex);
                    } else if (this.viewletData.getRows().get(i).get(yAxisTitleIndex) instanceof HashMap) {
                        Set entrySet = ((HashMap) this.viewletData.getRows().get(i).get(yAxisTitleIndex)).entrySet();
                        Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                        if (value instanceof Number) {
                            objects.get(0)[VALUE_INDEX] = value;
                        }
                    }
                    objects.get(0)[EXTRA_INDEX] = i;

                    StringBuilder tooltipStringBuilder = new StringBuilder();
                    for (int j = 0; j < this.viewletData.getRows().get(i).size(); j++) {
                        String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(i).get(j), this.viewletData.getTypes().get(j));
                        String colName = this.viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ?
                                FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(j);
                        if (tooltipStringBuilder.toString().length() > 0) {
                            tooltipStringBuilder.append("\n");
                        }
                        tooltipStringBuilder.append(colName).append(": ").append(rowVal);
                    }
                    objects.get(0)[EXTRA2_INDEX] = tooltipStringBuilder.toString();

                    // Convert value for time interval
                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yAxisType)) {
                        objects.get(0)[VALUE_INDEX] = ((Number) objects.get(0)[VALUE_INDEX]).doubleValue() / 1000.0;
                    }

                    // Without collation, keys go through addAndReturnLabel, and the text it
                    // returns becomes the point's key.
                    objects.get(0)[KEY_INDEX] = addAndReturnLabel(this.labels, objects.get(0)[KEY_INDEX] != null ? (String) objects.get(0)[KEY_INDEX] : " ");
                    this.dataModels.get(0).add(objects.get(0));
                }
                if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") &&
                        this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
                    int yAxisTitleIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.header")));

                    if (yAxisTitleIndex2 >= 0 && this.viewletData.getRows().get(i).get(yAxisTitleIndex2) != null) {
                        // Add the Y value into the dataModel2
                        if (this.viewletData.getRows().get(i).get(yAxisTitleIndex2) instanceof Number) {
                            objects.get(1)[VALUE_INDEX] = this.viewletData.getRows().get(i).get(yAxisTitleIndex2);
                        } else if (this.viewletData.getRows().get(i).get(yAxisTitleIndex2) instanceof HashMap) {
                            Set entrySet = ((HashMap) this.viewletData.getRows().get(i).get(yAxisTitleIndex2)).entrySet();
                            Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                            if (value instanceof Number) {
                                objects.get(1)[VALUE_INDEX] = value;
                            }
                        }
                        objects.get(1)[EXTRA_INDEX] = i;

                        StringBuilder tooltip2StringBuilder = new StringBuilder();
                        for (int j = 0; j < this.viewletData.getRows().get(i).size(); j++) {
                            String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(i).get(j), this.viewletData.getTypes().get(j));
                            String colName = this.viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ?
                                    FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(j);
                            if (tooltip2StringBuilder.toString().length() > 0) {
                                tooltip2StringBuilder.append("\n");
                            }
                            tooltip2StringBuilder.append(colName).append(": ").append(rowVal);
                        }
                        objects.get(1)[EXTRA2_INDEX] = tooltip2StringBuilder.toString();

                        // Convert value for time interval
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.viewletData.getTypes().get(yAxisTitleIndex2))) {
                            objects.get(1)[VALUE_INDEX] = ((Number) objects.get(1)[VALUE_INDEX]).doubleValue() / 1000.0;
                        }

                        objects.get(1)[KEY_INDEX] = addAndReturnLabel(this.labels, objects.get(1)[KEY_INDEX] != null ? (String) objects.get(1)[KEY_INDEX] : " ");
                        this.dataModels2.get(0).add(objects.get(1));
                    }
                }
            }
        }

        LabelAxisMapper labelAxisMapper;
        // Same label check as V1: at least one label and no empty or null entry.
        if (!this.labels.isEmpty() && !this.labels.contains("") && !this.labels.contains(null)) {
            labelAxisMapper = new LabelAxisMapper(this.labels.toArray());
        } else {
            return createEmptyChart();
        }

        MathAxisMapper mathAxisMapper = new MathAxisMapper(0, 1);

        // Same zero-anchored scaling as V1: values -10 to 50 give -10.5 to 52.5, and equal bounds
        // leave setRange uncalled.
        double max = 0;
        double min = 0;
        for (int i = 0; i < this.dataModels.size(); i++) {
            for (int j = this.dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                double y = ((Number) this.dataModels.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                max = Math.max(max, y);
                min = Math.min(min, y);
            }
        }

        if (max > min) {
            double internalMax = max * 1.05;

            if (min == 0) {
                min = 0;
            } else {
                min = min * 1.05;
            }
            mathAxisMapper.setRange(min, internalMax);
        }

        // Time-interval Y columns get the millisecond number format described in V1.
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yAxisType)) {
            mathAxisMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }

        Axis2DX xAxis = new Axis2DX(labelAxisMapper);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 50);
            xAxis.getTextStyle().setFont(font);
        } else {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 60);
            xAxis.getTextStyle().setFont(font);
        }

        // Axis titles come from the column labels, not from settings. A NUMBER_OF label becomes
        // the item-type text.
        xAxis.setTitle(this.viewletData.getLabels().get(xAxisTitleIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(xAxisTitleIndex));
        xAxis.setScrollable(true);
        xAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        xAxis.getTextStyle().setColor(Color.WHITE);

        Axis2DY yAxis = new Axis2DY(mathAxisMapper);
        yAxis.setScrollable(true);
        yAxis.setTitle(this.viewletData.getLabels().get(yAxisTitleIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(yAxisTitleIndex));
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 50);
            yAxis.getTextStyle().setFont(font);
        } else {
            Font font = new Font("Verdana", Font.PLAIN, screenWidth / 60);
            yAxis.getTextStyle().setFont(font);
        }
        yAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        yAxis.getTextStyle().setColor(Color.WHITE);

        // Collated series need a name for every model, so they are built only when colLabels has
        // at least as many entries and the chart is collated. A non-collated chart has one model
        // and gets one series.
        if (this.dataModels.size() >= 1 && this.colLabels.size() >= this.dataModels.size() && this.isCollated) {
            for (int i = 0; i < this.dataModels.size(); i++) {
                LineSeries line = new LineSeries(this.dataModels.get(i), labelAxisMapper, mathAxisMapper);
                if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") &&
                        this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
                    String yAxisLabel = this.viewletData.getLabels().get(yAxisTitleIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                            FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(yAxisTitleIndex);
                    line.setName(this.colLabels.get(i) + ",\n" + yAxisLabel);
                } else {
                    line.setName(this.colLabels.get(i));
                }

                ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);

                Color color = ColorUtils.pickChartColor(i, line.getName(), true);

                colorMapper.setColorPalette(new Color[]{color});
                line.setColorMapper(colorMapper);
                line.getPaintStyle().setForeground(color);

                line.getPaintStyle().setStroke(new BasicStroke(5.0f));
                DotMarker marker = new DotMarker();
                marker.setMarkerSize(25);

                line.addMarker(marker);
                this.lines.add(line);
            }
        } else if (dataModels.size() == 1) {

            LineSeries line = new LineSeries(this.dataModels.get(0), labelAxisMapper, mathAxisMapper);

            line.setName(this.viewletData.getLabels().get(yAxisTitleIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                    FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(yAxisTitleIndex));

            // The colour is picked from the raw column label, while the series name may be the
            // NUMBER_OF replacement text.
            Color color = ColorUtils.pickChartColor(0, this.viewletData.getLabels().get(yAxisTitleIndex), true);

            ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);
            colorMapper.setColorPalette(new Color[]{color});
            line.setColorMapper(colorMapper);
            line.getPaintStyle().setForeground(color);
            line.getPaintStyle().setStroke(new BasicStroke(5.0f));
            DotMarker marker = new DotMarker();
            marker.setMarkerSize(20);
            line.addMarker(marker);
            this.lines.add(line);
        }

        Grid grid = new Grid(new PlaneMapper2D(), null, mathAxisMapper);

        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{grid});
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);

        for (LineSeries line : lines) {
            chart.addObject(line);
        }

        if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") &&
                this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")) {
            MathAxisMapper mathAxisMapper2 = new MathAxisMapper(0, 1);

            // Unlike V1, the second axis also tracks its minimum, so negative values extend it
            // below zero by the same 5%.
            double min2 = 0;
            max = 0;
            for (int i = 0; i < this.dataModels2.size(); i++) {
                for (int j = this.dataModels2.get(i).getPointCount() - 1; j >= 0; j--) {
                    double y = ((Number) this.dataModels2.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                    max = Math.max(max, y);
                    min2 = Math.min(min2, y);
                }
            }

            if (max > min2) {
                double internalMax = max * 1.05;

                if (min2 == 0) {
                    min2 = 0;
                } else {
                    min2 = min2 * 1.05;
                }
                mathAxisMapper2.setRange(min2, internalMax);
            }

            // The second Y header is resolved after its range is computed. A missing one still
            // yields the empty chart.
            int yAxisTitleIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.header")));

            if (yAxisTitleIndex2 < 0) {
                return createEmptyChart();
            }
            String yAxisType2 = this.viewletData.getTypes().get(yAxisTitleIndex2);

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yAxisType2)) {
                mathAxisMapper2.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }

            if (this.dataModels2.size() >= 1 && this.colLabels.size() >= this.dataModels2.size() && this.isCollated) {
                for (int i = 0; i < this.dataModels2.size(); i++) {
                    LineSeries line2 = new LineSeries(this.dataModels2.get(i), labelAxisMapper, mathAxisMapper2);
                    String yAxisLabel2 = this.viewletData.getLabels().get(yAxisTitleIndex2).equals(FieldType.NUMBER_OF.getLabel()) ?
                            FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(yAxisTitleIndex2);
                    line2.setName(this.colLabels.get(i) + ",\n" + yAxisLabel2);
                    ColorMapper colorMapper2 = new ColorMapper(DataColumnType.VALUE);

                    // The offset by the second-axis model count keeps right-axis colour indexes
                    // after the left-axis ones, e.g. 2 to 3 when there are two collations.
                    Color color = ColorUtils.pickChartColor(i + this.dataModels2.size(), line2.getName(), true);

                    colorMapper2.setColorPalette(new Color[]{color});
                    line2.setColorMapper(colorMapper2);
                    line2.getPaintStyle().setForeground(color);

                    line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
                    SquareMarker marker2 = new SquareMarker();
                    marker2.setMarkerSize(20);

                    line2.addMarker(marker2);
                    this.lines2.add(line2);
                }
            } else if (dataModels2.size() == 1) {

                LineSeries line2 = new LineSeries(this.dataModels2.get(0), labelAxisMapper, mathAxisMapper2);

                line2.setName(this.viewletData.getLabels().get(yAxisTitleIndex2).equals(FieldType.NUMBER_OF.getLabel()) ?
                        FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(yAxisTitleIndex2));

                ColorMapper colorMapper2 = new ColorMapper(DataColumnType.VALUE);

                Color color = ColorUtils.pickChartColor(0, this.viewletData.getLabels().get(yAxisTitleIndex2), true);

                colorMapper2.setColorPalette(new Color[]{color});
                line2.setColorMapper(colorMapper2);
                line2.getPaintStyle().setForeground(color);

                line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
                SquareMarker marker2 = new SquareMarker();
                marker2.setMarkerSize(20);

                line2.addMarker(marker2);
                this.lines2.add(line2);
            }

            Axis2DY yAxis2 = new Axis2DY(mathAxisMapper2);
            yAxis2.setScrollable(true);
            // The right axis title is the raw column label, with no NUMBER_OF replacement.
            yAxis2.setTitle(this.viewletData.getLabels().get(yAxisTitleIndex2));
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Font font2 = new Font("Verdana", Font.PLAIN, screenWidth / 50);
                yAxis2.getTextStyle().setFont(font2);
            } else {
                Font font2 = new Font("Verdana", Font.PLAIN, screenWidth / 60);
                yAxis2.getTextStyle().setFont(font2);
            }
            yAxis2.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            yAxis2.getTextStyle().setColor(Color.WHITE);
            for (LineSeries line2 : this.lines2) {
                chart.addObject(line2);
            }
            chart.addYAxis(yAxis2, Alignment.RIGHT);
        }

        final DrillDown drillDown = new DrillDown();
        // Same series search as the V1 listener. Here the snackbar text is the row tooltip stored
        // in EXTRA2 rather than a key and value.
        drillDown.addActionListener(event -> {
            if (drillDown.getLastSelectedEntity() != null) {
                ChartEntity selectedEntity = drillDown.getLastSelectedEntity();
                ChartEntity parent = selectedEntity.getParentEntity();

                int selectedIndex = -1;
                List<LineSeries> lineList = new ArrayList<LineSeries>();
                for (int i = 0; i < LineChart.this.lines.size(); i++) {
                    if (LineChart.this.lines.get(i).equals(parent)) {
                        lineList = LineChart.this.lines;
                        selectedIndex = i;
                        break;
                    }
                }

                if (selectedIndex < 0) {
                    for (int i = 0; i < LineChart.this.lines2.size(); i++) {
                        if (LineChart.this.lines2.get(i).equals(parent)) {
                            lineList = LineChart.this.lines2;
                            selectedIndex = i;
                            break;
                        }
                    }
                }

                if (selectedEntity instanceof IndexedChartElementEntity && selectedIndex > -1) {
                    String key = (String) ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) selectedEntity).getIndex());
                    Object indexObj = ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) selectedEntity).getIndex());

                    final ViewGroup view = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                    // LENGTH_INDEFINITE: shown until dismissed
                    final CustomSnackbar snackbar = CustomSnackbar.make(view, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(key);
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        // Get query
                        String query = LineChart.this.viewletData.buildDrilldownQuery(((Number) indexObj).intValue());
                        CustomSnackbar detailSnackbar = CustomSnackbar.makeSmall(view, Snackbar.LENGTH_INDEFINITE);
                        detailSnackbar.setText(query);
                        LineChart.this.snackbar = detailSnackbar;
                        detailSnackbar.show();
                    });
                    LineChart.this.snackbar = snackbar;
                    snackbar.show();
                }
            }
        });
        chart.addPlugin(drillDown);

        int scrollLength = screenWidth / 23;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollLength = screenWidth / 40;
        }
        addRangeAdjusters(chart, xAxis, yAxis, scrollLength);

        addTouchZoomer(chart);

        LabeledChart labeledChart = new LabeledChart(chart);

        // The legend is shown only when settings.legend.on equals Boolean true; any other value
        // hides it.
        if (this.viewletData.getSettings().containsKey("settings.legend.on")) {
            if (Objects.equals(this.viewletData.getSettings().get("settings.legend.on"), true)) {
                Legend legend = new Legend(chart);
                legend.getTextStyle().setColor(Color.WHITE);
                legend.setWordWrappingEnabled(true);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                    Enumeration<LegendEntry> entries = legend.getEntries();
                    int i = 0;
                    while (entries.hasMoreElements()) {
                        entries.nextElement();
                        i++;
                    }

                    if (i > 3) {
                        labeledChart.setRightView(legend);
                    } else {
                        legend.setMaxColumns(3);
                        labeledChart.setBottomView(legend);
                    }
                } else {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                    labeledChart.setRightView(legend);
                }
            }
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, this.context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    /**
     * Builds from indexed settings keys that allow several Y columns per axis (y.0.headers.N and
     * y.1.headers.N), optional logarithmic axes, and explicit minimum and maximum values. Points
     * come from createDataModels, run for the first axis and then for the second. After that the
     * two Y ranges are set and series are named per collation or per column. Range adjusters and
     * zoom are added only when neither axis is logarithmic.
     */
    private AndroidChart createChartV3() {
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int orientation = this.context.getResources().getConfiguration().orientation;

        this.dataModels = new ArrayList<ChartDataModel>();
        this.dataModels2 = new ArrayList<ChartDataModel>();
        this.lines = new ArrayList<LineSeries>();
        this.lines2 = new ArrayList<LineSeries>();

        this.labels = new ArrayList<String>();
        this.isCollated = false;
        this.collatedByFields = new ArrayList<String>();
        this.colLabels = new ArrayList<String>();
        // Empty type strings let createDataModels record the type of each axis's first column.
        this.yColumnType = "";
        this.y2ColumnType = "";

        // Set before the sort, because the comparator reads this field.
        this.xHeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.x.0.headers.0")));
        if (this.xHeaderIndex < 0) {
            return createEmptyChart();
        }
        this.xColumnType = this.viewletData.getTypes().get(this.xHeaderIndex);

        if (DataType.TIMESTAMP_EXT.getLabel().equals(this.xColumnType) || DataType.RANGE_TIMESTAMP.getLabel().equals(this.xColumnType)) {
            // This sort reorders viewletData's row list in place. Every later row index, including
            // the EXTRA values used by drill-down, refers to the sorted order. Rows too short to
            // hold the X column come first, then rows with a null X value, then values without a
            // time. Long values and TimeRange values compare by their time (a TimeRange by its
            // begin). Values without a time compare as equal.
            Collections.sort(this.viewletData.getRows(), (row1, row2) -> {
                if (row1.size() <= LineChart.this.xHeaderIndex) {
                    return row2.size() <= LineChart.this.xHeaderIndex ? 0 : -1;
                }

                if (row2.size() <= LineChart.this.xHeaderIndex) {
                    return 1;
                }

                Object value1 = row1.get(LineChart.this.xHeaderIndex);
                Object value2 = row2.get(LineChart.this.xHeaderIndex);

                if (value1 == null && value2 != null) {
                    return -1;
                }
                if (value1 != null && value2 == null) {
                    return 1;
                }
                if (value1 instanceof Long && value2 instanceof Long) {
                    return Long.compare((Long) value1, (Long) value2);
                }
                if (value1 instanceof TimeRange && ((TimeRange) value1).getBegin() != null &&
                        value2 instanceof TimeRange && ((TimeRange) value2).getBegin() != null) {
                    return Long.compare(((TimeRange) value1).getBegin(), ((TimeRange) value2).getBegin());
                }
                return compareByTime(value1, value2);
            });
        }

        // isGrouped changes how createDataModels builds first-axis keys.
        if (this.viewletData.getStatement().getFullParsedStatement().getGroupByFields() != null &&
                this.viewletData.getStatement().getFullParsedStatement().getGroupByFields().size() > 0) {
            this.isGrouped = true;
        } else {
            this.isGrouped = false;
        }

        this.yHeaders = new ArrayList<String>();
        int yHeaderIndex = 0;
        // Reads consecutive indexes from 0 and stops at the first one that is missing or not a
        // String. A gap ends the list, so headers.0 and headers.2 yield only headers.0.
        while (yHeaderIndex >= 0) {
            if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers." + yHeaderIndex) &&
                    this.viewletData.getSettings().get("settings.chart.axes.y.0.headers." + yHeaderIndex) instanceof String) {
                this.yHeaders.add((String) this.viewletData.getSettings().get("settings.chart.axes.y.0.headers." + yHeaderIndex));
                yHeaderIndex++;
            } else {
                yHeaderIndex = -1;
            }
        }
        // The sorted order sets model order, series order and colour indexes, so it can differ
        // from the order in the settings.
        this.yHeaders = sortStringsAscending(this.yHeaders);

        this.y2Headers = new ArrayList<String>();
        int y2HeaderIndex = 0;
        while (y2HeaderIndex >= 0) {
            if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers." + y2HeaderIndex) &&
                    this.viewletData.getSettings().get("settings.chart.axes.y.1.headers." + y2HeaderIndex) instanceof String) {
                this.y2Headers.add((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.headers." + y2HeaderIndex));
                y2HeaderIndex++;
            } else {
                y2HeaderIndex = -1;
            }
        }
        this.y2Headers = sortStringsAscending(this.y2Headers);

        // Get the collating fields
        if (this.viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers.0") &&
                this.viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers.0") instanceof String) {

            // Collated by
            this.isCollated = true;

            // Collects collatedBy.0.headers.0, .1 and onward until a key is missing. Only the
            // first key was checked to be a String.
            boolean needToGet = true;
            for (int i = 0; needToGet; i++) {
                if (this.viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers." + i)) {
                    this.collatedByFields.add((String) this.viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers." + i));
                } else {
                    needToGet = false;
                }
            }
        }

        // The order matters: the second-axis pass reads the labels built by the first pass and
        // offsets its collation indexes by dataModels.size(). Either pass failing gives the empty
        // chart.
        if (!createDataModels(true)) {
            return createEmptyChart();
        }
        if (!createDataModels(false)) {
            return createEmptyChart();
        }

        if (!this.labels.isEmpty() && !this.labels.contains("") && !this.labels.contains(null)) {
            this.xMapper = new LabelAxisMapper(this.labels.toArray());
        } else {
            return createEmptyChart();
        }

        // The axis type must equal the string "Logarithmic". The log mapper gets decimal numbers
        // and sub-scale lines.
        boolean isLog = false;
        if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.axisType") &&
                this.viewletData.getSettings().get("settings.chart.axes.y.0.axisType") != null &&
                Objects.equals(this.viewletData.getSettings().get("settings.chart.axes.y.0.axisType"), "Logarithmic")) {
            this.yMapper = new LogAxisMapper();
            LogAxisMapper logAxisMapper = (LogAxisMapper) this.yMapper;
            logAxisMapper.setNumberFormat(AxisNumberFormat.DECIMAL);
            logAxisMapper.setDrawSubScale(true);
            isLog = true;
        } else {
            this.yMapper = new MathAxisMapper(0, 1);
        }

        // A log axis starts its minimum at 1.00001, just above 1, while a linear axis starts at 0.
        double min;
        if (isLog) {
            min = 1.00001;
        } else {
            min = 0;
        }
        double max;

        if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.minimum") && this.viewletData.getSettings().get("settings.chart.axes.y.0.minimum") != null &&
                !Objects.equals(this.viewletData.getSettings().get("settings.chart.axes.y.0.minimum"), "auto")) {
            if (this.viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof String) {
                // A String minimum is parsed as a decimal number, such as "2.5".
                min = Double.parseDouble((String) this.viewletData.getSettings().get("settings.chart.axes.y.0.minimum"));
            } else if (this.viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof Number) {
                min = ((Number) this.viewletData.getSettings().get("settings.chart.axes.y.0.minimum")).doubleValue();
            }
            // For a time-interval column, an explicit limit is multiplied by 1,000,000, so "2"
            // becomes 2,000,000. Point values from createDataModels are not divided in this
            // version.
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.yColumnType)) {
                min = min * 1000000.0;
            }
        } else {
            // Automatic minimum: the lowest of the start value and every point. On a linear axis a
            // negative minimum is pushed 5% further, so -40 becomes -42. On a log axis it is left
            // as found and clamped below.
            for (int i = 0; i < this.dataModels.size(); i++) {
                for (int j = this.dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                    double y = ((Number) this.dataModels.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                    min = Math.min(min, y);
                }
            }

            if (min < 0 && !isLog) {
                min = min * 1.05;
            }
        }

        if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.maximum") && this.viewletData.getSettings().get("settings.chart.axes.y.0.maximum") != null &&
                !Objects.equals(this.viewletData.getSettings().get("settings.chart.axes.y.0.maximum"), "auto")) {
            if (this.viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof String) {
                max = Double.parseDouble((String) this.viewletData.getSettings().get("settings.chart.axes.y.0.maximum"));
            } else if (this.viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof Number) {
                max = ((Number) this.viewletData.getSettings().get("settings.chart.axes.y.0.maximum")).doubleValue();
            } else { max = 0; }
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.yColumnType)) {
                max = max * 1000000.0;
            }
        } else {
            // Automatic maximum: the highest of 0 and every point, plus 5%; a peak of 200 gives
            // 210.
            max = 0;
            for (int i = 0; i < this.dataModels.size(); i++) {
                for (int j = this.dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                    double y = ((Number) this.dataModels.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                    max = Math.max(max, y);
                }
            }
            max = max * 1.05;
        }

        // No range is set unless max exceeds min. A log axis clamps its minimum up to 1.00001 and
        // raises a maximum that then falls below it: min 0.5 and max 1.0 become 1.00001 and
        // 1.00002. The log mapper also gets the same visible range.
        if (max > min) {
            if (this.yMapper instanceof MathAxisMapper) {
                ((MathAxisMapper) this.yMapper).setRange(min, max);
            } else if (this.yMapper instanceof LogAxisMapper) {
                if (min < 1) {
                    min = 1.00001;
                }
                if (max < min) {
                    max = min + 0.00001;
                }
                ((LogAxisMapper) this.yMapper).setRange(min, max);
                ((LogAxisMapper) this.yMapper).setVisibleRange(min, max);
            }
        }

        // TimeIntervalFormat labels the axis when the first column is a time interval. The log
        // mapper receives it as a custom format.
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.yColumnType)) {
            if (this.yMapper instanceof MathAxisMapper) {
                ((MathAxisMapper) this.yMapper).setNumberFormat(new TimeIntervalFormat());
            } else if (this.yMapper instanceof LogAxisMapper) {
                ((LogAxisMapper) this.yMapper).setCustomNumberFormat(new TimeIntervalFormat());
            }
        }

        Axis2DX xAxis = new Axis2DX(this.xMapper);
        xAxis.setTitle(this.viewletData.getLabels().get(this.xHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(this.xHeaderIndex));
        xAxis.setScrollable(true);
        xAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        xAxis.getTextStyle().setColor(Color.WHITE);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            xAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        Axis2DY yAxis = new Axis2DY(this.yMapper);
        yAxis.setScrollable(true);
        // Resolves the first configured header (the settings order, not the sorted order) to test
        // its label for NUMBER_OF. A missing header gives the empty chart at this late point.
        int yAxisTitleIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.y.0.headers.0")));
        if (yAxisTitleIndex < 0) {
            return createEmptyChart();
        }
        String yAxisTitle = this.viewletData.getLabels().get(yAxisTitleIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                FieldType.formatNumberOfStr(this.viewletData.getItemType()) : trimDataTypePrefix(this.yHeaders.get(0));
        // With more than one Y column the axis stays untitled, and the series names carry the
        // column names instead.
        if (!this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.1")) {
            yAxis.setTitle(yAxisTitle);
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        } else {
            yAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }
        yAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        yAxis.getTextStyle().setColor(Color.WHITE);

        if (this.dataModels.size() >= 1 && this.colLabels.size() >= this.dataModels.size() && this.isCollated) {
            for (int i = 0; i < this.dataModels.size(); i++) {
                LineSeries line = new LineSeries(this.dataModels.get(i), this.xMapper, this.yMapper);

                // Collated series names are wrapped at width 30.
                line.setName(this.wrapLabel(this.colLabels.get(i), 30));

                ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);

                Color color = ColorUtils.pickChartColor(i, line.getName(), true);

                colorMapper.setColorPalette(new Color[]{color});
                line.setColorMapper(colorMapper);
                line.getPaintStyle().setForeground(color);

                line.getPaintStyle().setStroke(new BasicStroke(5.0f));
                DotMarker marker = new DotMarker();
                marker.setMarkerSize(25);

                line.addMarker(marker);
                this.lines.add(line);
            }
        } else {
            // One series per model, named from the sorted header at the same position. The loop
            // runs only when there are at least as many headers as models, and a header missing
            // from the data gives the empty chart.
            for (int i = 0; i < this.dataModels.size() && this.yHeaders.size() >= this.dataModels.size(); i++) {
                int yAxisIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(this.yHeaders.get(i)));
                if (yAxisIndex < 0) {
                    return createEmptyChart();
                }
                LineSeries line = new LineSeries(this.dataModels.get(i), this.xMapper, this.yMapper);

                String yAxisLabel = this.viewletData.getLabels().get(yAxisIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                        FieldType.formatNumberOfStr(this.viewletData.getItemType()) : trimDataTypePrefix(this.yHeaders.get(i));

                line.setName(yAxisLabel);

                Color color = ColorUtils.pickChartColor(i, yAxisLabel, true);

                ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);
                colorMapper.setColorPalette(new Color[]{color});
                line.setColorMapper(colorMapper);
                line.getPaintStyle().setForeground(color);
                line.getPaintStyle().setStroke(new BasicStroke(5.0f));
                DotMarker marker = new DotMarker();
                marker.setMarkerSize(20);
                line.addMarker(marker);
                this.lines.add(line);
            }
        }

        // The grid follows the first Y mapper.
        Grid grid = new Grid(new PlaneMapper2D(), null, this.yMapper);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{grid});
        chart.setXAxis(xAxis);
        chart.setYAxis(yAxis);

        for (LineSeries line : lines) {
            chart.addObject(line);
        }

        boolean isLog2 = false;
        // The second axis exists only when both headers.0 keys are present.
        if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0") &&
                this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers.0")) {

            if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.axisType") &&
                    this.viewletData.getSettings().get("settings.chart.axes.y.1.axisType") != null &&
                    Objects.equals(this.viewletData.getSettings().get("settings.chart.axes.y.1.axisType"), "Logarithmic")) {
                this.y2Mapper = new LogAxisMapper();
                LogAxisMapper logAxisMapper = (LogAxisMapper) this.y2Mapper;
                logAxisMapper.setNumberFormat(AxisNumberFormat.DECIMAL);
                logAxisMapper.setDrawSubScale(true);
                isLog2 = true;
            } else {
                this.y2Mapper = new MathAxisMapper(0, 1);
            }

            // Checked before the second range is computed; a missing header gives the empty chart.
            int yAxisTitleIndex2 = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.headers.0")));
            if (yAxisTitleIndex2 < 0) {
                return createEmptyChart();
            }

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.y2ColumnType)) {
                if (this.y2Mapper instanceof MathAxisMapper) {
                    ((MathAxisMapper) this.y2Mapper).setNumberFormat(new TimeIntervalFormat());
                } else if (this.y2Mapper instanceof LogAxisMapper) {
                    ((LogAxisMapper) this.y2Mapper).setCustomNumberFormat(new TimeIntervalFormat());
                }
            }


            // The minimum follows the first axis's rules with the y.1 settings: an explicit value
            // (scaled by 1,000,000 for time intervals), or the data low with 5% more below zero on
            // a linear axis.
            if (isLog2) {
                min = 1.00001;
            } else {
                min = 0;
            }
            // Reset to 0, so an explicit maximum that is neither String nor Number stays at 0.
            max = 0;
            if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.minimum") && this.viewletData.getSettings().get("settings.chart.axes.y.1.minimum") != null &&
                    !Objects.equals(this.viewletData.getSettings().get("settings.chart.axes.y.1.minimum"), "auto")) {
                if (this.viewletData.getSettings().get("settings.chart.axes.y.1.minimum") instanceof String) {
                    min = Double.parseDouble((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.minimum"));
                } else if (this.viewletData.getSettings().get("settings.chart.axes.y.1.minimum") instanceof Number) {
                    min = ((Number) this.viewletData.getSettings().get("settings.chart.axes.y.1.minimum")).doubleValue();
                }
                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.y2ColumnType)) {
                    min = min * 1000000.0;
                }
            } else {
                for (int i = 0; i < this.dataModels2.size(); i++) {
                    for (int j = this.dataModels2.get(i).getPointCount() - 1; j >= 0; j--) {
                        double y = ((Number) this.dataModels2.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                        min = Math.min(min, y);
                    }
                }
                if (min < 0 && !isLog2) {
                    min = min * 1.05;
                }
            }


            // The rules match the first axis: an explicit value (String parsed as a number, or a
            // Number) with time-interval scaling by 1,000,000, otherwise the data peak plus 5%.
            if (this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.maximum") && this.viewletData.getSettings().get("settings.chart.axes.y.1.maximum") != null &&
                    !Objects.equals(this.viewletData.getSettings().get("settings.chart.axes.y.1.maximum"), "auto")) {
                if (this.viewletData.getSettings().get("settings.chart.axes.y.1.maximum") instanceof String) {
                    max = Double.parseDouble((String) this.viewletData.getSettings().get("settings.chart.axes.y.1.maximum"));
                } else if (this.viewletData.getSettings().get("settings.chart.axes.y.1.maximum") instanceof Number) {
                    max = ((Number) this.viewletData.getSettings().get("settings.chart.axes.y.1.maximum")).doubleValue();
                }
                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(this.y2ColumnType)) {
                    max = max * 1000000.0;
                }
            } else {
                for (int i = 0; i < this.dataModels2.size(); i++) {
                    for (int j = this.dataModels2.get(i).getPointCount() - 1; j >= 0; j--) {
                        double y = ((Number) this.dataModels2.get(i).getValueAt(DataColumnType.VALUE, j)).doubleValue();
                        max = Math.max(max, y);
                    }
                }
                max = max * 1.05;
            }

            if (max > min) {
                if (this.y2Mapper instanceof MathAxisMapper) {
                    ((MathAxisMapper) this.y2Mapper).setRange(min, max);
                } else if (this.y2Mapper instanceof LogAxisMapper) {
                    if (min < 1) {
                        min = 1.00001;
                    }
                    if (max < min) {
                        max = min + 0.00001;
                    }
                    ((LogAxisMapper) this.y2Mapper).setRange(min, max);
                    ((LogAxisMapper) this.y2Mapper).setVisibleRange(min, max);
                }
            }

            // Collated second-axis names sit after the first-axis names in colLabels, hence
            // colLabels.get(i + dataModels.size()). With two first-axis series, the first
            // second-axis name is at position 2. The colour index uses the same offset.
            if (this.dataModels2.size() >= 1 && this.colLabels.size() >= this.dataModels2.size() && this.isCollated) {
                for (int i = 0; i < this.dataModels2.size(); i++) {
                    LineSeries line2 = new LineSeries(this.dataModels2.get(i), this.xMapper, this.y2Mapper);
                    line2.setName(this.wrapLabel(this.colLabels.get(i + this.dataModels.size()), 30));
                    ColorMapper colorMapper2 = new ColorMapper(DataColumnType.VALUE);

                    Color color = ColorUtils.pickChartColor(i + this.dataModels.size(), line2.getName(), true);

                    colorMapper2.setColorPalette(new Color[]{color});
                    line2.setColorMapper(colorMapper2);
                    line2.getPaintStyle().setForeground(color);

                    line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
                    SquareMarker marker2 = new SquareMarker();
                    marker2.setMarkerSize(20);

                    line2.addMarker(marker2);
                    this.lines2.add(line2);
                }
            } else {
                // Non-collated second-axis series all pass 0 as the colour index, so only the name
                // given to pickChartColor varies between them.
                for (int i = 0; i < this.dataModels2.size() && this.y2Headers.size() >= this.dataModels2.size(); i++) {
                    int yAxisIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(this.y2Headers.get(i)));
                    if (yAxisIndex < 0) {
                        return createEmptyChart();
                    }
                    LineSeries line2 = new LineSeries(this.dataModels2.get(i), this.xMapper, this.y2Mapper);

                    String yAxisLabel = this.viewletData.getLabels().get(yAxisIndex).equals(FieldType.NUMBER_OF.getLabel()) ?
                            FieldType.formatNumberOfStr(this.viewletData.getItemType()) : trimDataTypePrefix(this.y2Headers.get(i));

                    line2.setName(yAxisLabel);

                    ColorMapper colorMapper2 = new ColorMapper(DataColumnType.VALUE);

                    Color color = ColorUtils.pickChartColor(0, yAxisLabel, true);

                    colorMapper2.setColorPalette(new Color[]{color});
                    line2.setColorMapper(colorMapper2);
                    line2.getPaintStyle().setForeground(color);

                    line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
                    SquareMarker marker2 = new SquareMarker();
                    marker2.setMarkerSize(20);

                    line2.addMarker(marker2);
                    this.lines2.add(line2);
                }
            }


            Axis2DY yAxis2 = new Axis2DY(this.y2Mapper);
            yAxis2.setScrollable(true);
            String yAxisTitle2 = this.viewletData.getLabels().get(yAxisTitleIndex2).equals(FieldType.NUMBER_OF.getLabel()) ?
                    FieldType.formatNumberOfStr(this.viewletData.getItemType()) : this.viewletData.getLabels().get(yAxisTitleIndex2);
            // The right axis gets a title only when it has a single column.
            if (!this.viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers.1")) {
                yAxis2.setTitle(yAxisTitle2);
            }
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            } else {
                yAxis2.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }
            yAxis2.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            yAxis2.getTextStyle().setColor(Color.WHITE);
            for (LineSeries line2 : this.lines2) {
                chart.addObject(line2);
            }

            chart.addYAxis(yAxis2, Alignment.RIGHT);
        }

        // createDrillDown supplies this version's plugin instead of an inline listener.
        chart.addPlugin(createDrillDown());

        // Range adjusting and zooming only for non-logarithmic axes
        if (!isLog && !isLog2) {
            // Same scroll step as the other builders: width/23 in portrait, width/40 in landscape.
            int scrollLength = screenWidth / 23;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                scrollLength = screenWidth / 40;
            }

            addRangeAdjusters(chart, xAxis, yAxis, scrollLength);

            addTouchZoomer(chart);
        }


        LabeledChart labeledChart = new LabeledChart(chart);

        // Same legend rules as V2, including the three-entry split in portrait.
        if (this.viewletData.getSettings().containsKey("settings.legend.on")) {
            if (Objects.equals(this.viewletData.getSettings().get("settings.legend.on"), true)) {
                Legend legend = new Legend(chart);
                legend.getTextStyle().setColor(Color.WHITE);
                legend.setWordWrappingEnabled(true);
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                    Enumeration<LegendEntry> entries = legend.getEntries();
                    int i = 0;
                    while (entries.hasMoreElements()) {
                        entries.nextElement();
                        i++;
                    }

                    if (i > 3) {
                        labeledChart.setRightView(legend);
                    } else {
                        legend.setMaxColumns(3);
                        labeledChart.setBottomView(legend);
                    }
                } else {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                    labeledChart.setRightView(legend);
                }
            }
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, this.context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    /**
     * Fills dataModels from yHeaders when isDataModels is true, and dataModels2 from y2Headers
     * otherwise. For each column, then each row, it builds one five-slot point holding a key
     * label, a value, the row index and a tooltip. Points go to the model for the row's collation
     * name when collated, and otherwise to the model for the column's position. It returns false
     * for a null column list, a missing column or collation header, or collation without fields.
     */
    private boolean createDataModels(boolean isDataModels) {
        List<ChartDataModel> dataModelsList;
        List<String> dataModelsColumns;

        if (isDataModels) {
            dataModelsList = this.dataModels;
            dataModelsColumns = this.yHeaders;
        } else {
            dataModelsList = this.dataModels2;
            dataModelsColumns = this.y2Headers;
        }

        if (dataModelsColumns == null) {
            return false;
        }

        for (int i = 0; i < dataModelsColumns.size(); i++) {
            String yAxisHeader = formatPropertiesHeaderToLabel(dataModelsColumns.get(i));
            int yAxisIndex = getHeaderFieldIndex(yAxisHeader);
            if (yAxisIndex < 0) {
                return false;
            }

            if (isDataModels) {
                // Only the first column's type is recorded; later columns on the same axis do not
                // change it, so it alone decides scaling and formatting.
                if (this.yColumnType == null || this.yColumnType.isEmpty()) {
                    this.yColumnType = this.viewletData.getTypes().get(yAxisIndex);
                }
            } else {
                if (this.y2ColumnType == null || this.y2ColumnType.isEmpty()) {
                    this.y2ColumnType = this.viewletData.getTypes().get(yAxisIndex);
                }
            }

            // Rows are walked in their current, possibly sorted, order, and j is stored as the
            // point's EXTRA row index.
            for (int j = 0; j < this.viewletData.getRows().size(); j++) {
                Object[] object = new Object[5];

                String currentJsonString = "";
                if (this.viewletData.getRows().get(j).get(this.xHeaderIndex) != null) {
                    // The array is new, so parseLabel receives null as the previous string.
                    String previousJsonString = (String) object[KEY_INDEX];
                    currentJsonString = parseLabel(this.viewletData.getRows().get(j).get(this.xHeaderIndex), this.xColumnType, previousJsonString);
                }

                // An empty parse becomes " ", so the labels list gets no empty entry from here.
                if (currentJsonString.isEmpty()) {
                    currentJsonString = " ";
                }

                if (isDataModels) {
                    if (this.isGrouped) {
                        object[KEY_INDEX] = wrapLabel(currentJsonString, 10);
                        // Grouped: labels gains one entry per row index, added by the first column
                        // that reaches that row. Later columns leave the list alone but still
                        // store their own wrapped key.
                        if (this.labels.size() <= j) {
                            this.labels.add(object[KEY_INDEX] != null ? (String) object[KEY_INDEX] : " ");
                        }
                    } else {
                        // Later columns read labels at row j, so they depend on the first column
                        // having placed an entry at that position.
                        if (dataModelsColumns.indexOf(dataModelsColumns.get(i)) == 0) { // Only the first column adds the X labels
                            object[KEY_INDEX] = addAndReturnLabel(this.labels, wrapLabel(currentJsonString, 10));
                        } else {
                            object[KEY_INDEX] = this.labels.get(j);
                        }
                    }
                } else {
                    // Second-axis points take the first axis's label for the same row, or " " past
                    // its end. This is why the first axis must be built first.
                    object[KEY_INDEX] = j < this.labels.size() ? this.labels.get(j) : " ";
                }

                Object yValue = this.viewletData.getRows().get(j).get(yAxisIndex);
                if (this.isCollated) {
                    if (this.collatedByFields != null && !this.collatedByFields.isEmpty()) {
                        int colIndex = -1;
                        String previousJsonString = "";
                        for (int k = 0; k < this.collatedByFields.size(); k++) {
                            int collatedColIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(this.collatedByFields.get(k)));

                            if (collatedColIndex < 0) {
                                // Invalid index
                                return false;
                            }
                            String collatedColType = this.viewletData.getTypes().get(collatedColIndex);
                            String parsedCollatedCol = separateLabel(parseLabel(this.viewletData.getRows().get(j).get(collatedColIndex), collatedColType, previousJsonString));
                            previousJsonString = parsedCollatedCol;
                            if (k == this.collatedByFields.size() - 1) {
                                // The column name is appended when an axis has several columns,
                                // and always for the second axis. Collation "eu" with column
                                // "Latency" gives "eu; Latency", so each column gets its own
                                // series.
                                if (this.yHeaders.size() > 1 || !isDataModels) {
                                    parsedCollatedCol = parsedCollatedCol + "; " + (yAxisHeader.equals(FieldType.NUMBER_OF.getLabel()) ?
                                            FieldType.formatNumberOfStr(this.viewletData.getItemType()) : yAxisHeader);
                                }
                                // colLabels is shared by both axes. Subtracting the first-axis
                                // model count turns the second axis's position into an index into
                                // dataModels2: with two first-axis series, a new name at position
                                // 2 becomes index 0.
                                colIndex = addLabel(this.colLabels, parsedCollatedCol) - (isDataModels ? 0 : this.dataModels.size());
                            }
                        }

                        // An index equal to the current model count is treated as a new collation
                        // and gets a model.
                        if (colIndex == dataModelsList.size()) {
                            // New collation
                            dataModelsList.add(new ChartDataModel());
                        }

                        // A null Y cell drops the point; the row's X label was already recorded
                        // above.
                        if (yValue != null) {
                            if (yValue instanceof Number) {
                                object[VALUE_INDEX] = yValue;
                            } else if (yValue instanceof HashMap) {
                                Set entrySet = ((HashMap) yValue).entrySet();
                                Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                                if (value instanceof Number) {
                                    object[VALUE_INDEX] = value;
                                }
                            }

                            StringBuilder tooltipStringBuilder = new StringBuilder();
                            for (int k = 0; k < this.viewletData.getRows().get(j).size(); k++) {
                                String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(j).get(k), this.viewletData.getTypes().get(k));
                                // Get label
                                String colName = this.viewletData.getLabels().get(k);
                                // A column that is one of this axis's configured headers is
                                // labelled with that header minus its data-type prefix. A
                                // NUMBER_OF label overrides both.
                                for (String dataModelsColumn : dataModelsColumns) {
                                    int labelIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(dataModelsColumn));
                                    if (labelIndex >= 0) {
                                        if (labelIndex == k) {
                                            colName = trimDataTypePrefix(dataModelsColumn);
                                        }
                                    }
                                }
                                if (this.viewletData.getLabels().get(k).equals(FieldType.NUMBER_OF.getLabel())) {
                                    colName = FieldType.formatNumberOfStr(this.viewletData.getItemType());
                                }
                                if (tooltipStringBuilder.toString().length() > 0) {
                                    tooltipStringBuilder.append("\n");
                                }
                                tooltipStringBuilder.append(colName).append(": ").append(rowVal);
                            }
                            object[EXTRA_INDEX] = j;
                            object[EXTRA2_INDEX] = tooltipStringBuilder.toString();

                            dataModelsList.get(colIndex).add(object);
                        }
                    } else {
                        // Collation requested without any collation fields fails the build.
                        return false;
                    }
                } else {
                    // Without collation there is one model per column position, created while the
                    // first row of that column is processed.
                    if (dataModelsList.size() <= dataModelsColumns.indexOf(dataModelsColumns.get(i))) {
                        // Add a new one
                        dataModelsList.add(new ChartDataModel());
                    }

                    if (yValue != null) {
                        if (yValue instanceof Number) {
                            object[VALUE_INDEX] = yValue;
                        } else if (yValue instanceof HashMap) {
                            Set entrySet = ((HashMap) yValue).entrySet();
                            Object value = ((Map.Entry) entrySet.iterator().next()).getValue();
                            if (value instanceof Number) {
                                object[VALUE_INDEX] = value;
                            }
                        }

                        StringBuilder tooltipStringBuilder = new StringBuilder();
                        for (int k = 0; k < this.viewletData.getRows().get(j).size(); k++) {
                            String rowVal = ViewletData.getFormattedValueString(this.viewletData.getRows().get(j).get(k), this.viewletData.getTypes().get(k));
                            // Get label
                            String colName = this.viewletData.getLabels().get(k);
                            for (String dataModelsColumn : dataModelsColumns) {
                                int labelIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(dataModelsColumn));
                                if (labelIndex >= 0) {
                                    if (labelIndex == k) {
                                        colName = trimDataTypePrefix(dataModelsColumn);
                                    }
                                }
                            }
                            if (this.viewletData.getLabels().get(k).equals(FieldType.NUMBER_OF.getLabel())) {
                                colName = FieldType.formatNumberOfStr(this.viewletData.getItemType());
                            }
                            if (tooltipStringBuilder.toString().length() > 0) {
                                tooltipStringBuilder.append("\n");
                            }
                            tooltipStringBuilder.append(colName).append(": ").append(rowVal);
                        }
                        object[EXTRA_INDEX] = j;
                        object[EXTRA2_INDEX] = tooltipStringBuilder.toString();

                        dataModelsList.get(dataModelsColumns.indexOf(dataModelsColumns.get(i))).add(object);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Drill-down plugin for V3 charts. On a tap it finds the tapped point's series in lines, then
     * in lines2, and shows that point's EXTRA2 tooltip in an indefinite snackbar. The Details
     * action, offered only when canBuildDrilldownQuery() is true, replaces that snackbar with the
     * query built from the row index stored in EXTRA.
     */
    @Override
    protected DrillDown createDrillDown() {
        final DrillDown drillDown = new DrillDown();
        drillDown.addActionListener(event -> {
            ChartEntity selectedEntity = drillDown.getLastSelectedEntity();

            // Taps that select no entity are ignored.
            if (selectedEntity == null) {
                return;
            }

            ChartEntity parent = selectedEntity.getParentEntity();

            int selectedIndex = -1;
            List<LineSeries> lineList = new ArrayList<LineSeries>();
            // Matching the parent entity against each series gives the list and the position whose
            // model holds the tapped point.
            for (int i = 0; i < LineChart.this.lines.size(); i++) {
                if (LineChart.this.lines.get(i).equals(parent)) {
                    lineList = LineChart.this.lines;
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex < 0) {
                for (int i = 0; i < LineChart.this.lines2.size(); i++) {
                    if (LineChart.this.lines2.get(i).equals(parent)) {
                        lineList = LineChart.this.lines2;
                        selectedIndex = i;
                        break;
                    }
                }
            }

            if (selectedEntity instanceof IndexedChartElementEntity && selectedIndex > -1) {
                // EXTRA2 holds the tooltip built in createDataModels, and EXTRA holds the row
                // index.
                String valString = (String) ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) selectedEntity).getIndex());
                Object indexObj = ((ChartDataModel) lineList.get(selectedIndex).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) selectedEntity).getIndex());

                // The snackbar is anchored to the activity's content view, which requires the
                // context to be an Activity.
                final ViewGroup view = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                // LENGTH_INDEFINITE: shown until dismissed
                final CustomSnackbar snackbar = CustomSnackbar.make(view, Snackbar.LENGTH_INDEFINITE);
                snackbar.setText(valString);
                if (canBuildDrilldownQuery()) {
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        // Get query
                        String query = LineChart.this.viewletData.buildDrilldownQuery(((Number) indexObj).intValue());
                        CustomSnackbar detailSnackbar = CustomSnackbar.makeSmall(view, Snackbar.LENGTH_INDEFINITE);
                        detailSnackbar.setText(query);
                        LineChart.this.snackbar = detailSnackbar;
                        detailSnackbar.show();
                    });
                }
                // The newest snackbar replaces the one held in the inherited snackbar field.
                LineChart.this.snackbar = snackbar;
                snackbar.show();
            }
        });

        return drillDown;
    }

    /**
     * Uses the same version order as createChart, so each builder is checked against its own
     * rules.
     */
    @Override
    public boolean isSufficientData(String versionNumber) {
        if (!VersionUtils.isNewerVersion("1.3", versionNumber)) {
            return isSufficientDataV3();
        }

        if (!VersionUtils.isNewerVersion("1.2", versionNumber)) {
            return isSufficientDataV2();
        }

        return isSufficientDataV1();
    }

    /**
     * V1 needs typed chart settings with axes, at least one row, headers, an id, a name and a
     * non-null viewlet type; the type itself is not compared.
     */
    private boolean isSufficientDataV1() {
        return this.viewletData != null && this.viewletData.getChartSettings() != null && this.viewletData.getChartSettings().getAxes() != null &&
                this.viewletData.getRows() != null && this.viewletData.getRows().size() > 0 &&
                this.viewletData.getHeaders() != null &&
                this.viewletData.getId() != null &&
                this.viewletData.getName() != null &&
                this.viewletData.getViewletType() != null;
    }

    /**
     * V2 requires the x.0.header and y.0.header keys, at least one row, headers, an id, a name,
     * and a viewlet type equal to LINECHART.
     */
    private boolean isSufficientDataV2() {
        boolean propertiesExist = this.viewletData != null && this.viewletData.getSettings() != null;
        if (propertiesExist) {
            propertiesExist = this.viewletData.getSettings().containsKey("settings.chart.axes.x.0.header") &&
                    this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.header");
        }

        return propertiesExist && this.viewletData.getRows() != null && this.viewletData.getRows().size() > 0 &&
                this.viewletData.getHeaders() != null &&
                this.viewletData.getId() != null &&
                this.viewletData.getName() != null &&
                this.viewletData.getViewletType().equals(ViewletType.LINECHART);
    }

    /**
     * V3 checks the same things as V2 but with the x.0.headers.0 and y.0.headers.0 keys. It also
     * requires a types list the same size as the headers, because every header lookup reads the
     * type at the same position.
     */
    private boolean isSufficientDataV3() {
        boolean propertiesExist = this.viewletData != null && this.viewletData.getSettings() != null;
        if (propertiesExist) {
            propertiesExist = this.viewletData.getSettings().containsKey("settings.chart.axes.x.0.headers.0") &&
                    this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0");
        }

        return propertiesExist && this.viewletData.getRows() != null && this.viewletData.getRows().size() > 0 &&
                this.viewletData.getHeaders() != null &&
                this.viewletData.getTypes() != null && this.viewletData.getHeaders().size() == this.viewletData.getTypes().size() &&
                this.viewletData.getId() != null &&
                this.viewletData.getName() != null &&
                this.viewletData.getViewletType().equals(ViewletType.LINECHART);
    }

}
