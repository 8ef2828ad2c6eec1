/*
 * Builds a stacked bar chart for a viewlet from its table rows and chart settings, or a text-only
 * chart explaining why it cannot be drawn. createChart first calls isSufficientData, then picks
 * one of three builders through VersionUtils.isNewerVersion, testing "1.3" before "1.2". The
 * oldest builder reads typed ChartSettings; the two newer ones read a flat settings map keyed by
 * dotted paths. Each builder makes one ChartDataModel per stacked key (times each collated label),
 * chains each group's models into StackedDataModel layers, and wraps each layer in a BarSeries. It
 * then adds axes, a grid, a legend and a drill-down plugin that shows row details in a snackbar.
 */
package com.draleto.xray.viewlets.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.AxisData;
import com.draleto.xray.data.viewlet.ChartSettings;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import lt.selmera.chart.models.AbstractDataModel;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.DataModel;
import lt.selmera.chart.models.StackedDataModel;
import lt.selmera.chart.plugins.DrillDown;
import lt.selmera.chart.style.enums.AxisNumberFormat;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.view.LabeledChart;

/**
 * Uses context, viewletData, snackbar, the slot index constants and the label helpers (parseLabel,
 * wrapLabel, addLabel and others) from its base class. Its only state of its own is the series
 * list that createChartV3 fills and createDrillDown reads.
 */
public class StackChart extends BaseChart{

    /**
     * Bar series of the chart
     *
     */
    private List<BarSeries> cols;

    /**
     * Only hands its arguments to the base constructor; no chart is built until createChart or
     * createEmptyChart is called.
     */
    public StackChart(Context inContext, ViewletData inViewletData, UserSettings inUserSettings, ImageView inImageView) {
        super(inContext, inViewletData, inUserSettings, inImageView);
    }

    /**
     * Builds a chart with no axes or series whose title carries the error text, used whenever a
     * builder cannot render the data. Returns null without a context because every string here
     * comes from context resources.
     */
    @Override
    public AndroidChart createEmptyChart() {
        if(context == null) {
            return null;
        }

        // get localized strings
        String errorMessage = "\n" + context.getResources().getString(R.string.error_stackchart_cannot_render);

        // if table is empty
        if(viewletData.getRows() != null && viewletData.getRows().isEmpty()) {
            // The no-data wording applies only to a non-null, empty row list; a null row list
            // keeps the generic cannot-render message. The leading newline is kept in both cases.
            errorMessage = "\n" + context.getResources().getString(R.string.error_stackchart_no_data);
        }

        // create a chart
        final Chart2D chart = new Chart2D();
        // The LabeledChart wraps the bare Chart2D so the message can be set as its title; the
        // Chart2D itself gets no axes or objects.
        final LabeledChart labeledChart = new LabeledChart(chart);

        // set the error
        labeledChart.setTitle(errorMessage);

        // define styling for error message
        labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
        // The size is fixed here, not scaled to the screen like the axis fonts.
        labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, DEFAULT_NO_DATA_FONT_SIZE));

        final AndroidChart androidChart = new AndroidChart(labeledChart, context);

        // reset background
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        // Clearing the foreground and the view's own background colour leaves the project
        // background colour set just above as the only fill; every data builder ends with the same
        // three steps, so error and data charts share one backdrop.
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);

        // return the error chart
        return androidChart;
    }

    /**
     * Entry point: returns null with no context and falls back to the error chart when
     * isSufficientData rejects the viewlet. The version tests here mirror those in
     * isSufficientData in the same order, so the builder chosen is the one whose check just
     * passed.
     */
    @Override
    public AndroidChart createChart(String viewletSchemaVersion) {
        if(context == null) {
            return null;
        }

        if(!isSufficientData(viewletSchemaVersion)) {
            return createEmptyChart();
        }

        // create chart based on viewlet schema version
        if(!VersionUtils.isNewerVersion("1.3", viewletSchemaVersion)) {
            // The "1.3" test runs first, so a version passing both tests gets createChartV3; only
            // when both tests fail does createChartV1 run.
            return createChartV3();
        }
        else if(!VersionUtils.isNewerVersion("1.2", viewletSchemaVersion)) {
            return createChartV2();
        }
        else {
            // default to V1
            return createChartV1();
        }
    }

    /**
     * Builds the chart from the typed ChartSettings axes. Rows are first sorted into one
     * ChartDataModel per stacked key, then redistributed into groups by collated key, padded with
     * zero points for missing x labels and sorted, and finally layered into stacked bar series.
     * Returns the error chart when a collated field or the y header cannot be found, or when no
     * usable x label was gathered.
     */
    private AndroidChart createChartV1() {
        // Screen width in pixels scales fonts and range margins below; with integer division, 1080
        // pixels gives fonts of 21 in portrait (1080 / 50) and 18 in landscape (1080 / 60).
        int pixels = this.context.getResources().getDisplayMetrics().widthPixels;
        final int orientation = context.getResources().getConfiguration().orientation;

        //group data used to show different multiple stacks - by collated field
        final List<List<ChartDataModel>> groups = new ArrayList<>();

        // model data
        final List<ChartDataModel> values = new ArrayList<>();
        final List<List<StackedDataModel>> stacks = new ArrayList<>();
        final List<String> xLabels = new ArrayList<>();
        final List<String> collatedKeys = new ArrayList<>();
        final List<String> stackedKeys = new ArrayList<>();
        final List<String> groupKeys = new ArrayList<>();
        final List<BarSeries> cols = new ArrayList<>();

        //get data for model data - create values - collated keys and stacked keys
        List<List<Object>> rows = viewletData.getRows();
        ChartSettings settings = viewletData.getChartSettings();
        List<String> headers = viewletData.getHeaders();
        List<String> rowTypes = viewletData.getTypes();
        // Boxed zero used as the value of the padding points inserted for x labels that a model
        // has no data for.
        Integer zero = 0;

        for (int i = 0; i < rows.size(); i++) {
            String xLabel = "";
            // Five slots per row: KEY holds the wrapped x label, VALUE the y value, slot 2 the
            // collated label, EXTRA the row index and EXTRA2 the y column type. The redistribution
            // loop later reads these back as the KEY, VALUE, EXTENT, EXTRA and EXTRA2 columns.
            Object[] collectedValues = new Object[5];

            // get stack index
            int valueIndex = -1;
            // valueIndex picks which model in values receives this row; with several stacked-by
            // axes or fields, the last one matched decides it.
            List<AxisData> stackedBy = settings.getAxes().getStackedBy();
            for(int j=0; j < stackedBy.size(); j++) {
                // if field headers not set, look for axis header instead
                // try and find first header
                if (stackedBy.get(j).getFields() != null && stackedBy.get(j).getFields().size() > 0) {
                    List<String> stackByFields = stackedBy.get(j).getFields();
                    for(int k=0; k < stackByFields.size(); k++) {

                        // format the header - it doesn't have to display the id
                        int index = headers.indexOf(formatPropertiesHeaderToLabel(stackByFields.get(k)));

                        // Headers hold display labels, so setting names pass through
                        // formatPropertiesHeaderToLabel before the lookup; a field absent from the
                        // headers is skipped.
                        if (index > -1) {
                            // create an index
                            String rowType = rowTypes.get(index);

                            // try and find it already in my list
                            if (!stackedKeys.isEmpty()) {
                                // When stackedKeys already holds the raw cell, cast to String, its
                                // position is reused, so rows with the same stacked value land in
                                // the same model; new entries are stored as the parsed label
                                // instead.
                                if (stackedKeys.contains((String) rows.get(i).get(index))) {
                                    valueIndex = stackedKeys.indexOf((String) rows.get(i).get(index));
                                    continue;
                                }
                            }
                            // addLabel's return value becomes the model index, so a new stacked
                            // key points at the model that the values check further down creates
                            // for it.
                            valueIndex = addLabel(stackedKeys, parseLabel(rows.get(i).get(index), rowType, ""));
                        }
                    }
                }
                // try and find the header in the axis
                else if(stackedBy.get(j).getHeader() != null) {
                    // format the header - it doesn't have to display the id
                    int index = headers.indexOf(formatPropertiesHeaderToLabel(stackedBy.get(j).getHeader()));

                    if (index > -1) {
                        // create an index
                        String rowType = rowTypes.get(index);

                        // With no field list, the axis header alone names the stacked column, and
                        // its parsed label is registered the same way.
                        valueIndex = addLabel(stackedKeys, parseLabel(rows.get(i).get(index), rowType, ""));
                    }
                }
            }

            // get optional collated by label
            List<AxisData> collatedBy = null;
            // Collated labels split the bars into side-by-side groups; the text goes in slot 2,
            // and its position in collatedKeys later selects the group.
            if ((collatedBy = settings.getAxes().getCollatedBy()) != null && collatedBy.size() > 0) {
                // if there are multiple items in the collated by
                for (AxisData collate : collatedBy) {
                    // format the header - it doesn't have to display the id
                    int index = headers.indexOf(formatPropertiesHeaderToLabel(collate.getHeader()));

                    if (index >= 0) {
                        String date1 = (String) collectedValues[KEY_INDEX];

                        String rowType = rowTypes.get(index);
                        date1 = parseLabel(rows.get(i).get(index), rowType, date1);

                        // wrap the label
                        collectedValues[2] = (Object) wrapLabel(date1, 10);

                        // create an index
                        addLabel(collatedKeys, (String) collectedValues[2]);
                    }
                    // when not found find in the field list
                    else if(collatedBy.get(0).getFields() != null && collatedBy.get(0).getFields().size() > 0) {
                        // look through each field
                        for(int j = 0; j < collatedBy.get(0).getFields().size(); j++) {
                            // get index from header fields
                            index = headers.indexOf(formatPropertiesHeaderToLabel(collatedBy.get(0).getFields().get(j)));

                            // if not found the chart can't be rendered
                            if (index < 0) {
                                // Any collated field missing from the headers aborts the whole
                                // chart rather than dropping just this row.
                                return createEmptyChart();
                            }

                            // append the field label
                            collectedValues[2] = parseLabel(rows.get(i).get(index), rowTypes.get(index), (String) collectedValues[2]);
                        }

                        // wrap the label and update object
                        collectedValues[2] = (Object) wrapLabel((String) collectedValues[2], 10);

                        // create an index
                        addLabel(collatedKeys, (String) collectedValues[2]);
                    }
                }
            }
            // adding label to the stack header
            if (values.isEmpty()) {
                // values grows only when it is empty or valueIndex equals its size. The first row
                // creates model 0, and a row whose new stacked key got index 1 while one model
                // exists creates model 1; rows that reuse a key leave the list unchanged.
                values.add(new ChartDataModel());
            }
            else if (valueIndex == values.size()) {
                values.add(new ChartDataModel());
            }

            // take the first x axis header as the x label
            // format header to be without the id - not suitable for displaying to user
            int index = headers.indexOf(formatPropertiesHeaderToLabel(settings.getAxes().getX().get(0).getHeader()));

            // if the index is found
            if(index >= 0 && rows.get(i).get(index) != null) {
                // The first x axis header gives the x label; when it is missing or its cell is
                // null, the label is built by appending each listed field that is found in the
                // headers.
                String rowType = rowTypes.get(index);
                xLabel = parseLabel(rows.get(i).get(index), rowType, xLabel);
            }
            // if it can't be found see if it is part of the header fields
            else if(settings.getAxes().getX().get(0).getFields() != null && settings.getAxes().getX().get(0).getFields().size() > 0) {
                // look through each field
                for(int j = 0; j < settings.getAxes().getX().get(0).getFields().size(); j++) {
                    // append the field label
                    int fieldIndex = headers.indexOf(formatPropertiesHeaderToLabel(settings.getAxes().getX().get(0).getFields().get(j)));
                    if (fieldIndex >= 0) {
                        xLabel = parseLabel(rows.get(i).get(fieldIndex), rowTypes.get(fieldIndex), xLabel);
                    }
                }
            }

            // ensure the label is not empty
            if(xLabel.isEmpty()) {
                // A single space stands in for an empty x label, so the later check that rejects
                // empty and null labels still passes for rows with no x text.
                xLabel = " ";
            }

            // add label to this item
            collectedValues[KEY_INDEX] = wrapLabel(xLabel, 10);

            // add the key
            addLabel(groupKeys, (String) collectedValues[KEY_INDEX]);

            /* Add values to a collated model */

            index = headers.indexOf(formatPropertiesHeaderToLabel(settings.getAxes().getY().get(0).getHeader()));

            // check index is available and set
            if (index >= 0 && rows.get(i).get(index) != null) {
                // get value from header fields
                collectedValues[VALUE_INDEX] = rows.get(i).get(index);
                String rowType = rowTypes.get(index);
                // The y column type travels with the point in EXTRA2, so the drill-down can format
                // the value by type.
                collectedValues[EXTRA2_INDEX] = rowType;

                // Only numeric y values become points; a null or non-numeric y cell keeps the row
                // out of values and xLabels, though its stacked, collated and group labels were
                // already registered.
                if (collectedValues[VALUE_INDEX] instanceof Number) {
                    // convert time intervals
                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowType)) {
                        long currentTime = ((Number) rows.get(i).get(index)).longValue();
                        // Time interval values are divided by 1000.0, so 2500 becomes 2.5, and the
                        // y axis then shows them with an ms suffix.
                        collectedValues[VALUE_INDEX] = currentTime / 1000.0;
                    }

                    // set extra index
                    collectedValues[EXTRA_INDEX] = i;

                    // add values to stacked model data model
                    values.get(valueIndex).add(collectedValues);

                    // add point label for category
                    xLabels.add(collectedValues[KEY_INDEX] != null ? (String) collectedValues[KEY_INDEX] : context.getResources().getString(R.string.no_value));
                }
            }
        }

        //init group arrays
        if (collatedKeys.isEmpty()) {
            // Without collated keys there is a single group holding one empty model per stacked
            // key. Otherwise each collated key gets its own group of the same size, so
            // groups[c][s] is the model for collated key c and stacked key s.
            groups.add(new ArrayList<ChartDataModel>());
            for (int i = 0; i < stackedKeys.size(); i++) {
                groups.get(0).add(new ChartDataModel());
            }
        } else {
            for (int i = 0; i < collatedKeys.size(); i++) {
                groups.add(new ArrayList<ChartDataModel>());
                for (int j = 0; j < stackedKeys.size(); j++) {
                    groups.get(i).add(new ChartDataModel());
                }
            }
        }

        // distribute the points into groups by collated key
        for (ChartDataModel model : values) {
            // Points are first copied out of the model into arrays, because they are added again
            // to different group models below.
            List<Object[]> modelAdd = new ArrayList<>();
            for (int i = 0; i < model.getPointCount(); i++) {
                Object[] points = new Object[5];
                points[KEY_INDEX] = model.getValueAt(DataColumnType.KEY, i);
                points[VALUE_INDEX] = model.getValueAt(DataColumnType.VALUE, i);
                points[2] = model.getValueAt(DataColumnType.EXTENT, i);
                points[EXTRA_INDEX] = model.getValueAt(DataColumnType.EXTRA, i);
                points[EXTRA2_INDEX] = model.getValueAt(DataColumnType.EXTRA2, i);
                modelAdd.add(points);
            }

            // add sorted models to group
            for (Object[] entry : modelAdd) {
                // Points without a collated label go to group 0, the others to the group at their
                // label's position in collatedKeys. Inside a group, the model slot is the source
                // model's position in values, which is its stacked key.
                if (entry == null) {
                    groups.get(0).get(values.indexOf(model)).add(entry);
                }
                else {
                    // find the right index and use
                    if (entry[2] != null) {
                        groups.get(collatedKeys.indexOf(entry[2])).get(values.indexOf(model)).add(entry);
                    }
                    else {
                        groups.get(0).get(values.indexOf(model)).add(entry);
                    }
                }
            }
        }

        // Every group model is rebuilt so it has a point for each x label in groupKeys, keeping
        // bars aligned across series. With groupKeys [Jan, Feb] and a model holding only Feb, a
        // zero Jan point is added, and sorting by key puts Feb before Jan.
        for (List<ChartDataModel> group : groups) {
            for (ChartDataModel model : group) {

                // sort data model by label
                List<Object[]> modelAdd = new ArrayList<>();
                for (int i = 0; i < model.getPointCount(); i++) {
                    Object[] points = new Object[5];
                    points[KEY_INDEX] = model.getValueAt(DataColumnType.KEY, i);
                    points[VALUE_INDEX] = model.getValueAt(DataColumnType.VALUE, i);
                    points[2] = model.getValueAt(DataColumnType.EXTENT, i);
                    points[EXTRA_INDEX] = model.getValueAt(DataColumnType.EXTRA, i);
                    points[EXTRA2_INDEX] = model.getValueAt(DataColumnType.EXTRA2, i);
                    modelAdd.add(points);
                }

                // insert zero values for missing keys
                for (int i = 0; i < groupKeys.size(); i++) {
                    if (!model.containsKey(groupKeys.get(i))) {
                        // if there is no collated key
                        if (collatedKeys.isEmpty()) {
                            // Padding points carry the boxed zero and, when groups are collated,
                            // the group's own collated key in slot 2, so they sort and place like
                            // real points.
                            modelAdd.add(new Object[]{groupKeys.get(i), zero, null, null, null});
                        }
                        else {
                            // add an empty record
                            modelAdd.add(new Object[]{groupKeys.get(i), zero, collatedKeys.get(groups.indexOf(group)), null, null});
                        }
                    }

                    // Points sort by key string first and by slot 2 second, with nulls placed
                    // before non-null values; slot 2 values of mixed String and Number types
                    // compare as equal.
                    Collections.sort(modelAdd, (lhs, rhs) -> {
                        int returnValue = 0;

                        // first sort by key
                        if (lhs[0] != null && rhs[0] != null) {
                            returnValue = ((String) lhs[0]).compareTo((String) rhs[0]);
                        } else if (lhs[0] == null && rhs[0] != null) {
                            returnValue = -1;
                        } else if (lhs[0] != null && rhs[0] == null) {
                            returnValue = 1;
                        }

                        // then sort by extent
                        if (returnValue == 0) {
                            // if both values are not null
                            if (lhs[2] != null && rhs[2] != null) {
                                if (lhs[2] instanceof String && rhs[2] instanceof String) {
                                    returnValue = ((String) lhs[2]).compareTo((String) rhs[2]);
                                }
                                // if they are numbers
                                else if (lhs[2] instanceof Number && rhs[2] instanceof Number) {
                                    returnValue = Double.compare(((Number) lhs[2]).doubleValue(), ((Number) rhs[2]).doubleValue());
                                }
                            }
                            // if one is null
                            else if (lhs[2] == null && rhs[2] != null) {
                                returnValue = -1;
                            } else if (lhs[2] != null && rhs[2] == null) {
                                returnValue = 1;
                            }
                        }

                        return returnValue;
                    });

                    // clear model and add sorted models
                    model.removeAll();

                    // The model is emptied and refilled from the sorted list, so the points are
                    // reordered by rebuilding the model rather than in place.
                    for (Object[] entry : modelAdd) {
                        model.add(entry);
                    }
                }
            }
        }

        // A chart is drawn only if at least one numeric point was recorded and none of the
        // recorded labels is empty or null; otherwise the error chart is returned.
        if(!xLabels.isEmpty() && !xLabels.contains("") && !xLabels.contains(null)){

            // x axis categories come from xLabels, which holds one entry per numeric point in row
            // order, duplicates included.
            final LabelAxisMapper mapperX = new LabelAxisMapper(xLabels.toArray());
            // The 0 to 1 range is only a starting value; it is replaced from the data once the
            // series are built, unless no value differs from zero.
            final MathAxisMapper mapperY = new MathAxisMapper(0.0, 1.0);
            int index = headers.indexOf(formatPropertiesHeaderToLabel(settings.getAxes().getY().get(0).getHeader()));

            // The y header is looked up again because the axis format depends on its column type;
            // a missing header now yields the error chart.
            if (index < 0) {
                return createEmptyChart();
            }

            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowTypes.get(index))) {
                mapperY.setNumberFormat(new DecimalFormat("#,###.######### ms"));
            }

            final Axis2DX axisX = new Axis2DX(mapperX);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                axisX.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50)); //axis labels font size
            } else {
                axisX.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //axis labels font size
            }
            // A null x axis label becomes an empty title, while the y title below is passed
            // through as given.
            axisX.setTitle((settings.getAxes().getX().get(0).getLabel() != null) ? settings.getAxes().getX().get(0).getLabel() : ""); //x axis title
            axisX.setScrollable(true);
            axisX.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE); //line color
            axisX.getTextStyle().setColor(Color.WHITE); //text color

            final Axis2DY axisY = new Axis2DY(mapperY);
            axisY.setScrollable(true);
            axisY.setTitle(settings.getAxes().getY().get(0).getLabel()); //y axis title
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                axisY.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50)); //axis labels font size
            } else {
                axisY.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //axis labels font size
            }
            axisY.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE); //line color
            axisY.getTextStyle().setColor(Color.WHITE); //text color

            // for each group
            for (List<ChartDataModel> stackedModels : groups) {

                // A group with several models becomes a chain of StackedDataModel layers. Layer 0
                // wraps model 0, and each later layer is the result of setStackedModel on the
                // layer before it, so series j is stacked on series j - 1.
                List<StackedDataModel> stackedList = new ArrayList<>();
                if (stackedModels.size() > 1) {
                    for (int i = 0; i < stackedModels.size(); i++) {
                        if (i == 0) {
                            stackedList.add(new StackedDataModel((DataModel) stackedModels.get(i)));
                        } else {
                            stackedList.add(stackedList.get(i - 1).setStackedModel((DataModel) stackedModels.get(i)));
                        }
                    }
                    stacks.add(stackedList);

                    for (int j = 0; j < stacks.get(stacks.size() - 1).size(); j++) {
                        final BarSeries barSeries = new BarSeries(stackedList.get(j), mapperX, mapperY);

                        // Series are named from stackedKeys by their position within the group,
                        // through the modulo. The same index and name pick the colour, which is
                        // used for both gradient ends, giving one flat colour per series.
                        barSeries.setName(stackedKeys.get(j % stackedKeys.size()));
                        barSeries.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                        barSeries.getPaintStyle().getGradientStyle().setColors(ColorUtils.pickChartColor(j, barSeries.getName(), true), ColorUtils.pickChartColor(j, barSeries.getName(), true));
                        cols.add(barSeries);
                    }

                } else if (stackedModels.size() == 1) {
                    // A group with exactly one model draws that plain model and names the series
                    // after the y axis label; an empty group adds no series.
                    stackedList.add(new StackedDataModel((DataModel) stackedModels.get(0)));
                    stacks.add(stackedList);

                    final BarSeries barSeries = new BarSeries(stackedModels.get(0), mapperX, mapperY);
                    barSeries.setName(settings.getAxes().getY().get(0).getLabel());
                    final Color c = ColorUtils.pickChartColor(0, barSeries.getName(), true);
                    barSeries.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    barSeries.getPaintStyle().getGradientStyle().setColors(c, c);
                    cols.add(barSeries);
                }
            }

            // find the largest and smallest item for each group
            double maxY = 0.0;
            double minY = maxY;

            for (List<StackedDataModel> stacked : stacks) {
                for (int i = 0; i < stacked.size(); i++) {
                    for (int j = stacked.get(i).getPointCount() - 1; j >= 0; j--) {
                        // Each point's VALUE is cast to Number; the boxed zero padding and the
                        // divided time intervals both meet this.
                        double itemValue = ((Number) (stacked.get(i).getValueAt(DataColumnType.VALUE, j))).doubleValue();
                        maxY = Math.max(maxY, itemValue);
                        minY = Math.min(minY, itemValue);
                    }
                }
            }

            // set the y axis range
            if (maxY > minY) {
                // Both bounds are padded by 5% away from zero, and because they start at 0.0 the
                // range includes zero. Values from 3 to 40 give 0 to 42, and a minimum of -10
                // gives -10.5 to 42.
                mapperY.setRange((minY != 0) ? minY * 1.05 : minY, maxY * 1.05);
            }

            // The grid follows only the y mapper and is painted black at both gradient ends.
            final Grid grid = new Grid(new PlaneMapper2D(), null, mapperY);
            grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

            final Chart2D chart = new Chart2D();
            // setObjects installs the grid first, and the series are appended after it.
            chart.setObjects(new ChartObject[]{grid});
            chart.setXAxis(axisX);
            chart.setYAxis(axisY);

            for (BarSeries col : cols) {
                chart.addObject(col);
            }
            final DrillDown drillDown = new DrillDown();
            // The listener takes the entity the drill-down last selected and finds its series by
            // comparing each entry of this method's own cols list with the entity's parent.
            // Nothing happens when no series matches or the entity is not an indexed element.
            drillDown.addActionListener(e -> {
                if (drillDown.getLastSelectedEntity() == null) {
                    return;
                }
                ChartEntity dd = drillDown.getLastSelectedEntity();
                ChartEntity parentEntity = dd.getParentEntity();
                List<BarSeries> tempCols = new ArrayList<>();

                int seriesIndex = -1;
                for (int k = 0; k < cols.size(); k++) {
                    if (cols.get(k).equals(parentEntity)) {
                        tempCols = cols;
                        seriesIndex = k;
                        break;
                    }
                }

                // add labels if this is an indexed chart element - it got clicked somewhere
                if (dd instanceof IndexedChartElementEntity && seriesIndex > -1) {

                    // get data
                    String yLabel;
                    Object yValue;
                    String yType;
                    // Layered series hold a StackedDataModel, so the value shown is read through
                    // getModel() on the layer, while the label and type come from the layer
                    // itself; single-model series are read directly.
                    if (tempCols.get(seriesIndex).getDataModel() instanceof StackedDataModel) {
                        StackedDataModel tempModel = (StackedDataModel) tempCols.get(seriesIndex).getDataModel();
                        yLabel = tempModel.getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity) dd).getIndex()).toString();
                        yValue = ((ChartDataModel) tempModel.getModel()).getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity) dd).getIndex());
                        yType = (String) tempModel.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) dd).getIndex());
                    } else {
                        ChartDataModel tempModel = (ChartDataModel) tempCols.get(seriesIndex).getDataModel();
                        yLabel = tempModel.getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity) dd).getIndex()).toString();
                        yValue = tempModel.getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity) dd).getIndex());
                        yType = (String) tempModel.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) dd).getIndex());
                    }

                    String unwrappedYLabel = unwrapLabel(yLabel);
                    // The label is unwrapped for display, and the value is formatted by the column
                    // type stored in EXTRA2.
                    String yValueString = ViewletData.getFormattedValueString(yValue, yType);
                    final Object extraInfo = ((AbstractDataModel) tempCols.get(seriesIndex).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) dd).getIndex());

                    // The snackbar is attached to the activity's content view, so the context must
                    // be an Activity here.
                    final ViewGroup viewGroup = ((Activity) context).findViewById(android.R.id.content);

                    snackbar = CustomSnackbar.make(viewGroup, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(unwrappedYLabel + "\n" + context.getResources().getString(R.string.value) + ": " + yValueString);

                    // Details replaces the current snackbar with a smaller one holding the
                    // drill-down query for the row index kept in EXTRA; a non-numeric EXTRA makes
                    // the action do nothing.
                    snackbar.setAction(context.getResources().getString(R.string.details), view -> {
                        if (extraInfo instanceof Number) {
                            int row = ((Number) extraInfo).intValue();

                            String drillDownQuery = viewletData.buildDrilldownQuery(row);
                            snackbar = CustomSnackbar.makeSmall(viewGroup, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setText(drillDownQuery);
                            snackbar.show();
                        }
                    });

                    snackbar.show();

                }
            });
            chart.addPlugin(drillDown);

            // Range adjusters get pixels / 40 of room in landscape and pixels / 23 in portrait; at
            // 1080 pixels that is 27 and 46.
            final int MARGIN = pixels / 40;
            final int DELTA = pixels / 23;

            // if a margin is needed to give room for the range display
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                addRangeAdjusters(chart, axisX, axisY, MARGIN);
            } else {
                addRangeAdjusters(chart, axisX, axisY, DELTA);
            }

            addTouchZoomer(chart);

            final LabeledChart labeledChart = new LabeledChart(chart);
            // The legend is shown when there are no legend settings at all or when they are marked
            // visible.
            if (settings.getLegend() == null || settings.getLegend() != null && settings.getLegend().getIsVisible()) {
                final Legend legend = new Legend(chart);
                legend.getTextStyle().setColor(Color.WHITE);

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50));
                    // In portrait the legend moves to the right side when it has more than three
                    // entries; with three or fewer it goes beneath the chart in at most three
                    // columns. In landscape it goes on the right.
                    int entries = 0;
                    for (final Enumeration<LegendEntry> en = legend.getEntries(); en.hasMoreElements(); ) {
                        en.nextElement();
                        entries++;
                    }
                    if (entries > 3) {
                        labeledChart.setRightView(legend);
                    } else {
                        legend.setMaxColumns(3);
                        labeledChart.setBottomView(legend);
                    }
                } else {
                    legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //legend labels font size
                    labeledChart.setRightView(legend);
                }
                legend.setWordWrappingEnabled(true);
            }
            final AndroidChart androidChart = new AndroidChart(labeledChart, context);

            // make sure we reset all background paint default style
            androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
            androidChart.getPaintStyle().setForeground(null);
            androidChart.setBackgroundColor(null);

            // enable hotspot policy
            androidChart.setHotSpotMap(new SimpleHotSpotMap());

            return androidChart;
        }else {
            // Reached when no numeric point was recorded, or when a recorded label was empty or
            // null.
            return createEmptyChart();
        }
    }

    /**
     * Builds the chart from the flat settings map, using the single ".header" keys. Each stacked
     * key (times each collated label) gets a model pre-filled with one zero point per x label, and
     * each row overwrites the point at its label's position. Every series therefore has the same
     * length and order without a sorting pass.
     */
    private AndroidChart createChartV2() {
        int pixels = this.context.getResources().getDisplayMetrics().widthPixels;
        final int orientation = context.getResources().getConfiguration().orientation;

        //group data used to show different multiple stacks - by collated field
        final List<List<ChartDataModel>> groups = new ArrayList<>();

        // model data
        final List<ChartDataModel> values = new ArrayList<>();
        final List<List<StackedDataModel>> stacks = new ArrayList<>();
        final List<String> xValues = new ArrayList<>();
        final List<String> collatedKeys = new ArrayList<>();
        final List<String> stackedKeys = new ArrayList<>();
        final List<String> xLabels = new ArrayList<>();
        final List<String> collatedLabels = new ArrayList<>();
        final List<BarSeries> cols = new ArrayList<>();

        // get data for model data - create values - collated keys and stacked keys
        List<List<Object>> rows = viewletData.getRows();
        // Settings form a flat map whose keys spell out the property path; this builder reads only
        // the ".header" form of those keys.
        Map<String, Object> settings = viewletData.getSettings();
        List<String> rowTypes = viewletData.getTypes();

        // get the x header
        String xHeader = formatPropertiesHeaderToLabel((String)settings.get("settings.chart.axes.x.0.header"));
        // The x, y and stacked-by headers are required; if any one is missing from the table
        // headers, the error chart is returned.
        int xHeaderIndex = getHeaderFieldIndex(xHeader);
        if(xHeaderIndex < 0) {
            return createEmptyChart();
        }

        // get the x header details
        String xRowType = rowTypes.get(xHeaderIndex);

        // get the y Header
        String yHeader = formatPropertiesHeaderToLabel((String)settings.get("settings.chart.axes.y.0.header"));
        int yHeaderIndex = getHeaderFieldIndex(yHeader);
        if(yHeaderIndex < 0) {
            return createEmptyChart();
        }

        // get the stacked header
        String stackedByHeader = formatPropertiesHeaderToLabel((String)settings.get("settings.chart.axes.stackedBy.0.header"));
        int stackedByIndex = getHeaderFieldIndex(stackedByHeader);
        if(stackedByIndex < 0) {
            return createEmptyChart();
        }

        // get the stacked header type
        String stackedByRowType = rowTypes.get(stackedByIndex);

        // get the collated by headers
        String[] collatedByHeaders = null;
        // Collated-by is optional and may list several columns in one comma-separated string; a
        // value that is not a String is ignored.
        if(viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.header") && viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header") instanceof String) {
            collatedByHeaders = ((String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.header")).split(",");
        }

        // create list of x axis labels and stacked labels from data
        for(int n=0; n < rows.size(); n++) {
            // The first pass collects x labels and stacked keys through addLabel in row order;
            // indexOf on these lists later gives point and model positions.
            List<Object> row = rows.get(n);
            String label = "";

            // if this is a null value use an empty string
            if(row.get(xHeaderIndex) != null) {
                label = parseLabel(row.get(xHeaderIndex), xRowType, "");

                // wrap the label
                label = wrapLabel(label, 10);
            }

            // ensure if the key isn't used, it is not null
            if(label.isEmpty()) {
                label = " ";
            }

            // add label to this item
            addLabel(xLabels, label);

            // create stacked label
            addLabel(stackedKeys, parseLabel(row.get(stackedByIndex), stackedByRowType, ""));
        }

        // collated keys
        if(collatedByHeaders != null) {

            // For every row, the text of all collated columns is joined by parseLabel, each call
            // receiving the text built so far.
            for (int i = 0; i < rows.size(); i++) {
                String collatedByText = "";

                for (String collatedByHeader : collatedByHeaders) {
                    int collatedByIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(collatedByHeader));

                    // A collated column missing from the headers aborts the chart.
                    if (collatedByIndex < 0) {
                        return createEmptyChart();
                    }

                    collatedByText = parseLabel(rows.get(i).get(collatedByIndex), rowTypes.get(collatedByIndex), collatedByText);
                }

                if (collatedByText.length() > 0) {
                    addLabel(collatedLabels, collatedByText);
                }
                // Every row adds an entry to collatedKeys, even an empty one, so
                // collatedKeys.get(n) stays aligned with row n; only non-empty text is registered
                // as a collated label.
                collatedKeys.add(collatedByText);
            }
        }

        // number of stacks is stacked keys * collated keys
        int stackSize = stackedKeys.size() * ((collatedLabels.size() > 0) ? collatedLabels.size() : 1);
        int xAxisSize = xLabels.size();

        // create zero values
        for(int s=0; s < stackSize; s++) {
            // stackSize models are created. With stacked keys [A, B] and collated labels [X, Y, Z]
            // that is 6, one per pair; each gets one point per x label with value 0.0 and, when
            // collated, the label at s % 3, so model 4 holds Y.
            ChartDataModel chartDataModel = new ChartDataModel();

            // set data model to chart data model
            values.add(chartDataModel);

            // create a data point for each x axis item
            for (int x = 0; x < xAxisSize; x++) {

                Object[] collectedValues = new Object[5];

                // set values to 0
                collectedValues[VALUE_INDEX] = 0.0;

                // add collated value
                if(collatedKeys.size() > 0) {
                    collectedValues[2] = collatedLabels.get(s % collatedLabels.size());
                }

                // add values to chart data model. Label (KEY) is set when data is parsed
                chartDataModel.add(collectedValues);
            }
        }

        // for each line of data add it to the model
        for(int n=0; n < rows.size(); n++) {

            // The second pass writes each row into its model at the position of its x label.
            Object[] collectedValues = new Object[5];

            // this is the stacked key. A number denoting which stacked model the data is
            int index = -1;

            // stackedKeyType
            String stackedKeyType = rowTypes.get(stackedByIndex);

            // if there are multiple collated keys
            if(collatedLabels.size() > 0 && collatedKeys.size() > 0) {
                // get index of the stacked key name for this row
                index = stackedKeys.indexOf(parseLabel(rows.get(n).get(stackedByIndex), stackedKeyType, ""));

                // multiply by number of collated keys and add index of collated key - this will factor in a grouped by for x-axis
                // a row without a collated label belongs to no model and is skipped
                if (collatedLabels.indexOf(collatedKeys.get(n)) < 0) {
                    // A row with empty collated text has no collated label, so it is skipped.
                    continue;
                }
                // The model index is the stacked position times the number of collated labels,
                // plus the collated position. Stacked B (1) with collated Y (1) out of three
                // labels gives 1 * 3 + 1 = 4, the model the zero fill gave label Y.
                index = index * collatedLabels.size() + collatedLabels.indexOf(collatedKeys.get(n));
            }
            else {
                // get index of the stacked key name for this row
                index = stackedKeys.indexOf(parseLabel(rows.get(n).get(stackedByIndex), stackedKeyType, ""));
            }

            // get the actual model to add to
            ChartDataModel model = values.get(index);

            // format the x label
            String xValue = "";

            // if this is a null value use an empty string
            if(rows.get(n).get(xHeaderIndex) != null) {
                xValue = parseLabel(rows.get(n).get(xHeaderIndex), xRowType, "");

                // wrap the label
                xValue = wrapLabel(xValue, 10);
            }

            // ensure if the key isn't used, it is not null
            if(xValue.isEmpty()) {
                xValue = " ";
            }

            // see if this stacked item is valid
            int keyIndex = xLabels.indexOf(xValue);
            // The x label is rebuilt exactly as in the first pass, so indexOf finds its position;
            // a label that is not found is skipped.
            if(keyIndex < 0) {
                continue;
            }

            // no data found
            if(values.isEmpty() || index == values.size()) {
                // An index equal to the model count means the row's stacked key has no model, and
                // the chart is abandoned.
                return createEmptyChart();
            }

            // A null y cell leaves the zero point in place and records no x value.
            if(rows.get(n).get(yHeaderIndex) != null) {
                // get value from header fields and add to model
                collectedValues[KEY_INDEX] = xValue;
                collectedValues[VALUE_INDEX] = rows.get(n).get(yHeaderIndex);

                // set extra index
                collectedValues[EXTRA_INDEX] = n;

                // Here EXTRA2 holds a display text of the whole row, one "label: value" line per
                // column, read from viewletData by row index; the drill-down shows it as is.
                final StringBuilder sb = new StringBuilder();
                for (int j=0; j < viewletData.getRows().get(n).size(); j++) {
                    final Object vals = viewletData.getRows().get(n).get(j);
                    final String type = viewletData.getTypes().get(j);
                    final String valuesString = ViewletData.getFormattedValueString(vals, type);
                    // A column whose label equals the number-of label shows the item-type wording
                    // from FieldType instead.
                    final String label = (viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel())) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(j);

                    if (sb.toString().length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(label);
                    sb.append(": ");
                    sb.append(valuesString);
                }
                collectedValues[EXTRA2_INDEX] = sb.toString();

                // A numeric time interval is divided by 1000.0; a map value is replaced by the
                // value of the first entry its iterator returns, when that value is a Number.
                if(collectedValues[VALUE_INDEX] instanceof  Number) {
                    // convert time intervals
                    if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowTypes.get(yHeaderIndex))) {
                        long currentTime = ((Number) rows.get(n).get(yHeaderIndex)).longValue();
                        collectedValues[VALUE_INDEX] = currentTime / 1000.0;
                    }
                }
                else if(collectedValues[VALUE_INDEX] instanceof HashMap){
                    // use the value of the first entry
                    final Map<String, Object> data = (HashMap<String, Object>) rows.get(n).get(yHeaderIndex);
                    final Object entryValue = data.entrySet().iterator().next().getValue();
                    if (entryValue instanceof Number) {
                        collectedValues[VALUE_INDEX] = entryValue;
                    }
                }

                // add values to chart data model
                model.setValueAt(DataColumnType.KEY, keyIndex, collectedValues[KEY_INDEX]);
                // A later row with the same model and x label overwrites the earlier one, because
                // each row writes by position rather than adding a point.
                model.setValueAt(DataColumnType.VALUE, keyIndex, collectedValues[VALUE_INDEX]);
                model.setValueAt(DataColumnType.EXTRA, keyIndex, collectedValues[EXTRA_INDEX]);
                model.setValueAt(DataColumnType.EXTRA2, keyIndex, collectedValues[EXTRA2_INDEX]);

                // add point label for category
                xValues.add((String) collectedValues[KEY_INDEX]);
            }
        }

        // Fails when no row supplied a y value.
        if(xValues.isEmpty() || xValues.contains("") || xValues.contains(null)) {
            return createEmptyChart();
        }

        // if there are multiple collated by label groups
        if(collatedLabels.size() > 0) {
            // One group is created per collated label, and model v goes to group v % count, which
            // gathers every model with the same collated position: with three labels, group 1 gets
            // models 1 and 4.
            for (int g = 0; g < collatedLabels.size(); g++) {
                if(g >= groups.size()) {
                    List<ChartDataModel> groupList = new ArrayList<>();
                    groups.add(groupList);
                }
            }

            // add models to group using modulus because it is always of the same size
            for(int v=0; v < values.size(); v++) {
                ChartDataModel model = values.get(v);

                // add to correct group
                groups.get(v % collatedLabels.size()).add(model);
            }
        }
        else {
            // Without collated labels, all models form one group, so all stacked keys pile into a
            // single bar per x label.
            groups.add(values);
        }

        // The x axis takes every collected x label, including labels whose rows gave no y value;
        // those points keep 0.0.
        final LabelAxisMapper mapperX = new LabelAxisMapper(xLabels.toArray());
        final MathAxisMapper mapperY = new MathAxisMapper(0.0, 1.0);

        // add number format
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowTypes.get(yHeaderIndex))) {
            mapperY.setNumberFormat(new DecimalFormat("#,###.######### ms"));
        }

        final Axis2DX axisX = new Axis2DX(mapperX);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            axisX.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50)); //axis labels font size
        } else {
            axisX.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //axis labels font size
        }
        axisX.setTitle((xHeader != null) ? xHeader : ""); //x axis title
        axisX.setScrollable(true);
        axisX.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE); //line color
        axisX.getTextStyle().setColor(Color.WHITE); //text color

        final Axis2DY axisY = new Axis2DY(mapperY);
        axisY.setScrollable(true);
        // A number-of y header is replaced by the item-type wording, and that text also names a
        // single-model series.
        if(yHeader.equals(FieldType.NUMBER_OF.getLabel())) {
            yHeader = FieldType.formatNumberOfStr(viewletData.getItemType());
        }
        axisY.setTitle(yHeader); //y axis title
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            axisY.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50)); //axis labels font size
        } else {
            axisY.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //axis labels font size
        }
        axisY.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE); //line color
        axisY.getTextStyle().setColor(Color.WHITE); //text color

        // for each group
        for (List<ChartDataModel> stackedModels : groups) {

            List<StackedDataModel> stackedList = new ArrayList<>();
            if (stackedModels.size() > 1) {
                for (int i = 0; i < stackedModels.size(); i++) {
                    if (i == 0) {
                        stackedList.add(new StackedDataModel((DataModel) stackedModels.get(i)));
                    } else {
                        stackedList.add(stackedList.get(i - 1).setStackedModel((DataModel) stackedModels.get(i)));
                    }
                }
                stacks.add(stackedList);

                for (int j = 0; j < stacks.get(stacks.size() - 1).size(); j++) {
                    final BarSeries barSeries = new BarSeries(stackedList.get(j), mapperX, mapperY);

                    barSeries.setName(stackedKeys.get(j % stackedKeys.size()));
                    barSeries.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    barSeries.getPaintStyle().getGradientStyle().setColors(ColorUtils.pickChartColor(j, barSeries.getName(), true), ColorUtils.pickChartColor(j, barSeries.getName(), true));
                    cols.add(barSeries);
                }

            } else if (stackedModels.size() == 1) {
                stackedList.add(new StackedDataModel((DataModel) stackedModels.get(0)));
                stacks.add(stackedList);

                final BarSeries barSeries = new BarSeries(stackedModels.get(0), mapperX, mapperY);
                barSeries.setName(yHeader);
                final Color c = ColorUtils.pickChartColor(0, barSeries.getName(), true);
                barSeries.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                barSeries.getPaintStyle().getGradientStyle().setColors(c, c);
                cols.add(barSeries);
            }
        }

        // find the largest item for each group
        double maxY = 0.0;

        // Unlike createChartV1, the range starts at zero and only the top is padded: a largest
        // value of 80 gives 0 to 84, and if nothing exceeds zero the 0 to 1 starting range stays.
        for (List<StackedDataModel> stacked : stacks) {
            for (int i = 0; i < stacked.size(); i++) {
                for (int j = stacked.get(i).getPointCount() - 1; j >= 0; j--) {
                    maxY = Math.max(maxY, ((Number) (stacked.get(i).getValueAt(DataColumnType.VALUE, j))).doubleValue());
                }
            }
        }

        // set the y axis range
        if (maxY > 0) {
            mapperY.setRange(0.0, maxY * 1.05);
        }

        final Grid grid = new Grid(new PlaneMapper2D(), null, mapperY);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        final Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{grid});
        chart.setXAxis(axisX);
        chart.setYAxis(axisY);

        for (BarSeries col : cols) {
            chart.addObject(col);
        }
        final DrillDown drillDown = new DrillDown();
        // Same series lookup as createChartV1, but the snackbar shows the prebuilt row text from
        // EXTRA2 instead of formatting a single value.
        drillDown.addActionListener(e -> {
            if (drillDown.getLastSelectedEntity() == null) {
                return;
            }
            ChartEntity dd = drillDown.getLastSelectedEntity();
            ChartEntity parentEntity = dd.getParentEntity();
            List<BarSeries> tempCols = new ArrayList<>();

            int seriesIndex = -1;
            for (int k = 0; k < cols.size(); k++) {
                if (cols.get(k).equals(parentEntity)) {
                    tempCols = cols;
                    seriesIndex = k;
                    break;
                }
            }

            // add labels if this is an indexed chart element - it got clicked somewhere
            if (dd instanceof IndexedChartElementEntity && seriesIndex > -1) {

                // get data
                String extra2 = (String) ((AbstractDataModel) tempCols.get(seriesIndex).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) dd).getIndex());
                final Object extraInfo = ((AbstractDataModel)tempCols.get(seriesIndex).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) dd).getIndex());
                final ViewGroup viewGroup = ((Activity) context).findViewById(android.R.id.content);

                snackbar = CustomSnackbar.make(viewGroup, Snackbar.LENGTH_INDEFINITE);
                snackbar.setText(extra2);

                snackbar.setAction(context.getResources().getString(R.string.details), view -> {
                    if (extraInfo instanceof Number) {
                        int row = ((Number) extraInfo).intValue();

                        String drillDownQuery = viewletData.buildDrilldownQuery(row);
                        snackbar = CustomSnackbar.makeSmall(viewGroup, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setText(drillDownQuery);
                        snackbar.show();
                    }
                });

                snackbar.show();
            }
        });
        chart.addPlugin(drillDown);

        final int MARGIN = pixels / 40;
        final int DELTA = pixels / 23;

        // if a margin is needed to give room for the range display
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            addRangeAdjusters(chart, axisX, axisY, MARGIN);
        } else {
            addRangeAdjusters(chart, axisX, axisY, DELTA);
        }

        addTouchZoomer(chart);

        final LabeledChart labeledChart = new LabeledChart(chart);
        // Here the legend appears only when the legend setting is present and equals Boolean true;
        // a missing key hides it.
        if(settings.containsKey("settings.legend.on") && Objects.equals(settings.get("settings.legend.on"), true)) {
            final Legend legend = new Legend(chart);
            legend.getTextStyle().setColor(Color.WHITE);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50));
                int entries = 0;
                for (final Enumeration<LegendEntry> en = legend.getEntries(); en.hasMoreElements(); ) {
                    en.nextElement();
                    entries++;
                }
                if (entries > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //legend labels font size
                labeledChart.setRightView(legend);
            }
            legend.setWordWrappingEnabled(true);
        }
        final AndroidChart androidChart = new AndroidChart(labeledChart, context);

        // make sure we reset all background paint default style
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);

        // enable hotspot policy
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    /**
     * Builds the chart from the ".headers.N" form of the settings keys. It follows createChartV2,
     * but drops x labels without a positive y value, stores values as double, and supports a
     * logarithmic y axis and a user minimum and maximum. Its series go into the cols field for
     * createDrillDown.
     */
    private AndroidChart createChartV3() {
        int pixels = this.context.getResources().getDisplayMetrics().widthPixels;
        final int orientation = context.getResources().getConfiguration().orientation;

        //group data used to show different multiple stacks - by collated field
        final List<List<ChartDataModel>> groups = new ArrayList<>();

        // model data
        final List<ChartDataModel> values = new ArrayList<>();
        final List<List<StackedDataModel>> stacks = new ArrayList<>();
        final List<String> xValues = new ArrayList<>();
        final List<String> stackedKeys = new ArrayList<>();
        final List<String> xLabels = new ArrayList<>();
        final List<String> collatedKeys = new ArrayList<>();
        final List<String> collatedLabels = new ArrayList<>();
        // Assigning the field rather than a local is what lets createDrillDown find this chart's
        // series; each build replaces the list.
        cols = new ArrayList<>();

        // copy of the rows
        List<List<Object>> rows = new ArrayList<>(viewletData.getRows());

        // get data for model data - create values - collated keys and stacked keys
        Map<String, Object> settings = viewletData.getSettings();
        List<String> rowTypes = viewletData.getTypes();

        // get the x header
        String xHeader = formatPropertiesHeaderToLabel((String) settings.get("settings.chart.axes.x.0.headers.0"));
        // Only the first header of each axis is used; if one is missing from the table headers,
        // the error chart is returned.
        int xHeaderIndex = getHeaderFieldIndex(xHeader);
        if(xHeaderIndex < 0) {
            return createEmptyChart();
        }

        // get the x header details
        String xRowType = rowTypes.get(xHeaderIndex);

        // get the y Header
        String yHeader = formatPropertiesHeaderToLabel((String) settings.get("settings.chart.axes.y.0.headers.0"));
        int yHeaderIndex = getHeaderFieldIndex(yHeader);
        if(yHeaderIndex < 0) {
            return createEmptyChart();
        }

        // get the stacked header
        String stackedByHeader = formatPropertiesHeaderToLabel((String)settings.get("settings.chart.axes.stackedBy.0.headers.0"));
        int stackedByIndex = getHeaderFieldIndex(stackedByHeader);
        if(stackedByIndex < 0) {
            return createEmptyChart();
        }

        // get the stacked header type
        String stackedByRowType = rowTypes.get(stackedByIndex);

        // get the collated by headers
        List<String> collatedByHeaders = new ArrayList<>();
        if(viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers.0") && viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers.0") instanceof String) {
            // Collated headers are read from consecutive keys headers.0, headers.1 and so on,
            // stopping at the first missing key; with headers.0 and headers.1 present, two columns
            // are joined per row.
            int i = 1;
            boolean resultFound = true;

            while(resultFound) {
                // add header if it is there
                if(viewletData.getSettings().containsKey("settings.chart.axes.collatedBy.0.headers." + (i - 1))) {
                    collatedByHeaders.add((String) viewletData.getSettings().get("settings.chart.axes.collatedBy.0.headers." + (i - 1)));
                    i++;
                }
                else {
                    resultFound = false;
                }
            }
        }

        // create list of x axis labels and stacked labels from data
        for(int n=0; n < rows.size(); n++) {
            List<Object> row = rows.get(n);
            String label = "";

            // if this is a null value use an empty string
            if(row.get(xHeaderIndex) != null) {
                label = parseLabel(row.get(xHeaderIndex), xRowType, "");

                // wrap the label
                label = wrapLabel(label, 10);
            }

            // ensure if the key isn't used, it is not null
            if(label.isEmpty()) {
                label = " ";
            }

            // add label to this item
            addLabel(xLabels, label);

            // create stacked label
            addLabel(stackedKeys, parseLabel(row.get(stackedByIndex), stackedByRowType, ""));
        }

        // collated keys
        if(collatedByHeaders.size() > 0) {

            for (int i = 0; i < rows.size(); i++) {
                String collatedByText = "";

                for (String collatedByHeader : collatedByHeaders) {
                    int collatedByIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(collatedByHeader));

                    if (collatedByIndex < 0) {
                        return createEmptyChart();
                    }

                    collatedByText = parseLabel(rows.get(i).get(collatedByIndex), rowTypes.get(collatedByIndex), collatedByText);
                }

                if (collatedByText.length() > 0) {
                    addLabel(collatedLabels, collatedByText);
                }
                collatedKeys.add(collatedByText);
            }
        }

        // filter out non-positive y values
        Set<String> validXLabels = new HashSet<>();
        // An x label is kept only if at least one of its rows has a y value (or a first map entry
        // value) that is a Number above zero. With rows (Mon, 0) and (Tue, 5), Mon is dropped, so
        // the Mon row later finds no position and is skipped.
        for (int n = 0; n < rows.size(); n++) {
            List<Object> row = rows.get(n);
            String xValue = "";
            if(row.get(xHeaderIndex) != null) {
                xValue = parseLabel(row.get(xHeaderIndex), xRowType, "");
                xValue = wrapLabel(xValue, 10);
            }
            if(xValue.isEmpty()) {
                xValue = " ";
            }
            Object yValue = row.get(yHeaderIndex);
            if (yValue instanceof Number && ((Number) yValue).doubleValue() > 0) {
                validXLabels.add(xValue);
            } else if (yValue instanceof HashMap) {
                Map<String, Object> yMap = (HashMap<String, Object>) yValue;
                Map.Entry<String, Object> firstEntry = yMap.entrySet().iterator().next();
                Object mapValue = firstEntry.getValue();
                if (mapValue instanceof Number && ((Number) mapValue).doubleValue() > 0) {
                    validXLabels.add(xValue);
                }
            }
        }

        // filter xLabels to keep order, only keep labels with positive y values
        List<String> filteredXLabels = new ArrayList<>();
        // Filtering walks xLabels rather than the set, so the first-seen order is kept.
        for (String xLabel : xLabels) {
            if (validXLabels.contains(xLabel)) {
                filteredXLabels.add(xLabel);
            }
        }
        // The list is refilled in place because xLabels is a final local.
        xLabels.clear();
        xLabels.addAll(filteredXLabels);

        // The model count and points per model are taken after filtering, so dropped labels get no
        // zero points.
        int stackSize = stackedKeys.size() * ((collatedLabels.size() > 0) ? collatedLabels.size() : 1);
        int xAxisSize = xLabels.size();

        // create zero values
        for(int s=0; s < stackSize; s++) {
            ChartDataModel chartDataModel = new ChartDataModel();

            // set data model to chart data model
            values.add(chartDataModel);

            // create a data point for each x axis item
            for (int x = 0; x < xAxisSize; x++) {

                Object[] collectedValues = new Object[5];

                // set values to 0
                collectedValues[VALUE_INDEX] = 0.0;

                // add collated value
                if(collatedKeys.size() > 0) {
                    collectedValues[2] = collatedLabels.get(s % collatedLabels.size());
                }

                // add values to chart data model. Label (KEY) is set when data is parsed
                chartDataModel.add(collectedValues);
            }
        }

        // for each line of data add it to the model
        for(int n=0; n < rows.size(); n++) {

            Object[] collectedValues = new Object[5];

            // this is the stacked key. A number denoting which stacked model the data is
            int index = -1;

            // stackedKeyType
            String stackedKeyType = rowTypes.get(stackedByIndex);

            // if there are multiple collated keys
            if(collatedLabels.size() > 0 && collatedKeys.size() > 0) {
                // get index of the stacked key name for this row
                index = stackedKeys.indexOf(parseLabel(rows.get(n).get(stackedByIndex), stackedKeyType, ""));

                // multiply by number of collated keys and add index of collated key - this will factor in a grouped by for x-axis
                // a row without a collated label belongs to no model and is skipped
                if (collatedLabels.indexOf(collatedKeys.get(n)) < 0) {
                    continue;
                }
                index = index * collatedLabels.size() + collatedLabels.indexOf(collatedKeys.get(n));
            }
            else {
                // get index of the stacked key name for this row
                index = stackedKeys.indexOf(parseLabel(rows.get(n).get(stackedByIndex), stackedKeyType, ""));
            }

            // get the actual model to add to
            ChartDataModel model = values.get(index);

            // format the x label
            String xValue = "";

            // if this is a null value use an empty string
            if(rows.get(n).get(xHeaderIndex) != null) {
                xValue = parseLabel(rows.get(n).get(xHeaderIndex), xRowType, "");

                // wrap the label
                xValue = wrapLabel(xValue, 10);
            }

            // ensure if the key isn't used, it is not null
            if(xValue.isEmpty()) {
                xValue = " ";
            }

            // see if this stacked item is valid
            int keyIndex = xLabels.indexOf(xValue);
            if(keyIndex < 0) {
                continue;
            }

            // no data found
            if(values.isEmpty() || index == values.size()) {
                return createEmptyChart();
            }

            // Only Number or map y values are written; anything else, including null, keeps the
            // zero point.
            if(rows.get(n).get(yHeaderIndex) instanceof Number || rows.get(n).get(yHeaderIndex) instanceof HashMap) {
                // get value from header fields and add to model
                collectedValues[KEY_INDEX] = xValue;
                collectedValues[VALUE_INDEX] = rows.get(n).get(yHeaderIndex);

                // set extra index
                collectedValues[EXTRA_INDEX] = n;

                // The row text reads viewletData's own rows by index n, which lines up with the
                // copied list because the copy is never reordered.
                final StringBuilder sb = new StringBuilder();
                for (int j=0; j < viewletData.getRows().get(n).size(); j++) {
                    final Object vals = viewletData.getRows().get(n).get(j);
                    final String type = viewletData.getTypes().get(j);
                    final String valuesString = ViewletData.getFormattedValueString(vals, type);
                    final String label = (viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel())) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(j);

                    if (sb.toString().length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(label);
                    sb.append(": ");
                    sb.append(valuesString);
                }
                collectedValues[EXTRA2_INDEX] = sb.toString();

                if(collectedValues[VALUE_INDEX] instanceof  Number) {
                    // Numbers are stored as double, so an Integer 5 becomes 5.0; time intervals
                    // are not divided here and get a TimeIntervalFormat on the axis instead.
                    collectedValues[VALUE_INDEX] = ((Number) collectedValues[VALUE_INDEX]).doubleValue();
                }
                else if(collectedValues[VALUE_INDEX] instanceof HashMap){
                    // use the value of the first entry
                    final Map<String, Object> data = (HashMap<String, Object>) rows.get(n).get(yHeaderIndex);
                    final Object entryValue = data.entrySet().iterator().next().getValue();
                    if (entryValue instanceof Number) {
                        collectedValues[VALUE_INDEX] = ((Number) entryValue).doubleValue();
                    }
                }

                // add values to chart data model
                model.setValueAt(DataColumnType.KEY, keyIndex, collectedValues[KEY_INDEX]);
                model.setValueAt(DataColumnType.VALUE, keyIndex, collectedValues[VALUE_INDEX]);
                model.setValueAt(DataColumnType.EXTRA, keyIndex, collectedValues[EXTRA_INDEX]);
                model.setValueAt(DataColumnType.EXTRA2, keyIndex, collectedValues[EXTRA2_INDEX]);

                // add point label for category
                xValues.add((String) collectedValues[KEY_INDEX]);
            }
        }

        if(xValues.isEmpty() || xValues.contains("") || xValues.contains(null)) {
            return createEmptyChart();
        }

        // if there are multiple collated by label groups
        if(collatedLabels.size() > 0) {
            for (int g = 0; g < collatedLabels.size(); g++) {
                if(g >= groups.size()) {
                    List<ChartDataModel> groupList = new ArrayList<>();
                    groups.add(groupList);
                }
            }

            // add models to group using modulus because it is always of the same size
            for(int v=0; v < values.size(); v++) {
                ChartDataModel model = values.get(v);

                // add to correct group
                groups.get(v % collatedLabels.size()).add(model);
            }
        }
        else {
            groups.add(values);
        }

        final LabelAxisMapper mapperX = new LabelAxisMapper(xLabels.toArray());
        final AnalogAxisMapper mapperY ;
        final boolean isLogAxis;
        // configure y axis
        if(viewletData.getSettings().containsKey("settings.chart.axes.y.0.axisType") && viewletData.getSettings().get("settings.chart.axes.y.0.axisType") != null && Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.axisType"), "Logarithmic")){
            // A y axisType setting equal to "Logarithmic" selects a LogAxisMapper with decimal
            // labels and a sub-scale; any other value, or no setting, gives a linear axis starting
            // at 0 to 1.
            mapperY = new LogAxisMapper();
            ((LogAxisMapper) mapperY).setNumberFormat(AxisNumberFormat.DECIMAL);
            ((LogAxisMapper) mapperY).setDrawSubScale(true);
            isLogAxis=true;
        } else {
            mapperY = new MathAxisMapper(0.0, 1.0);
            isLogAxis=false;
        }
        // add number format
        if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowTypes.get(yHeaderIndex))) {
            // Time-interval columns get a TimeIntervalFormat through the setter that each mapper
            // type offers.
            if(mapperY instanceof MathAxisMapper) {
                ((MathAxisMapper) mapperY).setNumberFormat(new TimeIntervalFormat());
            }else if(mapperY instanceof LogAxisMapper){
                ((LogAxisMapper) mapperY).setCustomNumberFormat(new TimeIntervalFormat());
            }
        }

        final Axis2DX axisX = new Axis2DX(mapperX);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            axisX.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50)); //axis labels font size
        } else {
            axisX.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //axis labels font size
        }
        axisX.setTitle((xHeader != null) ? xHeader : ""); //x axis title
        axisX.setScrollable(true);
        axisX.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE); //line color
        axisX.getTextStyle().setColor(Color.WHITE); //text color

        final Axis2DY axisY = new Axis2DY(mapperY);
        axisY.setScrollable(true);
        if(yHeader.equals(FieldType.NUMBER_OF.getLabel())) {
            yHeader = FieldType.formatNumberOfStr(viewletData.getItemType());
        }
        axisY.setTitle(yHeader); //y axis title
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            axisY.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50)); //axis labels font size
        } else {
            axisY.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //axis labels font size
        }
        axisY.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE); //line color
        axisY.getTextStyle().setColor(Color.WHITE); //text color

        // for each group
        for (List<ChartDataModel> stackedModels : groups) {

            List<StackedDataModel> stackedList = new ArrayList<>();
            if (stackedModels.size() > 1) {
                for (int i = 0; i < stackedModels.size(); i++) {
                    if (i == 0) {
                        stackedList.add(new StackedDataModel((DataModel) stackedModels.get(i)));
                    } else {
                        stackedList.add(stackedList.get(i - 1).setStackedModel((DataModel) stackedModels.get(i)));
                    }
                }
                stacks.add(stackedList);

                for (int j = 0; j < stacks.get(stacks.size() - 1).size(); j++) {
                    final BarSeries barSeries = new BarSeries(stackedList.get(j), mapperX, mapperY);

                    // Series names wrap at width 30 here, wider than the 10 used for axis labels.
                    barSeries.setName(wrapLabel(stackedKeys.get(j % stackedKeys.size()), 30));
                    barSeries.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                    barSeries.getPaintStyle().getGradientStyle().setColors(ColorUtils.pickChartColor(j, barSeries.getName(), true), ColorUtils.pickChartColor(j, barSeries.getName(), true));
                    cols.add(barSeries);
                }

            } else if (stackedModels.size() == 1) {
                stackedList.add(new StackedDataModel((DataModel) stackedModels.get(0)));
                stacks.add(stackedList);

                final BarSeries barSeries = new BarSeries(stackedModels.get(0), mapperX, mapperY);
                barSeries.setName(yHeader);
                final Color c = ColorUtils.pickChartColor(0, barSeries.getName(), true);
                barSeries.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                barSeries.getPaintStyle().getGradientStyle().setColors(c, c);
                cols.add(barSeries);
            }
        }

        // lower bound of the y axis
        double minY;

        if(isLogAxis){
            // By default a logarithmic axis starts just above 1 and a linear one at zero.
            minY = 1.00001;
        }else {
            minY = 0.0;
        }

        //Set Minimum if defined
        if(viewletData.getSettings().containsKey("settings.chart.axes.y.0.minimum") && viewletData.getSettings().get("settings.chart.axes.y.0.minimum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.minimum"), "auto")){
            // A minimum other than "auto" may be a numeric string or a Number, and a non-numeric
            // string makes Double.parseDouble throw. For time-interval columns the minimum is
            // multiplied by a million, so 5 becomes 5,000,000.
            if(viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof String){
                minY = Double.parseDouble((String) viewletData.getSettings().get("settings.chart.axes.y.0.minimum"));
            } else if(viewletData.getSettings().get("settings.chart.axes.y.0.minimum") instanceof Number){
                minY = ((Number) viewletData.getSettings().get("settings.chart.axes.y.0.minimum")).doubleValue();
            }
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowTypes.get(yHeaderIndex))) {
                minY = minY * 1000 * 1000;
            }
        }

        // upper bound of the y axis
        double maxY;

        //Set Maximum if defined
        if(viewletData.getSettings().containsKey("settings.chart.axes.y.0.maximum") && viewletData.getSettings().get("settings.chart.axes.y.0.maximum") != null && !Objects.equals(viewletData.getSettings().get("settings.chart.axes.y.0.maximum"), "auto")){
            if(viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof String){
                // The maximum follows the same rules; a value of any other type counts as 0.0,
                // which then fails the range test below.
                maxY = Double.parseDouble((String) viewletData.getSettings().get("settings.chart.axes.y.0.maximum"));
            } else if(viewletData.getSettings().get("settings.chart.axes.y.0.maximum") instanceof Number){
                maxY = ((Number) viewletData.getSettings().get("settings.chart.axes.y.0.maximum")).doubleValue();
            } else {
                maxY = 0.0;
            }
            if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rowTypes.get(yHeaderIndex))) {
                maxY = maxY * 1000 * 1000;
            }
        } else {
            // find the largest item for each group
            double yValue = 0.0;
            for (List<StackedDataModel> stacked : stacks) {
                for (int i = 0; i < stacked.size(); i++) {
                    for (int j = stacked.get(i).getPointCount() - 1; j >= 0; j--) {
                        // Without a maximum setting, the largest VALUE across all layers is padded
                        // by 5%, so 200 gives 210.
                        yValue = Math.max(yValue, ((Number) (stacked.get(i).getValueAt(DataColumnType.VALUE, j))).doubleValue());
                    }
                }
            }
            maxY = yValue * 1.05;
        }
        // set the y axis range
        if (maxY > minY) {
            // The range is applied only when the maximum exceeds the minimum; otherwise the mapper
            // keeps its starting range.
            if (mapperY instanceof MathAxisMapper) {
                ((MathAxisMapper) mapperY).setRange(minY, maxY);
            } else if (mapperY instanceof LogAxisMapper) {
                // For a log axis, a minimum below 1 is raised to 1.00001, and if that passes the
                // maximum, the maximum becomes the minimum plus 0.00001. A minimum of 0 with a
                // maximum of 0.5 becomes 1.00001 to 1.00002, and the visible range is set to the
                // same bounds.
                if (minY < 1) {
                    minY = 1.00001;
                }
                if (maxY < minY) {
                    maxY = minY+0.00001;
                }
                ((LogAxisMapper) mapperY).setRange(minY, maxY);
                ((LogAxisMapper) mapperY).setVisibleRange(minY, maxY);
            }
        }

        final Grid grid = new Grid(new PlaneMapper2D(), null, mapperY);
        grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
        grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);

        final Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{grid});
        chart.setXAxis(axisX);
        chart.setYAxis(axisY);

        for (BarSeries col : cols) {
            chart.addObject(col);
        }

        // createDrillDown reads the cols field, so it must run after the series loop above has
        // filled it.
        final DrillDown drillDown = createDrillDown();
        chart.addPlugin(drillDown);

        // Range adjusters and touch zoom are added only for a linear y axis.
        if(!isLogAxis) {
            final int MARGIN = pixels / 40;
            final int DELTA = pixels / 23;

            // if a margin is needed to give room for the range display
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                addRangeAdjusters(chart, axisX, axisY, MARGIN);
            } else {
                addRangeAdjusters(chart, axisX, axisY, DELTA);
            }

            addTouchZoomer(chart);
        }

        final LabeledChart labeledChart = new LabeledChart(chart);
        if(settings.containsKey("settings.legend.on") && Objects.equals(settings.get("settings.legend.on"), true)) {
            final Legend legend = new Legend(chart);
            legend.getTextStyle().setColor(Color.WHITE);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 50));
                int entries = 0;
                for (final Enumeration<LegendEntry> en = legend.getEntries(); en.hasMoreElements(); ) {
                    en.nextElement();
                    entries++;
                }
                if (entries > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, pixels / 60)); //legend labels font size
                labeledChart.setRightView(legend);
            }
            legend.setWordWrappingEnabled(true);
        }
        final AndroidChart androidChart = new AndroidChart(labeledChart, context);

        // make sure we reset all background paint default style
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);

        // enable hotspot policy
        androidChart.setHotSpotMap(new SimpleHotSpotMap());

        return androidChart;
    }

    /**
     * Drill-down for charts whose series are in the cols field: a tap on an indexed bar shows that
     * point's EXTRA2 text in an indefinite snackbar, which replaces the snackbar field.
     */
    @Override
    protected DrillDown createDrillDown() {
        // drill down
        final DrillDown drillDown = new DrillDown();
        drillDown.addActionListener(e -> {

            final ChartEntity tempEntity = drillDown.getLastSelectedEntity();

            // nothing selected
            if(tempEntity == null) {
                return;
            }

            // get the selected entity
            ChartEntity dd = drillDown.getLastSelectedEntity();

            // find the right series index
            List<BarSeries> tempCols = new ArrayList<>();

            // The tapped entity's parent is compared with each series; a tap outside any series,
            // or on an entity that is not indexed, does nothing.
            int seriesIndex = -1;
            for (int k = 0; k < cols.size(); k++) {
                if (cols.get(k).equals(dd.getParentEntity())) {
                    tempCols = cols;
                    seriesIndex = k;
                    break;
                }
            }

            // add labels if this is an indexed chart element - it got clicked somewhere
            if (dd instanceof IndexedChartElementEntity && seriesIndex > -1) {

                // get data
                final String extra2 = (String)((AbstractDataModel) tempCols.get(seriesIndex).getDataModel()).getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) dd).getIndex());
                final Object extraInfo = ((AbstractDataModel)tempCols.get(seriesIndex).getDataModel()).getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) dd).getIndex());
                final ViewGroup viewGroup = ((Activity) context).findViewById(android.R.id.content);

                snackbar = CustomSnackbar.make(viewGroup, Snackbar.LENGTH_INDEFINITE);
                snackbar.setText(extra2);

                // The Details action is offered only when canBuildDrilldownQuery allows it. It
                // then shows the query for the row index stored in EXTRA, and does nothing if
                // EXTRA is not a Number.
                if (canBuildDrilldownQuery()) {
                    snackbar.setAction(context.getResources().getString(R.string.details), view -> {
                        if (extraInfo instanceof Number) {
                            int row = ((Number) extraInfo).intValue();

                            String drillDownQuery = viewletData.buildDrilldownQuery(row);
                            snackbar = CustomSnackbar.makeSmall(viewGroup, Snackbar.LENGTH_INDEFINITE);
                            snackbar.setText(drillDownQuery);
                            snackbar.show();
                        }
                    });
                }

                snackbar.show();
            }
        });

        // return drilldown
        return drillDown;
    }

    /**
     * Uses the same version tests in the same order as createChart, so each builder is paired with
     * the check of the keys it reads.
     */
    @Override
    public boolean isSufficientData(String viewletSchemaVersion) {
        // check the necessary data depending on the viewlet schema version
        if(!VersionUtils.isNewerVersion("1.3", viewletSchemaVersion)) {
            return isSufficientDataV3();
        }
        else if(!VersionUtils.isNewerVersion("1.2", viewletSchemaVersion)) {
            return isSufficientDataV2();
        }
        else {
            // default to V1
            return isSufficientDataV1();
        }
    }

    /**
     * The V1 check needs a non-empty row list, headers, chart axes with at least one stacked-by
     * entry, an id, a name and a viewlet type.
     */
    private boolean isSufficientDataV1() {
        return (viewletData != null &&
                viewletData.getId() != null &&
                viewletData.getRows() != null &&
                viewletData.getRows().size() > 0 &&
                viewletData.getHeaders() != null &&
                viewletData.getChartSettings() != null &&
                viewletData.getChartSettings().getAxes() != null &&
                viewletData.getChartSettings().getAxes().getStackedBy() != null &&
                viewletData.getChartSettings().getAxes().getStackedBy().size() > 0 &&
                viewletData.getName() != null &&
                viewletData.getViewletType() != null);
    }

    /**
     * The V2 check requires the x, y and stacked-by ".header" keys; collated-by is optional.
     * Because && stops at the first false operand, viewletData is already known to be non-null
     * when the row and type checks run, and the type must be STACKCHART.
     */
    private boolean isSufficientDataV2() {
        boolean isSufficientWithHeaders = (viewletData != null && viewletData.getSettings() != null &&
                viewletData.getSettings().containsKey("settings.chart.axes.x.0.header") &&
                viewletData.getSettings().containsKey("settings.chart.axes.y.0.header") &&
                viewletData.getSettings().containsKey("settings.chart.axes.stackedBy.0.header")
        );

        // key fields used to display this viewlet on the dashboard
        return (isSufficientWithHeaders &&
                viewletData.getRows() != null &&
                viewletData.getRows().size() > 0 &&
                viewletData.getHeaders() != null &&
                viewletData.getId() != null &&
                viewletData.getName() != null &&
                viewletData.getViewletType().equals(ViewletType.STACKCHART)
        );
    }

    /**
     * Same rules as isSufficientDataV2, applied to the ".headers.0" keys that createChartV3 reads.
     */
    private boolean isSufficientDataV3() {
        boolean isSufficientWithHeaders = (viewletData != null && viewletData.getSettings() != null &&
                viewletData.getSettings().containsKey("settings.chart.axes.x.0.headers.0") &&
                viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0") &&
                viewletData.getSettings().containsKey("settings.chart.axes.stackedBy.0.headers.0")
        );

        // key fields used to display this viewlet on the dashboard
        return (isSufficientWithHeaders &&
                viewletData.getRows() != null &&
                viewletData.getRows().size() > 0 &&
                viewletData.getHeaders() != null &&
                viewletData.getId() != null &&
                viewletData.getName() != null &&
                viewletData.getViewletType().equals(ViewletType.STACKCHART)
        );
    }
}
