/*
 * Shared base for chart viewlets drawn with the lt.selmera chart library. createViewlet first
 * shows or hides the warning icon, depending on whether rows were truncated or variables are
 * unset, and then hands off to the abstract createChart. The remaining helpers share no state
 * beyond viewletData and context. They collect category labels without duplicates, turn raw values
 * and column headers into display text, and wrap and unwrap multi-line labels. They also attach
 * range-adjuster and touch-zoom plugins, decide whether a drill-down query may be built, and sort
 * strings or time values.
 */
package com.draleto.xray.viewlets.charts;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;

import com.draleto.xray.R;
import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.JKQLFunction;
import com.draleto.xray.data.enums.StatementType;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.VariantData;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.TimeDataUtils;
import com.draleto.xray.viewlets.Viewlet;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lt.selmera.chart.android.AndroidChart;
import lt.selmera.chart.android.stubs.java.awt.AlphaComposite;
import lt.selmera.chart.android.stubs.java.awt.Color;
import lt.selmera.chart.chart2D.Chart2D;
import lt.selmera.chart.chart2D.axis.Axis2D;
import lt.selmera.chart.mapper.AbstractAxisMapper;
import lt.selmera.chart.models.DataColumnType;
import lt.selmera.chart.plugins.AxisRangeAdjuster;
import lt.selmera.chart.plugins.DrillDown;
import lt.selmera.chart.plugins.TouchZoomer;

public abstract class BaseChart extends Viewlet {

    final int DEFAULT_NO_DATA_FONT_SIZE = 26;

    /**
     * Column positions are taken from DataColumnType ordinals, so they follow that enum's
     * declaration order.
     */
    final int KEY_INDEX = DataColumnType.KEY.ordinal();

    final int VALUE_INDEX = DataColumnType.VALUE.ordinal();

    final int EXTRA_INDEX = DataColumnType.EXTRA.ordinal();

    final int EXTRA2_INDEX = DataColumnType.EXTRA2.ordinal();

    /**
     * The snackbar is not set here and stays null until setSnackbar is called.
     */
    public BaseChart(Context context, ViewletData viewletData, UserSettings userSettings, ImageView imageWarning) {
        this.context = context;
        this.viewletData = viewletData;
        this.userSettings = userSettings;
        this.imageWarning = imageWarning;
    }

    @Override
    public ViewletData getViewletData() {
        return viewletData;
    }

    public void setViewletData(ViewletData viewletData) {
        this.viewletData = viewletData;
    }

    @Override
    public UserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    public View createViewlet(@Nullable String title) {
        // Leaves the icon untouched when there is no data or no icon. Truncation is checked first
        // and wins: with 500 rows loaded out of 1200 in total, the tooltip receives 500 and 1200
        // even if variables are also unset.
        if (viewletData != null && imageWarning != null) {
            if (viewletData.getRows() != null && viewletData.getTotalRowCount() != null && viewletData.getTotalRowCount() > viewletData.getRows().size()) {
                TooltipCompat.setTooltipText(imageWarning, context.getString(R.string.viewlet_warning, viewletData.getRows().size(), viewletData.getTotalRowCount()));
                imageWarning.setVisibility(View.VISIBLE);
            } else if (!viewletData.variableValuesSet(null)) {
                TooltipCompat.setTooltipText(imageWarning, context.getString(R.string.variables_not_set));
                imageWarning.setVisibility(View.VISIBLE);
            } else
                imageWarning.setVisibility(View.GONE);
        }

        return createChart(title);
    }

    public abstract AndroidChart createChart(@Nullable String title);

    public abstract AndroidChart createEmptyChart();

    /**
     * Returns the position of label in list, appending it first if it is absent. For example,
     * ["a","b"] with "b" gives 1, and with "c" it appends and gives 2. label must not be null. The
     * scan is linear, so building n labels costs on the order of n² comparisons.
     */
    int addLabel(List<String> list, String label) {
        for (String str : list) {
            if (label.equals(str)) {
                return list.indexOf(str);
            }
        }

        list.add(label);
        return list.size() - 1;
    }

    /**
     * Always appends a new entry and returns it. A label already present gets
     * ProjectPreferenceUtils.ZERO_WIDTH_SPACE appended repeatedly until the result is absent. For
     * example, with "x" and "x"+Z already listed, "x" is stored and returned as "x"+Z+Z.
     */
    String addAndReturnLabel(List<String> list, String label) {
        String modifiedLabel = label;

        for (String str : list) {
            if (label.equals(str)) {
                // make the label unique by appending zero-width spaces
                while (true) {
                    modifiedLabel = modifiedLabel + ProjectPreferenceUtils.ZERO_WIDTH_SPACE;

                    if (!list.contains(modifiedLabel)) {
                        list.add(modifiedLabel);
                        return modifiedLabel;
                    }
                }
            }
        }

        list.add(label);
        return label;
    }

    /**
     * Variant of Viewlet.parseLabel that puts prefix and ", " before the text when prefix is
     * non-empty. A null value gives the no_value string after the prefix, while a type mismatch
     * still gives "". There is no MAP_EXT case, so maps go to the default toString. Unknown types
     * and the default case drop the prefix.
     */
    String parseLabel(@Nullable Object value, @NonNull String dataType, @Nullable String prefix) {
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

        String separator;
        if (prefix != null && !prefix.isEmpty()) {
            separator = ", ";
        } else {
            prefix = "";
            // Without a prefix the separator is empty, which also removes the separator between
            // STRING_ARR elements: ["a","b"] gives "ab", while prefix "P" gives "P, a, b".
            separator = "";
        }

        if (value == null)
            return prefix + separator + context.getResources().getString(R.string.no_value);

        DataType type = DataType.getType(dataType);
        if (type == null)
            return value.toString();

        switch (type) {

            case STRING_EXT -> {
                if (value instanceof String)
                    return prefix + separator + value;
                else
                    return "";
            }
            case STRING_ARR -> {
                if (value instanceof ArrayList) {
                    StringBuilder builder = new StringBuilder(prefix + separator);

                    ArrayList<?> strings = (ArrayList<?>) value;
                    for (int i = 0; i < strings.size(); i++) {
                        Object obj = strings.get(i);
                        if (obj instanceof String) {
                            if (i == 0)
                                builder.append(obj);
                            else if (i > 0) {
                                builder.append(separator);
                                builder.append(obj);
                            }
                        }
                    }

                    return builder.toString();
                } else
                    return "";
            }
            case INTEGER_EXT -> {
                if (value instanceof Number)
                    return prefix + separator + value.toString();
                else
                    return "";
            }
            case ENUM_EXT -> {
                if (value instanceof EnumData)
                    return prefix + separator + ((EnumData) value).getName();
                else
                    return "";
            }
            case RANGE_TIMESTAMP -> {
                if (value instanceof TimeRange) {
                    return prefix + separator + formatter.format(((TimeRange) value).getBeginDate());
                } else
                    return "";
            }
            case TIMESTAMP_EXT -> {
                if (value instanceof Long) {
                    return prefix + separator + formatter.format(new Date((Long) value / 1000));
                } else
                    return "";
            }
            case RANGE_TIMEINTERVAL -> {
                if (value instanceof TimeRange) {
                    return prefix + separator + TimeDataUtils.timeToLabelString(((TimeRange) value).getBegin());
                } else
                    return "";
            }
            case TIMEINTERVAL_EXT -> {
                if (value instanceof Long) {
                    return prefix + separator + TimeDataUtils.timeToLabelString((Long) value);
                } else
                    return "";
            }
            case VARIANT_EXT -> {
                if (value instanceof VariantData) {
                    VariantData variantData = (VariantData) value;
                    if (variantData.getDataType() != null) {
                        // prefix has already been normalised to "" when it was null or empty, so
                        // the recursive call takes the same no-prefix path.
                        return parseLabel(variantData.getValue(), variantData.getDataType().getLabel(), prefix);
                    } else
                        return "";
                } else
                    return "";
            }
            default -> {
                return value.toString();
            }
        }
    }

    /**
     * Breaks label into lines of at most parts characters. For example, "abcdefg" with 3 gives
     * "abc\ndef\ng", and "abcdef" gives "abc\ndef" with no empty last line. Labels no longer than
     * parts come back unchanged, newlines included. A null label or non-positive parts gives null.
     */
    String wrapLabel(String label, int parts) {
        if (label == null || parts <= 0) {
            return null;
        }

        StringBuilder formattedLabel;

        if (label.length() <= parts) {
            formattedLabel = new StringBuilder(label);
        } else {
            // "\n " is replaced first, so a newline followed by a space turns into one space
            // rather than two. Longer labels thus lose their own line breaks before being cut.
            label = label.replaceAll("\n ", " ").replaceAll("\n", " ");
            formattedLabel = new StringBuilder();
            int i = 0;

            while (i < label.length()) {
                i = i + parts;

                if (i < label.length()) {
                    if (formattedLabel.length() > 0)
                        formattedLabel.append("\n");

                    formattedLabel.append(label.substring(i - parts, i));
                } else {
                    if (formattedLabel.length() > 0)
                        formattedLabel.append("\n");

                    formattedLabel.append(label.substring(i - parts));
                }
            }
        }

        return formattedLabel.toString();
    }

    /**
     * Puts each comma-space-separated part on its own line, e.g. "a, b" becomes "a,\nb".
     */
    String separateLabel(String label) {
        return label.replaceAll(", ", ",\n");
    }

    /**
     * Deletes every newline without inserting anything. So a wrapped "abc\ndef" becomes "abcdef",
     * but a separated "a,\nb" becomes "a,b", not "a, b".
     */
    String unwrapLabel(String label) {
        while (label.contains("\n")) {
            label = label.substring(0, label.indexOf("\n")) + label.substring(label.indexOf("\n") + 1);
        }

        return label;
    }

    /**
     * Attaches one AxisRangeAdjuster per axis with identical settings. exactSize is used as both
     * width and height, and the min and max ranges get a white background with a black foreground.
     * The shift range colours are left null, and the range is drawn with a composite of alpha 0.2.
     */
    void addRangeAdjusters(Chart2D chart, Axis2D xAxis, Axis2D yAxis, int exactSize) {

        AxisRangeAdjuster xrangeAdjuster = new AxisRangeAdjuster(xAxis, chart.getXAxes());
        xrangeAdjuster.setHeight(exactSize);
        xrangeAdjuster.setWidth(exactSize);
        xrangeAdjuster.setMinRangeBackgroundColor(Color.WHITE);
        xrangeAdjuster.setMinRangeForegroundColor(Color.BLACK);
        xrangeAdjuster.setShiftRangeBackgroundColor(null);
        xrangeAdjuster.setShiftRangeForegroundColor(null);
        xrangeAdjuster.setMaxRangeBackgroundColor(Color.WHITE);
        xrangeAdjuster.setMaxRangeForegroundColor(Color.BLACK);
        xrangeAdjuster.setRangeComposite(AlphaComposite.getInstance(3, 0.2f));

        chart.addPlugin(xrangeAdjuster);

        AxisRangeAdjuster yrangeAdjuster = new AxisRangeAdjuster(yAxis, chart.getYAxes());
        yrangeAdjuster.setHeight(exactSize);
        yrangeAdjuster.setWidth(exactSize);
        yrangeAdjuster.setMinRangeBackgroundColor(Color.WHITE);
        yrangeAdjuster.setMinRangeForegroundColor(Color.BLACK);
        yrangeAdjuster.setShiftRangeBackgroundColor(null);
        yrangeAdjuster.setShiftRangeForegroundColor(null);
        yrangeAdjuster.setMaxRangeBackgroundColor(Color.WHITE);
        yrangeAdjuster.setMaxRangeForegroundColor(Color.BLACK);
        yrangeAdjuster.setRangeComposite(AlphaComposite.getInstance(3, 0.2f));

        chart.addPlugin(yrangeAdjuster);
    }

    /**
     * Builds one TouchZoomer over the mappers of all axes the chart has at call time, in axis
     * order, with the three fixed zoom levels below. Axes added afterwards are not covered. Every
     * axis mapper must be an AbstractAxisMapper, or the cast throws ClassCastException.
     */
    void addTouchZoomer(Chart2D chart) {
        TouchZoomer.ZoomLevel[] zoomLevels = new TouchZoomer.ZoomLevel[] {
                new TouchZoomer.ZoomLevel(0.5d, 0.5d, 1, 1),
                new TouchZoomer.ZoomLevel(0.75d, 0.75d, 1, 1),
                new TouchZoomer.ZoomLevel(1, 1, 1, 1)};

        AbstractAxisMapper[] xAxesMappers = new AbstractAxisMapper[chart.getXAxes().length];

        for (int i = 0; i < xAxesMappers.length; i++) {
            xAxesMappers[i] = (AbstractAxisMapper) chart.getXAxes()[i].getMapper();
        }

        AbstractAxisMapper[] yAxesMappers = new AbstractAxisMapper[chart.getYAxes().length];

        for (int i = 0; i < yAxesMappers.length; i++) {
            yAxesMappers[i] = (AbstractAxisMapper) chart.getYAxes()[i].getMapper();
        }

        chart.addPlugin(new TouchZoomer(xAxesMappers, yAxesMappers, zoomLevels, false));
    }

    protected abstract DrillDown createDrillDown();

    /**
     * Strips a one-character type code followed by a colon, e.g. "X:name" becomes "name" when
     * DataType.getType("X") finds a type. "X:" alone, other shapes and unknown codes come back
     * unchanged.
     */
    String trimDataTypePrefix(@Nullable String original) {
        if (original == null)
            return null;

        String trimmed;
        if (original.length() > 2 && original.indexOf(":") == 1 && DataType.getType(original.substring(0, 1)) != null) {
            trimmed = original.substring(2);
        } else {
            trimmed = original;
        }

        return trimmed;
    }

    /**
     * Turns a column header into a readable label. The first "DISTINCT " becomes lower case and a
     * type-code prefix is trimmed. Outer wrappers are then peeled off repeatedly while the text
     * has a "(" and ends in ")". A known JKQLFunction wrapper loses its name, parentheses and any
     * surrounding single quotes. Properties('...') loses its 12-character head and 2-character
     * tail, so Properties('size') gives size.
     */
    String formatPropertiesHeaderToLabel(@Nullable String original) {
        if (original == null)
            return null;

        String formatted = trimDataTypePrefix(original.contains("DISTINCT ") ? original.replaceFirst("DISTINCT ", "distinct ") : original);

        boolean isFinished = false;

        while (!isFinished) {
            if (formatted.contains("(") && formatted.endsWith(")")) {
                JKQLFunction function = JKQLFunction.getFunction(formatted.substring(0, formatted.indexOf("(")));

                if (function != null) {
                    formatted = formatted.replaceFirst(function.getLabel() + "\\(", "");
                    formatted = formatted.substring(0, formatted.length() - 1);

                    if (formatted.startsWith("'") && formatted.endsWith("'")) {
                        formatted = formatted.substring(1, formatted.length() - 1);
                    }
                } else if (formatted.startsWith("Properties('")) {
                    formatted = formatted.substring(12, formatted.length() - 2);
                } else {
                    // Stops at the first wrapper that is neither a known function nor Properties,
                    // so an unrecognised call such as f(x) is left as is. Each other pass shortens
                    // the text, so the loop ends.
                    isFinished = true;
                }
            } else {
                isFinished = true;
            }
        }

        return formatted;
    }

    /**
     * Looks original up among the column names, then the labels, then the headers. It returns the
     * first index in the first list that contains it, or -1. viewletData must be set.
     */
    int getHeaderFieldIndex(@NonNull String original) {
        int index = viewletData.getNames().indexOf(original);

        if (index < 0) {
            index = viewletData.getLabels().indexOf(original);

            if (index < 0) {
                index = viewletData.getHeaders().indexOf(original);
            }
        }

        return index;
    }

    /**
     * Allows drill-down unless viewletData or its query is missing, or the statement type is
     * CHAIN. An empty or null stored statement type is replaced by the fully parsed statement's
     * type when one exists; a type that stays null still allows it.
     */
    boolean canBuildDrilldownQuery() {
        boolean isAllowed = true;

        if (viewletData != null && viewletData.getQuery() != null) {
            String statementType = viewletData.getStatementType();
            if ((statementType == null || statementType.isEmpty()) && viewletData.getStatement() != null && viewletData.getStatement().getFullParsedStatement() != null) {
                if (viewletData.getStatement().getFullParsedStatement().getStatementType() != null)
                    statementType = viewletData.getStatement().getFullParsedStatement().getStatementType();
                else
                    statementType = "";
            }

            if (statementType != null && statementType.equals(StatementType.CHAIN.getLabel())) {
                isAllowed = false;
            }
        } else {
            isAllowed = false;
        }

        return isAllowed;
    }

    /**
     * Sorts the given list in place and returns the same list. Null and empty strings order before
     * all others and tie with each other, so the stable sort keeps their original order: ["b",
     * null, "a", ""] becomes [null, "", "a", "b"].
     */
    List<String> sortStringsAscending(@NonNull List<String> strings) {
        Collections.sort(strings, (s1, s2) -> {
            if (s1 != null && !s1.isEmpty()) {
                if (s2 != null && !s2.isEmpty())
                    return s1.compareTo(s2);
                else
                    return 1;
            } else if (s2 != null && !s2.isEmpty())
                return -1;
            else
                return 0;
        });

        return strings;
    }

    /**
     * Orders two values by their time (see timeSortKey). Values without a time sort before those
     * with one and compare as equal among themselves.
     */
    static int compareByTime(Object value1, Object value2) {
        Long key1 = timeSortKey(value1);
        Long key2 = timeSortKey(value2);
        if (key1 != null && key2 != null) {
            return Long.compare(key1, key2);
        }
        // With only one time present, the value lacking one is smaller: a non-time against 5L
        // gives Boolean.compare(false, true) = -1.
        return Boolean.compare(key1 != null, key2 != null);
    }

    /**
     * Returns the time used to order rows: a Long value itself or the begin of a TimeRange, and
     * null for anything else.
     */
    private static Long timeSortKey(Object value) {
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof TimeRange) {
            return ((TimeRange) value).getBegin();
        }
        return null;
    }

}
