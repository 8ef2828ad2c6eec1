/*
 * Builds a horizontal bar chart view from a viewlet's rows and chart settings, using one of three
 * builders chosen by metadata version, with a chart that only shows error text as the fallback.
 * Each builder turns rows into ChartDataModel points: the bar length, a category label taken from
 * the configured x column, the row index, and either a column type or tooltip text for the tap
 * handler. Category labels feed a LabelAxisMapper on the left axis, and values feed a linear or
 * logarithmic mapper on the bottom axis, with an optional second value axis along the top. The
 * newest builder keeps its state in instance fields. createDataModels fills them in two passes,
 * first axis then second, and createDrillDown reads them when a bar is tapped, so createChartV3
 * resets them at the start of each call. Tapping a bar shows a snackbar with its text and a
 * Details action that opens the row's drill-down query.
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
import lt.selmera.chart.style.enums.Orientation;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.view.LabeledChart;

/**
 * The fields below are used only by the version-3 path: createChartV3 sets them, createDataModels
 * fills the models and labels, and createDrillDown reads the finished series when a bar is tapped.
 * createChartV1 and createChartV2 declare locals with several of the same names (dataModels, bars,
 * xHeaderIndex and others), which shadow these fields, so those builders never touch them.
 */
public class BarChart extends BaseChart {
    /**
     * Category labels of the version-3 chart, taken from the x column of each row and wrapped at
     * 10 characters. Only the first-axis pass adds to this list; the second-axis pass looks
     * entries up by row index. The list is reversed only after both passes, just before it becomes
     * the left axis keys.
     */
    private List<String> labels;
    /**
     * Series names for a collated chart, shared by both axes. The first-axis pass adds its names
     * first, so second-axis model k is named by entry dataModels.size() + k; e.g. with 2
     * first-axis series, second-axis series 0 is named by entry 2.
     */
    private List<String> colLabels;
    /**
     * One model per first-axis series: one per y header when not collated, or one per distinct
     * collate label when collated. The position of a model here matches the position of its series
     * in bars.
     */
    private List<ChartDataModel> dataModels;
    /**
     * Second-axis counterpart of dataModels, filled by the second createDataModels pass; it stays
     * empty when no y.1 headers are configured.
     */
    private List<ChartDataModel> dataModels2;
    /**
     * Raw header names read from settings y.0.headers.0, .1 and so on; their order fixes series
     * order and, when not collated, which model each header fills.
     */
    private List<String> yHeaders;
    /**
     * Second-axis header names read from y.1.headers.N; an empty list means the second pass adds
     * nothing.
     */
    private List<String> y2Headers;
    /**
     * Series built from dataModels in the same order; createDrillDown finds a tapped series'
     * position here and reads that position's model.
     */
    private List<BarSeries> bars;
    /**
     * Second-axis series, searched by createDrillDown only when the tapped entity is not found in
     * bars.
     */
    private List<BarSeries> bars2;
    /**
     * Type of the first y header's column, set by the first pass only while still empty. A
     * time-interval type makes the configured bounds scale by 1e6 and the axis use
     * TimeIntervalFormat.
     */
    private String yColumnType;
    /**
     * Type of the first y.1 header's column, set by the second pass; it decides the second axis's
     * bound scaling and number format in the same way.
     */
    private String y2ColumnType;
    /**
     * Type of the x column. It is passed to parseLabel for each row's category label, and a
     * timestamp or time-range type makes createChartV3 sort the rows by time.
     */
    private String xColumnType;
    /**
     * Column of the x header, found before sorting. Both the sort comparator and createDataModels
     * read it, so it must be set before either runs.
     */
    private int xHeaderIndex;
    /**
     * True only when settings hold a String at collatedBy.0.headers.0; series are then split by
     * collate label instead of by y header.
     */
    private boolean isCollated;
    /**
     * Collate header names read from collatedBy.0.headers.N until a key is missing. Each row's
     * values in these columns, joined through separateLabel, form the row's collate label.
     */
    private List<String> collatedByFields;
    /**
     * True when the parsed statement has group-by fields. Labels are then stored one per row
     * without passing through addAndReturnLabel.
     */
    private boolean isGrouped;

    /**
     * Only hands its arguments to BaseChart; nothing is built until createChart is called.
     */
    public BarChart(Context context, ViewletData viewletData, UserSettings userSettings, ImageView imageView) {
        super(context, viewletData, userSettings, imageView);
    }

    /**
     * Returns null without a context. Otherwise it returns a chart with no plot that only shows a
     * title with an error text, in the same colours and background as a real chart, so it can
     * replace any failed build.
     */
    @Override
    public AndroidChart createEmptyChart() {
        if (context == null)
            return null;
        String errorMessage = "\n" + context.getResources().getString(R.string.error_barchart_cannot_render);
        // A null row list keeps the generic cannot-render text; only a row list that is present
        // but empty switches to the no-data text.
        if (viewletData.getRows() != null && viewletData.getRows().isEmpty())
            errorMessage = "\n" + context.getResources().getString(R.string.error_barchart_no_data);

        // Create an empty Chart2D
        Chart2D emptyChart = new Chart2D();

        // Create a LabeledChart by setting a Title
        LabeledChart labeledEmptyChart = new LabeledChart(emptyChart);

        // Set title
        labeledEmptyChart.setTitle(errorMessage);
        labeledEmptyChart.getTitleView().getTextStyle().setColor(Color.WHITE);
        // The font size is the fixed DEFAULT_NO_DATA_FONT_SIZE rather than one derived from screen
        // width, as the real charts' fonts are.
        labeledEmptyChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, DEFAULT_NO_DATA_FONT_SIZE));

        // Create AndroidChart view
        AndroidChart view = new AndroidChart(labeledEmptyChart, context);
        // Same background, foreground and view-colour setup as every chart built below.
        view.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        view.getPaintStyle().setForeground(null);
        view.setBackgroundColor(null);

        return view;
    }

    /**
     * Returns null without a context and the empty chart when isSufficientData rejects the data.
     * Otherwise it returns the builder for the metadata version. The version tests match
     * isSufficientData in values and order, so the data is checked by the same version's rules as
     * the builder that uses it. Every builder can still return the empty chart when a configured
     * header is not found among the viewlet headers.
     */
    @Override
    public AndroidChart createChart(String metadataVersion) {
        if (context == null)
            return null;

        if (!isSufficientData(metadataVersion)) {
            return createEmptyChart();
        }
        else {
            if (!VersionUtils.isNewerVersion("1.3", metadataVersion))
                return createChartV3();
            else if (!VersionUtils.isNewerVersion("1.2", metadataVersion))
                return this.createChartV2();
            else
                return this.createChartV1();
        }
    }

    /**
     * Version-1 builder reading the typed chart settings object. Each row makes up to two bar
     * entries, one per y axis, holding the bar length and the category label. keys collects every
     * bar's label in order and, after reversal, becomes the category axis. Without collatedBy
     * entries all rows go into one model per axis; with them, each collate label gets its own pair
     * of models. Returns the empty chart when a named header is missing or any bar label is empty.
     */
    private AndroidChart createChartV1(){
        // Screen width in pixels sizes fonts and margins below: width / 50 in portrait and width /
        // 60 otherwise, e.g. 1080 / 50 = 21 and 2340 / 60 = 39 after integer division.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;

        // These locals shadow the class fields of the same names, so this builder leaves the
        // fields untouched, and its tap listener reads these lists.
        List<ChartDataModel> dataModels = new ArrayList<>();
        List<ChartDataModel> dataModels2 = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<String> labelss = new ArrayList<>();
        List<BarSeries> bars = new ArrayList<>();
        List<BarSeries> bars2 = new ArrayList<>();
        // A single space stands in for any empty label. An empty string in keys would make the
        // whole build fall back to the empty chart.
        String defaultLabel = " ";

        // The x header from settings is turned into a column name and looked up among the viewlet
        // headers; its column type then guides how each row's x value becomes a label.
        String xHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getX().get(0).getHeader());
        int xHeaderIndex = viewletData.getHeaders().indexOf(xHeader);
        String xFieldType;
        if (xHeaderIndex < 0)
            return createEmptyChart();
        else
            xFieldType = viewletData.getTypes().get(xHeaderIndex);

        // Each row gets two five-slot arrays: lvs[0] for the first y axis and lvs[1] for the
        // second. The slots written are read back by the tap listener as VALUE (label), KEY (bar
        // length), EXTRA (row index) and EXTRA2 (column type).
        for (int i = 0; i < viewletData.getRows().size(); i++) {
            Object[] labelValue = new Object[5];
            Object[] valueValue = new Object[5];
            List<Object[]> lvs = new ArrayList<>();
            lvs.add(labelValue);
            lvs.add(valueValue);
            String label;

            // No collatedBy entries: all of this row's bars go into the single model pair created
            // on the first row.
            if (viewletData.getChartSettings().getAxes().getCollatedBy() == null || viewletData.getChartSettings().getAxes().getCollatedBy().size() <= 0){

                if (dataModels.isEmpty()){

                    /* there will only be at most 2 y-axes */
                    dataModels.add(new ChartDataModel());
                    dataModels2.add(new ChartDataModel());
                }

                // value is null here, because the fresh array's VALUE slot has not been written
                // yet, so parseLabel receives null as its third argument.
                if (viewletData.getRows().get(i).get(xHeaderIndex) != null) {
                    String value = (String) lvs.get(0)[VALUE_INDEX];
                    label = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xFieldType, value);
                    label = wrapLabel(label, 10);
                }
                else if (viewletData.getChartSettings().getAxes().getX().get(0).getFields() != null && viewletData.getChartSettings().getAxes().getX().get(0).getFields().size() > 0){

                    String value = "";
                    for (int j = 0; j < viewletData.getChartSettings().getAxes().getX().get(0).getFields().size(); j++) {
                        int xFieldHeaderIndex = viewletData.getHeaders().indexOf(formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getX().get(0).getFields().get(j)));
                        if (xFieldHeaderIndex < 0)
                            return createEmptyChart();
                        String xFieldType2 = viewletData.getTypes().get(xFieldHeaderIndex);
                        value = parseLabel(viewletData.getRows().get(i).get(xFieldHeaderIndex), xFieldType2, value);
                        lvs.get(1)[VALUE_INDEX] = lvs.get(0)[VALUE_INDEX];
                    }
                    value = wrapLabel(value, 10);
                    value  = wrapLabel(value, 10);

                    /* whitespace used to separate bars that would otherwise have same label */
                    label = value + defaultLabel;
                }
                else {
                    label = "";
                }

                /* if the retrieved label is empty, replace it with a defaultLabel whitespace */
                if (label.isEmpty())
                    label = defaultLabel;

                /* set label for both bars */
                lvs.get(0)[VALUE_INDEX] = label;
                // The trailing space keeps the second axis's label different from the first's, so
                // one row adds two distinct keys, e.g. "Mon" and "Mon ".
                lvs.get(1)[VALUE_INDEX] = label + " ";
                // labelss names the series only when there are several models. In this branch each
                // axis has one model, so the single-series naming below never reads it.
                addLabel(labelss, label);

                /* calculate the y-axis value */
                String yHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                // A row adds a first-axis bar and a key only when its y cell is a Number; any
                // other cell leaves the row without a bar on this axis.
                int yHeaderIndex = viewletData.getHeaders().indexOf(yHeader);
                if (yHeaderIndex >= 0){
                    if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                        lvs.get(0)[KEY_INDEX] = viewletData.getRows().get(i).get(yHeaderIndex);
                        lvs.get(0)[EXTRA_INDEX] = i;

                        String fieldType = viewletData.getTypes().get(yHeaderIndex);
                        lvs.get(0)[EXTRA2_INDEX] = fieldType;

                        // For a time-interval column the cell is read as a Long and divided by
                        // 1000, e.g. 2500 becomes 2.5. The bottom axis then formats its values
                        // with an "ms" suffix.
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                            lvs.get(0)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(yHeaderIndex)).doubleValue() / 1000;
                        dataModels.get(0).add(lvs.get(0));
                        // One key per bar, in row order, so keys lines up with the bars as they
                        // were added across both axes.
                        keys.add(lvs.get(0)[VALUE_INDEX] != null ? (String) lvs.get(0)[VALUE_INDEX] : " ");
                    }
                }
                // A second value axis exists only when exactly two y entries are configured; its
                // bar goes into dataModels2.
                if (viewletData.getChartSettings().getAxes().getY().size() == 2){
                    String y2Header = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
                    int y2HeaderIndex = viewletData.getHeaders().indexOf(y2Header);
                    if (y2HeaderIndex >= 0){
                        if (viewletData.getRows().get(i).get(y2HeaderIndex) instanceof Number) {
                            lvs.get(1)[KEY_INDEX] = viewletData.getRows().get(i).get(y2HeaderIndex);
                            lvs.get(1)[EXTRA_INDEX] = i;

                            String fieldType = viewletData.getTypes().get(y2HeaderIndex);
                            lvs.get(1)[EXTRA2_INDEX] = fieldType;

                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                                lvs.get(1)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(y2HeaderIndex)).doubleValue() / 1000;
                            dataModels2.get(0).add(lvs.get(1));
                            keys.add(lvs.get(1)[VALUE_INDEX] != null ? (String) lvs.get(1)[VALUE_INDEX] : " ");
                        }
                    }
                }
            }
            else {
                // Collated: for each collatedBy entry, the row's y values go into the model pair
                // of that row's collate label.
                for (int y = 0; y < viewletData.getChartSettings().getAxes().getCollatedBy().size(); y++){
                    if (viewletData.getRows().get(i).get(xHeaderIndex) != null) {
                        String value = (String) lvs.get(0)[VALUE_INDEX];
                        label = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xFieldType, value);
                    }
                    else
                        label = "";

                    /* if the retrieved label is empty, replace it with a defaultLabel whitespace */
                    if (label.isEmpty())
                        label = defaultLabel;

                    /* set label for both bars */
                    lvs.get(0)[VALUE_INDEX] = wrapLabel(label, 10);
                    // Here the label is wrapped after the empty check, and the second axis's copy
                    // gets its trailing space before wrapping.
                    lvs.get(1)[VALUE_INDEX] = wrapLabel(label + " ", 10);

                    int index;
                    // With listed fields, the collate label is built by joining each field's
                    // parsed value through separateLabel. A field that is not among the headers
                    // gives the empty chart.
                    if (viewletData.getChartSettings().getAxes().getCollatedBy().get(y).getFields() != null) {
                        label = "";
                        index = -1;
                        for (int j = 0; j < viewletData.getChartSettings().getAxes().getCollatedBy().get(y).getFields().size(); j++) {
                            String collatedByHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getCollatedBy().get(y).getFields().get(j));
                            int collatedByHeaderIndex = viewletData.getHeaders().indexOf(collatedByHeader);
                            if (collatedByHeaderIndex < 0)
                                return createEmptyChart();
                            String collatedByFieldType = viewletData.getTypes().get(collatedByHeaderIndex);
                            label = separateLabel(parseLabel(viewletData.getRows().get(i).get(collatedByHeaderIndex), collatedByFieldType, label));

                            // Only after the last field is the collate label complete, so only
                            // then is it registered. addLabel returns the label's position in
                            // labelss, which picks the model pair.
                            if (j == viewletData.getChartSettings().getAxes().getCollatedBy().get(y).getFields().size() - 1){
                                /* add addValueLabel for every dataset */
                                index = addLabel(labelss, label);
                            }
                        }

                        // A position equal to the current model count means a new collate label,
                        // so a new first- and second-axis model pair is appended. E.g. when
                        // addLabel returns 2 while two pairs exist, a third pair is created for
                        // it.
                        if (index == dataModels.size()) {
                            dataModels.add(new ChartDataModel());
                            dataModels2.add(new ChartDataModel());
                        }

                        /* calculate the y-axis value */
                        String yHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                        int yHeaderIndex = viewletData.getHeaders().indexOf(yHeader);
                        if (yHeaderIndex >= 0){
                            if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                                lvs.get(0)[KEY_INDEX] = viewletData.getRows().get(i).get(yHeaderIndex);
                                lvs.get(0)[EXTRA_INDEX] = i;

                                String fieldType = viewletData.getTypes().get(yHeaderIndex);
                                lvs.get(0)[EXTRA2_INDEX] = fieldType;

                                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                                    lvs.get(0)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(yHeaderIndex)).doubleValue() / 1000;

                                /* dataModels.size() - 1 should be equivalent to index */
                                dataModels.get(index).add(lvs.get(0));
                                keys.add(lvs.get(0)[VALUE_INDEX] != null ? (String) lvs.get(0)[VALUE_INDEX] : " ");
                            }
                        }
                    }
                    else {  // collatedBy does not have field
                        // Without listed fields, the collatedBy header itself names the column
                        // whose parsed value, passed through separateLabel, is the collate label.
                        String collatedByHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getCollatedBy().get(y).getHeader());
                        int collatedByHeaderIndex = viewletData.getHeaders().indexOf(collatedByHeader);
                        if (collatedByHeaderIndex < 0)
                            return createEmptyChart();
                        String collatedByFieldType = viewletData.getTypes().get(collatedByHeaderIndex);
                        label = parseLabel(viewletData.getRows().get(i).get(collatedByHeaderIndex), collatedByFieldType, "");
                        label = separateLabel(label);
                        index = addLabel(labelss, label);

                        // Models are always appended in pairs, so the same position is valid in
                        // dataModels and dataModels2.
                        if (index == dataModels.size()) {
                            dataModels.add(new ChartDataModel());
                            dataModels2.add(new ChartDataModel());
                        }

                        /* calculate the y-axis value */
                        String yHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
                        int yHeaderIndex = viewletData.getHeaders().indexOf(yHeader);
                        if (yHeaderIndex >= 0){
                            if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                                lvs.get(0)[KEY_INDEX] = viewletData.getRows().get(i).get(yHeaderIndex);
                                lvs.get(0)[EXTRA_INDEX] = i;

                                String fieldType = viewletData.getTypes().get(yHeaderIndex);
                                lvs.get(0)[EXTRA2_INDEX] = fieldType;

                                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                                    lvs.get(0)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(yHeaderIndex)).doubleValue() / 1000;

                                /* dataModels.size() - 1 should be equivalent to index */
                                dataModels.get(index).add(lvs.get(0));
                                keys.add(lvs.get(0)[VALUE_INDEX] != null ? (String) lvs.get(0)[VALUE_INDEX] : " ");
                            }
                        }
                    }

                    /* calculate the second y-axis value */
                    if (viewletData.getChartSettings().getAxes().getY().size() == 2){
                        String y2Header = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
                        int y2HeaderIndex = viewletData.getHeaders().indexOf(y2Header);
                        if (y2HeaderIndex >= 0){
                            if (viewletData.getRows().get(i).get(y2HeaderIndex) instanceof Number) {
                                lvs.get(1)[KEY_INDEX] = viewletData.getRows().get(i).get(y2HeaderIndex);
                                lvs.get(1)[EXTRA_INDEX] = i;

                                String fieldType = viewletData.getTypes().get(y2HeaderIndex);
                                lvs.get(1)[EXTRA2_INDEX] = fieldType;

                                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                                    lvs.get(1)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(y2HeaderIndex)).doubleValue() / 1000;
                                // The second-axis bar goes into the pair at the same position as
                                // the first-axis bar, so both axes keep one series per collate
                                // label.
                                dataModels2.get(index).add(lvs.get(1));
                                keys.add(lvs.get(1)[VALUE_INDEX] != null ? (String) lvs.get(1)[VALUE_INDEX] : " ");
                            }
                        }
                    }
                }
            }
        }

        // An empty keys list, or one holding an empty or null label, gives the empty chart.
        // Otherwise the list is reversed and then becomes the order of the category axis keys.
        if (keys.isEmpty() || keys.contains("") || keys.contains(null))
            return createEmptyChart();
        else
            Collections.reverse(keys);

        /* create axis mapper for y-axis */
        LabelAxisMapper mapper = new LabelAxisMapper(keys.toArray());

        /* create axis mapper for x-axis */
        MathAxisMapper axisMapper = new MathAxisMapper(0.0f, 1.0f);

        // Both bounds start at 0, so the value range always includes zero; all-positive data gets
        // a minimum of 0.
        double min_val = 0;
        double max_val = 0;
        for (int i = 0; i < dataModels.size(); i++) {
            //loop through each point
            for (int j = dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                //get current key
                double current_key = ((Number) dataModels.get(i).getValueAt(DataColumnType.KEY, j)).doubleValue();
                //check if for max
                max_val = Math.max(max_val, current_key);
                min_val = Math.min(min_val, current_key);
            }
        }

        // The range is padded by 5% on its non-zero sides: values -5 and 40 give -5.25 to 42.0,
        // and values 3 and 40 give 0 to 42.0. When every value is 0, max equals min and the
        // initial 0 to 1 range stays.
        if (max_val > min_val)
            axisMapper.setRange(min_val != 0 ?  min_val * 1.05 : 0, max_val * 1.05);

        String yHeader = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
        int yHeaderIndex = viewletData.getHeaders().indexOf(yHeader);
        // The first y header is looked up again to pick the number format; a time-interval column
        // gets a grouped decimal format with an "ms" suffix.
        if (yHeaderIndex < 0)
            return createEmptyChart();
        else if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(yHeaderIndex))) {
            axisMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }

        /* Create bottom x-axis. */
        Axis2DX bottomXAxis = new Axis2DX(axisMapper);
        // Portrait uses width / 50 and other orientations width / 60 for the bottom axis text
        // size.
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            bottomXAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        }
        else {
            bottomXAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        // Bars are horizontal, so the y setting's label titles the bottom value axis and the x
        // setting's label titles the left category axis.
        String bottomXTitle = viewletData.getChartSettings().getAxes().getY().get(0).getLabel();
        bottomXAxis.setTitle(bottomXTitle);
        bottomXAxis.setScrollable(true);
        bottomXAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        bottomXAxis.getTextStyle().setColor(Color.WHITE);

        // A missing x label gives an empty left axis title.
        String xTitle = viewletData.getChartSettings().getAxes().getX().get(0).getLabel() != null ? viewletData.getChartSettings().getAxes().getX().get(0).getLabel() : "";

        /* Create y-axis. */
        Axis2DY leftYAxis = new Axis2DY(mapper);
        leftYAxis.setScrollable(true);
        leftYAxis.setTitle(xTitle);
        // This font is replaced just below by the orientation-dependent one.
        leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        leftYAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        leftYAxis.getTextStyle().setColor(Color.WHITE);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        }
        else {
            leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }


        /* create chart1 with x, y1, y2 axes */
        if (dataModels.size() > 1 && labelss.size() >= dataModels.size()){
            // Several models exist only when collated. Each becomes a series named by its collate
            // label, with the first y label appended when a second axis exists. The labelss size
            // check keeps the lookup by position in range; if it fails, no first-axis series is
            // built.
            for (int i = 0; i < dataModels.size(); i++){
                BarSeries series = new BarSeries(dataModels.get(i), axisMapper, mapper);
                series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                if (viewletData.getChartSettings().getAxes().getY().size() == 2)
                    series.setName(labelss.get(i) + ",\n" + viewletData.getChartSettings().getAxes().getY().get(0).getLabel());
                else
                    series.setName(labelss.get(i));

                // The two gradient ends are picked from the series position and its name, one
                // colour for each flag value.
                Color C1 = ColorUtils.pickChartColor(i, series.getName(), true);
                Color C2 = ColorUtils.pickChartColor(i, series.getName(), false);
                series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                series.setOrientation(Orientation.HORIZONTAL);
                bars.add(series);
            }
        }
        else if (dataModels.size() == 1){
            // A single model is named after the first y label and painted with one colour at both
            // gradient ends. With no model at all, no first-axis series is added.
            BarSeries series = new BarSeries(dataModels.get(0), axisMapper, mapper);
            series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            series.setName(viewletData.getChartSettings().getAxes().getY().get(0).getLabel());
            Color C1 = ColorUtils.pickChartColor(0, series.getName(), true);
            series.getPaintStyle().getGradientStyle().setColors(C1, C1);
            series.setOrientation(Orientation.HORIZONTAL);
            bars.add(series);
        }

        /* place grid on the chart plane */
        Grid grid = new Grid(new PlaneMapper2D(), axisMapper, null);
        // The grid follows the value mapper, so its lines match the bottom axis ticks.
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(lt.selmera.chart.android.stubs.java.awt.Color.BLACK, lt.selmera.chart.android.stubs.java.awt.Color.BLACK);

        /* build the 2D chart */
        final Chart2D chart = new Chart2D();
        // The grid is set as the chart's only object before the series are added to it.
        chart.setObjects(new ChartObject[] {grid});
        chart.setXAxis(bottomXAxis);
        chart.setYAxis(leftYAxis);
        for (BarSeries series : bars)
            chart.addObject(series);

        /* create chart1 with x2, y1, y2 axes */
        if (viewletData.getChartSettings().getAxes().getY().size() == 2){
            // The second axis gets its own mapper, range and format, built from dataModels2 with
            // the same zero-including, 5%-padded rule as the first axis.
            MathAxisMapper axisMapper2 = new MathAxisMapper(0.0f, 1.0f);

            double min_val2 = 0;
            double max_val2 = 0;
            for (int i = 0; i < dataModels2.size(); i++) {
                //loop through each point
                for (int j = dataModels2.get(i).getPointCount() - 1; j >= 0; j--) {
                    //get current key
                    double current_key = ((Number) dataModels2.get(i).getValueAt(DataColumnType.KEY, j)).doubleValue();
                    //check if for max
                    max_val2 = Math.max(max_val2, current_key);
                    min_val2 = Math.min(min_val2, current_key);
                }
            }
            // Same padding as the first axis: second-axis values -2 and 10 give -2.1 to 10.5.
            if (max_val2 > min_val2)
                axisMapper2.setRange(min_val2 != 0 ? min_val2 * 1.05 : 0, max_val2 * 1.05);

            String y2Header = formatPropertiesHeaderToLabel(viewletData.getChartSettings().getAxes().getY().get(1).getHeader());
            int y2HeaderIndex = viewletData.getHeaders().indexOf(y2Header);
            if (y2HeaderIndex < 0)
                return createEmptyChart();
            else if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(y2HeaderIndex))) {
                axisMapper2.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }

            // Second-axis colour positions start after the first axis's count. E.g. with 3
            // first-axis models the second axis uses positions 3, 4 and 5, so the two axes' series
            // do not share a position.
            if (dataModels2.size() > 1){
                for (int i = 0; i < dataModels2.size(); i++){
                    BarSeries series = new BarSeries(dataModels2.get(i), axisMapper2, mapper);
                    series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    if (viewletData.getChartSettings().getAxes().getY().size() == 2)
                        series.setName(labelss.get(i) + ",\n" + viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
                    else
                        series.setName(labelss.get(i));

                    Color C1 = ColorUtils.pickChartColor(dataModels.size() + i, series.getName(), true);
                    Color C2 = ColorUtils.pickChartColor(dataModels.size() + i, series.getName(), false);
                    series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                    series.setOrientation(Orientation.HORIZONTAL);
                    bars2.add(series);
                }
            }
            else if (dataModels2.size() == 1){
                // A single second-axis model uses colour position 0, as the single first-axis
                // model does; the series name, the other input of pickChartColor, differs between
                // them.
                BarSeries series = new BarSeries(dataModels2.get(0), axisMapper2, mapper);
                series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                series.setName(viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
                Color C1 = ColorUtils.pickChartColor(0, series.getName(), true);
                series.getPaintStyle().getGradientStyle().setColors(C1, C1);
                series.setOrientation(Orientation.HORIZONTAL);
                bars2.add(series);
            }

            // The top axis shows the second mapper's values and is titled with the second y label.
            Axis2DX x2Axis = new Axis2DX(axisMapper2);
            x2Axis.setScrollable(true);
            x2Axis.setTitle(viewletData.getChartSettings().getAxes().getY().get(1).getLabel());
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
                x2Axis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            }
            else {
                x2Axis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }

            /* Set x2-axis color. */
            x2Axis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            x2Axis.getTextStyle().setColor(Color.WHITE);

            for (BarSeries series : bars2){
                chart.addObject(series);
            }
            // The second axis is aligned to the top, so its values are read along the upper edge
            // while the bars share the left category axis.
            chart.addXAxis(x2Axis, Alignment.TOP);
        }

        DrillDown drillDown = new DrillDown();
        // The listener captures these lists, so it sees every series added to them above.
        List<BarSeries> finalBars = bars;
        List<BarSeries> finalBars2 = bars2;
        drillDown.addActionListener(e -> {
            // Taps that select nothing are ignored. Otherwise the tapped entity's parent is
            // matched against the first-axis series, then the second.
            if(drillDown.getLastSelectedEntity() != null) {
                ChartEntity hotSpot = drillDown.getLastSelectedEntity();
                ChartEntity parentEntity = hotSpot.getParentEntity();

                // Stays empty with index -1 when the parent is in neither list, and then the check
                // below shows nothing.
                List<BarSeries> selectedPlot = new ArrayList<>();
                int index = -1;

                for (int i = 0; i < finalBars.size() ; i++){
                    if (finalBars.get(i).equals(parentEntity)) {
                        selectedPlot = finalBars;
                        index = i;
                        break;
                    }
                }

                // Second-axis series are searched only when no first-axis series matched.
                if (index < 0){
                    for (int i = 0; i < finalBars2.size() ; i++){
                        if (finalBars2.get(i).equals(parentEntity)) {
                            selectedPlot = finalBars2;
                            index = i;
                            break;
                        }
                    }
                }

                // Only an indexed element of a found series, such as a single bar, shows the
                // snackbar; the element index picks the data point in that series' model.
                if (hotSpot instanceof IndexedChartElementEntity && index > -1) {
                    ChartDataModel dataModel = (ChartDataModel) selectedPlot.get(index).getDataModel();
                    // VALUE holds the wrapped category label, which unwrapLabel turns back into
                    // display text for the snackbar.
                    String desc = dataModel.getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity) hotSpot).getIndex()).toString();
                    desc = unwrapLabel(desc);

                    // KEY is formatted using the column type stored in EXTRA2, so a time-interval
                    // value is formatted by its type rather than shown as a bare number.
                    String label = ViewletData.getFormattedValueString(
                            ((ChartDataModel) selectedPlot.get(index).getDataModel()).getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity) hotSpot).getIndex()),
                            (String) ((ChartDataModel) selectedPlot.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) hotSpot).getIndex()));
                    // EXTRA holds the row index, kept for buildDrilldownQuery when Details is
                    // tapped.
                    Object tempIndex = ((ChartDataModel) selectedPlot.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) hotSpot).getIndex());

                    // The context must be an Activity here; the snackbar is attached to its
                    // content view.
                    ViewGroup rootView = ((Activity) this.context).findViewById(android.R.id.content);
                    /* LENGTH_INDEFINITE: shown until dismissed */
                    CustomSnackbar snackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(desc + "\n" + context.getResources().getString(R.string.value) + ": " + label);
                    // Details opens a second, smaller snackbar that shows the drill-down query for
                    // the stored row index.
                    snackbar.setAction(context.getResources().getString(R.string.details), l -> {
                        String queryStr = viewletData.buildDrilldownQuery(((Number) tempIndex).intValue());
                        CustomSnackbar snackbar2 = CustomSnackbar.makeSmall(rootView, Snackbar.LENGTH_INDEFINITE);
                        snackbar2.setText(queryStr);
                        this.snackbar = snackbar2;
                        snackbar2.show();
                    });
                    // this.snackbar always refers to the latest snackbar shown by this chart,
                    // whether the value snackbar or the query one.
                    this.snackbar = snackbar;
                    snackbar.show();
                }
            }
        });
        chart.addPlugin(drillDown);

        /* add axes scroller */
        int margin;
        // The range adjuster margin is width / 40 in landscape and width / 23 otherwise, e.g. 1080
        // / 23 = 46 pixels.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            margin = screenWidth /40;
        }
        else{
            margin = screenWidth /23;
        }
        // Range adjusters act on the bottom value axis and the left category axis only; the top
        // second axis gets none.
        addRangeAdjusters(chart, bottomXAxis, leftYAxis, margin);

        /* add Touch zoomer */
        addTouchZoomer(chart);

        /* Create LabeledChart. */
        LabeledChart labeledChart = new LabeledChart(chart);

        // A legend is added only when the legend settings exist and say it is visible.
        if (viewletData.getChartSettings().getLegend() != null && viewletData.getChartSettings().getLegend().getIsVisible()){
            /* Create and add legend. */
            Legend chartLegend = new Legend(chart);
            chartLegend.getTextStyle().setColor(Color.WHITE);

            // Outside portrait the legend always sits on the right.
            if (screenOrientation != Configuration.ORIENTATION_PORTRAIT){
                chartLegend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                labeledChart.setRightView(chartLegend);
            }
            else {
                chartLegend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                // In portrait the legend entries are counted: more than 3 put the legend on the
                // right, and 3 or fewer put it below in up to 3 columns.
                int numOfEntries = 0;
                Enumeration<LegendEntry> entries = chartLegend.getEntries();
                while(entries.hasMoreElements()) {
                    entries.nextElement();
                    ++numOfEntries;
                }

                if (numOfEntries > 3){
                    labeledChart.setRightView(chartLegend);
                }
                else {
                    chartLegend.setMaxColumns(3);
                    labeledChart.setBottomView(chartLegend);
                }
            }
            // Word wrapping lets long series names, such as a collate label plus a y label joined
            // by a newline, fit the legend width.
            chartLegend.setWordWrappingEnabled(true);
        }

        /* Create AndroidChart view. */
        AndroidChart view = new AndroidChart(labeledChart, context);
        view.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        view.getPaintStyle().setForeground(null);
        view.setBackgroundColor(null);
        // Every built chart gets a hot spot map; the empty chart does not.
        view.setHotSpotMap(new SimpleHotSpotMap());

        return view;
    }

    /**
     * Version-2 builder reading flat settings keys such as settings.chart.axes.x.0.header. Rows
     * are sorted by time when the x column holds timestamps or time ranges. Each bar's EXTRA2 slot
     * holds a tooltip listing every column of its row, which the tap handler shows as is.
     * Collation comes from a single comma-separated collatedBy header. Without collation, bar
     * labels pass through addAndReturnLabel into keys.
     */
    private AndroidChart createChartV2(){
        // Fonts and margins follow the same width / 50, width / 60, width / 40 and width / 23
        // rules as version 1.
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;

        // These locals shadow the class fields, so this builder leaves them untouched.
        List<ChartDataModel> dataModels = new ArrayList<>();
        List<ChartDataModel> dataModels2 = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        List<String> labelss = new ArrayList<>();
        List<BarSeries> bars = new ArrayList<>();
        List<BarSeries> bars2 = new ArrayList<>();
        String defaultLabel = " ";
        // Stays empty unless the collatedBy header setting is a String; it then holds the
        // comma-separated parts of that header.
        String[] collatedByHeadersV2 = {};

        // Header lookups here go through getHeaderFieldIndex rather than the headers list's
        // indexOf, as in version 1.
        String xHeader = formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.x.0.header"));
        int xHeaderIndex = getHeaderFieldIndex(xHeader);
        String xFieldType;
        if (xHeaderIndex < 0)
            return createEmptyChart();
        else
            xFieldType = viewletData.getTypes().get(xHeaderIndex);

        /* sort the rows when xFieldType is of DateTime */
        if (DataType.TIMESTAMP_EXT.getLabel().equals(xFieldType) || DataType.RANGE_TIMESTAMP.getLabel().equals(xFieldType)) {
            // Timestamp and time-range x columns sort the shared row list in place before any
            // label is made, by the same rules as the commented comparator in createChartV3. The
            // row indexes stored in EXTRA are therefore positions in the sorted list.
            int finalXHeaderIndex = xHeaderIndex;
            Collections.sort(viewletData.getRows(), (r, t1) -> {
                if (r.size() <= finalXHeaderIndex) {
                    return t1.size() <= finalXHeaderIndex ? 0 : -1;
                } else if (t1.size() <= finalXHeaderIndex) {
                    return 1;
                } else {
                    Object value1 = r.get(finalXHeaderIndex);
                    Object value2 = t1.get(finalXHeaderIndex);
                    if (value1 == null && value2 != null) {
                        return -1;
                    } else if (value1 != null && value2 == null) {
                        return 1;
                    } else if (value1 instanceof Long && value2 instanceof Long) {
                        return Long.compare((Long)value1, (Long) value2);
                    } else if (value1 instanceof TimeRange && ((TimeRange) value1).getBegin() != null
                            && value2 instanceof TimeRange && ((TimeRange) value2).getBegin() != null) {
                        return Long.compare(((TimeRange) value1).getBegin(), ((TimeRange) value2).getBegin());
                    } else {
                        return compareByTime(value1, value2);
                    }
                }
            });
        }

        // A missing first y header gives the empty chart before any row is read; its type is fixed
        // once for all rows.
        String yHeader = formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.0.header"));
        int yHeaderIndex = getHeaderFieldIndex(yHeader);
        if (yHeaderIndex < 0)
            return createEmptyChart();
        String yFieldType = viewletData.getTypes().get(yHeaderIndex);

        String collatedByHeader = "";
        boolean isCollated = false;
        // Collation is on only when the collatedBy header setting exists and is a String. It is
        // split on commas, e.g. "a,b" gives two parts whose values are joined into one label per
        // row.
        if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.header") && viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header") instanceof String){
            isCollated = true;
            collatedByHeader = (String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header");
            collatedByHeadersV2 = collatedByHeader.split(",");
        }

        for (int i = 0; i < viewletData.getRows().size(); i++) {
            Object[] labelValue = new Object[5];
            Object[] valueValue = new Object[5];
            List<Object[]> lvs = new ArrayList<>();
            lvs.add(labelValue);
            lvs.add(valueValue);
            String label;

            // value is null, because the fresh array's VALUE slot has not been written yet.
            if (viewletData.getRows().get(i).get(xHeaderIndex) != null) {
                String value = (String) lvs.get(0)[VALUE_INDEX];
                label = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xFieldType, value);
            }
            else
                label = "";

            /* if the retrieved label is empty, replace it with a defaultLabel whitespace */
            if (label.isEmpty())
                label = defaultLabel;

            /* set label for both bars */
            lvs.get(0)[VALUE_INDEX] = wrapLabel(label, 10);
            // The second axis's label gets a trailing space before wrapping, so the two labels
            // differ for the same row.
            lvs.get(1)[VALUE_INDEX] = wrapLabel(label + " ", 10);

            if (isCollated){
                int index;
                // Each split part names a column, and a part that is not found gives the empty
                // chart. The parsed values are chained through separateLabel, and the finished
                // label is registered after the last part.
                if (collatedByHeadersV2.length > 0){
                    label = "";
                    index = -1;
                    for (int j = 0; j < collatedByHeadersV2.length; j++) {
                        String headerNameV2 = formatPropertiesHeaderToLabel(collatedByHeadersV2[j]);
                        int headerIndex = getHeaderFieldIndex(headerNameV2);
                        if (headerIndex < 0)
                            return createEmptyChart();
                        String fieldType = viewletData.getTypes().get(headerIndex);
                        label = separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex), fieldType, label));

                        if (j == collatedByHeadersV2.length - 1){
                            /* add addValueLabel for every dataset */
                            index = addLabel(labelss, label);
                        }
                    }
                    // A position equal to the model count means a new collate label, so a new
                    // model pair is appended; the pair keeps both lists at the same length.
                    if (index == dataModels.size()) {
                        dataModels.add(new ChartDataModel());
                        dataModels2.add(new ChartDataModel());
                    }

                    /* calculate the y-axis value */
                    if (viewletData.getRows().get(i).get(yHeaderIndex) != null){
                        // A Number cell is used directly. A map cell contributes its first entry's
                        // value, and only when that value is a Number.
                        if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                            lvs.get(0)[KEY_INDEX] = viewletData.getRows().get(i).get(yHeaderIndex);
                        }
                        else if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof HashMap){
                            Object value = ((HashMap<?, ?>) viewletData.getRows().get(i).get(yHeaderIndex)).entrySet().iterator().next().getValue();
                            if (value instanceof Number)
                                lvs.get(0)[KEY_INDEX] = value;
                        }

                        // The row index is stored whenever the cell is not null, even when neither
                        // the Number nor the map case set a bar length.
                        lvs.get(0)[EXTRA_INDEX] = i;

                        // Tooltip text has one "label: value" line per column, with the number-of
                        // label replaced by the item-type text. E.g. a row with columns Day and
                        // Count gives two lines, Day then Count, each followed by ": " and the
                        // formatted cell.
                        StringBuilder value = new StringBuilder();
                        for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                            String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                            String l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(p);
                            if (value.toString().length() > 0)
                                value.append("\n");
                            value.append(l);
                            value.append(": ");
                            value.append(v);
                        }
                        lvs.get(0)[EXTRA2_INDEX] = value.toString();

                        // A time-interval y column reads the cell as a Long and divides it by
                        // 1000, e.g. 1500 becomes 1.5.
                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yFieldType))
                            lvs.get(0)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(yHeaderIndex)).doubleValue() / 1000;

                        /* dataModels.size() - 1 should be equivalent to index */
                        dataModels.get(index).add(lvs.get(0));
                        keys.add(lvs.get(0)[VALUE_INDEX] != null ? (String) lvs.get(0)[VALUE_INDEX] : " ");
                    }
                }
                else {
                    // When the split gives no parts, the whole header string names the one collate
                    // column.
                    String headerNameV2 = formatPropertiesHeaderToLabel(collatedByHeader);
                    int headerIndex = getHeaderFieldIndex(headerNameV2);
                    if (headerIndex < 0)
                        return createEmptyChart();
                    String fieldType = viewletData.getTypes().get(headerIndex);
                    label = parseLabel(viewletData.getRows().get(i).get(headerIndex), fieldType, "");
                    label = separateLabel(label);
                    // addLabel returns the label's position in labelss, which picks the model pair
                    // for this row.
                    index = addLabel(labelss, label);

                    if (index == dataModels.size()) {
                        dataModels.add(new ChartDataModel());
                        dataModels2.add(new ChartDataModel());
                    }

                    /* calculate the y-axis value */
                    if (viewletData.getRows().get(i).get(yHeaderIndex) != null){
                        if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                            lvs.get(0)[KEY_INDEX] = viewletData.getRows().get(i).get(yHeaderIndex);
                        }
                        else if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof HashMap){
                            Object value = ((HashMap<?, ?>) viewletData.getRows().get(i).get(yHeaderIndex)).entrySet().iterator().next().getValue();
                            if (value instanceof Number)
                                lvs.get(0)[KEY_INDEX] = value;
                        }

                        lvs.get(0)[EXTRA_INDEX] = i;

                        StringBuilder value = new StringBuilder();
                        for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                            String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                            String l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(p);
                            if (value.toString().length() > 0)
                                value.append("\n");
                            value.append(l);
                            value.append(": ");
                            value.append(v);
                        }
                        lvs.get(0)[EXTRA2_INDEX] = value.toString();

                        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yFieldType))
                            lvs.get(0)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(yHeaderIndex)).doubleValue() / 1000;

                        /* dataModels.size() - 1 should be equivalent to index */
                        dataModels.get(index).add(lvs.get(0));
                        keys.add(lvs.get(0)[VALUE_INDEX] != null ? (String) lvs.get(0)[VALUE_INDEX] : " ");
                    }
                }

                /* calculate the second y-axis value */
                if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")){
                    // The second axis is read only when both the y.0 and y.1 header keys exist.
                    // Its bar joins the model at the same collate position as the first axis's
                    // bar.
                    String y2Header = formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.1.header"));
                    int y2HeaderIndex = getHeaderFieldIndex(y2Header);
                    if (y2HeaderIndex >= 0){
                        if (viewletData.getRows().get(i).get(y2HeaderIndex) != null) {
                            if (viewletData.getRows().get(i).get(y2HeaderIndex) instanceof Number){
                                lvs.get(1)[KEY_INDEX] = viewletData.getRows().get(i).get(y2HeaderIndex);
                            }
                            else if (viewletData.getRows().get(i).get(y2HeaderIndex) instanceof HashMap){
                                Object value = ((HashMap<?, ?>) viewletData.getRows().get(i).get(y2HeaderIndex)).entrySet().iterator().next().getValue();
                                if (value instanceof Number)
                                    lvs.get(1)[KEY_INDEX] = value;
                            }

                            lvs.get(1)[EXTRA_INDEX] = i;

                            StringBuilder value = new StringBuilder();
                            for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                                String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                                String l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(p);
                                if (value.toString().length() > 0)
                                    value.append("\n");
                                value.append(l);
                                value.append(": ");
                                value.append(v);
                            }
                            lvs.get(1)[EXTRA2_INDEX] = value.toString();

                            String fieldType = viewletData.getTypes().get(y2HeaderIndex);
                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                                lvs.get(1)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(y2HeaderIndex)).doubleValue() / 1000;
                            // The second-axis point shares the collate position, and its label
                            // gets a key of its own.
                            dataModels2.get(index).add(lvs.get(1));
                            keys.add(lvs.get(1)[VALUE_INDEX] != null ? (String) lvs.get(1)[VALUE_INDEX] : " ");
                        }
                    }
                }
            }
            else {
                // Without collation one model pair is created on the first row, and every row adds
                // to it.
                if (dataModels.isEmpty()){
                    /* there will only be at most 2 y-axes */
                    dataModels.add(new ChartDataModel());
                    dataModels2.add(new ChartDataModel());
                }

                /* calculate the y-axis value */
                if (viewletData.getRows().get(i).get(yHeaderIndex) != null){
                    // Same cell rules as the collated branch: a Number is used directly, and a
                    // map's first entry is used when it is a Number.
                    if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof Number) {
                        lvs.get(0)[KEY_INDEX] = viewletData.getRows().get(i).get(yHeaderIndex);
                    }
                    else if (viewletData.getRows().get(i).get(yHeaderIndex) instanceof HashMap){
                        Object value = ((HashMap<?, ?>) viewletData.getRows().get(i).get(yHeaderIndex)).entrySet().iterator().next().getValue();
                        if (value instanceof Number)
                            lvs.get(0)[KEY_INDEX] = value;
                    }

                    lvs.get(0)[EXTRA_INDEX] = i;

                    StringBuilder value = new StringBuilder();
                    for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                        String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                        String l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(p);
                        if (value.toString().length() > 0)
                            value.append("\n");
                        value.append(l);
                        value.append(": ");
                        value.append(v);
                    }
                    lvs.get(0)[EXTRA2_INDEX] = value.toString();

                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yFieldType))
                        lvs.get(0)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(yHeaderIndex)).doubleValue() / 1000;

                    // The string that addAndReturnLabel returns for keys replaces the bar's label,
                    // so the bar is stored under that returned string.
                    lvs.get(0)[VALUE_INDEX] = addAndReturnLabel(keys, lvs.get(0)[VALUE_INDEX] != null ? (String) lvs.get(0)[VALUE_INDEX] : " ");
                    dataModels.get(0).add(lvs.get(0));
                }

                /* calculate the second y-axis value */
                if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")){
                    String y2Header = formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.1.header"));
                    int y2HeaderIndex = getHeaderFieldIndex(y2Header);
                    if (y2HeaderIndex >= 0){
                        if (viewletData.getRows().get(i).get(y2HeaderIndex) != null) {
                            if (viewletData.getRows().get(i).get(y2HeaderIndex) instanceof Number){
                                lvs.get(1)[KEY_INDEX] = viewletData.getRows().get(i).get(y2HeaderIndex);
                            }
                            else if (viewletData.getRows().get(i).get(y2HeaderIndex) instanceof HashMap){
                                Object value = ((HashMap<?, ?>) viewletData.getRows().get(i).get(y2HeaderIndex)).entrySet().iterator().next().getValue();
                                if (value instanceof Number)
                                    lvs.get(1)[KEY_INDEX] = value;
                            }

                            lvs.get(1)[EXTRA_INDEX] = i;

                            StringBuilder value = new StringBuilder();
                            for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                                String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                                String l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(p);
                                if (value.toString().length() > 0)
                                    value.append("\n");
                                value.append(l);
                                value.append(": ");
                                value.append(v);
                            }
                            lvs.get(1)[EXTRA2_INDEX] = value.toString();

                            String fieldType = viewletData.getTypes().get(y2HeaderIndex);
                            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(fieldType))
                                lvs.get(1)[KEY_INDEX] = ((Long) viewletData.getRows().get(i).get(y2HeaderIndex)).doubleValue() / 1000;
                            // The second-axis bar's label goes through addAndReturnLabel too; its
                            // trailing space keeps it apart from the first-axis label of the same
                            // row.
                            lvs.get(1)[VALUE_INDEX] = addAndReturnLabel(keys, lvs.get(1)[VALUE_INDEX] != null ? (String) lvs.get(1)[VALUE_INDEX] : " ");
                            dataModels2.get(0).add(lvs.get(1));
                        }
                    }
                }
            }
        }

        // An empty keys list, or one holding an empty or null label, gives the empty chart;
        // otherwise the list is reversed before it becomes the category order.
        if (keys.isEmpty() || keys.contains("") || keys.contains(null))
            return createEmptyChart();
        else
            Collections.reverse(keys);

        /* create axis mapper for y-axis */
        LabelAxisMapper mapper = new LabelAxisMapper(keys.toArray());

        /* create axis mapper for x-axis */
        MathAxisMapper axisMapper = new MathAxisMapper(0.0f, 1.0f);

        // Bounds start at 0, so zero stays in range. The 5% padding below is the same as in
        // version 1: values -5 and 40 give -5.25 to 42.0.
        double min_val = 0;
        double max_val = 0;
        for (int i = 0; i < dataModels.size(); i++) {
            //loop through each point
            for (int j = dataModels.get(i).getPointCount() - 1; j >= 0; j--) {
                //get current key
                double current_key = ((Number) dataModels.get(i).getValueAt(DataColumnType.KEY, j)).doubleValue();
                //check if for max
                max_val = Math.max(max_val, current_key);
                min_val = Math.min(min_val, current_key);
            }
        }

        if (max_val > min_val)
            axisMapper.setRange(min_val != 0 ?  min_val * 1.05 : 0, max_val * 1.05);

        // The y column was checked above, so its type can be read without another lookup; a
        // time-interval column gets the "ms" format.
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(yHeaderIndex))) {
            axisMapper.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }

        /* Create bottom x-axis. */
        Axis2DX bottomXAxis = new Axis2DX(axisMapper);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            bottomXAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        }
        else {
            bottomXAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        // Axis titles come from the viewlet's column labels rather than from settings; a number-of
        // column is titled with the item-type text.
        String bottomXTitle = viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yHeaderIndex);
        bottomXAxis.setTitle(bottomXTitle);
        bottomXAxis.setScrollable(true);
        bottomXAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        bottomXAxis.getTextStyle().setColor(Color.WHITE);

        // The x column's label titles the left category axis, with the same number-of
        // substitution.
        String xTitle = viewletData.getLabels().get(xHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(xHeaderIndex);

        /* Create y-axis. */
        Axis2DY leftYAxis = new Axis2DY(mapper);
        leftYAxis.setScrollable(true);
        leftYAxis.setTitle(xTitle);
        leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        leftYAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        leftYAxis.getTextStyle().setColor(Color.WHITE);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        }
        else {
            leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }


        /* create chart1 with x, y1, y2 axes */
        if (dataModels.size() >= 1 && labelss.size() >= dataModels.size() && isCollated){
            // Collated charts name each series by its collate label, with the y column's label
            // appended when a second axis is configured. The labelss size check keeps the lookup
            // in range.
            for (int i = 0; i < dataModels.size(); i++){
                BarSeries series = new BarSeries(dataModels.get(i), axisMapper, mapper);
                series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")){
                    // The newline between collate label and y label keeps the two parts on
                    // separate legend lines.
                    String yLabel = viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yHeaderIndex);
                    series.setName(labelss.get(i) + ",\n" + yLabel);
                }
                else
                    series.setName(labelss.get(i));

                Color C1 = ColorUtils.pickChartColor(i, series.getName(), true);
                Color C2 = ColorUtils.pickChartColor(i, series.getName(), false);
                series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                series.setOrientation(Orientation.HORIZONTAL);
                bars.add(series);
            }
        }
        else if (dataModels.size() == 1){
            // Without collation the single model is named by the y column's label and painted with
            // one colour at both gradient ends.
            BarSeries series = new BarSeries(dataModels.get(0), axisMapper, mapper);
            series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            series.setName(viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(yHeaderIndex));
            // The colour here is picked from the raw column label, while the series name may be
            // the item-type text.
            Color C1 = ColorUtils.pickChartColor(0, viewletData.getLabels().get(yHeaderIndex), true);
            series.getPaintStyle().getGradientStyle().setColors(C1, C1);
            series.setOrientation(Orientation.HORIZONTAL);
            bars.add(series);
        }

        /* place grid on the chart plane */
        Grid grid = new Grid(new PlaneMapper2D(), axisMapper, null);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(lt.selmera.chart.android.stubs.java.awt.Color.BLACK, lt.selmera.chart.android.stubs.java.awt.Color.BLACK);

        /* build the 2D chart */
        final Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[] {grid});
        chart.setXAxis(bottomXAxis);
        chart.setYAxis(leftYAxis);
        for (BarSeries series : bars)
            chart.addObject(series);

        /* create chart1 with x2, y1, y2 axes */
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.header")){
            // The second axis gets its own mapper, range and number format, computed from
            // dataModels2 in the same way as the first axis.
            MathAxisMapper axisMapper2 = new MathAxisMapper(0.0f, 1.0f);

            double min_val2 = 0;
            double max_val2 = 0;
            for (int i = 0; i < dataModels2.size(); i++) {
                //loop through each point
                for (int j = dataModels2.get(i).getPointCount() - 1; j >= 0; j--) {
                    //get current key
                    double current_key = ((Number) dataModels2.get(i).getValueAt(DataColumnType.KEY, j)).doubleValue();
                    //check if for max
                    max_val2 = Math.max(max_val2, current_key);
                    min_val2 = Math.min(min_val2, current_key);
                }
            }
            if (max_val2 > min_val2)
                axisMapper2.setRange(min_val2 != 0 ? min_val2 * 1.05 : 0, max_val2 * 1.05);

            String y2Header = formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.1.header"));
            int y2HeaderIndex = getHeaderFieldIndex(y2Header);
            if (y2HeaderIndex < 0)
                return createEmptyChart();
            else if (DataType.TIMEINTERVAL_EXT.getLabel().equals(viewletData.getTypes().get(y2HeaderIndex))) {
                axisMapper2.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }

            // Collated second-axis series are named by collate label plus the second y label.
            // Their colour positions start after the first axis's count, e.g. 2 first-axis models
            // put these at positions 2 and 3.
            if (dataModels2.size() >= 1 && labelss.size() >= dataModels2.size() && isCollated){
                for (int i = 0; i < dataModels2.size(); i++){
                    BarSeries series = new BarSeries(dataModels2.get(i), axisMapper2, mapper);
                    series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    String yLabel = viewletData.getLabels().get(y2HeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(y2HeaderIndex);
                    series.setName(labelss.get(i) + ",\n" + yLabel);
                    Color C1 = ColorUtils.pickChartColor(dataModels.size() + i, series.getName(), true);
                    Color C2 = ColorUtils.pickChartColor(dataModels.size() + i, series.getName(), false);
                    series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                    series.setOrientation(Orientation.HORIZONTAL);
                    bars2.add(series);
                }
            }
            else if (dataModels2.size() == 1){
                // A single second-axis model is named by the second y column's label and uses
                // colour position 0.
                BarSeries series = new BarSeries(dataModels2.get(0), axisMapper2, mapper);
                series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                series.setName(viewletData.getLabels().get(y2HeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(y2HeaderIndex));
                Color C1 = ColorUtils.pickChartColor(0, viewletData.getLabels().get(y2HeaderIndex), true);
                series.getPaintStyle().getGradientStyle().setColors(C1, C1);
                series.setOrientation(Orientation.HORIZONTAL);
                bars2.add(series);
            }

            Axis2DX x2Axis = new Axis2DX(axisMapper2);
            x2Axis.setScrollable(true);
            // The top axis title is the second y column's raw label.
            x2Axis.setTitle(viewletData.getLabels().get(y2HeaderIndex));
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
                x2Axis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            }
            else {
                x2Axis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }

            /* Set x2-axis color. */
            x2Axis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            x2Axis.getTextStyle().setColor(Color.WHITE);

            for (BarSeries series : bars2){
                chart.addObject(series);
            }
            chart.addXAxis(x2Axis, Alignment.TOP);
        }

        DrillDown drillDown = new DrillDown();
        List<BarSeries> finalBars = bars;
        List<BarSeries> finalBars2 = bars2;
        // The series lookup is the same as in version 1, but the snackbar shows the tooltip text
        // stored in EXTRA2 rather than a label and a formatted value.
        drillDown.addActionListener(e -> {
            if(drillDown.getLastSelectedEntity() != null) {
                ChartEntity hotSpot = drillDown.getLastSelectedEntity();
                ChartEntity parentEntity = hotSpot.getParentEntity();

                List<BarSeries> selectedPlot = new ArrayList<>();
                int index = -1;

                for (int i = 0; i < finalBars.size() ; i++){
                    if (finalBars.get(i).equals(parentEntity)) {
                        selectedPlot = finalBars;
                        index = i;
                        break;
                    }
                }

                if (index < 0){
                    for (int i = 0; i < finalBars2.size() ; i++){
                        if (finalBars2.get(i).equals(parentEntity)) {
                            selectedPlot = finalBars2;
                            index = i;
                            break;
                        }
                    }
                }

                // Only an indexed element of a found series shows a snackbar; other taps do
                // nothing.
                if (hotSpot instanceof IndexedChartElementEntity && index > -1) {
                    ChartDataModel dataModel = (ChartDataModel) selectedPlot.get(index).getDataModel();
                    // EXTRA2 holds the full row tooltip built when the model was filled.
                    String label = (String)dataModel.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) hotSpot).getIndex());
                    // EXTRA holds the row index in the sorted list, which buildDrilldownQuery
                    // receives when Details is tapped.
                    Object tempIndex = ((ChartDataModel) selectedPlot.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) hotSpot).getIndex());

                    ViewGroup rootView = ((Activity) this.context).findViewById(android.R.id.content);
                    /* LENGTH_INDEFINITE: shown until dismissed */
                    CustomSnackbar snackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                    // Details replaces the stored snackbar with a smaller one showing the query
                    // text.
                    snackbar.setText(label);
                    snackbar.setAction(context.getResources().getString(R.string.details), l -> {
                        String queryStr = viewletData.buildDrilldownQuery(((Number) tempIndex).intValue());
                        CustomSnackbar snackbar2 = CustomSnackbar.makeSmall(rootView, Snackbar.LENGTH_INDEFINITE);
                        snackbar2.setText(queryStr);
                        this.snackbar = snackbar2;
                        snackbar2.show();
                    });
                    this.snackbar = snackbar;
                    snackbar.show();
                }
            }
        });
        chart.addPlugin(drillDown);

        /* add axes scroller */
        int margin;
        // Margin is width / 40 in landscape and width / 23 otherwise, the same as version 1.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
            margin = screenWidth /40;
        }
        else{
            margin = screenWidth /23;
        }
        addRangeAdjusters(chart, bottomXAxis, leftYAxis, margin);

        /* add Touch zoomer */
        addTouchZoomer(chart);

        /* Create LabeledChart. */
        LabeledChart labeledChart = new LabeledChart(chart);

        // A legend is added only when settings.legend.on equals Boolean true. Objects.equals
        // compares with a Boolean, so the string "true" does not count. Placement follows the same
        // orientation and entry-count rules as version 1.
        if (viewletData.getSettings().containsKey("settings.legend.on") && Objects.equals(viewletData.getSettings().get("settings.legend.on"), true)){
            /* Create and add legend. */
            Legend chartLegend = new Legend(chart);
            chartLegend.getTextStyle().setColor(Color.WHITE);

            if (screenOrientation != Configuration.ORIENTATION_PORTRAIT){
                chartLegend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                labeledChart.setRightView(chartLegend);
            }
            else {
                chartLegend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                int numOfEntries = 0;
                Enumeration<LegendEntry> entries = chartLegend.getEntries();
                while(entries.hasMoreElements()) {
                    entries.nextElement();
                    ++numOfEntries;
                }

                if (numOfEntries > 3){
                    labeledChart.setRightView(chartLegend);
                }
                else {
                    chartLegend.setMaxColumns(3);
                    labeledChart.setBottomView(chartLegend);
                }
            }
            chartLegend.setWordWrappingEnabled(true);
        }

        /* Create AndroidChart view. */
        AndroidChart view = new AndroidChart(labeledChart, context);
        view.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        view.getPaintStyle().setForeground(null);
        view.setBackgroundColor(null);
        view.setHotSpotMap(new SimpleHotSpotMap());

        return view;
    }

    /**
     * Version-3 builder reading numbered header lists (x.0.headers.0, y.0.headers.N,
     * y.1.headers.N, collatedBy.0.headers.N). It resets the instance fields, reads the header
     * lists, fills the models through two createDataModels passes, then builds linear or
     * logarithmic value axes whose bounds come from settings or from the data. Series are named
     * per y header or, when collated, per collate label. The tap handler comes from
     * createDrillDown, which reads the bars fields filled here.
     */
    private AndroidChart createChartV3() {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;

        // Every field is reset here because createDataModels and addLabel append to these lists;
        // without the reset, a second call would add to the previous call's labels and models.
        dataModels = new ArrayList<>();
        dataModels2 = new ArrayList<>();
        bars = new ArrayList<>();
        bars2 = new ArrayList<>();
        labels = new ArrayList<>();
        colLabels = new ArrayList<>();
        isCollated = false;
        collatedByFields = new ArrayList<>();
        yColumnType = "";
        y2ColumnType = "";

        // Only the first x header is used. A header that is not found gives the empty chart before
        // the rows are touched.
        xHeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.x.0.headers.0")));
        if (xHeaderIndex < 0)
            return createEmptyChart();
        else
            xColumnType = viewletData.getTypes().get(xHeaderIndex);

        /* sort the rows when xFieldType is of DateTime */
        if (DataType.TIMESTAMP_EXT.getLabel().equals(xColumnType) || DataType.RANGE_TIMESTAMP.getLabel().equals(xColumnType)) {
            // Sorts the shared rows list in place, so every row index stored later refers to this
            // order. Rows too short to hold the x column sort first, then null x values, then values
            // without a time, then Long values and TimeRange values by their time (a TimeRange by
            // its begin). Values without a time compare as equal. Collections.sort is stable, so
            // equal rows keep their relative order.
            Collections.sort(viewletData.getRows(), (r, t1) -> {
                if (r.size() <= xHeaderIndex) {
                    return t1.size() <= xHeaderIndex ? 0 : -1;
                } else if (t1.size() <= xHeaderIndex) {
                    return 1;
                } else {
                    Object value1 = r.get(xHeaderIndex);
                    Object value2 = t1.get(xHeaderIndex);
                    if (value1 == null && value2 != null) {
                        return -1;
                    } else if (value1 != null && value2 == null) {
                        return 1;
                    } else if (value1 instanceof Long && value2 instanceof Long) {
                        return Long.compare((Long)value1, (Long) value2);
                    } else if (value1 instanceof TimeRange && ((TimeRange) value1).getBegin() != null
                            && value2 instanceof TimeRange && ((TimeRange) value2).getBegin() != null) {
                        return Long.compare(((TimeRange) value1).getBegin(), ((TimeRange) value2).getBegin());
                    } else {
                        return compareByTime(value1, value2);
                    }
                }
            });
        }

        /* the chart is grouped when the query statement has GroupByFields */
        isGrouped = viewletData.getStatement().getFullParsedStatement().getGroupByFields() != null
                && viewletData.getStatement().getFullParsedStatement().getGroupByFields().size() > 0;

        // Reads y.0.headers.0, .1 and so on in order, and stops at the first entry that is missing
        // or not a String. E.g. keys .0 and .1 present with .2 missing give two headers; a gap at
        // .1 hides every later entry.
        yHeaders = new ArrayList<String>();
        int i = 0;
        while(i >= 0) {
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers." + i) && viewletData.getSettings().get("settings.chart.axes.y.0.headers." + i) instanceof String){
                yHeaders.add((String) viewletData.getSettings().get("settings.chart.axes.y.0.headers." + i));
                i++;
            }else{
                i = -1;
            }
        }

        // Same reading rule for the second axis's headers; no y.1.headers.0 key leaves the list
        // empty.
        y2Headers = new ArrayList<String>();
        int y2Counter = 0;
        while(y2Counter >= 0) {
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers." + y2Counter) && viewletData.getSettings().get("settings.chart.axes.y.1.headers." + y2Counter) instanceof String){
                y2Headers.add((String) viewletData.getSettings().get("settings.chart.axes.y.1.headers." + y2Counter));
                y2Counter++;
            }else{
                y2Counter = -1;
            }
        }

        if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers.0") && viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers.0") instanceof String){
            isCollated = true;
            // After the String check on entry 0, later entries are read until a key is missing,
            // and each value is cast to String.
            int p = 0;
            while(p != -1) {
                if (viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers." + p)){
                    collatedByFields.add((String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers." + p));
                    p++;
                }else{
                    p = -1;
                }
            }
        }

        // The first-axis pass must run first: it fills labels, which the second pass reads by row
        // index; it sets yColumnType; and it fixes the first-axis model count that the second pass
        // subtracts from colLabels positions. If either pass fails, for instance on a header or
        // collate field that is not found, the result is the empty chart.
        if (!createDataModels(true))
            return createEmptyChart();
        else {
            if (!createDataModels(false))
                return createEmptyChart();
        }

        // Reversed only after both passes, so the second pass's row lookups used the unreversed
        // order; each bar keeps its own label string.
        if (labels.isEmpty() || labels.contains("") || labels.contains(null))
            return createEmptyChart();
        else
            Collections.reverse(labels);

        /* create axis mapper for y-axis */
        LabelAxisMapper mapper = new LabelAxisMapper(labels.toArray());

        /* create axis mapper for x-axis */
        AnalogAxisMapper axisMapper;
        boolean axisLog = false;
        // "Logarithmic" in y.0.axisType selects a log mapper with decimal labels and sub-scale
        // marks; any other value, or none, gives a linear 0 to 1 mapper.
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.axisType") && viewletData.getSettings().get("settings.chart.axes.y.0.axisType") != null && Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.axisType"), "Logarithmic")){
            axisMapper = new LogAxisMapper();
            ((LogAxisMapper)  axisMapper).setNumberFormat(AxisNumberFormat.DECIMAL);
            ((LogAxisMapper) axisMapper).setDrawSubScale(true);
            axisLog = true;
        }
        else
            axisMapper = new MathAxisMapper(0.0f, 1.0f);

        // A log axis starts its automatic minimum at 1.00001 because a log scale needs positive
        // bounds; a linear one starts at 0, so zero stays in range for positive data.
        double min_val = axisLog ?  1.00001 : 0;
        double max_val = 0;

        // A minimum setting other than "auto" is used as given, whether a String or a Number. Any
        // other value type leaves the start value in place.
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.minimum") && viewletData.getSettings().get("settings.chart.axes.y.0.minimum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.minimum"), "auto")){
            // A string bound goes through Double.parseDouble, so "2.5" keeps its fraction, as a
            // Number setting does.
            if (viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof String)
                min_val = Double.parseDouble((String) viewletData.getSettings().get("settings.chart.axes.y.0.minimum"));
            else if (viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof Number)
                min_val = ((Number) viewletData.getSettings().get("settings.chart.axes.y.0.minimum")).doubleValue();

            // A time-interval first axis multiplies the configured bound by 1e6, e.g. 2 becomes
            // 2,000,000.
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType))
                min_val = min_val * 1e6;
        }
        else {
            // Automatic minimum: the smallest bar value across all first-axis models, but never
            // above the start value.
            for (int p = 0; p < dataModels.size(); p++) {
                //loop through each point
                for (int j = dataModels.get(p).getPointCount() - 1; j >= 0; j--) {
                    //get current key
                    double current_key = ((Number) dataModels.get(p).getValueAt(DataColumnType.KEY, j)).doubleValue();
                    min_val = Math.min(min_val, current_key);
                }
            }
            // A negative linear minimum is padded by 5%, e.g. -20 becomes -21; a zero or positive
            // one stays at 0.
            if (min_val < 0 && !axisLog)
                min_val = min_val * 1.05;
        }

        // A maximum setting other than "auto" is used as given, with the same 1e6 scaling for a
        // time-interval axis.
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.maximum") && viewletData.getSettings().get("settings.chart.axes.y.0.maximum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.maximum"), "auto")){
            if (viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof String)
                max_val = Double.parseDouble((String) viewletData.getSettings().get("settings.chart.axes.y.0.maximum"));
            else if (viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof Number)
                max_val = ((Number) viewletData.getSettings().get("settings.chart.axes.y.0.maximum")).doubleValue();

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType))
                max_val = max_val * 1e6;
        }
        else {
            // Automatic maximum: the largest bar value, never below 0, then padded by 5%. E.g. 200
            // becomes 210, and all-negative data gives 0.
            for (int p = 0; p < dataModels.size(); p++) {
                //loop through each point
                for (int j = dataModels.get(p).getPointCount() - 1; j >= 0; j--) {
                    //get current key
                    double current_key = ((Number) dataModels.get(p).getValueAt(DataColumnType.KEY, j)).doubleValue();
                    //check if for max
                    max_val = Math.max(max_val, current_key);
                }
            }
            max_val = max_val * 1.05;
        }

        // The range is set only when the maximum exceeds the minimum; otherwise the mapper keeps
        // its initial range.
        if (max_val > min_val){
            if (axisMapper instanceof MathAxisMapper)
                ((MathAxisMapper) axisMapper).setRange(min_val, max_val);
            else if (axisMapper instanceof LogAxisMapper){
                // On a log axis a minimum below 1 is raised to 1.00001, and a maximum below that
                // is lifted just above it. E.g. bounds 0.5 and 1.0 become 1.00001 and 1.00002.
                min_val = min_val < 1 ?  1.00001 : min_val;
                max_val = max_val < min_val ? min_val + 0.00001 : max_val;
                ((LogAxisMapper) axisMapper).setRange(min_val, max_val);
                ((LogAxisMapper) axisMapper).setVisibleRange(min_val, max_val);
            }
        }

        // A time-interval first axis formats its labels with TimeIntervalFormat, through the
        // setter that each mapper type provides.
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(yColumnType)){
            if (axisMapper instanceof MathAxisMapper)
                ((MathAxisMapper) axisMapper).setNumberFormat(new TimeIntervalFormat());
            else if (axisMapper instanceof LogAxisMapper)
                ((LogAxisMapper) axisMapper).setCustomNumberFormat(new TimeIntervalFormat());
        }

        /* Create bottom x-axis. */
        Axis2DX bottomXAxis = new Axis2DX(axisMapper);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            bottomXAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        }
        else {
            bottomXAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }

        // The first y header is looked up again for the bottom axis title; a header that is not
        // found gives the empty chart.
        int yHeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.0.headers.0")));
        if (yHeaderIndex < 0)
            return createEmptyChart();

        // A number-of column is titled with the item-type text; any other column uses the header
        // name after trimDataTypePrefix.
        String bottomXTitle = viewletData.getLabels().get(yHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : trimDataTypePrefix(yHeaders.get(0));
        // The bottom axis gets a title only when a single first-axis header is configured; with
        // several, it has none.
        if (!viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.1")){
            bottomXAxis.setTitle(bottomXTitle);
        }
        bottomXAxis.setScrollable(true);
        bottomXAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        bottomXAxis.getTextStyle().setColor(Color.WHITE);

        // The x column's label, or the item-type text for a number-of column, titles the left
        // category axis.
        String xTitle = viewletData.getLabels().get(xHeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(xHeaderIndex);

        /* Create y-axis. */
        Axis2DY leftYAxis = new Axis2DY(mapper);
        leftYAxis.setScrollable(true);
        leftYAxis.setTitle(xTitle);
        leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        leftYAxis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
        leftYAxis.getTextStyle().setColor(Color.WHITE);
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
            leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
        }
        else {
            leftYAxis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
        }


        /* create chart1 with x, y1, y2 axes */
        if (dataModels.size() >= 1 && colLabels.size() >= dataModels.size() && isCollated){
            // Collated: each model becomes a series named by its colLabels entry wrapped at 30
            // characters, with colours picked by position. The colLabels size check keeps these
            // lookups in range.
            for (int k = 0; k < dataModels.size(); k++){
                BarSeries series = new BarSeries(dataModels.get(k), axisMapper, mapper);
                series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                series.setName(wrapLabel(colLabels.get(k), 30));

                Color C1 = ColorUtils.pickChartColor(k, series.getName(), true);
                Color C2 = ColorUtils.pickChartColor(k, series.getName(), false);
                series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                series.setOrientation(Orientation.HORIZONTAL);
                bars.add(series);
            }
        }
        else{
            for (int k = 0; k < dataModels.size(); k++){
                // Not collated: model k belongs to yHeaders[k]. With fewer headers than models no
                // series is built, and a header that is not found gives the empty chart.
                if (yHeaders.size() < dataModels.size())
                    break;

                // The header is looked up again so the series can be named by its column label or
                // by its trimmed header name.
                int headerIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(yHeaders.get(k)));
                if (headerIndex < 0)
                    return createEmptyChart();

                BarSeries series = new BarSeries(dataModels.get(k), axisMapper, mapper);
                series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                String label = viewletData.getLabels().get(headerIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : trimDataTypePrefix(yHeaders.get(k));
                series.setName(label);
                Color C1 = ColorUtils.pickChartColor(k, label, true);
                Color C2 = ColorUtils.pickChartColor(k, label, false);
                series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                series.setOrientation(Orientation.HORIZONTAL);
                bars.add(series);
            }
        }

        /* place grid on the chart plane */
        Grid grid = new Grid(new PlaneMapper2D(), axisMapper, null);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(lt.selmera.chart.android.stubs.java.awt.Color.BLACK, lt.selmera.chart.android.stubs.java.awt.Color.BLACK);

        /* build the 2D chart */
        final Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[] {grid});
        chart.setXAxis(bottomXAxis);
        chart.setYAxis(leftYAxis);
        for (BarSeries series : bars)
            chart.addObject(series);

        /* create chart1 with x2, y1, y2 axes */
        boolean axisLog2 = false;
        // A second axis needs both the y.0 and y.1 first-header keys. axisLog2 is declared outside
        // this block, so the scroller check below sees false when there is no second axis.
        if (viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0") && viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers.0")){
            AnalogAxisMapper axisMapper2;
            // The same "Logarithmic" test on y.1.axisType picks the second axis's mapper type.
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.axisType") && viewletData.getSettings().get("settings.chart.axes.y.1.axisType") != null && Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.1.axisType"), "Logarithmic")){
                axisMapper2 = new LogAxisMapper();
                ((LogAxisMapper)  axisMapper2).setNumberFormat(AxisNumberFormat.DECIMAL);
                ((LogAxisMapper) axisMapper2).setDrawSubScale(true);
                axisLog2 = true;
            }
            else{
                axisMapper2 = new MathAxisMapper(0.0f, 1.0f);
                axisLog2 = false;
            }

            // A missing first y.1 header gives the empty chart. A time-interval second axis uses
            // TimeIntervalFormat, judged by the type that the second pass stored.
            int y2HeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel((String) viewletData.getSettings().get("settings.chart.axes.y.1.headers.0")));
            if (y2HeaderIndex < 0)
                return createEmptyChart();
            else if (DataType.TIMEINTERVAL_EXT.getLabel().equals(y2ColumnType)) {
                if (axisMapper2 instanceof MathAxisMapper)
                    ((MathAxisMapper) axisMapper2).setNumberFormat(new TimeIntervalFormat());
                else if (axisMapper2 instanceof LogAxisMapper)
                    ((LogAxisMapper) axisMapper2).setCustomNumberFormat(new TimeIntervalFormat());
            }

            // The second axis's bounds follow the same rules as the first axis: a log start at
            // 1.00001, 1e6 scaling for time intervals, 5% padding and log clamping.
            double y2_min_val = axisLog2 ?  1.00001 : 0;
            double y2_max_val = 0;
            // The configured minimum wins over the data unless it is missing, null or "auto".
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.minimum") && viewletData.getSettings().get("settings.chart.axes.y.1.minimum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.1.minimum"), "auto")){
                if (viewletData.getSettings().get("settings.chart.axes.y.1.minimum") instanceof String)
                    y2_min_val = Double.parseDouble((String) viewletData.getSettings().get("settings.chart.axes.y.1.minimum"));
                else if (viewletData.getSettings().get("settings.chart.axes.y.1.minimum") instanceof Number)
                    y2_min_val = ((Number) viewletData.getSettings().get("settings.chart.axes.y.1.minimum")).doubleValue();

                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(y2ColumnType))
                    y2_min_val = y2_min_val * 1e6;
            }
            else {
                // Automatic minimum over dataModels2, padded by 5% only when negative on a linear
                // axis, e.g. -4 becomes -4.2.
                for (int p = 0; p < dataModels2.size(); p++) {
                    //loop through each point
                    for (int j = dataModels2.get(p).getPointCount() - 1; j >= 0; j--) {
                        //get current key
                        double current_key = ((Number) dataModels2.get(p).getValueAt(DataColumnType.KEY, j)).doubleValue();
                        y2_min_val = Math.min(y2_min_val, current_key);
                    }
                }
                if (y2_min_val < 0 && !axisLog2)
                    y2_min_val = y2_min_val * 1.05;
            }

            // Same handling of the configured maximum; without one, the largest value, never below
            // 0, is padded by 5%.
            if (viewletData.getSettings().containsKey("settings.chart.axes.y.1.maximum") && viewletData.getSettings().get("settings.chart.axes.y.1.maximum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.1.maximum"), "auto")){
                if (viewletData.getSettings().get("settings.chart.axes.y.1.maximum") instanceof String)
                    y2_max_val = Double.parseDouble((String) viewletData.getSettings().get("settings.chart.axes.y.1.maximum"));
                else if (viewletData.getSettings().get("settings.chart.axes.y.1.maximum") instanceof Number)
                    y2_max_val = ((Number) viewletData.getSettings().get("settings.chart.axes.y.1.maximum")).doubleValue();

                if (DataType.TIMEINTERVAL_EXT.getLabel().equals(y2ColumnType))
                    y2_max_val = y2_max_val * 1e6;
            }
            else {
                for (int p = 0; p < dataModels2.size(); p++) {
                    //loop through each point
                    for (int j = dataModels2.get(p).getPointCount() - 1; j >= 0; j--) {
                        //get current key
                        double current_key = ((Number) dataModels2.get(p).getValueAt(DataColumnType.KEY, j)).doubleValue();
                        //check if for max
                        y2_max_val = Math.max(y2_max_val, current_key);
                    }
                }
                y2_max_val = y2_max_val * 1.05;
            }

            if (y2_max_val > y2_min_val){
                if (axisMapper2 instanceof MathAxisMapper)
                    ((MathAxisMapper) axisMapper2).setRange(y2_min_val, y2_max_val);
                else if (axisMapper2 instanceof LogAxisMapper){
                    // Log clamping as on the first axis: a minimum below 1 becomes 1.00001, and
                    // the maximum is kept above it.
                    y2_min_val = y2_min_val < 1 ?  1.00001 : y2_min_val;
                    y2_max_val = y2_max_val < y2_min_val ? y2_min_val + 0.00001 : y2_max_val;
                    ((LogAxisMapper) axisMapper2).setRange(y2_min_val, y2_max_val);
                    ((LogAxisMapper) axisMapper2).setVisibleRange(y2_min_val, y2_max_val);
                }
            }

            // Collated second-axis series take their names from colLabels after the first axis's
            // entries. E.g. with 2 first-axis models, second-axis model 0 is named by entry 2, and
            // its colours use position 2.
            if (dataModels2.size() >= 1 && colLabels.size() >= dataModels2.size() && isCollated){
                for (int l = 0; l < dataModels2.size(); l++){
                    BarSeries series = new BarSeries(dataModels2.get(l), axisMapper2, mapper);
                    series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    // Names are wrapped at 30 characters, the same as the first-axis collated
                    // series.
                    series.setName(wrapLabel(colLabels.get(dataModels.size() + l), 30));
                    Color C1 = ColorUtils.pickChartColor(dataModels.size() + l, series.getName(), true);
                    Color C2 = ColorUtils.pickChartColor(dataModels.size() + l, series.getName(), false);
                    series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                    series.setOrientation(Orientation.HORIZONTAL);
                    bars2.add(series);
                }
            }
            else{
                // Not collated: model m belongs to y2Headers[m]. With fewer headers than models no
                // series is built, and a header that is not found gives the empty chart.
                for (int m = 0; m < dataModels2.size(); m++){
                    if (y2Headers.size() < dataModels2.size())
                        break;

                    int headerIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(y2Headers.get(m)));
                    if (headerIndex < 0)
                        return createEmptyChart();

                    BarSeries series = new BarSeries(dataModels2.get(m), axisMapper2, mapper);
                    series.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    String label = viewletData.getLabels().get(headerIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : trimDataTypePrefix(y2Headers.get(m));
                    series.setName(label);
                    // Colour positions restart at 0 here; the label is the other input to
                    // pickChartColor.
                    Color C1 = ColorUtils.pickChartColor(m, label, true);
                    Color C2 = ColorUtils.pickChartColor(m, label, false);
                    series.getPaintStyle().getGradientStyle().setColors(C1, C2);
                    series.setOrientation(Orientation.HORIZONTAL);
                    bars2.add(series);
                }
            }

            // The top axis is titled by the first y.1 column's label, or by the item-type text for
            // a number-of column.
            String top_label = viewletData.getLabels().get(y2HeaderIndex).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(y2HeaderIndex);

            Axis2DX x2Axis = new Axis2DX(axisMapper2);
            x2Axis.setScrollable(true);
            // The top axis gets a title only when a single second-axis header is configured.
            if (!viewletData.getSettings().containsKey("settings.chart.axes.y.1.headers.1")){
                x2Axis.setTitle(top_label);
            }

            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT){
                x2Axis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
            }
            else {
                x2Axis.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
            }

            /* Set x2-axis color. */
            x2Axis.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            x2Axis.getTextStyle().setColor(Color.WHITE);

            for (BarSeries series : bars2){
                chart.addObject(series);
            }
            // The second axis's series are added before the axis itself, all sharing the left
            // category mapper.
            chart.addXAxis(x2Axis, Alignment.TOP);
        }

        // The tap handler comes from createDrillDown, which reads the bars and bars2 fields filled
        // above when a tap occurs.
        chart.addPlugin(createDrillDown());

        /* add axes scroller */
        if (!axisLog && !axisLog2){
            // Range adjusters and the touch zoomer are added only when neither value axis is
            // logarithmic; a chart with a log axis gets neither.
            int margin;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                margin = screenWidth /40;
            }
            else{
                margin = screenWidth /23;
            }
            addRangeAdjusters(chart, bottomXAxis, leftYAxis, margin);
            /* add Touch zoomer */
            addTouchZoomer(chart);
        }

        /* Create LabeledChart. */
        LabeledChart labeledChart = new LabeledChart(chart);

        // The legend needs settings.legend.on to equal Boolean true. It is placed on the right
        // outside portrait; in portrait it goes on the right with more than 3 entries, and below
        // in up to 3 columns otherwise.
        if (viewletData.getSettings().containsKey("settings.legend.on") && Objects.equals(viewletData.getSettings().get("settings.legend.on"), true)){
            /* Create and add legend. */
            Legend chartLegend = new Legend(chart);
            chartLegend.getTextStyle().setColor(Color.WHITE);

            if (screenOrientation != Configuration.ORIENTATION_PORTRAIT){
                chartLegend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 60));
                labeledChart.setRightView(chartLegend);
            }
            else {
                chartLegend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth / 50));
                int numOfEntries = 0;
                Enumeration<LegendEntry> entries = chartLegend.getEntries();
                while(entries.hasMoreElements()) {
                    entries.nextElement();
                    ++numOfEntries;
                }

                if (numOfEntries > 3){
                    labeledChart.setRightView(chartLegend);
                }
                else {
                    chartLegend.setMaxColumns(3);
                    labeledChart.setBottomView(chartLegend);
                }
            }
            chartLegend.setWordWrappingEnabled(true);
        }

        /* Create AndroidChart view. */
        AndroidChart view = new AndroidChart(labeledChart, context);
        view.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        view.getPaintStyle().setForeground(null);
        view.setBackgroundColor(null);
        // Every chart built by this path gets a hot spot map; the empty chart returned on failure
        // does not.
        view.setHotSpotMap(new SimpleHotSpotMap());

        return view;
    }

    /**
     * Fills the first-axis models when isY1 is true, otherwise the second-axis ones, from the
     * matching header list. Returns false when a y header or collate field is not found, or when
     * collation has no fields. Each header makes one pass over all rows: the row's x value gives
     * the category, its y cell gives the bar length, and the row index and a tooltip of all its
     * columns go into the EXTRA slots. Without collation, header k fills model k; with collation,
     * the row's collate label picks the model through colLabels.
     */
    private boolean createDataModels(boolean isY1) {
        // These locals shadow the fields and point at this axis's lists, while this.dataModels and
        // this.labels below still refer to the first axis's.
        List<ChartDataModel> dataModels = isY1 ? this.dataModels : dataModels2;
        List<String> yHeaders = isY1 ? this.yHeaders : y2Headers;

        // A null header list returns false; an empty list adds nothing and returns true.
        if (yHeaders == null) {
            return false;
        }

        // A header that is not found stops the whole pass with false, even if earlier headers
        // already added models.
        for (String yHeader : yHeaders) {
            String yAxisHeaderFormatted = formatPropertiesHeaderToLabel(yHeader);
            int yHeaderIndex = getHeaderFieldIndex(yAxisHeaderFormatted);
            if (yHeaderIndex < 0)
                return false;
            // Only the first header read sets the axis's column type, so an axis mixing types is
            // scaled and formatted by its first header's type.
            if (isY1 && (yColumnType == null || yColumnType.isEmpty())) {
                yColumnType = viewletData.getTypes().get(yHeaderIndex);
            } else if (!isY1 && (y2ColumnType == null || y2ColumnType.isEmpty())) {
                y2ColumnType = viewletData.getTypes().get(yHeaderIndex);
            }

            // Rows are read in their current order, which is the time-sorted order when
            // createChartV3 sorted them.
            for (int i = 0; i < viewletData.getRows().size(); i++){
                Object[] lv = new Object[5];
                String label = "";
                String stackedLabel = "";

                /* extract bar graph labels from the x axis*/
                if (viewletData.getRows().get(i).get(xHeaderIndex)!= null) {
                    // value is null, because the fresh array's VALUE slot has not been written
                    // yet.
                    String value = (String) lv[VALUE_INDEX];
                    label = parseLabel(viewletData.getRows().get(i).get(xHeaderIndex), xColumnType, value);
                }

                // A null or empty x value becomes a single space, because an empty label would
                // make createChartV3 return the empty chart.
                if (label.isEmpty())
                    label = " ";

                /* add bar graph label */
                if (isY1){
                    // Grouped: the label is added only while the list has no entry for this row,
                    // so the first header adds one label per row and later headers leave the list
                    // unchanged. The bar keeps its own wrapped label either way.
                    if (isGrouped){
                        lv[VALUE_INDEX] = wrapLabel(label, 10);
                        if (!(this.labels.size() > i))
                            this.labels.add(lv[VALUE_INDEX] != null ? (String) lv[VALUE_INDEX] : " ");
                    }
                    else {
                        /* the first yHeader adds the labels extracted from the x axis, the others reuse them */
                        if (yHeaders.indexOf(yHeader) == 0)
                            lv[VALUE_INDEX] = addAndReturnLabel(this.labels, wrapLabel(label, 10));
                        else
                            lv[VALUE_INDEX] = this.labels.get(i);
                    }
                }
                else{
                    // Second-axis bars take the first pass's label for the same row; a row beyond
                    // that list gets a single space.
                    lv[VALUE_INDEX] = i < this.labels.size() ? this.labels.get(i) : " ";
                }

                /* calculate the y-axis value */
                Object value = viewletData.getRows().get(i).get(yHeaderIndex);

                // Collated: the row's collate fields pick the model, and the row adds a point only
                // to that model.
                if (isCollated){
                    // Collation without fields returns false, which createChartV3 turns into the
                    // empty chart.
                    if (collatedByFields == null || collatedByFields.isEmpty())
                        return false;

                    // index stays -1 only if the loop never reaches its last field, which the
                    // empty check above rules out.
                    int index = -1;
                    for (int j = 0; j < collatedByFields.size(); j++) {
                        String collatedByHeader = formatPropertiesHeaderToLabel(collatedByFields.get(j));
                        int collatedByHeaderIndex = getHeaderFieldIndex(collatedByHeader);
                        if (collatedByHeaderIndex < 0)
                            return false;
                        String collatedByFieldType = viewletData.getTypes().get(collatedByHeaderIndex);
                        stackedLabel = separateLabel(parseLabel(viewletData.getRows().get(i).get(collatedByHeaderIndex), collatedByFieldType, stackedLabel));
                        // The last field completes the collate label, which is then registered in
                        // colLabels.
                        if (j == collatedByFields.size() - 1){
                            /* add addValueLabel for every dataset */
                            if ((yHeaders.size() > 1 || y2Headers.size() > 0)){
                                // When the chart has more than one series source (several
                                // first-axis headers or any second-axis header), the y header's
                                // formatted name is appended after "; ", e.g. "East; Sales", so
                                // each header's series get distinct names.
                                String bottomXTitle = yAxisHeaderFormatted.equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : yAxisHeaderFormatted;
                                stackedLabel = stackedLabel + "; " + bottomXTitle;
                            }
                            // colLabels is shared by both passes, so second-axis positions are
                            // shifted back by the first axis's model count. With 2 first-axis
                            // models, a new label at position 2 becomes second-axis model 0.
                            index = addLabel(colLabels, stackedLabel) - (isY1 ? 0 : this.dataModels.size());
                        }
                    }

                    // A position equal to the model count means a new collate label, so its model
                    // is appended before the point is added.
                    if (index == dataModels.size()) {
                        dataModels.add(new ChartDataModel());
                    }

                    // Null cells add no bar. A Number is used directly, and a map's first entry is
                    // used when it is a Number.
                    if (value != null){
                        if (value instanceof Number){
                            lv[KEY_INDEX] = value;
                        }
                        else if (value instanceof HashMap){
                            Object v = ((HashMap<?, ?>) viewletData.getRows().get(i).get(yHeaderIndex)).entrySet().iterator().next().getValue();
                            if (v instanceof Number)
                                lv[KEY_INDEX] = v;
                        }

                        // Tooltip lines read "label: value" for each column. A column that is one
                        // of this axis's y headers is named by its trimmed header name, and a
                        // number-of column by the item-type text.
                        StringBuilder tooltip = new StringBuilder();
                        for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                            String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                            String l = viewletData.getLabels().get(p);
                            // Headers that are not found are skipped here rather than failing,
                            // since this only affects tooltip wording.
                            for (String headerName : yHeaders){
                                String headerNameFormatted = formatPropertiesHeaderToLabel(headerName);
                                int headerIndex = getHeaderFieldIndex(headerNameFormatted);
                                if (headerIndex < 0)
                                    continue;
                                if (headerIndex == p)
                                    l = trimDataTypePrefix(headerName);
                            }
                            l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : l;

                            if (tooltip.toString().length() > 0)
                                tooltip.append("\n");
                            tooltip.append(l);
                            tooltip.append(": ");
                            tooltip.append(v);
                        }
                        // The row index goes into EXTRA for buildDrilldownQuery, and the tooltip
                        // goes into EXTRA2 for the snackbar.
                        lv[EXTRA_INDEX] = i;
                        lv[EXTRA2_INDEX] = tooltip.toString();
                        // Only a numeric bar length adds the point; rows with other values are
                        // dropped, but a model created above stays, possibly empty.
                        if (lv[KEY_INDEX] != null)
                            dataModels.get(index).add(lv);
                    }
                }
                else {
                    // Not collated: the model position is the header's first position in yHeaders.
                    // The model is created before any value is checked, so every header keeps its
                    // series position even when none of its rows is numeric.
                    if (dataModels.size() <= yHeaders.indexOf(yHeader)) {
                        dataModels.add(new ChartDataModel());
                    }
                    if (value != null){
                        if (value instanceof Number){
                            lv[KEY_INDEX] = value;
                        }
                        else if (value instanceof HashMap){
                            // A map cell contributes its first entry's value, used only when that
                            // value is a Number.
                            Object v = ((HashMap<?, ?>) value).entrySet().iterator().next().getValue();
                            if (v instanceof Number)
                                lv[KEY_INDEX] = v;
                        }

                        StringBuilder tooltip = new StringBuilder();
                        for (int p = 0; p < viewletData.getRows().get(i).size(); p++){
                            String v = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(p), viewletData.getTypes().get(p));
                            String l = viewletData.getLabels().get(p);
                            for (String headerName : yHeaders){
                                String headerNameFormatted = formatPropertiesHeaderToLabel(headerName);
                                int headerIndex = getHeaderFieldIndex(headerNameFormatted);
                                if (headerIndex < 0)
                                    continue;
                                if (headerIndex == p)
                                    l = trimDataTypePrefix(headerName);

                            }
                            l = viewletData.getLabels().get(p).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : l;

                            if (tooltip.toString().length() > 0)
                                tooltip.append("\n");
                            tooltip.append(l);
                            tooltip.append(": ");
                            tooltip.append(v);
                        }
                        lv[EXTRA_INDEX] = i;
                        lv[EXTRA2_INDEX] = tooltip.toString();
                        // Points go to the model at the header's position, matching the series
                        // that createChartV3 names after yHeaders[k].
                        if (lv[KEY_INDEX] != null)
                            dataModels.get(yHeaders.indexOf(yHeader)).add(lv);
                    }
                }
            }
        }
        // Reached only when every header, and every collate field when collated, was found.
        return true;
    }

    /**
     * Tap handler for the version-3 chart. It reads the bars and bars2 fields when a tap occurs,
     * so it sees the series of the latest createChartV3 call. A tapped bar shows its stored
     * tooltip, and the Details action that shows the row's drill-down query is offered only when
     * canBuildDrilldownQuery allows it.
     */
    @Override
    protected DrillDown createDrillDown() {
        DrillDown drillDown = new DrillDown();
        drillDown.addActionListener(e -> {
            // A tap that selects nothing returns at once.
            ChartEntity hotSpot = drillDown.getLastSelectedEntity();
            if (hotSpot == null)
                return;

            ChartEntity parentEntity = hotSpot.getParentEntity();

            List<BarSeries> selectedPlot = new ArrayList<>();
            int index = -1;

            // The tapped entity's parent is matched against the first-axis series first; its
            // position picks the model to read.
            for (int i = 0; i < bars.size() ; i++){
                if (bars.get(i).equals(parentEntity)) {
                    selectedPlot = bars;
                    index = i;
                    break;
                }
            }

            // Second-axis series are searched only when no first-axis series matched; if neither
            // matches, index stays -1 and nothing is shown.
            if (index < 0){
                for (int i = 0; i < bars2.size() ; i++){
                    if (bars2.get(i).equals(parentEntity)) {
                        selectedPlot = bars2;
                        index = i;
                        break;
                    }
                }
            }

            // Only an indexed element of a found series shows a snackbar; its element index
            // selects the point in that series' model.
            if (hotSpot instanceof IndexedChartElementEntity && index > -1) {
                ChartDataModel dataModel = (ChartDataModel) selectedPlot.get(index).getDataModel();
                String label = (String)dataModel.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) hotSpot).getIndex());
                Object dataIndex = ((ChartDataModel) selectedPlot.get(index).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) hotSpot).getIndex());

                // The context must be an Activity; the snackbar attaches to its content view and
                // stays until dismissed.
                ViewGroup rootView = ((Activity) this.context).findViewById(android.R.id.content);
                /* LENGTH_INDEFINITE: shown until dismissed */
                CustomSnackbar snackbar = CustomSnackbar.make(rootView, Snackbar.LENGTH_INDEFINITE);
                snackbar.setText(label);

                // Without permission to build a query, the snackbar shows only the tooltip, with
                // no Details action.
                if (this.canBuildDrilldownQuery()) {
                    snackbar.setAction(context.getResources().getString(R.string.details), l -> {
                        String queryStr = viewletData.buildDrilldownQuery(((Number) dataIndex).intValue());
                        CustomSnackbar snackbar2 = CustomSnackbar.makeSmall(rootView, Snackbar.LENGTH_INDEFINITE);
                        snackbar2.setText(queryStr);
                        this.snackbar = snackbar2;
                        snackbar2.show();
                    });
                }
                // this.snackbar is replaced by each new snackbar, including the smaller query one
                // opened from Details.
                this.snackbar = snackbar;
                snackbar.show();
            }
        });
        return drillDown;
    }

    /**
     * Uses the same version tests, in the same order, as createChart, so the data is checked by
     * the rules of the builder that will use it.
     */
    @Override
    public boolean isSufficientData(String metadataVersion) {
        if (!VersionUtils.isNewerVersion("1.3", metadataVersion))
            return isSufficientDataV3();
        else if (!VersionUtils.isNewerVersion("1.2", metadataVersion))
            return isSufficientDataV2();
        else
            return isSufficientDataV1();
    }

    /**
     * Version 1 needs a non-empty row list, at least two headers, chart settings with axes, and a
     * non-null id, name and viewlet type.
     */
    private boolean isSufficientDataV1() {
        return viewletData != null
                && viewletData.getRows() != null && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null && viewletData.getHeaders().size() >= 2
                && viewletData.getChartSettings() != null && viewletData.getChartSettings().getAxes() != null
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType() != null;
    }

    /**
     * Version 2 needs the x.0 and y.0 header keys in the flat settings, a non-empty row list, at
     * least two headers, a non-null id and name, and the viewlet type BARCHART.
     */
    private boolean isSufficientDataV2() {
        boolean hasXSettings = viewletData != null && viewletData.getSettings() != null
                && viewletData.getSettings().containsKey("settings.chart.axes.x.0.header")
                && viewletData.getSettings().containsKey("settings.chart.axes.y.0.header");
        return hasXSettings && viewletData.getRows() != null && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null && viewletData.getHeaders().size() >= 2
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType().equals(ViewletType.BARCHART);
    }

    /**
     * Version 3 applies the same checks as version 2, but looks for the numbered keys
     * x.0.headers.0 and y.0.headers.0.
     */
    private boolean isSufficientDataV3() {
        boolean hasXSettings = viewletData != null && viewletData.getSettings() != null
                && viewletData.getSettings().containsKey("settings.chart.axes.x.0.headers.0")
                && viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0");
        return hasXSettings && viewletData.getRows() != null && viewletData.getRows().size() > 0
                && viewletData.getHeaders() != null && viewletData.getHeaders().size() >= 2
                && viewletData.getId() != null
                && viewletData.getName() != null
                && viewletData.getViewletType().equals(ViewletType.BARCHART);
    }
}
