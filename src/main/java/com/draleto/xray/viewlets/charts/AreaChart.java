/*
 * Builds an area chart for a viewlet from its rows, headers and column types. createChart picks
 * one of three builders by settings version, and isSufficientData uses the same version split, so
 * a version whose settings fail the check gets a titled empty chart instead. Each builder turns
 * rows into Object[] point records and sorts them into one data model per collated value or per y
 * header. Groups are stacked by adding the previous group's value at the same x label, so each
 * line marks a running total. The models become LineSeries on a label x axis and a numeric or
 * logarithmic y axis, with grid, zoom, an optional legend and a DrillDown listener that shows the
 * tapped point in a snackbar. createChartV2 and createChartV3 keep their working state in fields;
 * createChartV3 sets them before calling createDataModels, and createDrillDown reads them when a
 * point is tapped.
 */
package com.draleto.xray.viewlets.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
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
import lt.selmera.chart.mapper.AnalogAxisMapper;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.LogAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.marker.DotMarker;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.plugins.DrillDown;
import lt.selmera.chart.plugins.LegendSelector;
import lt.selmera.chart.style.enums.AxisNumberFormat;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.view.LabeledChart;

/**
 * Keeps the state of the last build in fields. createChartV2 and createChartV3 reset those fields
 * at the start of each build, so a new build replaces what the previous one left. Drill-down
 * listeners read the lines field at tap time, after the build has returned.
 */
public class AreaChart extends BaseChart {

    /**
     * Series in the order they were added to the chart. On a tap, the drill-down compares the
     * tapped element's parent entity with each series by equals and uses the matching position to
     * find its data model.
     */
    private List<LineSeries> lines;
    /**
     * One ChartDataModel per stacked group. Index d here pairs with index d of dataModelsData, and
     * the builders copy records from that list into these models only after all rows have been
     * read.
     */
    private List<ChartDataModel> dataModels;
    /**
     * Point records per group, collected while rows are read. A later group can then look up the
     * running total of the group just before it at the same x label.
     */
    private List<List<Object[]>> dataModelsData;
    /**
     * Group names in the order they were first seen. A group's position in this list is the index
     * the builders use for its data model, and the collated series are named from it.
     */
    List<String> colLabels;
    /**
     * Category labels for the x axis. A single " " label stands for rows whose x cell gives no
     * text, and it is moved to the end before the axis is built.
     */
    private List<String> labels;
    /**
     * True when the settings name a collated-by header. Rows are then split into one group per
     * collated value instead of one group per y header.
     */
    private boolean isCollated;
    /**
     * True when the parsed statement has group-by fields. createDataModels then ties x labels to
     * row positions instead of sharing labels through addAndReturnLabel.
     */
    private boolean isGrouped;
    /**
     * Y headers read from the consecutive keys headers.0, headers.1 and so on. Without collation,
     * each header becomes its own stacked group at its index in this list.
     */
    private List<String> yHeaders;
    /**
     * Collated-by headers read from consecutive numbered keys. For each row, their cell values are
     * combined into that row's group name.
     */
    private List<String> collatedByFields;
    /**
     * Type of the x column. It is passed to parseLabel for every x cell and decides whether the
     * rows are sorted by time first.
     */
    private String xColumnType;
    /**
     * Type of the first y header that has one, set by createDataModels while this is still empty.
     * It controls the time-interval scaling of the y bounds and the axis number format.
     */
    private String yColumnType;
    /**
     * Column of the x header, kept as a field so the sort comparator and createDataModels can both
     * read it. A negative value makes createChartV3 return the empty chart.
     */
    private int xHeaderIndex;

    /**
     * Only stores the inputs through BaseChart; nothing is built until createChart is called.
     */
    public AreaChart(Context context, ViewletData viewletData, UserSettings userSettings, ImageView imageView) {
        super(context, viewletData, userSettings, imageView);
    }

    /**
     * Returns a chart with no series whose title states why, or null when there is no context to
     * read strings from. The no-data message is used only when the row list exists and is empty; a
     * null row list, or any other reason a builder falls back here, gets the cannot-render
     * message. The title starts with a newline and is drawn in white on the project chart
     * background.
     */
    @Override
    public AndroidChart createEmptyChart() {
        if (context == null) {
            return null;
        }

        String title = new StringBuilder()
                .append("\n")
                .append(context.getResources().getString(R.string.error_areachart_cannot_render))
                .toString();
        if (viewletData.getRows() != null && viewletData.getRows().isEmpty()) {
            title = new StringBuilder()
                    .append("\n")
                    .append(context.getResources().getString(R.string.error_areachart_no_data))
                    .toString();
        }

        Chart2D areaChart = new Chart2D();
        LabeledChart lChart = new LabeledChart(areaChart);
        lChart.setTitle(title);
        lChart.getTitleView().getTextStyle().setColor(Color.WHITE);
        lChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, DEFAULT_NO_DATA_FONT_SIZE));

        AndroidChart chart = new AndroidChart(lChart, context);
        chart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        chart.getPaintStyle().setForeground(null);
        chart.setBackgroundColor(null);

        return chart;
    }

    /**
     * Returns null without a context, and the empty chart when isSufficientData rejects the data
     * for this version. Otherwise it uses the same two isNewerVersion checks as isSufficientData,
     * so data is always built by the builder whose settings layout was checked. A false result for
     * "1.3" selects createChartV3; otherwise a false result for "1.2" selects createChartV2;
     * anything else selects createChartV1. A builder can still return the empty chart when a named
     * header is not found.
     */
    @Override
    public AndroidChart createChart(String version) {
        if (context == null) {
            return null;
        }

        if (!isSufficientData(version)) {
            return createEmptyChart();
        }

        if (!VersionUtils.isNewerVersion("1.3", version)) {
            return createChartV3();
        } else if (!VersionUtils.isNewerVersion("1.2", version)) {
            return createChartV2();
        } else {
            return createChartV1();
        }
    }

    /**
     * Builds the chart from the typed chart settings object instead of flat setting keys, and
     * keeps its working lists in locals except colLabels. For each row it handles every
     * collated-by entry in turn: an entry with fields builds the group name from several columns,
     * and an entry without fields uses its single header's value. The groups are stacked, copied
     * into the models in reverse, and turned into series with axes, grid, zoom, drill-down and an
     * optional legend. Any header that cannot be found returns the empty chart.
     */
    private AndroidChart createChartV1() {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        int width = displayMetrics.widthPixels;
        int orientation = resources.getConfiguration().orientation;

        // area charts
        List<ChartDataModel> data = new ArrayList<>(); // each chart data model is for a collated by field
        List<List<Object[]>> dataTemp = new ArrayList<>(); // each chart data model is for a collated by field
        // Local series list, separate from the lines field; finalArea below hands it to this
        // build's drill-down listener.
        List<LineSeries> lines = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // This assignment replaces the colLabels field, so after this build the field holds this
        // builder's group names.
        colLabels = new ArrayList<>();

        // temporary variable to store data currently being analysed
        String xHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getX().get(0).getHeader());
        // The settings header goes through formatPropertiesHeaderToLabel before lookup so it
        // matches the form used in the headers list. If it is not found, no x axis can be built.
        int headerIndex = viewletData.getHeaders().indexOf(xHeader);
        if (headerIndex < 0) {
            return createEmptyChart();
        }
        String type = viewletData.getTypes().get(headerIndex);

        // Each row is read once. When collated-by entries exist, the inner loop processes each
        // entry for the same row using the same record array.
        for (int i = 0; i < viewletData.getRows().size(); i++) {

            // Record for this row, filled one slot at a time. It is added to a group only when a
            // usable numeric y value is found.
            Object[] temporaryData = new Object[5];

            // determine the number of charts to create
            if ((viewletData.getChartSettings().getAxes().getCollatedBy() != null) && (viewletData.getChartSettings().getAxes().getCollatedBy().size() > 0)) {
                // collated by fields given - create chart/s

                for (int d = 0; d < viewletData.getChartSettings().getAxes().getCollatedBy().size(); d++) {
                    // Sets the key from the x cell, wrapped at 10 characters. When the entry has
                    // fields, the key is cleared and rebuilt below.
                    if (headerIndex >= 0 && viewletData.getRows().get(i).get(headerIndex) != null) {
                        temporaryData[KEY_INDEX] = parseLabel(viewletData.getRows().get(i).get(headerIndex), type, (String) temporaryData[KEY_INDEX]);
                        temporaryData[KEY_INDEX] = wrapLabel((String) temporaryData[KEY_INDEX], 10);
                    }
                    if (viewletData.getChartSettings().getAxes().getCollatedBy().get(d).getFields() != null) {
                        // Cleared so the x key rebuilt below starts from an empty string, not from
                        // text left by an earlier collated-by entry.
                        temporaryData[KEY_INDEX] = "";
                        String collate = "";
                        int index = -1;
                        // For each field, the running collate string is passed back into
                        // parseLabel and separateLabel. Only the string built after the last field
                        // is registered as a group name.
                        for (int c = 0; c < viewletData.getChartSettings().getAxes().getCollatedBy().get(d).getFields().size(); c++) {
                            String fieldHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getCollatedBy().get(d).getFields().get(c));
                            int fieldIndex = viewletData.getHeaders().indexOf(fieldHeader);
                            if (fieldIndex < 0) {
                                return createEmptyChart();
                            }
                            String fieldType = viewletData.getTypes().get(fieldIndex);

                            collate = parseLabel(viewletData.getRows().get(i).get(fieldIndex), fieldType, collate);
                            collate = separateLabel(collate);

                            // add the label to the label chart if if is unique and if all fields for that collated by field have been processed
                            if (c == viewletData.getChartSettings().getAxes().getCollatedBy().get(d).getFields().size() - 1) {

                                // The result of addLabel is used as the group index. An index
                                // equal to the current model count marks a group seen for the
                                // first time, which is handled just below.
                                index = addLabel(colLabels, collate);
                            }
                        }

                        // specify what the key is
                        temporaryData[KEY_INDEX] = parseLabel(viewletData.getRows().get(i).get(headerIndex), type, (String) temporaryData[KEY_INDEX]);
                        temporaryData[KEY_INDEX] = wrapLabel((String) temporaryData[KEY_INDEX], 10);

                        // create a chart if it doesn't exist yet for that collated by uniqueness
                        if (index == data.size()) {
                            // A new group gets its data model and its record list together, so
                            // data and dataTemp grow in step as new names are added to colLabels.
                            data.add(new ChartDataModel());
                            dataTemp.add(new ArrayList<Object[]>());
                        }

                        // add the y axis value to the temporary variable
                        int yIndex = viewletData.getHeaders().indexOf(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                        // In this branch the y column is looked up by the raw settings header,
                        // without the formatting applied to the x header. A missing column or a
                        // null cell leaves the record unstored.
                        if (yIndex >= 0 && viewletData.getRows().get(i).get(yIndex) != null) {
                            // Number.class.cast throws ClassCastException when the y cell is not a
                            // Number. This builder does not unwrap map cells.
                            temporaryData[VALUE_INDEX] = Number.class.cast(viewletData.getRows().get(i).get(yIndex));
                            // EXTRA keeps the row position for the Details action. EXTRA2 keeps
                            // the y type, which the tap message uses to format the value.
                            temporaryData[EXTRA_INDEX] = i;
                            String yType = viewletData.getTypes().get(yIndex);
                            temporaryData[EXTRA2_INDEX] = yType;

                            // optimise the area chart so that overlapping areas aren't drawn over each other - only draw the line on top and fill underneath the line in between multiple lines
                            // loop through all previous areas and get the value of the area at the current x value position, and add this to the current pixel values

                            // calculate and store the sum of the area under the lines at the given x value to be drawn at the same x position
                            Double sum = 0.0;

                            // Worked example: group A has 3 at label Mon and group B has 4 at Mon,
                            // so B's record gets sum 3 and stores 7. A third group C with 2 at Mon
                            // reads B's stored 7 and stores 9. Because each group already holds a
                            // running total, only the group just before needs to be scanned.
                            List<Object[]> temp1;
                            // The first group has nothing below it, so an empty list stands in and
                            // the scan adds nothing.
                            if (index > 0) {
                                temp1 = dataTemp.get(index - 1);
                            } else {
                                temp1 = new ArrayList<>();
                            }

                            if (index > 0 && temp1.size() > 0) {

                                // if previous charts exist, get the y value at the same x value and draw the surface from that point upwards
                                for (int t = 0; t < temp1.size(); t++) {

                                    // add the partial sum to the sum if they share the same x value
                                    if (temp1.get(t)[0].equals(temporaryData[KEY_INDEX])) {
                                        // Every record in the previous group whose key matches
                                        // adds to the sum, so two rows with the same label in that
                                        // group are both counted.
                                        sum += ((Number) temp1.get(t)[1]).doubleValue();
                                    }
                                }
                            }

                            // convert time interval values
                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(yIndex))) {
                                // For time intervals, the raw cell is cast to Long, divided by
                                // 1000.0 and stacked as a double.
                                temporaryData[VALUE_INDEX] = (((Long) viewletData.getRows().get(i).get(yIndex)) / 1000.0 + sum);
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            } else if (temporaryData[VALUE_INDEX] instanceof Integer) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                                // Integer values add sum.intValue(), which drops the fraction: 2
                                // stacked on 1.5 gives 2 + 1 = 3, not 3.5.
                                temporaryData[VALUE_INDEX] = (Integer) temporaryData[VALUE_INDEX] + sum.intValue();

                                // add to data set and label set
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            } else if (temporaryData[VALUE_INDEX] instanceof Long) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                                // Long values add sum.longValue(), which truncates in the same
                                // way.
                                temporaryData[VALUE_INDEX] = (Long) temporaryData[1] + sum.longValue();

                                // add to data set and label set
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            } else if (temporaryData[VALUE_INDEX] instanceof Double) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                                // Double values add the sum exactly. A value of any other Number
                                // type matches none of these branches, so its record is never
                                // stored.
                                temporaryData[VALUE_INDEX] = (Double) temporaryData[1] + sum;

                                // add to data set and label set
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            }
                        }
                    } else {
                        // no fields given - a chart will be created for every value of the collated by header

                        // add the label to the label chart if it is unique
                        String collatedHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getCollatedBy().get(d).getHeader());
                        // Without fields, the collated-by header names a single column, and that
                        // cell's value becomes the group name.
                        int collatedIndex = viewletData.getHeaders().indexOf(collatedHeader);
                        if (collatedIndex < 0) {
                            return createEmptyChart();
                        }
                        String collatedType = viewletData.getTypes().get(collatedIndex);

                        // The group name is this cell parsed with an empty starting string and
                        // then passed through separateLabel.
                        String collate = parseLabel(viewletData.getRows().get(i).get(collatedIndex), collatedType, "");
                        collate = separateLabel(collate);

                        int index = addLabel(colLabels, collate);

                        // create a chart if it doesn't exist yet for that collated value
                        if (index == data.size()) {
                            data.add(new ChartDataModel());
                            dataTemp.add(new ArrayList<Object[]>());
                        }

                        // calculate and store the sum of the area under the lines at the given x value to be drawn at the same x position
                        Double sum = 0.0;

                        List<Object[]> temp1;
                        if (index > 0) {
                            temp1 = dataTemp.get(index - 1);
                        } else {
                            temp1 = new ArrayList<>();
                        }

                        if (index > 0 && temp1.size() > 0) {

                            // if previous surfaces exist, get the y value at the same x value and draw the surface from that point upwards

                            for (int t = 0; t < temp1.size(); t++) {

                                // add the partial sum to the sum if they share the same x value
                                if (temp1.get(t)[0].equals(temporaryData[KEY_INDEX])) {
                                    sum += ((Number) temp1.get(t)[1]).doubleValue();
                                }
                            }
                        }

                        // add the y axis value to the temporary variable
                        int yIndex = viewletData.getHeaders().indexOf(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                        if (yIndex >= 0 && viewletData.getRows().get(i).get(yIndex) != null) {
                            temporaryData[VALUE_INDEX] = ((Number) viewletData.getRows().get(i).get(yIndex));
                            temporaryData[EXTRA_INDEX] = i;
                            String yType = viewletData.getTypes().get(yIndex);
                            temporaryData[EXTRA2_INDEX] = yType;

                            // convert time interval values
                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType)) {
                                temporaryData[VALUE_INDEX] = (((Long) viewletData.getRows().get(i).get(yIndex)) / 1000.0 + sum);
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            } else if (temporaryData[VALUE_INDEX] instanceof Integer) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                                temporaryData[VALUE_INDEX] = (Integer) temporaryData[VALUE_INDEX] + sum.intValue();
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            } else if (temporaryData[VALUE_INDEX] instanceof Long) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                                temporaryData[VALUE_INDEX] = (Long) temporaryData[VALUE_INDEX] + sum.longValue();
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            } else if (temporaryData[VALUE_INDEX] instanceof Double) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                                temporaryData[VALUE_INDEX] = (Double) temporaryData[VALUE_INDEX] + sum;
                                dataTemp.get(index).add(temporaryData);
                                addLabel(labels, (String) temporaryData[KEY_INDEX]);
                            }
                        }
                    }
                }
            } else {
                // no collated by metadata defined - just create one chart

                if (data.isEmpty()) {
                    // Without collation, every record goes to the single model at index 0, which
                    // is created when the first row is read.
                    data.add(new ChartDataModel());
                    dataTemp.add(new ArrayList<Object[]>());
                }

                // add the x axis value to the temporary variable
                if (headerIndex >= 0 && viewletData.getRows().get(i).get(headerIndex) != null) {
                    // The axis key is wrapped at 10 characters, while the unwrapped text is what
                    // goes into colLabels.
                    String key = parseLabel(viewletData.getRows().get(i).get(headerIndex), viewletData.getTypes().get(headerIndex), (String) temporaryData[KEY_INDEX]);
                    temporaryData[KEY_INDEX] = wrapLabel(key, 10);

                    addLabel(colLabels, key);
                } else if ((viewletData.getChartSettings().getAxes().getX().get(0).getFields() != null) && (viewletData.getChartSettings().getAxes().getX().get(0).getFields().size() > 0)) {

                    // specify what the key is by concatenating all values with the specified key
                    for (int c = 0; c < viewletData.getChartSettings().getAxes().getX().get(0).getFields().size(); c++) {
                        // Columns are looked up by header name. An x field missing from the headers
                        // gives the empty chart.
                        int xFieldIndex = viewletData.getHeaders().indexOf(formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getX().get(0).getFields().get(c)));
                        if (xFieldIndex < 0) {
                            return createEmptyChart();
                        }
                        // Each x field's cell is parsed with the key built so far passed back in,
                        // so all fields combine into one key, which is wrapped once after the
                        // loop.
                        temporaryData[KEY_INDEX] = parseLabel(viewletData.getRows().get(i).get(xFieldIndex), viewletData.getTypes().get(xFieldIndex),
                                (String) temporaryData[KEY_INDEX]);
                    }
                    temporaryData[KEY_INDEX] = wrapLabel((String) temporaryData[KEY_INDEX], 10);
                }

                // Unlike the collated branches, this branch formats the y header before looking it
                // up, as is done for the x header.
                String yHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                int yIndex = viewletData.getHeaders().indexOf(yHeader);

                // add the y axis value to the temporary variable
                if (yIndex >= 0 && viewletData.getRows().get(i).get(yIndex) != null) {
                    temporaryData[VALUE_INDEX] = ((Number) viewletData.getRows().get(i).get(yIndex));
                    temporaryData[EXTRA_INDEX] = i;
                    String yType = viewletData.getTypes().get(yIndex);
                    temporaryData[EXTRA2_INDEX] = yType;

                    // convert time interval values
                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType)) {
                        // Time intervals are divided by 1000.0 without stacking, because this path
                        // has only one group.
                        temporaryData[VALUE_INDEX] = (Long) viewletData.getRows().get(i).get(yIndex) / 1000.0;
                        dataTemp.get(0).add(temporaryData);
                        // Every stored row appends its key with labels.add, so repeated x values
                        // produce repeated axis labels. A null key becomes " ".
                        labels.add(temporaryData[KEY_INDEX] != null ? (String) temporaryData[KEY_INDEX] : " ");
                    } else if (temporaryData[VALUE_INDEX] instanceof Integer) {
                        dataTemp.get(0).add(temporaryData);
                        labels.add(temporaryData[KEY_INDEX] != null ? (String) temporaryData[KEY_INDEX] : " ");
                    } else if (temporaryData[VALUE_INDEX] instanceof Long) {
                        dataTemp.get(0).add(temporaryData);
                        labels.add(temporaryData[KEY_INDEX] != null ? (String) temporaryData[KEY_INDEX] : " ");
                    } else if (temporaryData[VALUE_INDEX] instanceof Double) {
                        dataTemp.get(0).add(temporaryData);
                        labels.add(temporaryData[KEY_INDEX] != null ? (String) temporaryData[KEY_INDEX] : " ");
                    }
                }
            }
        }

        // add data to the charts
        for (int d = 0; d < data.size(); d++) {
            // Records are copied in reverse group order. With groups A, B and C, the first model
            // gets C, which holds the largest running totals, and the last model gets A. The
            // series names below use the same reversal, so each name stays with its group.
            for (Object[] pair : dataTemp.get(data.size() - d - 1)) {
                data.get(d).add(pair);
            }
        }

        // null-test
        if (labels.isEmpty() || labels.contains("") || labels.contains((String) null)) {
            // If there are no labels, or any label is empty or null, the empty chart is returned
            // instead of an axis with blank categories.
            return createEmptyChart();
        }

        LabelAxisMapper xAxisMapper = new LabelAxisMapper(labels.toArray());
        // The axis starts with the range 0 to 1, which is replaced below only when the data spans
        // more than one value.
        MathAxisMapper yAxisMapper = new MathAxisMapper(0, 1);

        // Both bounds start at 0, so the axis always includes 0 even when all values are positive
        // or all are negative.
        double maxY = 0;
        double minY = 0;

        for (int d = 0; d < data.size(); d++) {
            for (int row = data.get(d).getPointCount() - 1; row >= 0; row--) {
                Double value = ((Number) data.get(d).getValueAt(DataColumnType.VALUE, row)).doubleValue();
                maxY = Math.max(maxY, value);
                minY = Math.min(minY, value);

            }
        }

        if (maxY > minY) {
            // Bounds get 5 % padding, and a zero minimum stays at zero. Max 200 with min 0 gives 0
            // to 210; max 200 with min -40 gives -42 to 210. When every value is 0, maxY equals
            // minY and the 0 to 1 range is kept.
            yAxisMapper.setRange((minY != 0) ? (minY * 1.05) : 0.0, maxY * 1.05);
        }

        // headerIndex is reused here for the y column, looked up by the raw settings header.
        headerIndex = viewletData.getHeaders().indexOf(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
        if (headerIndex < 0) {
            return createEmptyChart();
        }
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(headerIndex))) {
            // Time-interval axes show values with a " ms" suffix, thousands grouping and up to
            // nine decimal places.
            yAxisMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }

        Axis2DX x = new Axis2DX(xAxisMapper);
        // Text size follows screen width with integer division: a screen 1080 pixels wide gives 21
        // in portrait (1080 / 50) and 18 in landscape (1080 / 60).
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));
        } else {
            x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
        }
        // A null x label gives an empty axis title.
        x.setTitle((viewletData.getChartSettings().getAxes().getX().get(0).getLabel() != null) ? viewletData.getChartSettings().getAxes().getX().get(0).getLabel() : "");
        x.setScrollable(true);
        x.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        x.getTextStyle().setColor(Color.WHITE);

        Axis2DY y = new Axis2DY(yAxisMapper);
        y.setScrollable(true);
        y.setTitle(viewletData.getChartSettings().getAxes().getY().get(0).getLabel());
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));
        } else {
            y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
        }
        y.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        y.getTextStyle().setColor(Color.WHITE);

        LineSeries dataSeries;
        // With several groups, each model becomes a series named after its group. With one group,
        // the series takes the y-axis label. With no models, no series is added and only the grid
        // is drawn.
        if (data.size() > 1) {
            for (int d = 0; d < data.size(); d++) {
                dataSeries = new LineSeries(data.get(d), xAxisMapper, yAxisMapper);
                // The name index mirrors the reversed copy above: model d holds the group at
                // position size - d - 1.
                dataSeries.setName(colLabels.get(data.size() - d - 1));

                // customise the colour
                ColorMapper colorMapper = new ColorMapper(DataColumnType.VALUE);
                // One colour per series, chosen from its position and name. That colour is used
                // for the line, the fill and the colour mapper's one-entry palette, so every point
                // of the series gets the same colour.
                Color color = ColorUtils.pickChartColor(d, dataSeries.getName(), true);
                colorMapper.setColorPalette(new Color[]{color});
                dataSeries.setColorMapper(colorMapper);

                dataSeries.getPaintStyle().setForeground(color);
                dataSeries.getPaintStyle().setBackground(color);
                dataSeries.getPaintStyle().setTransparencyValue(255);
                dataSeries.getPaintStyle().setStroke(new BasicStroke(5f));

                DotMarker marker = new DotMarker();
                marker.setMarkerSize(20.0);
                dataSeries.addMarker(marker);

                lines.add(dataSeries);
            }
        } else if (data.size() == 1) {
            dataSeries = new LineSeries(data.get(0), xAxisMapper, yAxisMapper);
            dataSeries.setName(viewletData.getChartSettings().getAxes().getY().get(0).getLabel());

            // customise the colour
            ColorMapper map1 = new ColorMapper(DataColumnType.VALUE);
            Color color = ColorUtils.pickChartColor(0, dataSeries.getName(), true);
            map1.setColorPalette(new Color[]{color});
            dataSeries.setColorMapper(map1);

            dataSeries.getPaintStyle().setForeground(color);
            dataSeries.getPaintStyle().setBackground(color);
            dataSeries.getPaintStyle().setTransparencyValue(255);
            dataSeries.getPaintStyle().setStroke(new BasicStroke(5f));

            DotMarker marker = new DotMarker();
            marker.setMarkerSize(20.0);
            dataSeries.addMarker(marker);

            lines.add(dataSeries);
        }

        // add grid
        Grid grid = new Grid(new PlaneMapper2D(), null, yAxisMapper);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        // The grid follows the y mapper's ticks and is painted as a gradient from black to black.
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        // The grid is set as the first chart object, and the series are added after it in list
        // order.
        Chart2D areaChart = new Chart2D();

        areaChart.setObjects(new ChartObject[]{grid});
        areaChart.setXAxis(x);
        areaChart.setYAxis(y);
        for (LineSeries series : lines) {
            areaChart.addObject(series);
        }

        // DrillDown listener: it finds which series was tapped and shows the tapped point's label
        // and value in a snackbar.
        DrillDown pcp = new DrillDown();
        // A local reference captured by the listener, so the listener keeps this build's series
        // list.
        List<LineSeries> finalArea = lines;
        pcp.addActionListener(e -> {
            ChartEntity selection = pcp.getLastSelectedEntity();

            if (selection != null) {
                ChartEntity parent = selection.getParentEntity();
                List<LineSeries> newFinalLine = new ArrayList<>();
                int lineId = -1;

                // The tapped element's parent entity is compared with each series by equals. If
                // nothing matches, lineId stays at -1 and no snackbar is shown.
                for (int i = 0; i < finalArea.size(); i++) {
                    if (finalArea.get(i).equals(parent)) {
                        lineId = i;
                        newFinalLine = finalArea;
                        break;
                    }
                }

                if ((selection instanceof IndexedChartElementEntity) && (lineId > -1)) {
                    final int index = ((IndexedChartElementEntity) selection).getIndex();
                    // The title is the point's KEY value passed through unwrapLabel, and the index
                    // of the tapped element selects the row within that series' model.
                    final String title = unwrapLabel(((ChartDataModel) newFinalLine.get(lineId).getDataModel()).getValueAt(DataColumnType.KEY, index).toString());
                    // In this builder EXTRA2 holds the y data type, which getFormattedValueString
                    // uses to render the value.
                    String valueType = (String) ((ChartDataModel) newFinalLine.get(lineId).getDataModel()).getValueAt(DataColumnType.EXTRA2, index);
                    String message = ViewletData.getFormattedValueString(((ChartDataModel) newFinalLine.get(lineId).getDataModel()).getValueAt(DataColumnType.VALUE, index), valueType);
                    final Object extraVal = ((ChartDataModel) newFinalLine.get(lineId).getDataModel()).getValueAt(DataColumnType.EXTRA, index);

                    // The cast requires context to be an Activity; the snackbar is attached to
                    // that activity's content view.
                    ViewGroup contentArea = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                    // LENGTH_INDEFINITE: shown until dismissed
                    CustomSnackbar info = CustomSnackbar.make(contentArea, Snackbar.LENGTH_INDEFINITE);
                    info.setText(new StringBuilder().append(title).append("\n").append(context.getResources().getString(R.string.value)).append(": ").append(message).toString());

                    // Details builds a drill-down query from the row position stored in EXTRA and
                    // shows it in a second, small snackbar. Any non-Number EXTRA value makes the
                    // button do nothing.
                    info.setAction(context.getResources().getString(R.string.details), v -> {
                        if (extraVal instanceof Number) {
                            String metadata = viewletData.buildDrilldownQuery(((Number) extraVal).intValue());
                            CustomSnackbar makeBar = CustomSnackbar.makeSmall(contentArea, Snackbar.LENGTH_INDEFINITE);
                            makeBar.setText(metadata);
                            // The shared snackbar field is updated to whichever bar was shown
                            // last.
                            snackbar = makeBar;
                            snackbar.show();
                        }
                    });

                    snackbar = info;
                    info.show();
                }
            }

        });

        areaChart.addPlugin(pcp);

        int range;
        // The zoom step follows screen width: width / 40 in landscape and width / 23 otherwise, so
        // 1080 pixels gives 27 or 46.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            range = width / 40;
        } else {
            range = width / 23;
        }

        addRangeAdjusters(areaChart, x, y, range); // add zooming for x and y axis

        addTouchZoomer(areaChart); // add touch to zoom functionality

        // The chart is wrapped in a LabeledChart so a legend can be placed to its right or below
        // it.
        LabeledChart labeledChart = new LabeledChart(areaChart);

        // A legend is built only when the settings object has a legend marked visible.
        if ((viewletData.getChartSettings().getLegend() != null) && viewletData.getChartSettings().getLegend().getIsVisible()) {

            Legend legend = new Legend(areaChart);
            areaChart.addPlugin(new LegendSelector(legend));
            legend.getTextStyle().setColor(Color.WHITE);

            // wrap the legend labels to the legend width
            legend.setWordWrappingEnabled(true);

            // reverse the area legend to match the area group positions
            List<LegendEntry> legends = Collections.list(legend.getEntries());
            Collections.reverse(legends);
            legend.removeAllEntries();
            // The entries are rebuilt from the reversed list into an array sized to the number of
            // models, one per series.
            LegendEntry[] areaEntries = new LegendEntry[data.size()];
            legends.toArray(areaEntries);
            legend.addEntries(areaEntries);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));

                // The entries are counted by walking the Enumeration returned by getEntries.
                int legendSize = 0;
                Enumeration<LegendEntry> l = legend.getEntries();
                while (l.hasMoreElements()) {
                    l.nextElement();
                    legendSize++;
                }

                // if there more than 3 items in the legend then show it on the right - otherwise show it on the bottom
                if (legendSize > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                // In landscape the legend always goes on the right, whatever its size.
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
                labeledChart.setRightView(legend);
            }
        }

        AndroidChart chart = new AndroidChart(labeledChart, context);
        chart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        chart.getPaintStyle().setForeground(null);
        chart.setBackgroundColor(null);

        chart.setHotSpotMap(new SimpleHotSpotMap());

        return chart;
    }

    /**
     * Builds the chart from flat setting keys with one x header, one y header and an optional
     * comma-separated collated-by header, keeping its working lists in fields. When the x column
     * holds timestamps, rows are sorted by time first. Each stored record also gets popup text
     * listing every column of its row, and the tap message shows that text. As in createChartV1,
     * groups are stacked and copied into the models in reverse, but the legend is sorted by label
     * instead of reversed.
     */
    private AndroidChart createChartV2() {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        int width = displayMetrics.widthPixels;
        int orientation = resources.getConfiguration().orientation;

        // area charts
        dataModels = new ArrayList<>(); // each chart data model is for a collated by field
        dataModelsData = new ArrayList<>(); // each chart data model is for a collated by field
        labels = new ArrayList<>();
        colLabels = new ArrayList<>();
        lines = new ArrayList<>();

        isCollated = false;
        // Stays empty unless a collated-by setting exists, and becomes null when that setting's
        // value is null.
        String[] fields = {};

        // temporary variable to store data currently being analysed
        String xHeaderProperty = (String) viewletData.getSettings().get("settings.chart.axes.x.0.header");
        String xHeader = formatPropertiesHeaderToLabel(xHeaderProperty);
        // A negative index from getHeaderFieldIndex means the x header was not found, and the
        // empty chart is returned.
        int xHeaderIndex = getHeaderFieldIndex(xHeader);
        if (xHeaderIndex < 0) {
            return createEmptyChart();
        }
        String xType = viewletData.getTypes().get(xHeaderIndex);

        // if x-axis type date/times then sort data by x-axis data
        if ((DataType.TIMESTAMP_EXT.getLabel().equals(xType)) || (DataType.RANGE_TIMESTAMP.getLabel().equals(xType))) {
            // Copied into an effectively final local so the comparator lambda can capture it.
            int finalXHeaderIndex = xHeaderIndex;
            // Rows too short to hold the x column sort first, then null x values, then values
            // without a time, then Long values and TimeRange values by their time (a TimeRange by
            // its begin). Values without a time compare as equal. Sorting must run before the row
            // loop, because row positions are stored in EXTRA for drill-down.
            Collections.sort(viewletData.getRows(), (r1, r2) -> {
                if (r1.size() <= finalXHeaderIndex) {
                    return r2.size() <= finalXHeaderIndex ? 0 : -1;
                } else if (r2.size() <= finalXHeaderIndex) {
                    return 1;
                } else {
                    Object a = r1.get(finalXHeaderIndex);
                    Object b = r2.get(finalXHeaderIndex);

                    if ((a == null) && (b != null)) {
                        return -1;
                    } else if ((a != null) && (b == null)) {
                        return 1;
                    } else if ((a instanceof Long) && (b instanceof Long)) {
                        return Long.compare((Long) a, (Long) b);
                    } else if ((a instanceof TimeRange) && (((TimeRange) a).getBegin() != null) && (b instanceof TimeRange) && (((TimeRange) b).getBegin() != null)) {
                        return Long.compare(((TimeRange) a).getBegin(), ((TimeRange) b).getBegin());
                    } else {
                        return compareByTime(a, b);
                    }
                }
            });
        }

        String yHeaderProperty = (String) viewletData.getSettings().get("settings.chart.axes.y.0.header");
        String yHeader = formatPropertiesHeaderToLabel(yHeaderProperty);
        int yHeaderIndex = getHeaderFieldIndex(yHeader);
        if (yHeaderIndex < 0) {
            return createEmptyChart();
        }
        String yType = viewletData.getTypes().get(yHeaderIndex);

        String collatedByFields = "";
        // check if chart is collated by properties
        if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.header")) {
            isCollated = true;

            // The collated-by setting can list several headers separated by commas, and each one
            // adds a part to the group name.
            collatedByFields = (String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header");
            fields = (collatedByFields != null) ? collatedByFields.split(",") : null;
        }

        // Rows are read in their sorted order, so the row position stored in EXTRA refers to the
        // sorted list.
        for (int i = 0; i < viewletData.getRows().size(); i++) {

            Object[] temporaryData = new Object[5];

            // determine the number of charts to create

            if (isCollated) {
                // collated by fields given - create chart/s
                String collatedKey = "";
                // Here the x label is built before grouping. A null x cell or an empty result
                // becomes " ", so the point still gets a category.
                if (viewletData.getRows().get(i).get(xHeaderIndex) != null) {
                    collatedKey = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xType, (String) temporaryData[KEY_INDEX]);
                }

                // use a blank label if the x value is empty
                if (collatedKey.isEmpty()) {
                    collatedKey = " ";
                }
                // The key is wrapped at 10 characters, as the axis labels are.
                temporaryData[KEY_INDEX] = wrapLabel(collatedKey, 10);

                // store the collated number value if it is collated by a field
                if (fields != null) {
                    String collate = "";
                    int index = -1;

                    // Each listed header is looked up, and a single missing header returns the
                    // empty chart for the whole build.
                    for (int j = 0; j < fields.length; j++) {
                        int fieldIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(fields[j]));
                        if (fieldIndex < 0) {
                            return createEmptyChart();
                        }
                        String fieldType = viewletData.getTypes().get(fieldIndex);

                        collate = parseLabel(viewletData.getRows().get(i).get(fieldIndex), fieldType, collate);
                        collate = separateLabel(collate);

                        // add the label to the label chart if if is unique and if all fields for that collated by field have been processed
                        if (j == fields.length - 1) {

                            index = addLabel(colLabels, collate);
                        }
                    }

                    // create a chart if it doesn't exist yet for that collated by uniqueness
                    if (index == dataModels.size()) {
                        dataModels.add(new ChartDataModel());
                        dataModelsData.add(new ArrayList<Object[]>());
                    }

                    // add the y axis value to the temporary variable
                    if (viewletData.getRows().get(i).get(yHeaderIndex) != null) {

                        // calculate and store the sum of the area under the lines at the given x value to be drawn at the same x position
                        Double sum = 0.0;

                        List<Object[]> temp1;
                        if (index > 0) {
                            temp1 = dataModelsData.get(index - 1);
                        } else {
                            temp1 = new ArrayList<>();
                        }

                        if (index > 0 && temp1.size() > 0) {

                            // if previous charts exist, get the y value at the same x value and draw the surface from that point upwards
                            for (int t = 0; t < temp1.size(); t++) {

                                // add the partial sum to the sum if they share the same x value
                                if (temp1.get(t)[0].equals(temporaryData[KEY_INDEX])) {
                                    sum += ((Number) temp1.get(t)[1]).doubleValue();
                                }
                            }
                        }

                        // A Number cell is used directly. A HashMap cell contributes the value of
                        // the first entry its iterator yields, but only when that value is a
                        // Number. HashMap has no defined iteration order, so a cell with several
                        // entries can yield any of them.
                        if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                            temporaryData[VALUE_INDEX] = Number.class.cast(viewletData.getRows().get(i).get(yHeaderIndex));
                        } else if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof HashMap) {
                            HashMap dataMap = HashMap.class.cast(viewletData.getRows().get(i).get(yHeaderIndex));
                            Map.Entry<String, Object> pair = (Map.Entry<String, Object>) dataMap.entrySet().iterator().next();
                            Object value = pair.getValue();
                            if (value instanceof Number) {
                                temporaryData[VALUE_INDEX] = value;
                            }
                        }

                        // convert time interval values
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(yHeaderIndex))) {
                            // For time intervals, the raw cell is cast to Long, divided by 1e3 and
                            // stacked.
                            temporaryData[VALUE_INDEX] = (double) ((Long) viewletData.getRows().get(i).get(yHeaderIndex)) / 1e3 + sum;
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        } else if (temporaryData[VALUE_INDEX] instanceof Integer) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                            temporaryData[VALUE_INDEX] = (Integer) temporaryData[VALUE_INDEX] + sum.intValue();

                            // add to data set and label set
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        } else if (temporaryData[VALUE_INDEX] instanceof Long) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                            temporaryData[VALUE_INDEX] = (Long) temporaryData[VALUE_INDEX] + sum.longValue();

                            // add to data set and label set
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        } else if (temporaryData[VALUE_INDEX] instanceof Double) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                            temporaryData[VALUE_INDEX] = (Double) temporaryData[VALUE_INDEX] + sum;

                            // add to data set and label set
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        }


                        // store the row index to get data details when clicked
                        temporaryData[EXTRA_INDEX] = i;

                        // add all selected data as metadata for the metadata popup
                        StringBuilder extra2Builder = new StringBuilder();
                        // Builds one "label: value" line per column and joins them with newlines,
                        // for example "Name: x" then "Count: 3". A column labelled NUMBER_OF gets
                        // the item-type wording from formatNumberOfStr instead.
                        for (int j = 0; j < viewletData.getRows().get(i).size(); j++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(j), viewletData.getTypes().get(j));
                            String field = viewletData.getLabels().get(j);
                            if (field.equals(FieldType.NUMBER_OF.getLabel())) {
                                field = FieldType.formatNumberOfStr(viewletData.getItemType());
                            }

                            if (extra2Builder.toString().length() > 0) {
                                extra2Builder.append("\n");
                            }

                            extra2Builder.append(field);
                            extra2Builder.append(": ");
                            extra2Builder.append(value);
                        }

                        String extraString2 = extra2Builder.toString();
                        // The record was already added to its group above. Because the list holds
                        // the same array, these later slot writes still reach the stored point.
                        temporaryData[EXTRA2_INDEX] = extraString2;
                    }
                } else {
                    // no fields given - a chart will be created for every value of the collated by header

                    // add the label to the label chart if it is unique
                    String collatedHeader = formatPropertiesHeaderToLabel(collatedByFields);
                    // With no field list, the whole collated-by setting is used as one header
                    // name.
                    int collatedIndex = getHeaderFieldIndex(collatedHeader);
                    if (collatedIndex < 0) {
                        return createEmptyChart();
                    }
                    String collatedType = viewletData.getTypes().get(collatedIndex);

                    String collate = parseLabel(viewletData.getRows().get(i).get(collatedIndex), collatedType, "");
                    collate = separateLabel(collate);

                    int index = addLabel(colLabels, collate);

                    // create a chart if it doesn't exist yet for that collated value
                    if (index == dataModels.size()) {
                        dataModels.add(new ChartDataModel());
                        dataModelsData.add(new ArrayList<Object[]>());
                    }

                    // calculate and store the sum of the area under the lines at the given x value to be drawn at the same x position
                    Double sum = 0.0;

                    List<Object[]> temp1;
                    if (index > 0) {
                        temp1 = dataModelsData.get(index - 1);
                    } else {
                        temp1 = new ArrayList<>();
                    }

                    if (index > 0 && temp1.size() > 0) {

                        // if previous surfaces exist, get the y value at the same x value and draw the surface from that point upwards

                        for (int t = 0; t < temp1.size(); t++) {

                            // add the partial sum to the sum if they share the same x value
                            if (temp1.get(t)[0].equals(temporaryData[KEY_INDEX])) {
                                sum += ((Number) temp1.get(t)[1]).doubleValue();
                            }
                        }
                    }

                    // add the y axis value to the temporary variable
                    if (viewletData.getRows().get(i).get(yHeaderIndex) != null) {

                        if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                            temporaryData[VALUE_INDEX] = ((Number) viewletData.getRows().get(i).get(yHeaderIndex));
                        } else if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof HashMap) {
                            HashMap dataMap = (HashMap) viewletData.getRows().get(i).get(yHeaderIndex);
                            Map.Entry<String, Object> pair = (Map.Entry<String, Object>) dataMap.entrySet().iterator().next();
                            Object value = pair.getValue();
                            if (value instanceof Number) {
                                temporaryData[VALUE_INDEX] = value;
                            }
                        }

                        // convert time interval values
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType)) {
                            temporaryData[VALUE_INDEX] = (((Long) viewletData.getRows().get(i).get(yHeaderIndex)) / 1000.0 + sum);
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        } else if (temporaryData[VALUE_INDEX] instanceof Integer) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                            temporaryData[VALUE_INDEX] = (Integer) temporaryData[VALUE_INDEX] + sum.intValue();
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        } else if (temporaryData[VALUE_INDEX] instanceof Long) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                            temporaryData[VALUE_INDEX] = (Long) temporaryData[VALUE_INDEX] + sum.longValue();
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        } else if (temporaryData[VALUE_INDEX] instanceof Double) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                            temporaryData[VALUE_INDEX] = (Double) temporaryData[VALUE_INDEX] + sum;
                            dataModelsData.get(index).add(temporaryData);
                            addLabel(labels, (String) temporaryData[KEY_INDEX]);
                        }

                        // store the row index to get data details when clicked
                        temporaryData[EXTRA_INDEX] = i;

                        // add all selected data as metadata for the metadata popup
                        StringBuilder extra2Builder = new StringBuilder();
                        for (int j = 0; j < viewletData.getRows().get(i).size(); j++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(j), viewletData.getTypes().get(j));
                            String field = viewletData.getLabels().get(j);
                            if (field.equals(FieldType.NUMBER_OF.getLabel())) {
                                field = FieldType.formatNumberOfStr(viewletData.getItemType());
                            }

                            if (extra2Builder.toString().length() > 0) {
                                extra2Builder.append("\n");
                            }

                            extra2Builder.append(field);
                            extra2Builder.append(": ");
                            extra2Builder.append(value);
                        }

                        String extraString2 = extra2Builder.toString();
                        temporaryData[EXTRA2_INDEX] = extraString2;
                    }
                }

            } else {
                // no collated by metadata defined - just create one chart

                if (dataModels.isEmpty()) {
                    // Without collation there is a single model at index 0 that holds every row.
                    dataModels.add(new ChartDataModel());
                    dataModelsData.add(new ArrayList<Object[]>());
                }

                // add the y axis value to the temporary variable
                if (viewletData.getRows().get(i).get(yHeaderIndex) != null) {
                    if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                        temporaryData[VALUE_INDEX] = Number.class.cast(viewletData.getRows().get(i).get(yHeaderIndex));
                    } else if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof HashMap) {
                        HashMap dataMap = HashMap.class.cast(viewletData.getRows().get(i).get(yHeaderIndex));
                        Map.Entry<String, Object> pair = (Map.Entry<String, Object>) dataMap.entrySet().iterator().next();
                        Object value = pair.getValue();
                        if (value instanceof Number) {
                            temporaryData[VALUE_INDEX] = value;
                        }
                    }

                    // store the row index to get data details when clicked
                    temporaryData[EXTRA_INDEX] = i;

                    // add all selected data as metadata for the metadata popup
                    StringBuilder extra2Builder = new StringBuilder();
                    for (int j = 0; j < viewletData.getRows().get(i).size(); j++) {
                        String value = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(j), viewletData.getTypes().get(j));
                        String field = viewletData.getLabels().get(j);
                        if (field.equals(FieldType.NUMBER_OF.getLabel())) {
                            field = FieldType.formatNumberOfStr(viewletData.getItemType());
                        }

                        if (extra2Builder.toString().length() > 0) {
                            extra2Builder.append("\n");
                        }

                        extra2Builder.append(field);
                        extra2Builder.append(": ");
                        extra2Builder.append(value);
                    }

                    String extraString2 = extra2Builder.toString();
                    temporaryData[EXTRA2_INDEX] = extraString2;

                    // convert time interval values
                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType)) {
                        // Time intervals are divided by 1e3 without stacking, because there is
                        // only one group here.
                        temporaryData[VALUE_INDEX] = (Long) viewletData.getRows().get(i).get(yHeaderIndex) / 1e3;
                    }

                    // add the x axis value to the temporary variable
                    String xLabel = "";
                    // In this branch the x label is set last, after the value and popup text have
                    // been filled in.
                    if (viewletData.getRows().get(i).get(xHeaderIndex) != null) {
                        xLabel = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xType, (String) temporaryData[KEY_INDEX]);
                    }
                    // The result of addAndReturnLabel becomes the key, and an x cell that gives no
                    // text is keyed as " ".
                    temporaryData[KEY_INDEX] = addAndReturnLabel(labels, !xLabel.isEmpty() ? wrapLabel(xLabel, 10) : " ");
                    dataModelsData.get(0).add(temporaryData);
                }
            }
        }

        // add data to the charts
        for (int d = 0; d < dataModels.size(); d++) {
            // Same reverse copy as in createChartV1: the first model receives the last group.
            for (Object[] pair : dataModelsData.get(dataModels.size() - d - 1)) {
                dataModels.get(d).add(pair);
            }
        }

        // If there are no labels, or any label is empty or null, the empty chart is returned.
        if (labels.isEmpty() || labels.contains("") || labels.contains((String) null)) {
            return createEmptyChart();
        }

        // extra step to remove the empty label and put it at the end of the label set to display charts when the user have not selected any label fields
        int emptyInd = -1;
        // Finds the position of the last " " label, then moves it to the end so unlabelled points
        // come after all named categories.
        for (int s = 0; s < labels.size(); s++) {
            if (labels.get(s).equals(" ")) {
                emptyInd = s;
            }
        }
        if (emptyInd > -1) {
            labels.remove(emptyInd);
            labels.add(" ");
        }

        LabelAxisMapper xAxisMapper = new LabelAxisMapper(labels.toArray());
        MathAxisMapper yAxisMapper = new MathAxisMapper(0, 1);

        double maxY = 0;
        double minY = 0;
        for (int d = 0; d < dataModels.size(); d++) {
            for (int row = dataModels.get(d).getPointCount() - 1; row >= 0; row--) {
                Double value = ((Number) dataModels.get(d).getValueAt(DataColumnType.VALUE, row)).doubleValue();
                maxY = Math.max(maxY, value);
                minY = Math.min(minY, value);

            }
        }

        if (maxY > minY) {
            yAxisMapper.setRange((minY != 0) ? (minY * 1.05) : 0.0, maxY * 1.05);
        }

        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yType)) {
            yAxisMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }

        Axis2DX x = new Axis2DX(xAxisMapper);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));
        } else {
            x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
        }
        // Axis titles come from the column labels, with the NUMBER_OF label replaced by the
        // item-type wording.
        x.setTitle((viewletData.getLabels().get(xHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(xHeaderIndex)));
        x.setScrollable(true);
        x.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        x.getTextStyle().setColor(Color.WHITE);

        Axis2DY y = new Axis2DY(yAxisMapper);
        y.setScrollable(true);
        y.setTitle(viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yHeaderIndex));
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));
        } else {
            y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
        }
        y.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        y.getTextStyle().setColor(Color.WHITE);

        LineSeries dataSeries;
        // The group path runs only when collation is on and every model has a group name.
        // Otherwise a single model becomes one series named after the y column, and two or more
        // models without enough names produce no series.
        if (dataModels.size() >= 1 && (colLabels.size()) >= dataModels.size() && (isCollated)) {
            for (int d = 0; d < dataModels.size(); d++) {
                dataSeries = new LineSeries(dataModels.get(d), xAxisMapper, yAxisMapper);
                // The name index mirrors the reversed copy, so model d is named after the group at
                // position size - d - 1.
                dataSeries.setName(colLabels.get(dataModels.size() - d - 1));

                // customise the colour
                ColorMapper map1 = new ColorMapper(DataColumnType.VALUE);

                Color color = ColorUtils.pickChartColor(d, dataSeries.getName(), true);
                map1.setColorPalette(new Color[]{color});
                dataSeries.setColorMapper(map1);

                dataSeries.getPaintStyle().setForeground(color);
                dataSeries.getPaintStyle().setBackground(color);
                dataSeries.getPaintStyle().setTransparencyValue(255);
                dataSeries.getPaintStyle().setStroke(new BasicStroke(5f));

                DotMarker marker = new DotMarker();
                marker.setMarkerSize(20.0);
                dataSeries.addMarker(marker);

                lines.add(dataSeries);
            }
        } else if (dataModels.size() == 1) {
            dataSeries = new LineSeries(dataModels.get(0), xAxisMapper, yAxisMapper);
            // add name to line series to be added to the legend
            dataSeries.setName(viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yHeaderIndex));

            // customise the colour
            ColorMapper map1 = new ColorMapper(DataColumnType.VALUE);

            // The colour is picked from the raw y column label, not from the NUMBER_OF replacement
            // used for the series name.
            Color color = ColorUtils.pickChartColor(0, (viewletData.getLabels().get(yHeaderIndex)), true);
            map1.setColorPalette(new Color[]{color});
            dataSeries.setColorMapper(map1);

            dataSeries.getPaintStyle().setForeground(color);
            dataSeries.getPaintStyle().setBackground(color);
            dataSeries.getPaintStyle().setTransparencyValue(255);
            dataSeries.getPaintStyle().setStroke(new BasicStroke(5f));

            DotMarker marker = new DotMarker();
            marker.setMarkerSize(20.0);
            dataSeries.addMarker(marker);

            lines.add(dataSeries);
        }

        // add grid
        Grid grid = new Grid(new PlaneMapper2D(), null, yAxisMapper);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        Chart2D areaChart = new Chart2D();
        areaChart.setObjects(new ChartObject[]{grid});
        areaChart.setXAxis(x);
        areaChart.setYAxis(y);
        for (LineSeries series : lines) {
            areaChart.addObject(series);
        }

        DrillDown pcp = new DrillDown();
        // Same series lookup as in createChartV1, but the message is the whole EXTRA2 popup text,
        // and the listener reads the lines field when the tap happens.
        pcp.addActionListener(e -> {
            ChartEntity selection = pcp.getLastSelectedEntity();

            if (selection != null) {
                ChartEntity parent = selection.getParentEntity();
                List<LineSeries> newFinalLine = new ArrayList<>();
                int lineId = -1;

                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).equals(parent)) {
                        lineId = i;
                        newFinalLine = lines;
                        break;
                    }
                }

                if ((selection instanceof IndexedChartElementEntity) && (lineId > -1)) {
                    final int index = ((IndexedChartElementEntity) selection).getIndex();
                    String message = ((ChartDataModel) newFinalLine.get(lineId).getDataModel()).getValueAt(DataColumnType.EXTRA2, index).toString();
                    final Object extraVal = ((ChartDataModel) newFinalLine.get(lineId).getDataModel()).getValueAt(DataColumnType.EXTRA, index);

                    ViewGroup contentArea = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                    // LENGTH_INDEFINITE: shown until dismissed
                    CustomSnackbar info = CustomSnackbar.make(contentArea, Snackbar.LENGTH_INDEFINITE);
                    info.setText(message);

                    info.setAction(context.getResources().getString(R.string.details), v -> {
                        if (extraVal instanceof Number) {
                            String metadata = viewletData.buildDrilldownQuery(((Number) extraVal).intValue());
                            CustomSnackbar makeBar = CustomSnackbar.makeSmall(contentArea, Snackbar.LENGTH_INDEFINITE);
                            makeBar.setText(metadata);
                            snackbar = makeBar;
                            snackbar.show();
                        }
                    });

                    snackbar = info;
                    info.show();
                }
            }
        });

        areaChart.addPlugin(pcp);

        int range;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            range = width / 40;
        } else {
            range = width / 23;
        }

        addRangeAdjusters(areaChart, x, y, range); // add zooming for x and y axis

        addTouchZoomer(areaChart); // add touch to zoom functionality

        LabeledChart labeledChart = new LabeledChart(areaChart);

        // The legend is shown only when settings.legend.on equals Boolean true; Objects.equals
        // makes a string "true" fail this check.
        if (viewletData.getSettings().containsKey("settings.legend.on") && Objects.equals(viewletData.getSettings().get("settings.legend.on"), true)) {

            Legend legend = new Legend(areaChart);

            areaChart.addPlugin(new LegendSelector(legend));
            legend.getTextStyle().setColor(Color.WHITE);

            // wrap the legend labels to the legend width
            legend.setWordWrappingEnabled(true);

            List<LegendEntry> legends = Collections.list(legend.getEntries());
            // Entries are sorted by label with null or empty labels first, so labels "b", "" and
            // "a" come out as "", "a", "b".
            Collections.sort(legends, (l1, l2) -> {
                if ((l1 == null) || (l1.getLabel() == null) || (l1.getLabel().isEmpty())) {
                    return ((l2 == null) || (l2.getLabel() == null) || (l2.getLabel().isEmpty())) ? 0 : -1;
                } else if ((l2 == null) || (l2.getLabel() == null) || (l2.getLabel().isEmpty())) {
                    return 1;
                } else {
                    return l1.getLabel().compareTo(l2.getLabel());
                }
            });

            legend.removeAllEntries();
            LegendEntry[] legendEntries = new LegendEntry[dataModels.size()];
            legends.toArray(legendEntries);
            legend.addEntries(legendEntries);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));

                int legendSize = 0;
                Enumeration<LegendEntry> l = legend.getEntries();
                while (l.hasMoreElements()) {
                    l.nextElement();
                    legendSize++;
                }

                // if there more than 3 items in the legend then show it on the right - otherwise show it on the bottom
                if (legendSize > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
                labeledChart.setRightView(legend);
            }
        }

        AndroidChart chart = new AndroidChart(labeledChart, context);
        chart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        chart.getPaintStyle().setForeground(null);
        chart.setBackgroundColor(null);

        chart.setHotSpotMap(new SimpleHotSpotMap());

        return chart;
    }

    /**
     * Builds the chart from numbered setting keys, which allow several y headers and several
     * collated-by headers, and hands the row walk to createDataModels. Unlike the older builders,
     * the models are filled in group order and the series are created from the last group down.
     * The y axis can be logarithmic, and its bounds can come from minimum and maximum settings
     * instead of the data. Tap handling comes from createDrillDown, and zooming is left out for a
     * logarithmic axis.
     */
    private AndroidChart createChartV3() {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        int width = displayMetrics.widthPixels;
        int orientation = resources.getConfiguration().orientation;

        // area charts
        dataModels = new ArrayList<>(); // each chart data model is for a collated by field
        dataModelsData = new ArrayList<>(); // each chart data model is for a collated by field
        labels = new ArrayList<>();
        colLabels = new ArrayList<>();
        lines = new ArrayList<>();

        isCollated = false;
        // Reset on each build; the collated-by headers are appended further down.
        collatedByFields = new ArrayList<>();
        String collatedByHeader;

        // temporary variable to store data currently being analysed
        String xHeaderProperty = (String) viewletData.getSettings().get("settings.chart.axes.x.0.headers.0");
        String xHeader = formatPropertiesHeaderToLabel(xHeaderProperty);
        // Stored in the field so the comparator and createDataModels both use this x column.
        xHeaderIndex = getHeaderFieldIndex(xHeader);

        if (xHeaderIndex < 0) {
            return createEmptyChart();
        }
        xColumnType = viewletData.getTypes().get(xHeaderIndex);

        // if x-axis type date/times then sort data by x-axis data
        if ((DataType.TIMESTAMP_EXT.getLabel().equals(xColumnType)) || (DataType.RANGE_TIMESTAMP.getLabel().equals(xColumnType))) {
            // Same ordering as in createChartV2. The comparator reads the xHeaderIndex field,
            // which is set just above and does not change while the rows are sorted.
            Collections.sort(viewletData.getRows(), (r1, r2) -> {
                if (r1.size() <= xHeaderIndex) {
                    return r2.size() <= xHeaderIndex ? 0 : -1;
                } else if (r2.size() <= xHeaderIndex) {
                    return 1;
                } else {
                    Object a = r1.get(xHeaderIndex);
                    Object b = r2.get(xHeaderIndex);

                    if ((a == null) && (b != null)) {
                        return -1;
                    } else if ((a != null) && (b == null)) {
                        return 1;
                    } else if ((a instanceof Long) && (b instanceof Long)) {
                        return Long.compare((Long) a, (Long) b);
                    } else if ((a instanceof TimeRange) && (((TimeRange) a).getBegin() != null) && (b instanceof TimeRange) && (((TimeRange) b).getBegin() != null)) {
                        return Long.compare(((TimeRange) a).getBegin(), ((TimeRange) b).getBegin());
                    } else {
                        return compareByTime(a, b);
                    }
                }
            });
        }

        // Group-by fields in the parsed statement switch createDataModels to per-row x labels.
        isGrouped = viewletData.getStatement().getFullParsedStatement().getGroupByFields() != null
                && viewletData.getStatement().getFullParsedStatement().getGroupByFields().size() > 0;

        yHeaders = new ArrayList<>();

        // Reads headers.0, headers.1 and so on until the first missing or non-String key. Setting
        // j to -2 makes j++ leave it at -1, which ends the loop. If headers.0 and headers.1 are
        // present, yHeaders gets two entries.
        for (int j = 0; j >= 0; j++) {
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers." + j)
                    && (viewletData.getSettings().get("settings.chart.axes.y.0.headers." + j) instanceof String)) {
                String yHeader = (String) viewletData.getSettings().get("settings.chart.axes.y.0.headers." + j);
                yHeaders.add(yHeader);
            } else {
                j = -2;
            }
        }

        // Cleared so createDataModels takes the type of the first y header.
        yColumnType = "";

        // check if chart is collated by properties
        if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers.0")
                && (viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers.0") instanceof String)) {

            isCollated = true;
            boolean stillCollating = true;

            // Reads consecutive collatedBy keys until the first gap, and each value found is cast
            // to String.
            for (int j = 0; stillCollating; j++) {

                if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers." + j)) {
                    collatedByHeader = (String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers." + j);
                    collatedByFields.add(collatedByHeader);
                } else {
                    stillCollating = false;
                }
            }
        }

        // createDataModels fills dataModelsData, labels and colLabels. A false result means a
        // header was not found, and the empty chart is returned.
        if (!createDataModels()) {
            return createEmptyChart();
        }

        // add data to the charts
        for (int d = 0; d < dataModels.size(); d++) {
            // The models are filled in the order the groups were created, with no reversal.
            for (Object[] pair : dataModelsData.get(d)) {
                dataModels.get(d).add(pair);
            }
        }

        // null-test
        if (labels.isEmpty() || labels.contains("") || labels.contains((String) null)) {
            return createEmptyChart();
        }

        // extra step to remove the empty label and put it at the end of the label set to display charts when the user have not selected any label fields
        int emptyIndex = -1;
        for (int s = 0; s < labels.size(); s++) {
            if (labels.get(s).equals(" ")) {
                emptyIndex = s;
            }
        }
        if (emptyIndex > -1) {
            labels.remove(emptyIndex);
            labels.add(" ");
        }

        LabelAxisMapper xAxisMapper = new LabelAxisMapper(labels.toArray());
        AnalogAxisMapper yAxisMapper;

        // The axis is logarithmic only when axisType equals exactly "Logarithmic"; any other value
        // gives a linear axis.
        boolean isY0LogMapper = (viewletData.getSettings().containsKey("settings.chart.axes.y.0.axisType") && viewletData.getSettings().get("settings.chart.axes.y.0.axisType") != null
                && Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.axisType"), "Logarithmic"));
        LogAxisMapper logAxisMapper = null;

        if (!isY0LogMapper) {
            yAxisMapper = new MathAxisMapper(0, 1);
        } else {
            // The log mapper is kept in both variables so log-only setters can be called without
            // casting.
            yAxisMapper = logAxisMapper = new LogAxisMapper();
            logAxisMapper.setNumberFormat(AxisNumberFormat.DECIMAL);
            logAxisMapper.setDrawSubScale(true);
        }

        // maxY starts at 0, so a maximum taken from the data is never below 0.
        double maxY = 0;
        // a logarithmic axis needs a lower bound above 1
        double minY = (isY0LogMapper) ? 1.00001 : 0;
        String minimum = "settings.chart.axes.y.0.minimum";
        String maximum = "settings.chart.axes.y.0.maximum";
        // A minimum or maximum that is absent, null or "auto" means that bound comes from the
        // data.
        String auto = "auto";

        if (viewletData.getSettings().containsKey(minimum) && viewletData.getSettings().get(minimum) != null
                && !Objects.equals(viewletData.getSettings().get(minimum), auto)) {
            if (viewletData.getSettings().get(minimum) instanceof String) {
                // A String setting is parsed as a decimal number, such as "2.5".
                minY = Double.parseDouble((String) viewletData.getSettings().get(minimum));
            } else if (viewletData.getSettings().get(minimum) instanceof Number) {
                minY = Number.class.cast(viewletData.getSettings().get(minimum)).doubleValue();
            }

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)) {
                // For time-interval data, a bound taken from settings is multiplied by 1e6 before
                // use.
                minY = minY * 1e6;
            }

        } else {

            // The data minimum starts from 0, or from 1.00001 on a log axis, so it never rises
            // above that starting value.
            for (int d = 0; d < dataModels.size(); d++) {
                for (int row = dataModels.get(d).getPointCount() - 1; row >= 0; row--) {
                    Double value = ((Number) dataModels.get(d).getValueAt(DataColumnType.VALUE, row)).doubleValue();
                    minY = Math.min(minY, value);
                }
            }

            // On a linear axis a negative minimum is padded by 5 %, so -40 becomes -42; a zero or
            // positive minimum is left unchanged.
            if (minY < 0 && !isY0LogMapper) {
                minY = minY * 1.05;
            }
        }

        if (viewletData.getSettings().containsKey(maximum) && viewletData.getSettings().get(maximum) != null
                && !Objects.equals(viewletData.getSettings().get(maximum), auto)) {
            if (viewletData.getSettings().get(maximum) instanceof String) {
                // The maximum setting is parsed the same way as the minimum; a non-numeric string
                // makes Double.parseDouble throw NumberFormatException.
                maxY = Double.parseDouble((String) viewletData.getSettings().get(maximum));
            } else if (viewletData.getSettings().get(maximum) instanceof Number) {
                maxY = Number.class.cast(viewletData.getSettings().get(maximum)).doubleValue();
            }

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)) {
                maxY = maxY * 1e6;
            }
        } else {

            for (int d = 0; d < dataModels.size(); d++) {
                for (int row = dataModels.get(d).getPointCount() - 1; row >= 0; row--) {
                    Double value = ((Number) dataModels.get(d).getValueAt(DataColumnType.VALUE, row)).doubleValue();
                    maxY = Math.max(maxY, value);
                }
            }

            // A maximum taken from the data always gets 5 % headroom, so 200 becomes 210.
            maxY = maxY * 1.05;
        }

        // The range is applied only when the maximum exceeds the minimum; otherwise the mapper
        // keeps its initial range.
        if (maxY > minY) {
            if (yAxisMapper instanceof MathAxisMapper) {
                ((MathAxisMapper) yAxisMapper).setRange(minY, maxY);
            } else if (yAxisMapper instanceof LogAxisMapper) {
                // A log axis needs bounds above 1. A minimum below 1 becomes 1.00001, and a
                // maximum below that becomes 1.00002, so min 0.5 and max 0.8 give an axis from
                // 1.00001 to 1.00002.
                double minY10 = (minY < 1.0) ? 1.00001 : minY;
                maxY = (maxY < minY10) ? minY10 + 1e-05 : maxY;
                logAxisMapper.setRange(minY10, maxY);
                logAxisMapper.setVisibleRange(minY10, maxY);
            }
        }

        // Either mapper type gets TimeIntervalFormat for time-interval data, through the setter
        // that mapper type provides.
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)) {
            if (yAxisMapper instanceof MathAxisMapper) {
                ((MathAxisMapper) yAxisMapper).setNumberFormat(new TimeIntervalFormat());
            } else if (yAxisMapper instanceof LogAxisMapper) {
                ((LogAxisMapper) yAxisMapper).setCustomNumberFormat(new TimeIntervalFormat());
            }
        }

        Axis2DX x = new Axis2DX(xAxisMapper);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));
        } else {
            x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
        }
        x.setTitle((viewletData.getLabels().get(xHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType())
                : viewletData.getLabels().get(xHeaderIndex)));
        x.setScrollable(true);
        x.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        x.getTextStyle().setColor(Color.WHITE);

        Axis2DY y = new Axis2DY(yAxisMapper);
        y.setScrollable(true);
        int yHeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(((String) viewletData.getSettings().get("settings.chart.axes.y.0.headers.0"))));
        if (yHeaderIndex < 0) {
            return createEmptyChart();
        }
        // The title comes from the first y header with its data-type prefix trimmed, or from the
        // item-type wording when that column is labelled NUMBER_OF.
        String yTitle = viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType())
                : trimDataTypePrefix(yHeaders.get(0));
        // The title is set only when there is a single y header; with several headers the y axis
        // has no title.
        if (!viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.1")) {
            y.setTitle(yTitle);
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));
        } else {
            y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
        }
        y.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        y.getTextStyle().setColor(Color.WHITE);

        LineSeries dataSeries;
        if (dataModels.size() >= 1 && (colLabels.size()) >= dataModels.size() && (isCollated)) {
            // Series are created from the last group down, so lines holds the highest group index
            // first. Each series is named after its group, wrapped at 30 characters.
            for (int d = dataModels.size() - 1; d >= 0; d--) {
                dataSeries = new LineSeries(dataModels.get(d), xAxisMapper, yAxisMapper);
                dataSeries.setName(wrapLabel(colLabels.get(d), 30));

                // customise the colour
                ColorMapper map1 = new ColorMapper(DataColumnType.VALUE);

                Color color = ColorUtils.pickChartColor(d, dataSeries.getName(), true);
                map1.setColorPalette(new Color[]{color});
                dataSeries.setColorMapper(map1);

                dataSeries.getPaintStyle().setForeground(color);
                dataSeries.getPaintStyle().setBackground(color);
                dataSeries.getPaintStyle().setTransparencyValue(255);
                dataSeries.getPaintStyle().setStroke(new BasicStroke(5f));

                // add dot markers
                DotMarker marker = new DotMarker();
                marker.setMarkerSize(20.0);
                dataSeries.addMarker(marker);

                lines.add(dataSeries);
            }
        } else {
            // One series per y header, built only when there are at least as many headers as
            // models. A header that cannot be found returns the empty chart.
            for (int d = dataModels.size() - 1; d >= 0 && yHeaders.size() >= dataModels.size(); d--) {
                int yIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(yHeaders.get(d)));
                if (yIndex < 0) {
                    return createEmptyChart();
                }

                dataSeries = new LineSeries(dataModels.get(d), xAxisMapper, yAxisMapper);
                // add name to line series to be added to the legend
                String lineName = viewletData.getLabels().get(yIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType())
                        : trimDataTypePrefix(yHeaders.get(d));
                dataSeries.setName(wrapLabel(lineName, 30));

                // customise the colour
                ColorMapper map1 = new ColorMapper(DataColumnType.VALUE);

                Color color = ColorUtils.pickChartColor(d, lineName, true);
                map1.setColorPalette(new Color[]{color});
                dataSeries.setColorMapper(map1);

                dataSeries.getPaintStyle().setForeground(color);
                dataSeries.getPaintStyle().setBackground(color);
                dataSeries.getPaintStyle().setTransparencyValue(255);
                dataSeries.getPaintStyle().setStroke(new BasicStroke(5f));

                // add dot markers
                DotMarker marker = new DotMarker();
                marker.setMarkerSize(20.0);
                dataSeries.addMarker(marker);

                lines.add(dataSeries);
            }
        }

        // add grid
        Grid grid = new Grid(new PlaneMapper2D(), null, yAxisMapper);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        Chart2D areaChart = new Chart2D();
        areaChart.setObjects(new ChartObject[]{grid});
        areaChart.setXAxis(x);
        areaChart.setYAxis(y);
        for (LineSeries series : lines) {
            areaChart.addObject(series);
        }
        // Tap handling comes from the overridden createDrillDown, which reads the lines field.
        DrillDown pcp = createDrillDown();
        areaChart.addPlugin(pcp);

        // Range adjusters and touch zoom are added only when the y axis is linear.
        if (!isY0LogMapper) {
            int range;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                range = width / 40;
            } else {
                range = width / 23;
            }

            addRangeAdjusters(areaChart, x, y, range); // add zooming for x and y axis

            addTouchZoomer(areaChart); // add touch to zoom functionality
        }
        LabeledChart labeledChart = new LabeledChart(areaChart);

        if (viewletData.getSettings().containsKey("settings.legend.on") && Objects.equals(viewletData.getSettings().get("settings.legend.on"), true)) {

            Legend legend = new Legend(areaChart);

            areaChart.addPlugin(new LegendSelector(legend));
            legend.getTextStyle().setColor(Color.WHITE);

            // wrap the legend labels to the legend width
            legend.setWordWrappingEnabled(true);

            // reverse the area legend to match the area group positions
            List<LegendEntry> legends = Collections.list(legend.getEntries());
            Collections.reverse(legends);
            legend.removeAllEntries();
            LegendEntry[] legendEntries = new LegendEntry[dataModels.size()];
            legends.toArray(legendEntries);
            legend.addEntries(legendEntries);

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 50));

                int legendSize = 0;
                Enumeration<LegendEntry> l = legend.getEntries();
                while (l.hasMoreElements()) {
                    l.nextElement();
                    legendSize++;
                }

                // if there more than 3 items in the legend then show it on the right - otherwise show it on the bottom
                if (legendSize > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, width / 60));
                labeledChart.setRightView(legend);
            }

        }

        AndroidChart chart = new AndroidChart(labeledChart, context);
        chart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        chart.getPaintStyle().setForeground(null);
        chart.setBackgroundColor(null);

        chart.setHotSpotMap(new SimpleHotSpotMap());

        return chart;
    }

    /**
     * Walks every row once per y header and fills dataModelsData, labels and colLabels using the
     * fields that createChartV3 sets, so createChartV3 must run first. Collated rows go to the
     * group named by their collated-by values, plus the y label when there are several y headers.
     * Uncollated rows go to the group at their y header's index. Values are stacked on the
     * previous group's value at the same key, and each record also gets its row position and popup
     * text. It returns false as soon as a header is not found, leaving the lists partly filled.
     */
    private boolean createDataModels() {
        // Without any y headers nothing can be built, and the build counts as failed.
        if (yHeaders == null) {
            return false;
        }

        for (String yHeader : yHeaders) {

            String yHeaderLabel = formatPropertiesHeaderToLabel(yHeader);
            int yIndex = getHeaderFieldIndex(yHeaderLabel);
            if (yIndex < 0) {
                return false;
            }

            // Only the first y header reached while yColumnType is still empty sets it; later
            // headers leave it unchanged.
            if (yColumnType == null || yColumnType.isEmpty()) {
                yColumnType = viewletData.getTypes().get(yIndex);
            }

            for (int row = 0; row < viewletData.getRows().size(); row++) {

                Object[] temporaryData = new Object[5];

                // add the x axis data to a temporary variable
                String xLabel = "";
                // The x cell is parsed with the key slot, still null at this point, as the third
                // argument; an empty result becomes " ".
                if (viewletData.getRows().get(row).get(xHeaderIndex) != null) {
                    xLabel = parseLabel(viewletData.getRows().get(row).get(xHeaderIndex), xColumnType, (String) temporaryData[KEY_INDEX]);
                }
                if (xLabel.isEmpty()) {
                    xLabel = " ";
                }

                // With group-by, labels are tied to row positions: the first pass adds one label
                // per row, duplicates included, and later passes find the list already long
                // enough. Rows "a", "a", "b" give the labels "a", "a", "b".
                if (isGrouped) {
                    temporaryData[KEY_INDEX] = wrapLabel(xLabel, 10);
                    if (labels.size() <= row) {
                        labels.add((String) temporaryData[KEY_INDEX] != null ? (String) temporaryData[KEY_INDEX] : " ");
                    }
                } else {
                    // Without group-by, the first y header registers each row's label through
                    // addAndReturnLabel. Later headers reuse labels.get(row), so every header uses
                    // the keys from the first header's pass.
                    if (yHeaders.indexOf(yHeader) == 0) {
                        temporaryData[KEY_INDEX] = addAndReturnLabel(labels, wrapLabel(xLabel, 10));
                    } else {
                        // x-axis chart labels will be the same for all collated groups - add all labels if new and keep all labels intact from the previous sets
                        temporaryData[KEY_INDEX] = labels.get(row);
                    }
                }

                List<Object[]> previousData;

                // add the y axis value to the temporary variable
                Object yData = viewletData.getRows().get(row).get(yIndex);

                if (isCollated) {
                    // If collation is on but no collated-by headers were read, the build counts as
                    // failed.
                    if (collatedByFields == null || collatedByFields.isEmpty()) {
                        return false;
                    }

                    String collate = "";
                    int index = -1;

                    for (int j = 0; j < collatedByFields.size(); j++) {
                        int fieldIdx = getHeaderFieldIndex(formatPropertiesHeaderToLabel(collatedByFields.get(j)));
                        if (fieldIdx < 0) {
                            return false;
                        }

                        String fieldType = viewletData.getTypes().get(fieldIdx);

                        collate = parseLabel(viewletData.getRows().get(row).get(fieldIdx), fieldType, collate);
                        collate = separateLabel(collate);

                        // add the label to the label chart if if is unique and if all fields for that collated by field have been processed
                        if (j == collatedByFields.size() - 1) {
                            // With several y headers, each collated value is split per header by
                            // appending "; " and the y label. Collated value p with headers A and
                            // B gives the groups "p; A" and "p; B".
                            if (yHeaders.size() > 1) {
                                String yLabelText = yHeaderLabel.equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : yHeaderLabel;
                                collate = new StringBuilder()
                                        .append(collate)
                                        .append("; ")
                                        .append(yLabelText)
                                        .toString();
                            }
                            index = addLabel(colLabels, collate);
                        }
                    }

                    // create a chart if it doesn't exist yet for that collated by uniqueness
                    if (index == dataModels.size()) {
                        dataModels.add(new ChartDataModel());
                        dataModelsData.add(new ArrayList<Object[]>());
                    }

                    if (yData != null) {

                        // calculate and store the sum of the area under the lines at the given x value to be drawn at the same x position
                        Double sum = 0.0;

                        // Stacking scans the group created just before this one, as in the older
                        // builders.
                        if (index > 0) {
                            previousData = dataModelsData.get(index - 1);
                        } else {
                            previousData = new ArrayList<>();
                        }

                        if (index > 0 && previousData.size() > 0) {

                            // if previous charts exist, get the y value at the same x value and draw the surface from that point upwards
                            for (Object[] previousDatum : previousData) {

                                // add the partial sum to the sum if they share the same x value
                                if (previousDatum[0].equals(temporaryData[KEY_INDEX])) {
                                    sum += ((Number) previousDatum[1]).doubleValue();
                                }
                            }
                        }

                        // store the row index to get data details when clicked
                        temporaryData[EXTRA_INDEX] = row;

                        // A Number cell is used directly. A HashMap cell contributes the value of
                        // the first entry its iterator yields, and only when that value is a
                        // Number.
                        if (yData instanceof Number) {
                            temporaryData[VALUE_INDEX] = yData;
                        } else if (yData instanceof HashMap) {
                            HashMap dataMap = (HashMap) yData;
                            Map.Entry<String, Object> pair = (Map.Entry<String, Object>) dataMap.entrySet().iterator().next();
                            Object value = pair.getValue();
                            if (value instanceof Number) {
                                temporaryData[VALUE_INDEX] = value;
                            }
                        }

                        // add all selected data as metadata for the metadata popup
                        StringBuilder extra2Builder = new StringBuilder();
                        for (int j = 0; j < viewletData.getRows().get(row).size(); j++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(row).get(j), viewletData.getTypes().get(j));
                            String field = viewletData.getLabels().get(j);

                            // Y columns in the popup are labelled with their settings header minus
                            // its data-type prefix instead of the column label, but the NUMBER_OF
                            // replacement below still takes precedence.
                            for (String header : yHeaders) {
                                int yIdx = getHeaderFieldIndex(formatPropertiesHeaderToLabel(header));
                                if (yIdx >= 0 && yIdx == j) {
                                    field = trimDataTypePrefix(header);
                                }
                            }

                            if (viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel())) {
                                field = FieldType.formatNumberOfStr(viewletData.getItemType());
                            }

                            if (extra2Builder.toString().length() > 0) {
                                extra2Builder.append("\n");
                            }

                            extra2Builder.append(field);
                            extra2Builder.append(": ");
                            extra2Builder.append(value);
                        }

                        String extraString2 = extra2Builder.toString();
                        temporaryData[EXTRA2_INDEX] = extraString2;

                        // convert time interval values
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(yIndex))) {
                            // For time intervals, the raw cell is cast to Long, divided by 1e3 and
                            // stacked.
                            temporaryData[VALUE_INDEX] = (double) ((Long) yData) / 1e3 + sum;
                            dataModelsData.get(index).add(temporaryData);
                        } else if (temporaryData[VALUE_INDEX] instanceof Integer) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                            temporaryData[VALUE_INDEX] = (Integer) temporaryData[VALUE_INDEX] + sum.intValue();
                            dataModelsData.get(index).add(temporaryData);
                        } else if (temporaryData[VALUE_INDEX] instanceof Long) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                            temporaryData[VALUE_INDEX] = (Long) temporaryData[VALUE_INDEX] + sum.longValue();
                            dataModelsData.get(index).add(temporaryData);
                        } else if (temporaryData[VALUE_INDEX] instanceof Double) { // add the offset to the y coordinate if previous areas exist to prevent drawing over previous areas
                            temporaryData[VALUE_INDEX] = (Double) temporaryData[VALUE_INDEX] + sum;
                            dataModelsData.get(index).add(temporaryData);
                        }
                    }

                } else {
                    // Without collation, each y header is its own group at its position in
                    // yHeaders. indexOf returns the first match, so a repeated header shares one
                    // group.
                    if (dataModels.size() <= yHeaders.indexOf(yHeader)) {
                        dataModels.add(new ChartDataModel());
                        dataModelsData.add(new ArrayList<Object[]>());
                    }

                    if (yData != null) {
                        // calculate and store the sum of the area under the lines at the given x value to be drawn at the same x position
                        Double sum = 0.0;

                        // The group below this one belongs to the previous y header, so the
                        // headers stack in settings order.
                        if (yHeaders.indexOf(yHeader) > 0) {
                            previousData = dataModelsData.get(yHeaders.indexOf(yHeader) - 1);
                        } else {
                            previousData = new ArrayList<>();
                        }

                        if (yHeaders.indexOf(yHeader) > 0 && previousData.size() > 0) {

                            // if previous surfaces exist, get the y value at the same x value and draw the surface from that point upwards

                            for (Object[] previousDatum : previousData) {

                                // add the partial sum to the sum if they share the same x value
                                if (previousDatum[0].equals(temporaryData[KEY_INDEX])) {
                                    sum += ((Number) previousDatum[1]).doubleValue();
                                }
                            }
                        }

                        // store the row index to get data details when clicked
                        temporaryData[EXTRA_INDEX] = row;

                        if (yData instanceof Number) {
                            temporaryData[VALUE_INDEX] = yData;
                        } else if (yData instanceof HashMap) {
                            HashMap dataMap = (HashMap) yData;
                            Map.Entry<String, Object> pair = (Map.Entry<String, Object>) dataMap.entrySet().iterator().next();
                            Object value = pair.getValue();
                            if (value instanceof Number) {
                                temporaryData[VALUE_INDEX] = value;
                            }
                        }

                        // add all selected data as metadata for the metadata popup
                        StringBuilder extra2Builder = new StringBuilder();
                        for (int j = 0; j < viewletData.getRows().get(row).size(); j++) {
                            String value = ViewletData.getFormattedValueString(viewletData.getRows().get(row).get(j), viewletData.getTypes().get(j));
                            String field = viewletData.getLabels().get(j);

                            for (String header : yHeaders) {
                                int yIdx = getHeaderFieldIndex(formatPropertiesHeaderToLabel(header));
                                if (yIdx >= 0 && yIdx == j) {
                                    field = trimDataTypePrefix(header);
                                }
                            }

                            if (viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel())) {
                                field = FieldType.formatNumberOfStr(viewletData.getItemType());
                            }

                            if (extra2Builder.toString().length() > 0) {
                                extra2Builder.append("\n");
                            }

                            extra2Builder.append(field);
                            extra2Builder.append(": ");
                            extra2Builder.append(value);
                        }

                        String extraString2 = extra2Builder.toString();
                        temporaryData[EXTRA2_INDEX] = extraString2;

                        if (temporaryData[VALUE_INDEX] instanceof Integer) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                            temporaryData[VALUE_INDEX] = (Integer) temporaryData[VALUE_INDEX] + sum.intValue();
                        } else if (temporaryData[VALUE_INDEX] instanceof Long) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                            temporaryData[VALUE_INDEX] = (Long) temporaryData[VALUE_INDEX] + sum.longValue();
                        } else if (temporaryData[VALUE_INDEX] instanceof Double) { // add the offset to the y coordinate if previous surfaces exist to prevent drawing over previous surfaces
                            temporaryData[VALUE_INDEX] = (Double) temporaryData[VALUE_INDEX] + sum;
                        }
                        // A record is stored only when a numeric value was found, so a HashMap
                        // cell with no Number value adds no point.
                        if (temporaryData[VALUE_INDEX] != null) {
                            dataModelsData.get(yHeaders.indexOf(yHeader)).add(temporaryData);
                        }
                    }
                }
            }
        }

        // Reached only when every header was found.
        return true;
    }

    /**
     * Returns a DrillDown whose listener, on each tap, finds the tapped series in the lines field,
     * reads the point's EXTRA2 popup text and EXTRA row position from that series' model, and
     * shows them in a snackbar that stays until dismissed. Because lines is read at tap time, it
     * reflects the latest build. The Details button is added only when canBuildDrilldownQuery
     * returns true, and it opens a second, small snackbar with the query built from the row
     * position.
     */
    @Override
    protected DrillDown createDrillDown() {
        DrillDown p = new DrillDown();
        p.addActionListener(e -> {
            ChartEntity selection = p.getLastSelectedEntity();
            // A tap that selects no entity does nothing.
            if (selection == null) {
                return;
            }

            ChartEntity parent = selection.getParentEntity();
            List<LineSeries> newLines = new ArrayList<>();
            int lineIdx = -1;

            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).equals(parent)) {
                    lineIdx = i;
                    newLines = lines;
                    break;
                }
            }

            if ((selection instanceof IndexedChartElementEntity) && (lineIdx > -1)) {
                final int index = ((IndexedChartElementEntity) selection).getIndex();
                // Every record stored by createDataModels has its popup text set before it is
                // added, so for these series EXTRA2 holds a String.
                String message = (String) ((ChartDataModel) newLines.get(lineIdx).getDataModel()).getValueAt(DataColumnType.EXTRA2, index);

                final Object extraVal = ((ChartDataModel) newLines.get(lineIdx).getDataModel()).getValueAt(DataColumnType.EXTRA, index);

                ViewGroup contentArea = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                // LENGTH_INDEFINITE: shown until dismissed
                CustomSnackbar info = CustomSnackbar.make(contentArea, Snackbar.LENGTH_INDEFINITE);
                info.setText(message);

                // offer the "details" button only if a drilldown query can be built
                if (canBuildDrilldownQuery()) {
                    info.setAction(context.getResources().getString(R.string.details), v -> {
                        if (extraVal instanceof Number) {
                            String metadata = viewletData.buildDrilldownQuery(((Number) extraVal).intValue());
                            CustomSnackbar makeBar = CustomSnackbar.makeSmall(contentArea, Snackbar.LENGTH_INDEFINITE);
                            makeBar.setText(metadata);
                            snackbar = makeBar;
                            snackbar.show();
                        }
                    });
                }

                snackbar = info;
                info.show();
            }
        });

        return p;
    }

    /**
     * Uses the same version split as createChart, so the checks match the settings layout that the
     * chosen builder reads.
     */
    @Override
    public boolean isSufficientData(String v) {
        if (!VersionUtils.isNewerVersion("1.3", v)) {
            return isSufficientDataV3();
        } else if (!VersionUtils.isNewerVersion("1.2", v)) {
            return isSufficientDataV2();
        } else {
            return isSufficientDataV1();
        }
    }

    /**
     * Requires the typed chart settings with axes, at least one row, headers, an id, a name and a
     * viewlet type; if any of these is null or the row list is empty, the result is false.
     */
    private boolean isSufficientDataV1() {
        return viewletData != null
                && viewletData.getChartSettings() != null
                && viewletData.getChartSettings().getAxes() != null
                && viewletData.getRows() != null
                && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType() != null;
    }

    /**
     * Requires the flat x.0.header and y.0.header keys, at least one row, headers, an id, a name
     * and the AREACHART viewlet type.
     */
    private boolean isSufficientDataV2() {
        boolean isSeriesData = viewletData != null
                && viewletData.getSettings() != null
                && (viewletData.getSettings().containsKey("settings.chart.axes.x.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.0.header"));

        return (isSeriesData)
                && viewletData.getRows() != null
                && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType().equals(ViewletType.AREACHART);
    }

    /**
     * Same checks as createChartV2's, but for the numbered keys x.0.headers.0 and y.0.headers.0
     * that createChartV3 reads.
     */
    private boolean isSufficientDataV3() {
        boolean isSeriesData = viewletData != null
                && viewletData.getSettings() != null
                && (viewletData.getSettings().containsKey("settings.chart.axes.x.0.headers.0") && viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0"));

        return (isSeriesData)
                && viewletData.getRows() != null
                && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType().equals(ViewletType.AREACHART);
    }
}
