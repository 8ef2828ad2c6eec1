/*
 * Turns a viewlet's table rows into a pie chart for the chart library's Android view, or into a
 * title-only chart with a message when no pie can be drawn. createChart and isSufficientData test
 * the data version the same way, so one version picks both the settings check and one of three
 * builders: V1 reads typed chart settings, while V2 and V3 read flat settings keys. Each builder
 * turns every row into a five-slot entry (slice label, value, row index, extra text), folds small
 * slices into one group slice, styles each slice, then adds click, zoom and an optional legend.
 * Tapping a slice shows a snackbar. The V3 path keeps its model in a field because its click
 * handler is built separately by createDrillDown and reads that field when it fires.
 */
package com.draleto.xray.viewlets.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.AxisData;
import com.draleto.xray.utils.ColorUtils;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.CustomSnackbar;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.selmera.chart.IndexedChartElementEntity;
import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.android.stubs.java.awt.Font;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.series.PieLabelsLayouters;
import lt.selmera.chart.chart2D.series.PieSeries;
import lt.selmera.chart.engine.ChartEntity;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.engine.LegendEntry;
import lt.selmera.chart.engine.SimpleHotSpotMap;
import lt.selmera.chart.legend.Legend;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.models.MetaDataModel;
import lt.selmera.chart.models.MetaDataType;
import lt.selmera.chart.plugins.DrillDown;
import lt.selmera.chart.plugins.PieChartZoomer;
import lt.selmera.chart.style.Styles;
import lt.selmera.chart.style.enums.PieLabelAlignment;
import lt.selmera.chart.style.enums.PieLegendFormat;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.view.LabeledChart;

/**
 * Pie Chart generator.
 */
public class PieChart extends BaseChart {
    /**
     * Percentage of the numeric total below which a slice is folded into the group slice when the
     * settings give no group percent. With a total of 200, a slice of 13 (6.5%) is folded and a
     * slice of 14 (7%) is not.
     */
    private static final Double DEFAULT_GROUPING_THRESHOLD = 7.0;
    /**
     * Only createChartV3 assigns this field, so the handler from createDrillDown sees the model of
     * the most recent V3 build.
     */
    private ChartDataModel dataModel;                       //kept as a field so the drill down listener can read it

    /**
     * Hands every argument to BaseChart, which holds the context and viewletData fields that all
     * builders below read.
     */
    public PieChart(Context context, ViewletData viewletData, UserSettings settings, ImageView backgroundImage) {
        super(context, viewletData, settings, backgroundImage);
    }

    /**
     * Builds a chart with no series whose title carries a message. The message is the no-data text
     * when the row list exists but is empty; otherwise it is the generic cannot-render text, which
     * also covers a null row list.
     */
    @Override
    public AndroidChart createEmptyChart() {
        // No resources can be read without a context, so callers get null instead of a chart.
        if (context == null) {
            return null;
        }
        String title = "\n" + context.getResources().getString(R.string.error_piechart_cannot_render);
        if (viewletData.getRows() != null) {
            if (viewletData.getRows().isEmpty()) {
                title = "\n" + context.getResources().getString(R.string.error_piechart_no_data);
            }
        }
        Chart2D chart = new Chart2D();
        LabeledChart labeledChart = new LabeledChart(chart);
        labeledChart.setTitle(title);
        labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
        labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, DEFAULT_NO_DATA_FONT_SIZE));

        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        // Unlike the zero-values chart in the builders, this placeholder keeps the project chart
        // background for the default paint tag.
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);

        return androidChart;
    }

    /**
     * Rejects insufficient data first, using the same version tests that pick the builder, so a
     * builder only runs after its own settings check has passed.
     */
    @Override
    public AndroidChart createChart(String dataVersion) {
        if (context == null) {
            return null;
        }
        if (!isSufficientData(dataVersion)) {
            return createEmptyChart();
        }

        // Tested newest first. When VersionUtils does not report 1.3 as newer than dataVersion, V3
        // is used, and the 1.2 test is only reached when 1.3 is reported newer.
        if (!VersionUtils.isNewerVersion("1.3", dataVersion)) {
            return createChartV3();
        }

        if (!VersionUtils.isNewerVersion("1.2", dataVersion)) {
            return createChartV2();
        }
        // Any version for which both 1.3 and 1.2 are reported newer falls to the oldest builder.
        return createChartV1();
    }

    /**
     * Builds from the typed chart settings. The title axis (or the x axis) names the label headers
     * and the value axis (or the y axis) names the value header. Each entry carries the value
     * column's type so that a tap can format the value.
     */
    private AndroidChart createChartV1() {
        // Default title for the zero-values fallback; it is replaced by the zero-values message
        // only when at least one row exists.
        String title = "\n" + context.getResources().getString(R.string.error_piechart_cannot_render);
        // Screen width in pixels drives every font size in this builder. With 1080 px, slice and
        // legend text is 21 px in portrait (1080/50) and 18 px in landscape (1080/60).
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;

        ChartDataModel model = new ChartDataModel();
        List<List<Object>> listData = new ArrayList<>();
        // Sum of each row's value cast to long, so fractions are dropped before percentages are
        // taken; a value of 2.6 adds 2.
        long nOtherKeyTotal = 0;

        // Each row becomes a five-slot list of placeholder objects, so the set calls can address
        // any slot even when a header lookup leaves that slot unfilled.
        for (int i = 0; i < viewletData.getRows().size(); i++) {
            listData.add(new ArrayList<>(5));
            List list = listData.get(i);
            for (int j = 0; j < 5; j++) {
                list.add(new Object());
            }
            // The axis lists are looked up again for every row, and only the first axis entry of
            // each list is used.
            List<AxisData> axesTitleList = new ArrayList<>();
            if (viewletData.getChartSettings().getAxes().getTitle() != null) {
                axesTitleList = viewletData.getChartSettings().getAxes().getTitle();
            } else if (viewletData.getChartSettings().getAxes().getX() != null) {
                axesTitleList = viewletData.getChartSettings().getAxes().getX();
            }

            // With a fields list, every field adds to the label, and each parseLabel call receives
            // the label built so far. The first call gets an empty string because the slot still
            // holds a placeholder, not a String.
            if (axesTitleList.get(0).getFields() != null) {
                for (int k = 0; k < axesTitleList.get(0).getFields().size(); k++) {
                    String header = formatPropertiesHeaderToLabel(axesTitleList.get(0).getFields().get(k));
                    int headerIndex1 = viewletData.getHeaders().indexOf(header);
                    // A field whose header is not among the data headers is skipped, leaving the
                    // label as built so far.
                    if (headerIndex1 >= 0) {
                        String type = viewletData.getTypes().get(headerIndex1);
                        if (list.get(KEY_INDEX) instanceof String) {
                            list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex1),
                                    type, (String) list.get(KEY_INDEX))));
                        } else {
                            list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex1),
                                    type, "")));
                        }
                        // The row position is stored so the details action can rebuild the
                        // drill-down query for this exact row.
                        list.set(EXTRA_INDEX, i);
                    }
                }
            } else {
                // Without fields, the axis's single header names the slice.
                String header = formatPropertiesHeaderToLabel(axesTitleList.get(0).getHeader());
                int headerIndex = viewletData.getHeaders().indexOf(header);
                if (headerIndex >= 0) {
                    String type = viewletData.getTypes().get(headerIndex);
                    list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex),
                            type, "")));
                    list.set(EXTRA_INDEX, i);
                }
            }

            List<AxisData> axesValueList = new ArrayList<>();
            if (viewletData.getChartSettings().getAxes().getValue() != null) {
                axesValueList = viewletData.getChartSettings().getAxes().getValue();
            } else if (viewletData.getChartSettings().getAxes().getY() != null) {
                axesValueList = viewletData.getChartSettings().getAxes().getY();
            }

            String header = formatPropertiesHeaderToLabel(axesValueList.get(0).getHeader());
            int headerIndex = viewletData.getHeaders().indexOf(header);
            // When the value header is missing, the slot keeps its placeholder and the row adds
            // nothing to the total.
            if (headerIndex >= 0) {
                list.set(VALUE_INDEX, viewletData.getRows().get(i).get(headerIndex));
                String type = viewletData.getTypes().get(headerIndex);
                // In V1 the extra text slot carries the value column's type, which the click
                // handler passes to getFormattedValueString.
                list.set(EXTRA2_INDEX, type);
                // The cast requires the value cell to be a Number here; this builder has no map or
                // non-number branch, unlike V2 and V3.
                nOtherKeyTotal += ((Number) viewletData.getRows().get(i).get(headerIndex)).longValue();
            }
        }

        // The group slice uses the same five-slot layout. Its label is the localized other-text
        // and its value starts at zero.
        List listOtherKey = new ArrayList();
        for (int i = 0; i < 5; i++) {
            listOtherKey.add(new Object());
        }
        listOtherKey.set(KEY_INDEX, context.getResources().getString(R.string.pie_group_other));
        listOtherKey.set(VALUE_INDEX, 0);
        // Iterates over a copy so that matching entries can be removed from listData without
        // disturbing the loop.
        for (List list : new ArrayList<>(listData)) {
            if (list.size() > 1) {
                // Worked example: values 60, 30, 6 and 4 give a total of 100, and with the default
                // 7 the 6% and 4% rows are removed, giving the group a value of 10. A total of
                // zero makes each non-negative percentage NaN or infinite, so those rows stay
                // ungrouped.
                Double percentOfTotal = ((Number) list.get(VALUE_INDEX)).doubleValue() / (double) nOtherKeyTotal * 100.0;
                // A group percent from the chart settings replaces the default threshold.
                if (percentOfTotal < (viewletData.getChartSettings().getGroupPercent() != null ? viewletData.getChartSettings().getGroupPercent() : DEFAULT_GROUPING_THRESHOLD)) {
                    long otherValue = ((Number) listOtherKey.get(VALUE_INDEX)).longValue();
                    otherValue += ((Number) list.get(VALUE_INDEX)).longValue();
                    listOtherKey.set(VALUE_INDEX, otherValue);
                    listOtherKey.set(EXTRA2_INDEX, list.get(EXTRA2_INDEX));
                    listData.remove(list);
                }
            }
        }
        // After removal, the group slice's extra slot holds the number of slices left, not a row
        // index. Its tap never offers the details action, so this number is not used as a query
        // row.
        listOtherKey.set(EXTRA_INDEX, listData.size());
        // The type is then taken from the first remaining slice, overwriting the type copied from
        // the last grouped row.
        if (!listData.isEmpty()) {
            listOtherKey.set(EXTRA2_INDEX, listData.get(0).get(EXTRA2_INDEX));
        }

        // Slices enter the model in row order, and that position is the index used by the style
        // loop and the click handler.
        for (List list : listData) {
            model.add(list.toArray());
        }
        // The group slice is appended last, and only when its summed value is positive.
        if ((listOtherKey.size() > 1) && (((Number) listOtherKey.get(VALUE_INDEX)).doubleValue() > 0)) {
            model.add(listOtherKey.toArray());
        }

        // One style per slice, keyed by model position: the color comes from ColorUtils by
        // position and label, and the text is white and bold.
        MetaDataModel mdModel = new MetaDataModel();
        boolean zeroValuesOnly = true;
        for (int i = 0; i < model.getPointCount(); i++) {
            Styles dataStyles = new Styles();
            Color newColor = ColorUtils.pickChartColor(i, (String) model.getValueAt(
                    DataColumnType.KEY, i), true);
            // A single positive value is enough to draw the chart; slices that are all zero or
            // negative lead to the message chart.
            if (((Number)model.getValueAt(DataColumnType.VALUE, i)).doubleValue() > 0) {
                zeroValuesOnly = false;
            }
            dataStyles.getPaintStyle().setBackground(newColor);
            dataStyles.getPaintStyle().setForeground(newColor);
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                dataStyles.getTextStyle().setFont(new Font("Verdana", Font.BOLD, screenWidth/50));
            } else {
                dataStyles.getTextStyle().setFont(new Font("Verdana", Font.BOLD, screenWidth/60));
            }
            dataStyles.getTextStyle().setColor(Color.WHITE);
            mdModel.setData(MetaDataType.STYLE, i, dataStyles);
        }

        // Also reached when the model has no slices at all, because the flag starts out true.
        if (zeroValuesOnly) {
            // if the data has only zero values, a chart wouldn't make any sense anyway
            if (viewletData.getRows() != null) {
                if (viewletData.getRows().size() > 0) {
                    title = "\n" + context.getResources().getString(R.string.pie_zero_values_only);
                }
            }
            Chart2D chart = new Chart2D();
            LabeledChart labeledChart = new LabeledChart(chart);
            labeledChart.setTitle(title);
            labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
            // The title font is 1/39 of the screen width, which is 27 px on a 1080 px screen.
            labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/39));

            AndroidChart androidChart = new AndroidChart(labeledChart, context);
            // The background is cleared here, unlike createEmptyChart, which keeps the project
            // background.
            androidChart.getPaintStyle().setBackground(null);
            androidChart.getPaintStyle().setForeground(null);
            androidChart.setBackgroundColor(null);

            return androidChart;
        }

        PieSeries pSeries = new PieSeries(model, mdModel);
        pSeries.setLabelLayouter(PieLabelsLayouters.LABELS_INSIDE);
        pSeries.setLabelAlignment(PieLabelAlignment.HORIZONTAL);
        // The numeric part of slice labels has one decimal place in V1; V2 and V3 use two.
        pSeries.setLabelFormatPattern("%3$s: %2$.1f%%");
        // Custom legend labels use only the third format argument, the same one shown before the
        // colon in slice labels.
        pSeries.setLegendFormat(PieLegendFormat.CUSTOM_LABELS);
        pSeries.setLegendFormatPattern("%3$s");

        Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{pSeries});

        //handling click to show selected data label on snackbar
        DrillDown drill = new DrillDown();
        // On a tap on a slice, shows the label and the formatted value in an indefinite snackbar.
        // The local model is captured, so the handler always reads the data of this build.
        drill.addActionListener(ev -> {
            if (drill.getLastSelectedEntity() == null) {
                return;
            }
            ChartEntity chartEntity = drill.getLastSelectedEntity();
            if (chartEntity instanceof IndexedChartElementEntity) {
                // The entity index is the model position, which matches the order in which slices
                // were added above.
                String name = separateLabel(model.getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity) chartEntity).getIndex()).toString());
                String value = ViewletData.getFormattedValueString(model.getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity) chartEntity).getIndex()), (String) model.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity) chartEntity).getIndex()));
                Object rowIndex = model.getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity) chartEntity).getIndex());
                // The context is cast to Activity to reach its content view, so taps require the
                // chart to live in an Activity.
                ViewGroup layout = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(layout, Snackbar.LENGTH_INDEFINITE);
                snackbar.setText(name + "\n" +
                        context.getResources().getString(R.string.value) + ": " + value);
                // A label equal to the localized other-text gets no details action because the
                // group slice has no single source row. A real slice with that exact label is
                // treated the same way.
                if (!name.equals(context.getResources().getString(R.string.pie_group_other))) {
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        // The row index from the extra slot selects the row for
                        // buildDrilldownQuery, and the query text appears in a second, smaller
                        // snackbar.
                        String query = viewletData.buildDrilldownQuery(((Number) rowIndex).intValue());
                        CustomSnackbar snackbarTwo = CustomSnackbar.makeSmall(layout, Snackbar.LENGTH_INDEFINITE);
                        snackbarTwo.setText(query);
                        // The inherited snackbar field is updated to whichever snackbar was shown
                        // last.
                        this.snackbar = snackbarTwo;
                        snackbarTwo.show();
                    });
                }
                this.snackbar = snackbar;
                snackbar.show();
            }
        });

        chart.addPlugin(drill);
        chart.addPlugin(new PieChartZoomer());

        LabeledChart labeledChart = new LabeledChart(chart);

        //Legend
        if (viewletData.getChartSettings().getLegend() != null &&
                        viewletData.getChartSettings().getLegend().getIsVisible()) {
            // The legend is built only when the settings contain a legend marked visible; its text
            // is white and wraps.
            Legend legend = new Legend(chart);
            legend.getTextStyle().setColor(Color.WHITE);
            legend.setWordWrappingEnabled(true);

            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/50));

                //note: we can't get the number of legend entries without iterating over them
                int count = 0;
                Enumeration<LegendEntry> it = legend.getEntries();
                while (it.hasMoreElements()) {
                    it.nextElement();
                    count++;
                }

                // In portrait, more than 3 entries go to the right, while up to 3 entries sit
                // under the chart in at most 3 columns. For example, 5 slices go right and 2
                // slices go below.
                if (count > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                // Landscape always places the legend on the right, with the smaller 1/60 font.
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/60));
                labeledChart.setRightView(legend);
            }
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());
        return androidChart;
    }

    /**
     * Builds from flat settings keys. A comma-separated title header list names the slices and one
     * value header gives the values. The extra text slot carries a multi-line listing of all the
     * row's columns for the snackbar.
     */
    @SuppressWarnings("unchecked")
    private AndroidChart createChartV2() {
        String title = "\n" + context.getResources().getString(R.string.error_piechart_cannot_render);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;

        ChartDataModel model = new ChartDataModel();
        List<List<Object>> listData = new ArrayList<>();
        long nOtherKeyTotal = 0;

        final String PIE_CHART_INDEX = "settings.chart.axes.title.0.header"; // comma separated headers naming the slices
        final String PIE_VALUE_INDEX = "settings.chart.axes.value.0.header"; // header of the slice values
        // getHeaderFieldIndex gives a negative index for an unknown header, which ends the build
        // before any row is read.
        int valueHeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(
                (String) viewletData.getSettings().get(PIE_VALUE_INDEX)));
        //if there is no data for pie chart, create an empty chart
        if (valueHeaderIndex < 0) {
            return createEmptyChart();
        }

        for (int i = 0; i < viewletData.getRows().size(); i++) {
            listData.add(new ArrayList<>(5));
            List list = listData.get(i);
            for (int j = 0; j < 5; j++) {
                list.add(new Object());
            }

            // The title headers are split on commas without trimming, so spaces around a comma
            // stay part of the header name.
            String titleHeaders = (String) viewletData.getSettings().get(PIE_CHART_INDEX);
            String[] headers = new String[]{};
            if (titleHeaders != null) {
                headers = titleHeaders.split(",");
            }
            //slice name built from the title headers
            if (headers.length > 0) {
                for (String header : headers) {
                    // Unwraps a Properties reference. For a header such as x:Properties('Name'),
                    // removing the Properties(' text leaves x:Name'), and cutting two characters
                    // from each end leaves Name.
                    if (header.contains(":Properties('")) {
                        String tag = header.replace("Properties('", "");
                        tag = tag.substring(2, tag.length() - 2);
                        header = tag;
                    }
                    int headerIndex1 = getHeaderFieldIndex(header);
                    // Unlike V1, a single unknown title header abandons the whole chart for the
                    // placeholder, even after earlier rows were processed.
                    if (headerIndex1 < 0) {
                        return createEmptyChart();
                    }
                    String type = viewletData.getTypes().get(headerIndex1);
                    if (list.get(KEY_INDEX) instanceof String) {
                        list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex1),
                                type, (String) list.get(KEY_INDEX))));
                    } else {
                        list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex1),
                                type, "")));
                    }
                    list.set(EXTRA_INDEX, i);
                }
            }

            //value
            //the value may also be a map, then the value of its first entry is used
            if (viewletData.getRows().get(i).get(valueHeaderIndex) instanceof Number) {
                list.set(VALUE_INDEX, viewletData.getRows().get(i).get(valueHeaderIndex));
            } else if (viewletData.getRows().get(i).get(valueHeaderIndex) instanceof HashMap) {
                // Only the first entry from the map's iterator counts, and HashMap iteration order
                // is unspecified, so with several entries the chosen one depends on the map's
                // internals. A non-number first value leaves the placeholder in place.
                Map.Entry<String, Object> first = ((HashMap<String, Object>) viewletData.getRows().get(i).get(valueHeaderIndex)).entrySet().iterator().next();
                if (first.getValue() instanceof Number) {
                    list.set(VALUE_INDEX, first.getValue());
                }
            } else {
                // Any other cell value, including null or a string, is stored as is.
                list.set(VALUE_INDEX, viewletData.getRows().get(i).get(valueHeaderIndex));
            }

            //collect all data columns into a text shown in the snackbar on pie chart
            StringBuilder dataStringBuilder = new StringBuilder();
            // Builds one line per column as label, colon, formatted value, joined by newlines. A
            // column labelled with the NUMBER_OF label is relabelled with the item type's count
            // text.
            for (int j = 0; j < viewletData.getRows().get(i).size(); j++) {
                String strValue = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(j), viewletData.getTypes().get(j));
                String columnLabel = viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(j);
                if (dataStringBuilder.toString().length() > 0) {
                    dataStringBuilder.append("\n");
                }
                dataStringBuilder.append(columnLabel);
                dataStringBuilder.append(": ");
                dataStringBuilder.append(strValue);
            }
            String dataString = dataStringBuilder.toString();

            // In V2 and V3 the extra text slot holds this listing rather than a type.
            list.set(EXTRA2_INDEX, dataString);
            // Only numeric values count toward the total, so a non-number value adds zero.
            nOtherKeyTotal += list.size() > 1 && list.get(VALUE_INDEX) instanceof Number ? ((Number) list.get(VALUE_INDEX)).longValue() : 0;
        }

        List listOtherKey = new ArrayList();
        for (int i = 0; i < 5; i++) {
            listOtherKey.add(new Object());
        }
        listOtherKey.set(KEY_INDEX, context.getResources().getString(R.string.pie_group_other));
        listOtherKey.set(VALUE_INDEX, 0);
        for (List list : new ArrayList<>(listData)) {
            if (list.size() > 1) {
                // Same folding as V1: a row below the threshold percentage is removed, and its
                // value, cast to long, is added to the group slice.
                Double percentOfTotal = ((Number) list.get(VALUE_INDEX)).doubleValue() / (double) nOtherKeyTotal * 100.0;
                // The settings value is cast to Number when present, and the default threshold
                // applies only when the key is absent or maps to null.
                if (percentOfTotal < (viewletData.getSettings().get("settings.chart.groupPercent") != null ? ((Number) viewletData.getSettings().get("settings.chart.groupPercent")).doubleValue() : DEFAULT_GROUPING_THRESHOLD.doubleValue())) {
                    long otherValue = ((Number) listOtherKey.get(VALUE_INDEX)).longValue();
                    otherValue += ((Number) list.get(VALUE_INDEX)).longValue();
                    listOtherKey.set(VALUE_INDEX, otherValue);
                    listData.remove(list);
                }
            }
        }
        listOtherKey.set(EXTRA_INDEX, listData.size());
        // The group slice gets the value column's type so that its tapped value is formatted like
        // the values of other slices.
        listOtherKey.set(EXTRA2_INDEX, viewletData.getTypes().get(valueHeaderIndex));

        for (List list : listData) {
            model.add(list.toArray());
        }
        if ((listOtherKey.size() > 1) && (((Number) listOtherKey.get(VALUE_INDEX)).doubleValue() > 0)) {
            model.add(listOtherKey.toArray());
        }
        //Create empty MetaDataModel
        MetaDataModel mdModel = new MetaDataModel();
        boolean zeroValuesOnly = true;
        for (int i = 0; i < model.getPointCount(); i++) {
            Styles dataStyles = new Styles();
            Color newColor = ColorUtils.pickChartColor(i, (String) model.getValueAt(
                    DataColumnType.KEY, i), true);
            if (((Number)model.getValueAt(DataColumnType.VALUE, i)).doubleValue() > 0) {
                zeroValuesOnly = false;
            }
            dataStyles.getPaintStyle().setBackground(newColor);
            dataStyles.getPaintStyle().setForeground(newColor);
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                dataStyles.getTextStyle().setFont(new Font("Verdana", Font.BOLD, screenWidth/50));
            } else {
                dataStyles.getTextStyle().setFont(new Font("Verdana", Font.BOLD, screenWidth/60));
            }
            dataStyles.getTextStyle().setColor(Color.WHITE);
            mdModel.setData(MetaDataType.STYLE, i, dataStyles);
        }

        if (zeroValuesOnly) {
            // if the data has only zero values, a chart wouldn't make any sense anyway
            if (viewletData.getRows() != null) {
                if (viewletData.getRows().size() > 0) {
                    title = "\n" + context.getResources().getString(R.string.pie_zero_values_only);
                }
            }
            Chart2D chart = new Chart2D();
            LabeledChart labeledChart = new LabeledChart(chart);
            labeledChart.setTitle(title);
            labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
            labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/39));

            AndroidChart androidChart = new AndroidChart(labeledChart, context);
            androidChart.getPaintStyle().setBackground(null);
            androidChart.getPaintStyle().setForeground(null);
            androidChart.setBackgroundColor(null);

            return androidChart;
        }

        PieSeries pSeries = new PieSeries(model, mdModel);
        pSeries.setLabelLayouter(PieLabelsLayouters.LABELS_INSIDE);
        pSeries.setLabelAlignment(PieLabelAlignment.HORIZONTAL);
        pSeries.setLabelFormatPattern("%3$s: %2$.2f%%");
        pSeries.setLegendFormat(PieLegendFormat.CUSTOM_LABELS);
        pSeries.setLegendFormatPattern("%3$s");

        Chart2D chart = new Chart2D();
        chart.setObjects(new ChartObject[]{pSeries});

        //handling click to show selected data label on snackbar
        DrillDown drill = new DrillDown();
        // Same handler shape as in V1, except that the text for a normal slice is the full column
        // listing from the extra text slot.
        drill.addActionListener(ev -> {
            if (drill.getLastSelectedEntity() == null) {
                return;
            }
            ChartEntity chartEntity = drill.getLastSelectedEntity();
            if (chartEntity instanceof IndexedChartElementEntity) {
                ViewGroup layout = (ViewGroup) ((Activity)context).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(layout, Snackbar.LENGTH_INDEFINITE);
                String otherKey = separateLabel(model.getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity)chartEntity).getIndex()).toString());
                // The group slice is recognized by its label and shows the summed value formatted
                // with the stored type, without a details action.
                if (otherKey.equals(context.getResources().getString(R.string.pie_group_other))) { // if other key, skip button and set snackbar
                    String value = ViewletData.getFormattedValueString(model.getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity)chartEntity).getIndex()), (String) model.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity)chartEntity).getIndex()));
                    snackbar.setText(otherKey + "\n" +
                            context.getResources().getString(R.string.value) + ": " + value);
                } else {
                    snackbar.setText((String) model.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity)chartEntity).getIndex()));
                    Object rowIndex = model.getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity)chartEntity).getIndex());
                    snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                        String query = viewletData.buildDrilldownQuery(((Number) rowIndex).intValue());
                        CustomSnackbar snackbarTwo = CustomSnackbar.makeSmall(layout, Snackbar.LENGTH_INDEFINITE);
                        snackbarTwo.setText(query);
                        this.snackbar = snackbarTwo;
                        snackbarTwo.show();
                    });
                }
                this.snackbar = snackbar;
                snackbar.show();
            }
        });

        chart.addPlugin(drill);
        chart.addPlugin(new PieChartZoomer());

        LabeledChart labeledChart = new LabeledChart(chart);

        //Legend
        Boolean settingsLegendOn = (Boolean)viewletData.getSettings().get("settings.legend.on");
        // The legend setting must be a Boolean, and only an explicit true shows the legend; a
        // missing key hides it.
        if (settingsLegendOn != null && settingsLegendOn.equals(true)) {
            Legend legend = new Legend(chart);
            legend.getTextStyle().setColor(Color.WHITE);
            legend.setWordWrappingEnabled(true);

            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/50));

                //note: we can't get the number of legend entries without iterating over them
                int count = 0;
                Enumeration<LegendEntry> it = legend.getEntries();
                while (it.hasMoreElements()) {
                    it.nextElement();
                    count++;
                }

                if (count > 3) {
                    labeledChart.setRightView(legend);
                } else {
                    legend.setMaxColumns(3);
                    labeledChart.setBottomView(legend);
                }
            } else {
                legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/60));
                labeledChart.setRightView(legend);
            }
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());
        return androidChart;
    }

    /**
     * Same as V2, except that title headers come from numbered settings keys, text uses a fixed 12
     * sp size, the model is kept in dataModel for createDrillDown, and a lone small slice is not
     * folded into a group.
     */
    @SuppressWarnings("unchecked")
    private AndroidChart createChartV3() {
        String title = "\n" + context.getResources().getString(R.string.error_piechart_cannot_render);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;

        // Converts 12 sp to pixels using the display's scaled density and truncates the result; at
        // a scaled density of 2.75 this gives 33 px.
        int fontSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());

        // Assigned before any early return, so even a placeholder outcome replaces the model
        // previously held for the click handler.
        dataModel = new ChartDataModel();
        List<List<Object>> listData = new ArrayList<>();
        long nOtherKeyTotal = 0;

        final String PIE_CHART_INDEX_V3 = "settings.chart.axes.title.0.headers."; // prefix of the indexed headers naming the slices
        final String PIE_VALUE_INDEX_V3 = "settings.chart.axes.value.0.headers.0"; // header of the slice values
        int valueHeaderIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(
                (String) viewletData.getSettings().get(PIE_VALUE_INDEX_V3)));
        //if there is no data for pie chart, create an empty chart
        if (valueHeaderIndex < 0) {
            return createEmptyChart();
        }

        for (int i = 0; i < viewletData.getRows().size(); i++) {
            listData.add(new ArrayList<>(5));
            List list = listData.get(i);
            for (int j = 0; j < 5; j++) {
                list.add(new Object());
            }

            List<String> headers = new ArrayList<>();
            int headerIdx = 0;
            boolean hasNext = true;
            // Collects headers from consecutive numbered keys starting at 0 and stops at the first
            // missing index, so with keys 0, 1 and 3 only headers 0 and 1 are used.
            while (hasNext) {
                if (viewletData.getSettings().containsKey(PIE_CHART_INDEX_V3 + headerIdx)) {
                    headers.add((String)viewletData.getSettings().get(PIE_CHART_INDEX_V3 + headerIdx));
                    headerIdx++;
                } else {
                    hasNext = false;
                }
            }

            //slice name built from the title headers
            if (headers.size() > 0) {
                for (String header : headers) {
                    // Same Properties unwrapping as in V2: two characters are cut from each end
                    // after the Properties(' text is removed.
                    if (header.contains(":Properties('")) {
                        String tag = header.replace("Properties('", "");
                        tag = tag.substring(2, tag.length() - 2);
                        header = tag;
                    }
                    int headerIndex1 = getHeaderFieldIndex(header);
                    if (headerIndex1 < 0) {
                        return createEmptyChart();
                    }
                    String type = viewletData.getTypes().get(headerIndex1);
                    if (list.get(KEY_INDEX) instanceof String) {
                        list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex1),
                                type, (String) list.get(KEY_INDEX))));
                    } else {
                        list.set(KEY_INDEX, separateLabel(parseLabel(viewletData.getRows().get(i).get(headerIndex1),
                                type, "")));
                    }
                    list.set(EXTRA_INDEX, i);
                }
            }

            //value
            //the value may also be a map, then the value of its first entry is used
            if (viewletData.getRows().get(i).get(valueHeaderIndex) instanceof Number) {
                list.set(VALUE_INDEX, viewletData.getRows().get(i).get(valueHeaderIndex));
            } else if (viewletData.getRows().get(i).get(valueHeaderIndex) instanceof HashMap) {
                Map.Entry<String, Object> first = ((HashMap<String, Object>) viewletData.getRows().get(i).get(valueHeaderIndex)).entrySet().iterator().next();
                if (first.getValue() instanceof Number) {
                    list.set(VALUE_INDEX, first.getValue());
                }
            } else {
                list.set(VALUE_INDEX, viewletData.getRows().get(i).get(valueHeaderIndex));
            }

            //collect all data columns into a text shown in the snackbar on pie chart
            StringBuilder dataStringBuilder = new StringBuilder();
            for (int j = 0; j < viewletData.getRows().get(i).size(); j++) {
                String strValue = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(j), viewletData.getTypes().get(j));
                String columnLabel = viewletData.getLabels().get(j).equals(FieldType.NUMBER_OF.getLabel()) ? FieldType.formatNumberOfStr(viewletData.getItemType()) : viewletData.getLabels().get(j);
                if (dataStringBuilder.toString().length() > 0) {
                    dataStringBuilder.append("\n");
                }
                dataStringBuilder.append(columnLabel);
                dataStringBuilder.append(": ");
                dataStringBuilder.append(strValue);
            }
            list.set(EXTRA2_INDEX, dataStringBuilder.toString());
            nOtherKeyTotal += list.size() > 1 && list.get(VALUE_INDEX) instanceof Number ? ((Number) list.get(VALUE_INDEX)).longValue() : 0;
        }

        List listOtherKey = new ArrayList();
        for (int i = 0; i < 5; i++) {
            listOtherKey.add(new Object());
        }
        listOtherKey.set(KEY_INDEX, context.getResources().getString(R.string.pie_group_other));
        listOtherKey.set(VALUE_INDEX, 0);
        // The group percent must be a Number in the settings; any other value, like a missing key,
        // falls back to the default.
        double groupPercent;
        Object groupPercentValue = viewletData.getSettings().get("settings.chart.groupPercent");
        if (groupPercentValue instanceof Number) {
            groupPercent = ((Number) groupPercentValue).doubleValue();
        } else {
            groupPercent = DEFAULT_GROUPING_THRESHOLD;
        }
        // Rows below the threshold are only collected here and removed later, so listData can be
        // iterated directly without a copy.
        List<List<Object>> listGroup = new ArrayList<>();
        for (List list : listData) {
            if (list.size() > 1) {
                Double percentOfTotal = ((Number) list.get(VALUE_INDEX)).doubleValue() / (double) nOtherKeyTotal * 100.0;
                if (percentOfTotal < groupPercent) {
                    // if nothing is grouped so far, take the name of this entry
                    if (listGroup.isEmpty()) {
                        listOtherKey.set(KEY_INDEX, list.get(KEY_INDEX));
                    } else {
                        // Any further grouped entry switches the name to the 'other' label, so a
                        // slice combining several rows is always named with it.
                        listOtherKey.set(KEY_INDEX, context.getResources().getString(R.string.pie_group_other));
                    }
                    // Worked example with the default 7: values 50, 45, 3 and 2 (total 100) group
                    // the 3% and 2% rows into one slice with a value of 5.
                    long otherValue = ((Number) listOtherKey.get(VALUE_INDEX)).longValue();
                    otherValue += ((Number) list.get(VALUE_INDEX)).longValue();
                    listOtherKey.set(VALUE_INDEX, otherValue);
                    listGroup.add(list);
                }
            }
        }
        // Set before any removal, so it holds the total number of row entries rather than the
        // count left after grouping.
        listOtherKey.set(EXTRA_INDEX, listData.size());
        String type = viewletData.getTypes().get(valueHeaderIndex);
        listOtherKey.set(EXTRA2_INDEX, type);

        // remove the grouped-out entries, only when more than one is grouped
        if (listGroup.size() > 1) {
            // With exactly one small row, as with values 50, 47 and 3, nothing is removed and the
            // 3% row stays its own slice. Two or more small rows are replaced by the group slice.
            for (List list : listGroup) {
                listData.remove(list);
            }
        }

        for (List list : listData) {
            dataModel.add(list.toArray());
        }
        // Appended only when the removal above happened and the summed value is positive, so a
        // group made only of zero-valued rows is dropped entirely.
        if ((listGroup.size() > 1) && (((Number) listOtherKey.get(VALUE_INDEX)).doubleValue() > 0)) {
            dataModel.add(listOtherKey.toArray());
        }

        //Create empty MetaDataModel
        MetaDataModel mdModel = new MetaDataModel();
        boolean zeroValuesOnly = true;
        for (int i = 0; i < dataModel.getPointCount(); i++) {
            Styles dataStyles = new Styles();
            Color newColor = ColorUtils.pickChartColor(i, (String) dataModel.getValueAt(
                    DataColumnType.KEY, i), true);
            if (((Number)dataModel.getValueAt(DataColumnType.VALUE, i)).doubleValue() > 0) {
                zeroValuesOnly = false;
            }
            dataStyles.getPaintStyle().setBackground(newColor);
            dataStyles.getPaintStyle().setForeground(newColor);
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                dataStyles.getTextStyle().setFont(new Font("Verdana", Font.BOLD, fontSize));
            } else {
                dataStyles.getTextStyle().setFont(new Font("Verdana", Font.BOLD, fontSize));
            }
            dataStyles.getTextStyle().setColor(Color.WHITE);
            mdModel.setData(MetaDataType.STYLE, i, dataStyles);
        }

        if (zeroValuesOnly) {
            // if the data has only zero values, a chart wouldn't make any sense anyway
            if (viewletData.getRows() != null) {
                if (viewletData.getRows().size() > 0) {
                    title = "\n" + context.getResources().getString(R.string.pie_zero_values_only);
                }
            }
            Chart2D chart = new Chart2D();
            LabeledChart labeledChart = new LabeledChart(chart);
            labeledChart.setTitle(title);
            labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
            labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, screenWidth/39));

            AndroidChart androidChart = new AndroidChart(labeledChart, context);
            androidChart.getPaintStyle().setBackground(null);
            androidChart.getPaintStyle().setForeground(null);
            androidChart.setBackgroundColor(null);

            return androidChart;
        }

        PieSeries pSeries = new PieSeries(dataModel, mdModel);
        pSeries.setLabelLayouter(PieLabelsLayouters.LABELS_INSIDE);
        pSeries.setLabelAlignment(PieLabelAlignment.HORIZONTAL);
        pSeries.setLabelFormatPattern("%3$s: %2$.2f%%");
        pSeries.setLegendFormat(PieLegendFormat.CUSTOM_LABELS);
        pSeries.setLegendFormatPattern("%3$s");

        Chart2D chart = new Chart2D();
        // The click plugin comes from createDrillDown, which reads dataModel instead of a captured
        // local, so dataModel must already hold this build's model, as assigned above.
        chart.setObjects(new ChartObject[]{pSeries});

        //handling click to show selected data label on snackbar
        chart.addPlugin(createDrillDown());
        chart.addPlugin(new PieChartZoomer());

        LabeledChart labeledChart = new LabeledChart(chart);

        //Legend
        Boolean settingsLegendOn = (Boolean)viewletData.getSettings().get("settings.legend.on");
        if (settingsLegendOn != null && settingsLegendOn.equals(true)) {
            Legend legend = new Legend(chart);
            legend.getTextStyle().setColor(Color.WHITE);
            legend.setWordWrappingEnabled(true);
            legend.getTextStyle().setFont(new Font("Verdana", Font.PLAIN, fontSize));
            // The legend always sits on the right, capped at a quarter of the screen width and at
            // the full screen height; on a 1080 px wide screen the cap is 270 px.
            legend.setMaximumSize(screenWidth / 4, screenHeight);
            labeledChart.setRightView(legend);
        }

        AndroidChart androidChart = new AndroidChart(labeledChart, context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT, ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        androidChart.setHotSpotMap(new SimpleHotSpotMap());
        return androidChart;
    }

    /**
     * Pie Chart's drill down which shows snack bar for a specific selected element
     */
    @Override
    protected DrillDown createDrillDown() {
        // Reads the dataModel field at tap time, so the slice index refers to the model of the
        // latest createChartV3 run.
        DrillDown drill = new DrillDown();
        drill.addActionListener(ev -> {
            if (drill.getLastSelectedEntity() == null) {
                return;
            }
            ChartEntity chartEntity = drill.getLastSelectedEntity();
            if (chartEntity instanceof IndexedChartElementEntity) {
                ViewGroup layout = (ViewGroup) ((Activity)context).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(layout, Snackbar.LENGTH_INDEFINITE);
                // A slice whose label equals the localized other-text is treated as the group
                // slice.
                String otherKey = separateLabel(dataModel.getValueAt(DataColumnType.KEY, ((IndexedChartElementEntity)chartEntity).getIndex()).toString());
                if (otherKey.equals(context.getResources().getString(R.string.pie_group_other))) { // if other key, skip button and set snackbar
                    String value = ViewletData.getFormattedValueString(dataModel.getValueAt(DataColumnType.VALUE, ((IndexedChartElementEntity)chartEntity).getIndex()), (String) dataModel.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity)chartEntity).getIndex()));
                    snackbar.setText(otherKey + "\n" +
                            context.getResources().getString(R.string.value) + ": " + value);
                } else {
                    // A normal slice shows the column listing built in createChartV3's row loop.
                    snackbar.setText((String) dataModel.getValueAt(DataColumnType.EXTRA2, ((IndexedChartElementEntity)chartEntity).getIndex()));
                    Object rowIndex = dataModel.getValueAt(DataColumnType.EXTRA, ((IndexedChartElementEntity)chartEntity).getIndex());
                    // The details action is offered only when the inherited canBuildDrilldownQuery
                    // check passes; otherwise the snackbar has no action.
                    if (canBuildDrilldownQuery()) {
                        snackbar.setAction(context.getResources().getString(R.string.details), v -> {
                            String query = viewletData.buildDrilldownQuery(((Number) rowIndex).intValue());
                            CustomSnackbar snackbarTwo = CustomSnackbar.makeSmall(layout, Snackbar.LENGTH_INDEFINITE);
                            snackbarTwo.setText(query);
                            this.snackbar = snackbarTwo;
                            snackbarTwo.show();
                        });
                    }
                }
                // The field refers to this snackbar until a details tap swaps in the query
                // snackbar.
                this.snackbar = snackbar;
                snackbar.show();
            }
        });
        return drill;
    }

    /**
     * Uses the same version tests, in the same order, as createChart, so the check always matches
     * the builder that will run.
     */
    @Override
    public boolean isSufficientData(String dataVersion) {
        if (!VersionUtils.isNewerVersion("1.3", dataVersion)) {
            return isSufficientDataV3();
        }
        if (!VersionUtils.isNewerVersion("1.2", dataVersion)) {
            return isSufficientDataV2();
        }
        return isSufficientDataV1();
    }

    /**
     * V1 needs typed axes, at least one row, headers, an id, a name and a viewlet type. Any null
     * along the chain makes the result false instead of being dereferenced.
     */
    private boolean isSufficientDataV1() {
        return viewletData != null &&
                viewletData.getChartSettings() != null &&
                viewletData.getChartSettings().getAxes() != null &&
                viewletData.getRows() != null &&
                viewletData.getRows().size() > 0 &&
                viewletData.getHeaders() != null &&
                viewletData.getId() != null &&
                viewletData.getName() != null &&
                viewletData.getViewletType() != null;
    }

    /**
     * V2 requires both flat keys by presence only, so a key mapped to null still passes. The
     * viewlet type must be PIECHART, whereas V1 accepts any non-null type.
     */
    private boolean isSufficientDataV2() {
        return ((viewletData != null &&
                viewletData.getSettings() != null &&
                viewletData.getSettings().containsKey("settings.chart.axes.title.0.header") &&
                viewletData.getSettings().containsKey("settings.chart.axes.value.0.header"))) &&
                viewletData.getRows() != null &&
                viewletData.getRows().size() > 0 &&
                viewletData.getHeaders() != null &&
                viewletData.getId() != null &&
                viewletData.getName() != null &&
                viewletData.getViewletType().equals(ViewletType.PIECHART);
    }

    /**
     * V3 checks only the first numbered title key and the value key. Further title keys are
     * optional and are read by createChartV3 up to the first gap.
     */
    private boolean isSufficientDataV3() {
        return ((viewletData != null &&
                viewletData.getSettings() != null &&
                viewletData.getSettings().containsKey("settings.chart.axes.title.0.headers.0") &&
                viewletData.getSettings().containsKey("settings.chart.axes.value.0.headers.0"))) &&
                viewletData.getRows() != null &&
                viewletData.getRows().size() > 0 &&
                viewletData.getHeaders() != null &&
                viewletData.getId() != null &&
                viewletData.getName() != null &&
                viewletData.getViewletType().equals(ViewletType.PIECHART);
    }
}
