/*
 * Draws a sparkline from SparklineData as two line series over shared x and y mappers: a dashed
 * baseline at y = 0 drawn first, then the data line on top. createChart copies the XY map into two
 * ChartDataModels sorted by x, one with the real values and one with every y set to 0. It then
 * sizes both axes from that data, styles both lines from UserSettings or from blue defaults, and
 * wraps them in an AndroidChart with no background. If isSufficientData fails, createChart returns
 * the same empty, backgroundless chart that createEmptyChart builds.
 */
package com.draleto.xray.viewlets.charts;

import android.content.Context;

import com.draleto.xray.data.enums.ColorPallete;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.SparklineData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.BasicStroke;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.series.LineSeries;
import lt.selmera.chart.engine.ChartObject;
import lt.selmera.chart.mapper.ColorMapper;
import lt.selmera.chart.mapper.MathAxisMapper;
import lt.selmera.chart.models.ChartDataModel;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.plugins.DrillDown;

public class SummaryLineChart extends BaseChart {
    /**
     * Source of the points; it is set once in the constructor and read by createChart,
     * isSufficientData and getSparklineData.
     */
    private SparklineData sparklineData;

    public SummaryLineChart(Context context, SparklineData sparklineData, UserSettings userSettings) {
        super(context, null, userSettings, null);
        this.sparklineData = sparklineData;
    }

    @Override
    public AndroidChart createEmptyChart(){
        // No Android view can be built without a context, so callers get null instead of a chart.
        if (context == null) {
            return null;
        }
        // create chart object
        Chart2D chart2D = new Chart2D();
        // create new android chart component
        AndroidChart chart = new AndroidChart(chart2D, context);
        // customize chart settings
        chart.getPaintStyle().setBackground(null);
        // Background and foreground paint and the view background are all set to null, so the
        // chart draws no fill of its own.
        chart.getPaintStyle().setForeground(null);
        chart.setBackgroundColor(null);
        return chart;
    }

    @Override
    public AndroidChart createChart(String viewletJson){
        if (context == null) {
            return null;
        }
        // If the check fails, an empty chart with no series is returned.
        if (!isSufficientData(viewletJson)) {
            return createEmptyChart();
        }

        ChartDataModel model = new ChartDataModel();
        ChartDataModel modelWithZeroY = new ChartDataModel();
        // The map keys are copied and sorted ascending, so both models hold points in x order and
        // index 0 is the smallest x, which the x range below relies on.
        List<Double> sortedXValuesList = new ArrayList<>(sparklineData.getXYValues().keySet());
        Collections.sort(sortedXValuesList);
        for (Double xValue : sortedXValuesList) {
            model.add(new Object[]{xValue, sparklineData.getXYValues().get(xValue)});
            // The twin model has the same x values with y fixed at 0, so the baseline spans
            // exactly the width of the data line.
            modelWithZeroY.add(new Object[]{xValue, 0});
        }

        // Create the plot
        // create axis mappers
        MathAxisMapper xMapper = new MathAxisMapper(0d, 1d);
        //set visible range so that chart would be drawn if xValue = 0
        double xMax = 1.0;
        // xMax starts at 1.0, so the range is never empty when all x values are below 1: for
        // example, x values {0, 0.5} give 0..1, while {0, 5, 12} give 0..12. Null x values are
        // skipped.
        for (int i = model.getPointCount() - 1; i >= 0; i--) {
            Double xValue = (Double) model.getValueAt(DataColumnType.KEY, i);
            if (xValue != null) {
                xMax = Math.max(xMax, xValue);
            }
        }
        // The total and visible ranges are the same, running from the smallest sorted x to xMax,
        // so the whole series is shown at once.
        xMapper.setRange((Double) model.getValueAt(DataColumnType.KEY, 0), xMax);
        xMapper.setVisibleRange((Double) model.getValueAt(DataColumnType.KEY, 0), xMax);

        MathAxisMapper yMapper = new MathAxisMapper(0d, 1d);
        // find Y maximum and minimum
        double yMax = 0;
        double yMin = 0;
        // Both bounds start at 0, so the y range always includes zero and the baseline stays
        // inside it; a null y value counts as 0.
        for (int i = model.getPointCount() - 1; i >= 0; i--) {
            double yValue = 0;
            if (model.getValueAt(DataColumnType.VALUE,i) != null) {
                yValue = ((Number) model.getValueAt(DataColumnType.VALUE,i)).doubleValue();
            }
            yMax = Math.max(yMax, yValue);
            yMin = Math.min(yMin, yValue);
        }
        //set visible range so that chart would be drawn if yValue = 0
        if (yMax > yMin) {
            // Each bound gets 5% headroom, and a zero yMin stays 0. For example, values 2..10 give
            // 0..10.5 and values -4..6 give -4.2..6.3. If every value is 0, yMax equals yMin, so
            // this branch is skipped and the mapper keeps the range it was constructed with.
            yMin = yMin != 0 ? yMin * 1.05 : 0;
            yMax *= 1.05;
            // sets the value range of the y mapper
            yMapper.setRange(yMin, yMax);
        }

        // create dashed baseline series at zero
        LineSeries line = new LineSeries(modelWithZeroY, xMapper, yMapper);
        // create data line series
        LineSeries line2 = new LineSeries(model, xMapper, yMapper);

        // create color mapper
        ColorMapper colorMap = new ColorMapper(DataColumnType.VALUE);
        // Both series share one color mapper over the VALUE column, with a single white palette
        // entry.
        Color[] palette = new Color[] {
                new Color(255, 255, 255)
        };
        colorMap.setColorPalette(palette);
        line2.setColorMapper(colorMap);
        line.setColorMapper(colorMap);

        // A single dash length of 10 is used by both dashed baseline strokes below.
        float[] dashPattern = {10f};
        // With user settings, both lines take the user's line color and the data line takes the
        // sparkline thickness. The baseline uses that thickness capped at 7: thickness 10 gives a
        // width of 7, while thickness 5 stays 5.
        if (userSettings != null) {
            line2.getPaintStyle().setForeground(userSettings.getLineColor().getChartColor1());
            line.getPaintStyle().setForeground(userSettings.getLineColor().getChartColor1());
            line2.getPaintStyle().setStroke(new BasicStroke(userSettings.getSparklineThickness().intValue()));
            BasicStroke dottedLine = new BasicStroke(userSettings.getSparklineThickness().intValue() < 8 ?
                    userSettings.getSparklineThickness().intValue() : 7.0f, 2, 0, 10.0f, dashPattern, 0.0f);
            line.getPaintStyle().setStroke(dottedLine);
        } else {
            // Without user settings, both lines are blue with a fixed width of 5.
            line2.getPaintStyle().setForeground(ColorPallete.BLUE.getChartColor1());
            line.getPaintStyle().setForeground(ColorPallete.BLUE.getChartColor1());
            line2.getPaintStyle().setStroke(new BasicStroke(5.0f));
            line.getPaintStyle().setStroke(new BasicStroke(5.0f, 2, 0, 10f, dashPattern, 0f));
        }

        // create chart object
        Chart2D chart2D = new Chart2D();
        // add series to chart object
        chart2D.setObjects(new ChartObject[] {line, line2});
        // create new android chart component
        AndroidChart chart = new AndroidChart(chart2D, context);
        // customize chart settings
        chart.getPaintStyle().setBackground(null);
        chart.getPaintStyle().setForeground(null);
        chart.setBackgroundColor(null);
        return chart;
    }

    public SparklineData getSparklineData() {
        return sparklineData;
    }

    @Override
    public boolean isSufficientData(String viewletJson) {
        // Requires x and y lists with more than one entry each and non-null percent and value
        // differences. The viewletJson argument is not read, and createChart itself plots the XY
        // map rather than these lists.
        if (sparklineData != null &&
                sparklineData.getYValues() != null && sparklineData.getXValues() != null && sparklineData.getXValues().size() > 1 && sparklineData.getYValues().size() > 1 &&
                sparklineData.getPercentDifference() != null && sparklineData.getValueDifference() != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected DrillDown createDrillDown() {
        // Returning null leaves this chart without a drill-down handler.
        return null;
    }
}
