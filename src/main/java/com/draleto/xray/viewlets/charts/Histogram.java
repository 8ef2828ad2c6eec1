/*
 * Builds the histogram viewlet as a bar chart, or a placeholder chart carrying a message when the
 * data cannot be drawn. createChart and isSufficientData both pick one of three builders by
 * comparing the viewlet's minimum version with "1.3" and "1.2". Each builder finds the X and Y
 * columns in its own way, fills a ChartDataModel row by row and sizes the Y axis from the largest
 * value. It then adds styled axes, bars, a DrillDown tap plugin, range adjusters and touch zoom.
 * Tapping a bar shows a snackbar with its label and formatted value, and its Details action shows
 * the drill-down query for the source row. Only createChartV3 keeps its model in the dataModel
 * field, which the listener from createDrillDown reads at tap time.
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
import com.draleto.xray.data.enums.ColorPallete;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.CustomSnackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import lt.selmera.chart.engine.SimpleHotSpotMap;
import lt.selmera.chart.mapper.AbstractAxisMapper;
import lt.selmera.chart.mapper.LabelAxisMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.plugins.DrillDown;
import lt.selmera.chart.style.enums.PaintMode;
import lt.selmera.chart.style.tags.AxisPaintTags;
import lt.selmera.chart.style.tags.ChartPaintTags;
import lt.selmera.chart.view.LabeledChart;

/**
 * Builds on inherited members: the context, viewletData and snackbar fields, the
 * KEY/VALUE/EXTRA/EXTRA2 slot indexes, the default no-data font size and helpers such as
 * parseLabel, wrapLabel, unwrapLabel, addRangeAdjusters and addTouchZoomer.
 */
public class Histogram extends BaseChart{

    /**
     * Filled only by createChartV3 and read by the listener that createDrillDown builds. It stays
     * null until V3 runs, and each V3 call replaces it, so a tap always reads the most recently
     * built model. V1 and V2 keep their models in locals instead.
     */
    private ChartDataModel dataModel;

    public Histogram(Context context, ViewletData viewletData,
                     UserSettings userSettings, ImageView changeOption) {
        super(context, viewletData, userSettings, changeOption);
    }

    /**
     * Builds the placeholder chart returned whenever a histogram cannot be drawn: a message title
     * over an empty plot. Every builder below falls back to it.
     */
    @Override
    public AndroidChart createEmptyChart() {
        // Without a context no resources or view can be built, so callers receive null rather than
        // a chart; createChart returns early the same way.
        if(this.context == null){
            return null;
        }

        // The cannot-render text is the default. Only a row list that exists but is empty switches
        // to the no-data text, so a null row list still reads as cannot-render. The leading
        // newline puts a blank line above the message in the title.
        String message = "\n" +
                this.context.getResources().getString(R.string.error_histogram_cannot_render);

        if(this.viewletData.getRows() != null && this.viewletData.getRows().isEmpty()){
            message = "\n" +
                    this.context.getResources().getString(R.string.error_histogram_no_data);
        }

        // The placeholder is an empty Chart2D whose only visible content is the white title, on
        // the same background color the real charts use.
        Chart2D chart = new Chart2D();
        LabeledChart labeledChart = new LabeledChart( chart);
        labeledChart.setTitle(message);
        labeledChart.getTitleView().getTextStyle().setColor(Color.WHITE);
        labeledChart.getTitleView().getTextStyle().setFont(new Font("Verdana", Font.PLAIN, DEFAULT_NO_DATA_FONT_SIZE));

        AndroidChart androidChart = new AndroidChart(labeledChart, this.context);
        androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT,
                ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
        androidChart.getPaintStyle().setForeground(null);
        androidChart.setBackgroundColor(null);
        return androidChart;
    }

    /**
     * Entry point for building the chart; returns null without a context and the placeholder when
     * isSufficientData fails for this version.
     */
    @Override
    public AndroidChart createChart(String minVersion) {
        if(this.context == null){
            return null;
        }

        // The sufficiency check runs before any builder, so each builder can read the rows,
        // headers and settings entries that its matching check has verified.
        if(!isSufficientData(minVersion)){
            return createEmptyChart();
        }

        // Same version split as isSufficientData, so the data checked there is the data read here.
        // V3 is chosen when isNewerVersion("1.3", minVersion) is false, else V2 when
        // isNewerVersion("1.2", minVersion) is false, else V1.
        if(!VersionUtils.isNewerVersion("1.3", minVersion)){
            return createChartV3();
        }else if(!VersionUtils.isNewerVersion("1.2", minVersion)){
            return createChartV2();
        }else{
            return createChartV1();
        }
    }

    /**
     * Reads the axis headers from the typed chart settings object and looks each one up by exact
     * match in the header list. One data point is built for each row whose Y cell is a Number, and
     * other rows are dropped. A null or empty label among the kept rows, or no kept rows at all,
     * gives the placeholder chart.
     */
    private AndroidChart createChartV1(){
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        ChartDataModel chartDataModel = new ChartDataModel();
        List<String> temporaryLabels = new ArrayList<String>();

        // get(0) takes the first X axis entry. indexOf returns -1 when the header is not in the
        // list, which leads to the placeholder.
        int xAxisIndex = this.viewletData.getHeaders().indexOf(
                this.viewletData.getChartSettings().getAxes().getX().get(0).getHeader()
        );
        if(xAxisIndex<0){
            return createEmptyChart();
        }
        // Column type of the X field, handed to parseLabel so each cell is turned into label text
        // according to its type.
        String type = this.viewletData.getTypes().get(xAxisIndex);

        int yAxisIndex = this.viewletData.getHeaders().indexOf(
                this.viewletData.getChartSettings().getAxes().getY().get(0).getHeader());
        if(yAxisIndex<0){
            return createEmptyChart();
        }
        String yType;

        Object[] tempKey;
        // Each row gets a fresh 5-slot array. Slot KEY holds the bar label, VALUE the number,
        // EXTRA the source row index and EXTRA2 the Y column's type.
        for(int i=0;i<this.viewletData.getRows().size();i++){
            tempKey = new Object[5];
            // A null X cell leaves KEY null. If that row still has a numeric Y it is added with a
            // null label, and the null check further down then turns the whole chart into the
            // placeholder.
            if(((List) this.viewletData.getRows().get(i)).get(xAxisIndex)!= null){
                // tempKey[KEY_INDEX] is still null here because the array was just created, so
                // parseLabel always receives null as its third argument.
                tempKey[KEY_INDEX] = parseLabel(((List) this.viewletData.getRows().get(i)).get(xAxisIndex)
                        ,type,(String)tempKey[KEY_INDEX]);
                // Labels are wrapped at width 10 for the axis. The drill-down listener passes the
                // stored label through unwrapLabel before showing it.
                tempKey[KEY_INDEX] = wrapLabel((String)tempKey[KEY_INDEX],10);
            }
            // Only Number cells count in this builder. A null, string or map Y cell drops the row,
            // so model indexes and row indexes can diverge.
            if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) instanceof Number){
                tempKey[VALUE_INDEX] = ((List) this.viewletData.getRows().get(i)).get(yAxisIndex);
                // Keeps the source row index because model indexes skip dropped rows. With rows 0,
                // 1 and 2, where row 1 has a non-numeric Y, model point 1 is row 2, and EXTRA
                // holds 2 for the Details query.
                tempKey[EXTRA_INDEX] = i;
                yType = this.viewletData.getTypes().get(yAxisIndex);
                tempKey[EXTRA2_INDEX] = yType;
                chartDataModel.add(tempKey);
                temporaryLabels.add((String)tempKey[KEY_INDEX]);
            }
        }

        Chart2D chart = new Chart2D();
        // Every kept row must have a non-empty label. A single "" or null label discards the
        // chart, even when all the other rows are fine.
        if( !temporaryLabels.isEmpty() && !temporaryLabels.contains("") ) {
            if(!temporaryLabels.contains(null)){
                // axis x
                AbstractAxisMapper axisXMapper = new LabelAxisMapper(temporaryLabels.toArray());

                //axis Y
                MathAxisMapper amY = new MathAxisMapper(0,1);
                //  find maximum Y value
                double maxY = 0;
                // Scans every point for the largest value, starting from 0 so negative values
                // never raise it. With values 40, 200 and 75 the range becomes 0 to 210, 5% above
                // the tallest bar. If nothing exceeds 0, the mapper keeps the 0 to 1 range it was
                // built with.
                for(int i = chartDataModel.getPointCount()-1; i >= 0; i--) {
                    maxY = Math.max(maxY, ((Number)chartDataModel.getValueAt(DataColumnType.VALUE, i)).doubleValue());
                }
                if(maxY > 0) {
                    amY.setRange(0, maxY*1.05);
                }

                //Grid
                Grid grid = new Grid(new PlaneMapper2D(), null, amY);
                grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);
                chart.addObject(grid);

                // axis x
                Axis2DX x = new Axis2DX(axisXMapper);
                // Font size is a fraction of the current screen width in pixels, and that width
                // already reflects orientation. A 1080 px portrait width gives 1080/50 = 21, and a
                // 1920 px landscape width gives 1920/60 = 32.
                if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/50));
                } else {
                    x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/60));
                }
                // A missing X label gives an empty title. The Y title below has no such fallback
                // and is passed on even when null.
                String xTitle = this.viewletData.getChartSettings().getAxes().getX()
                        .get(0).getLabel()!=null ?
                        this.viewletData.getChartSettings().getAxes().getX().get(0).getLabel()
                        :"";
                x.setTitle(xTitle);
                x.setScrollable(true);
                x.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
                x.getTextStyle().setColor(Color.WHITE);

                // axis y
                Axis2DY y = new Axis2DY(amY);
                y.setScrollable(true);
                String yTitle = this.viewletData.getChartSettings().getAxes().getY().get(0).getLabel();
                y.setTitle(yTitle);
                if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/50));
                } else {
                    y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/60));
                }
                y.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
                y.getTextStyle().setColor(Color.WHITE);

                chart.setXAxis(x);
                chart.setYAxis(y);

                //Bar Series
                BarSeries bars = new BarSeries(chartDataModel, axisXMapper, amY);
                bars.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
                bars.getPaintStyle().getGradientStyle().setColors(
                        ColorPallete.ORANGE.getChartColor1(),
                        ColorPallete.ORANGE.getChartColor1());
                // Bar and series spacing are both set to zero on the mapper shared by the X axis
                // and the bars, after the series has been built on it.
                axisXMapper.setBarSpacing(0);
                axisXMapper.setSeriesSpacing(0);
                chart.addObject(bars);

                //DrillDown
                DrillDown drillDown = new DrillDown();
                // On a tap, only an IndexedChartElementEntity carries a model index, and a null or
                // other selection shows nothing. From that index the listener reads back the
                // label, the value, the type used to format it, and the source row.
                drillDown.addActionListener(event -> {
                    if(drillDown.getLastSelectedEntity() != null) {
                        ChartEntity lastSelectedEntity = drillDown.getLastSelectedEntity();
                        if(lastSelectedEntity instanceof IndexedChartElementEntity) {
                            String key = unwrapLabel(chartDataModel.getValueAt(DataColumnType.KEY,
                                    ((IndexedChartElementEntity) lastSelectedEntity).getIndex()).toString());
                            Object value = chartDataModel.getValueAt(DataColumnType.VALUE,
                                    ((IndexedChartElementEntity) lastSelectedEntity).getIndex());
                            String typeString = (String)chartDataModel.getValueAt(
                                    DataColumnType.EXTRA2,((IndexedChartElementEntity) lastSelectedEntity)
                                            .getIndex());

                            String formattedValue = ViewletData.getFormattedValueString(
                                    value,typeString);
                            Object indexValue = chartDataModel.getValueAt(DataColumnType.EXTRA,
                                            ((IndexedChartElementEntity) lastSelectedEntity)
                                            .getIndex());

                            // The context is cast to Activity to reach its content view, so this
                            // listener assumes the chart was created with an Activity context.
                            ViewGroup parent = (ViewGroup)((Activity) this.context).findViewById(
                                    android.R.id.content);
                            // The snackbar field is replaced on each tap. Tapping Details replaces
                            // it again, with a small snackbar holding the query built for that
                            // source row.
                            this.snackbar = CustomSnackbar.make(parent,Snackbar.LENGTH_INDEFINITE);
                            this.snackbar.setText(key+"\n"+ this.context.getResources().getString(
                                    R.string.value)+": "+formattedValue);
                            this.snackbar.setAction( this.context.getResources().getString(
                                    R.string.details),v -> {
                                        // EXTRA holds the Integer row index stored while filling
                                        // the model, so this check passes for every point built
                                        // here.
                                        if(indexValue instanceof Number){
                                            int rowIndex = ((Number)indexValue).intValue();
                                            String query = this.viewletData.buildDrilldownQuery(rowIndex);
                                            this.snackbar = CustomSnackbar.makeSmall(parent, Snackbar.LENGTH_INDEFINITE);
                                            this.snackbar.setText(query);
                                            this.snackbar.show();
                                        }

                            });
                            this.snackbar.show();
                        }

                    }
                });
                chart.addPlugin(drillDown);

                // Adjuster length also scales with width, using integer division: 1080/23 = 46
                // when not in landscape, and 1920/40 = 48 in landscape.
                int adjusterLength = screenWidth / 23;

                if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                    adjusterLength = screenWidth / 40;
                }

                addRangeAdjusters(chart,x,y, adjusterLength);

                addTouchZoomer(chart);

                // Adding to chart.
                LabeledChart labeledChart = new LabeledChart( chart);

                //Set display
                AndroidChart androidChart = new AndroidChart(labeledChart, this.context);

                androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT,
                        ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
                androidChart.getPaintStyle().setForeground(null);
                androidChart.setBackgroundColor(null);

                // The hot spot map is set on the view after its background and foreground styling.
                androidChart.setHotSpotMap(new SimpleHotSpotMap());

                return androidChart;
            }
        }

        // Reached when no row was kept or any kept label is empty or null.
        return createEmptyChart();
    }

    /**
     * Builds the same chart as V1, but the X and Y headers come from flattened settings keys
     * ending in "header". They are resolved through formatPropertiesHeaderToLabel and
     * getHeaderFieldIndex, and Y cells may also be maps. Axis titles come from the viewlet's label
     * list, not from the axis settings.
     */
    private AndroidChart createChartV2(){
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        ChartDataModel chartDataModel = new ChartDataModel();
        List<String> temporaryLabels = new ArrayList<String>();

        // The setting value is cast to String before lookup. isSufficientDataV2 requires both
        // header keys to be present in the settings map.
        int xAxisIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(
                (String)this.viewletData.getSettings().get("settings.chart.axes.x.0.header")));
        if(xAxisIndex<0){
            return createEmptyChart();
        }
        String type = this.viewletData.getTypes().get(xAxisIndex);

        int yAxisIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(
                (String)this.viewletData.getSettings().get("settings.chart.axes.y.0.header")));
        if(yAxisIndex<0){
            return createEmptyChart();
        }

        Object[] tempKey;
        Object tempValue;
        // Rows with a null Y cell are skipped before any slot is filled. Rows with a null X cell
        // are still read and can produce a null label.
        for(int i=0;i<this.viewletData.getRows().size();i++){
            tempKey = new Object[5];
            if(((List) this.viewletData.getRows().get(i)).get(xAxisIndex)!= null){
                tempKey[KEY_INDEX] = parseLabel(((List) this.viewletData.getRows().get(i)).get(xAxisIndex)
                        ,type,(String)tempKey[KEY_INDEX]);
                tempKey[KEY_INDEX] = wrapLabel((String)tempKey[KEY_INDEX],10);
            }
            // Unlike V1, a Y cell that is a map also adds a row when its first value is a number.
            if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) != null){
                if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) instanceof Number){
                    tempKey[VALUE_INDEX] = ((List) this.viewletData.getRows().get(i)).get(yAxisIndex);
                }else if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) instanceof HashMap){
                    // For a map cell only one entry is used: whichever entry the HashMap iterator
                    // yields first, which for a single-entry map is its only entry. An empty map
                    // makes next() throw NoSuchElementException. The entry's value counts only if
                    // it is a Number.
                    Map.Entry<String,Object> stringObjectEntry = ((HashMap<String,Object>)
                            ((List) this.viewletData.getRows().get(i)).get(yAxisIndex)).entrySet()
                            .iterator().next();
                    tempValue = stringObjectEntry.getValue();
                    if(tempValue instanceof Number){
                        tempKey[VALUE_INDEX] = tempValue;
                    }
                }
                // EXTRA and EXTRA2 are filled before the VALUE check, but the array is added only
                // when VALUE was set. A string Y cell, or a map whose value is not a number,
                // therefore still drops the row.
                tempKey[EXTRA_INDEX] = i;
                String yType = this.viewletData.getTypes().get(yAxisIndex);
                tempKey[EXTRA2_INDEX] = yType;
                if(tempKey[VALUE_INDEX] != null){
                    chartDataModel.add(tempKey);
                    temporaryLabels.add((String)tempKey[KEY_INDEX]);
                }
            }
        }

        Chart2D chart = new Chart2D();
        // Same label rule as V1, folded into one condition: no kept rows, or any empty or null
        // label, gives the placeholder.
        if( !temporaryLabels.isEmpty() && !temporaryLabels.contains("") && !temporaryLabels.contains(null) ) {
            // axis x
            AbstractAxisMapper axisXMapper = new LabelAxisMapper(temporaryLabels.toArray());

            //axis Y
            MathAxisMapper amY = new MathAxisMapper(0,1);
            //  find maximum Y value
            double maxY = 0;
            for(int i = chartDataModel.getPointCount()-1; i >= 0; i--) {
                maxY = Math.max(maxY, ((Number)chartDataModel.getValueAt(DataColumnType.VALUE, i)).doubleValue());
            }
            if(maxY > 0) {
                amY.setRange(0, maxY*1.05);
            }

            //Grid
            Grid grid = new Grid(new PlaneMapper2D(), null, amY);
            grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);
            chart.addObject(grid);

            // axis x
            Axis2DX x = new Axis2DX(axisXMapper);
            if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/50));
            } else {
                x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/60));
            }
            // If the column's label equals the NUMBER_OF field label, the title becomes
            // FieldType.formatNumberOfStr for the viewlet's item type; otherwise the label is used
            // as is. The Y title follows the same rule.
            String xTitle = this.viewletData.getLabels().get(xAxisIndex)
                    .equals(FieldType.NUMBER_OF.getLabel())?
                    FieldType.formatNumberOfStr(this.viewletData.getItemType()):
                    this.viewletData.getLabels().get(xAxisIndex);
            x.setTitle(xTitle);
            x.setScrollable(true);
            x.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            x.getTextStyle().setColor(Color.WHITE);

            // axis y
            Axis2DY y = new Axis2DY(amY);
            y.setScrollable(true);
            String yTitle = this.viewletData.getLabels().get(yAxisIndex)
                    .equals(FieldType.NUMBER_OF.getLabel())?
                    FieldType.formatNumberOfStr(this.viewletData.getItemType()):
                    this.viewletData.getLabels().get(yAxisIndex);
            y.setTitle(yTitle);
            if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/50));
            } else {
                y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/60));
            }
            y.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            y.getTextStyle().setColor(Color.WHITE);

            chart.setXAxis(x);
            chart.setYAxis(y);

            //Bar Series
            BarSeries bars = new BarSeries(chartDataModel, axisXMapper, amY);
            bars.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            bars.getPaintStyle().getGradientStyle().setColors(
                    ColorPallete.ORANGE.getChartColor1(),
                    ColorPallete.ORANGE.getChartColor1());
            axisXMapper.setBarSpacing(0);
            axisXMapper.setSeriesSpacing(0);
            chart.addObject(bars);

            //DrillDown
            DrillDown drillDown = new DrillDown();
            // Same handling as in createChartV1, reading the local chartDataModel captured by the
            // lambda. The Details action is always offered here, unlike createDrillDown, which
            // first checks canBuildDrilldownQuery.
            drillDown.addActionListener(event -> {
                if(drillDown.getLastSelectedEntity() != null) {
                    ChartEntity lastSelectedEntity = drillDown.getLastSelectedEntity();
                    if(lastSelectedEntity instanceof IndexedChartElementEntity) {
                        String key = unwrapLabel(chartDataModel.getValueAt(DataColumnType.KEY,
                                ((IndexedChartElementEntity) lastSelectedEntity).getIndex()).toString());
                        Object value = chartDataModel.getValueAt(DataColumnType.VALUE,
                                ((IndexedChartElementEntity) lastSelectedEntity).getIndex());
                        String typeString = (String)chartDataModel.getValueAt(
                                DataColumnType.EXTRA2,((IndexedChartElementEntity) lastSelectedEntity)
                                        .getIndex());

                        String formattedValue = ViewletData.getFormattedValueString(
                                value,typeString);
                        Object indexValue = chartDataModel.getValueAt(DataColumnType.EXTRA,
                                ((IndexedChartElementEntity) lastSelectedEntity)
                                .getIndex());

                        ViewGroup parent = (ViewGroup)((Activity) this.context).findViewById(
                                android.R.id.content);
                        this.snackbar = CustomSnackbar.make(parent,Snackbar.LENGTH_INDEFINITE);
                        this.snackbar.setText(key+"\n"+ this.context.getResources().getString(
                                R.string.value)+": "+formattedValue);
                        this.snackbar.setAction( this.context.getResources().getString(
                                R.string.details),v -> {
                                    if(indexValue instanceof Number){
                                        int rowIndex = ((Number)indexValue).intValue();
                                        String query = this.viewletData.buildDrilldownQuery(rowIndex);
                                        this.snackbar = CustomSnackbar.makeSmall(parent, Snackbar.LENGTH_INDEFINITE);
                                        this.snackbar.setText(query);
                                        this.snackbar.show();
                                    }

                        });
                        this.snackbar.show();
                    }

                }
            });
            chart.addPlugin(drillDown);

            int adjusterLength = screenWidth / 23;

            if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                adjusterLength = screenWidth / 40;
            }

            addRangeAdjusters(chart,x,y, adjusterLength);

            addTouchZoomer(chart);

            // Adding to chart.
            LabeledChart labeledChart = new LabeledChart( chart);

            //Set display
            AndroidChart androidChart = new AndroidChart(labeledChart, this.context);

            androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT,ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
            androidChart.getPaintStyle().setForeground(null);
            androidChart.setBackgroundColor(null);

            androidChart.setHotSpotMap(new SimpleHotSpotMap());

            return androidChart;
        }

        return createEmptyChart();
    }

    /**
     * Same row handling and chart as V2, but the headers come from keys ending in "headers.0". The
     * model is stored in dataModel because the shared createDrillDown listener reads it from the
     * field rather than from a local.
     */
    private AndroidChart createChartV3(){
        int screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        int screenOrientation = context.getResources().getConfiguration().orientation;
        // Assigned before any early return, so even a placeholder result leaves a fresh, empty
        // model in the field.
        this.dataModel = new ChartDataModel();
        List<String> temporaryLabels = new ArrayList<String>();

        int xAxisIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(
                (String)this.viewletData.getSettings().get("settings.chart.axes.x.0.headers.0")));
        if(xAxisIndex<0){
            return createEmptyChart();
        }
        String type = this.viewletData.getTypes().get(xAxisIndex);

        int yAxisIndex = getHeaderFieldIndex(formatPropertiesHeaderToLabel(
                (String)this.viewletData.getSettings().get("settings.chart.axes.y.0.headers.0")));
        if(yAxisIndex<0){
            return createEmptyChart();
        }

        Object[] tempKey;
        Object tempValue;
        for(int i=0;i<this.viewletData.getRows().size();i++){
            tempKey = new Object[5];
            if(((List) this.viewletData.getRows().get(i)).get(xAxisIndex)!= null){
                tempKey[KEY_INDEX] = parseLabel(((List) this.viewletData.getRows().get(i)).get(xAxisIndex)
                        ,type,(String)tempKey[KEY_INDEX]);
                tempKey[KEY_INDEX] = wrapLabel((String)tempKey[KEY_INDEX],10);
            }
            // Same Y-cell rules as V2: a Number is used directly, a map contributes its first
            // iterated entry's value if that is a Number, and anything else drops the row.
            if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) != null){
                if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) instanceof Number){
                    tempKey[VALUE_INDEX] = ((List) this.viewletData.getRows().get(i)).get(yAxisIndex);
                }else if(((List) this.viewletData.getRows().get(i)).get(yAxisIndex) instanceof HashMap){
                    Map.Entry<String,Object> stringObjectEntry = ((HashMap<String,Object>)
                            ((List) this.viewletData.getRows().get(i)).get(yAxisIndex)).entrySet()
                            .iterator().next();
                    tempValue = stringObjectEntry.getValue();
                    if(tempValue instanceof Number){
                        tempKey[VALUE_INDEX] = tempValue;
                    }
                }
                tempKey[EXTRA_INDEX] = i;
                String yType = this.viewletData.getTypes().get(yAxisIndex);
                tempKey[EXTRA2_INDEX] = yType;
                if(tempKey[VALUE_INDEX] != null){
                    this.dataModel.add(tempKey);
                    temporaryLabels.add((String)tempKey[KEY_INDEX]);
                }
            }
        }

        Chart2D chart = new Chart2D();
        if( !temporaryLabels.isEmpty() && !temporaryLabels.contains("") && !temporaryLabels.contains(null) ) {
            // axis x
            AbstractAxisMapper axisXMapper = new LabelAxisMapper(temporaryLabels.toArray());

            //axis Y
            MathAxisMapper amY = new MathAxisMapper(0,1);
            //  find maximum Y value
            double maxY = 0;
            // Same 5% headroom as the other builders: a largest value of 80 gives a range of 0 to
            // 84.
            for(int i = this.dataModel.getPointCount()-1; i >= 0; i--) {
                maxY = Math.max(maxY, ((Number)this.dataModel.getValueAt(DataColumnType.VALUE, i)).doubleValue());
            }
            if(maxY > 0) {
                amY.setRange(0, maxY*1.05);
            }

            //Grid
            Grid grid = new Grid(new PlaneMapper2D(), null, amY);
            grid.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            grid.getPaintStyle().getGradientStyle().setColors(Color.BLACK, Color.BLACK);
            chart.addObject(grid);

            // axis x
            Axis2DX x = new Axis2DX(axisXMapper);
            if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/50));
            } else {
                x.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/60));
            }
            String xTitle = this.viewletData.getLabels().get(xAxisIndex)
                    .equals(FieldType.NUMBER_OF.getLabel())?
                    FieldType.formatNumberOfStr(this.viewletData.getItemType()):
                    this.viewletData.getLabels().get(xAxisIndex);
            x.setTitle(xTitle);
            x.setScrollable(true);
            x.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            x.getTextStyle().setColor(Color.WHITE);

            // axis y
            Axis2DY y = new Axis2DY(amY);
            y.setScrollable(true);
            String yTitle = this.viewletData.getLabels().get(yAxisIndex)
                    .equals(FieldType.NUMBER_OF.getLabel())?
                    FieldType.formatNumberOfStr(this.viewletData.getItemType()):
                    this.viewletData.getLabels().get(yAxisIndex);
            y.setTitle(yTitle);
            if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/50));
            } else {
                y.getTextStyle().setFont(new Font("Verdana", Font.PLAIN ,screenWidth/60));
            }
            y.getPaintStyle().setForeground(AxisPaintTags.AXIS, Color.WHITE);
            y.getTextStyle().setColor(Color.WHITE);

            chart.setXAxis(x);
            chart.setYAxis(y);

            //Bar Series
            BarSeries bars = new BarSeries(this.dataModel, axisXMapper, amY);
            bars.getPaintStyle().setPaintMode(PaintMode.GRADIENT_PAINT);
            bars.getPaintStyle().getGradientStyle().setColors(
                    ColorPallete.ORANGE.getChartColor1(),
                    ColorPallete.ORANGE.getChartColor1());
            axisXMapper.setBarSpacing(0);
            axisXMapper.setSeriesSpacing(0);
            chart.addObject(bars);

            //DrillDown
            chart.addPlugin(createDrillDown());

            int adjusterLength = screenWidth / 23;

            if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){
                adjusterLength = screenWidth / 40;
            }

            addRangeAdjusters(chart,x,y, adjusterLength);

            addTouchZoomer(chart);

            // Adding to chart.
            LabeledChart labeledChart = new LabeledChart( chart);

            //Set display
            AndroidChart androidChart = new AndroidChart(labeledChart, this.context);

            androidChart.getPaintStyle().setBackground(ChartPaintTags.DEFAULT,ProjectPreferenceUtils.CHART_BACKGROUND_COLOR);
            androidChart.getPaintStyle().setForeground(null);
            androidChart.setBackgroundColor(null);

            androidChart.setHotSpotMap(new SimpleHotSpotMap());

            return androidChart;
        }

        // Reached when no row was kept or any kept label is empty or null; dataModel still holds
        // whatever rows were added.
        return createEmptyChart();
    }

    @Override
    protected DrillDown createDrillDown(){
        DrillDown drillDown = new DrillDown();
        drillDown.addActionListener(event -> {
            ChartEntity lastSelectedEntity = drillDown.getLastSelectedEntity();
            if(lastSelectedEntity == null) { return; }
            if(!(lastSelectedEntity instanceof IndexedChartElementEntity)) { return; }
            String label = unwrapLabel(this.dataModel.getValueAt(DataColumnType.KEY,
                    ((IndexedChartElementEntity) lastSelectedEntity).getIndex()).toString());
            String value = ViewletData.getFormattedValueString(
                    this.dataModel.getValueAt(DataColumnType.VALUE,((IndexedChartElementEntity) lastSelectedEntity).getIndex()),
                    (String)this.dataModel.getValueAt(
                            DataColumnType.EXTRA2,
                            ((IndexedChartElementEntity) lastSelectedEntity).getIndex()));
            Object indexValue = this.dataModel.getValueAt(
                    DataColumnType.EXTRA,
                    ((IndexedChartElementEntity) lastSelectedEntity).getIndex());
            // Same Activity cast as the other listeners, so the chart's context must be an
            // Activity.
            ViewGroup parent = (ViewGroup)((Activity) context).findViewById(android.R.id.content);
            this.snackbar = CustomSnackbar.make(parent,Snackbar.LENGTH_INDEFINITE);
            this.snackbar.setText(label+"\n"+ this.context.getResources().getString(R.string.value)+": "+value);
            if(canBuildDrilldownQuery()){
                this.snackbar.setAction( this.context.getResources().getString(R.string.details),v -> {
                    if(indexValue instanceof Number){
                        int rowIndex = ((Number)indexValue).intValue();
                        String query = this.viewletData.buildDrilldownQuery(rowIndex);
                        this.snackbar = CustomSnackbar.makeSmall(parent, Snackbar.LENGTH_INDEFINITE);
                        this.snackbar.setText(query);
                        this.snackbar.show();
                    }
                });
            }
            this.snackbar.show();
        });
        return drillDown;
    }

    @Override
    public boolean isSufficientData(String minVersion){
        if(!VersionUtils.isNewerVersion("1.3", minVersion)){
            return isSufficientDataV3();
        }else if(!VersionUtils.isNewerVersion("1.2", minVersion)){
            return isSufficientDataV2();
        }else{
            return isSufficientDataV1();
        }
    }

    /**
     * Checks the typed chart settings and its axes and accepts any non-null viewlet type. It does
     * not look at the settings map.
     */
    private boolean isSufficientDataV1(){
        if(this.viewletData != null
                && this.viewletData.getRows()!=null
                && this.viewletData.getRows().size()>0
                && this.viewletData.getHeaders()!=null
                && this.viewletData.getChartSettings()!=null
                && this.viewletData.getChartSettings().getAxes()!=null
                && this.viewletData.getId()!=null
                && this.viewletData.getName()!=null
                && this.viewletData.getViewletType()!=null
        ){
            return true;
        }
        return false;
    }

    private boolean isSufficientDataV2(){
        // extraOK short-circuits on a null viewletData, so the later terms never reach it. Both
        // flattened header keys must be present in the settings map.
        boolean extraOK = this.viewletData != null
                && this.viewletData.getSettings()!=null
                && this.viewletData.getSettings().containsKey("settings.chart.axes.x.0.header")
                && this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.header");

        // Unlike V1, the viewlet type must equal HISTOGRAM, and the typed chart settings are not
        // checked.
        if(extraOK
                && this.viewletData.getRows()!=null
                && this.viewletData.getRows().size()>0
                && this.viewletData.getHeaders()!=null
                && this.viewletData.getId()!=null
                && this.viewletData.getName()!=null
                && this.viewletData.getViewletType().equals(ViewletType.HISTOGRAM)
        ){
            return true;
        }
        return false;
    }

    private boolean isSufficientDataV3(){
        // Same checks as V2, using the "headers.0" keys that createChartV3 reads.
        boolean extraOK = this.viewletData != null
                && this.viewletData.getSettings()!=null
                && this.viewletData.getSettings().containsKey("settings.chart.axes.x.0.headers.0")
                && this.viewletData.getSettings().containsKey("settings.chart.axes.y.0.headers.0");

        if(extraOK
                && this.viewletData.getRows()!=null
                && this.viewletData.getRows().size()>0
                && this.viewletData.getHeaders()!=null
                && this.viewletData.getId()!=null
                && this.viewletData.getName()!=null
                && this.viewletData.getViewletType().equals(ViewletType.HISTOGRAM)
        ){
            return true;
        }
        return false;
    }
}
