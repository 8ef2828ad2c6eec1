/*
 * Holds one viewlet's definition and its query result, and turns them into follow-up query strings
 * and JSON request modifiers. Jackson-style setters fill the fields, and setShowAs and setType
 * derive viewletType from a lowercase display name. Result rows are lists whose positions line up
 * with headers, names, labels and types. The drilldown builders read a chosen row plus the parsed
 * statement and emit query text. The modifier generators build nested maps and serialize them with
 * ObjectMapper, so they depend on settings, rows and the parsed statement being set first.
 */
package com.draleto.xray.data;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.JKQLFunction;
import com.draleto.xray.data.enums.ObjectivesMet;
import com.draleto.xray.data.enums.StatementType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.viewlet.BucketExpr;
import com.draleto.xray.data.viewlet.ChartSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.ItemType;
import com.draleto.xray.data.viewlet.SparklineData;
import com.draleto.xray.data.viewlet.VariantData;
import com.draleto.xray.data.viewlet.ViewletStatement;
import com.draleto.xray.data.viewlet.ViewletUtils;
import com.draleto.xray.utils.QueryUtils;
import com.draleto.xray.utils.TimeDataUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewletData {

    private String name;
    private String id;
    /**
     * Can be set directly or derived from a string by setShowAs or setType; after either of those
     * setters runs it is never null, falling back to INVALID.
     */
    private ViewletType viewletType;
    private String query;
    private Long dateFilterFrom;
    private Long dateFilterTo;
    /**
     * Raw range text; setDateFilter also fills dateFilterFrom and dateFilterTo from it, so the
     * three stay in step only when that setter is used.
     */
    private String dateFilter;
    private Integer totalRowCount;
    /**
     * Each inner list is one result row, and a cell's position i matches headers, names, labels
     * and types at the same index; the drilldown and sparkline builders index all of these lists
     * with that shared i.
     */
    private List<List<Object>> rows;
    private String itemType;
    private List<String> headers;
    /**
     * Field names used to match group-by fields and to name sparkline filter fields; labels are
     * what buildDrilldownQuery writes into the query text.
     */
    private List<String> names;
    private List<String> labels;
    private List<String> types;
    private ChartSettings chartSettings;
    private List<SparklineData> sparklineDataList;

    /**
     * When null or empty, each drilldown builder uses the parsed statement's type instead, or an
     * empty string when that is missing too.
     */
    private String statementType;
    private String showAs;
    private String type;
    private Boolean valid;

    private ViewletStatement statement;

    /**
     * Keys are flat dotted strings such as "settings.tree.name", looked up whole by
     * getViewletSettingValue and not walked as a path.
     */
    private Map<String, Object> settings;
    /**
     * Order matters: getVariablesMap(List) rebuilds variablesMap in this order.
     */
    private List<String> variableStrings;

    /**
     * Cached result of getVariablesMap(List); each call with non-empty variableStrings and a
     * non-null global list replaces it.
     */
    private List<Map<String, Object>> variablesMap;

    public ViewletData() {

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * True only for SUMMARY viewlets with a statement whose parsed form is neither grouped by
     * objectives nor a subscribe statement; in every other case the sparkline path is skipped.
     */
    public boolean canDrawSparklines() {
        boolean canDraw = false;
        if (viewletType.equals(ViewletType.SUMMARY) && statement != null &&
                !statement.getFullParsedStatement().isGroupByObjectives() && !statement.getFullParsedStatement().isSubscribe()) {
            canDraw = true;
        }

        return canDraw;
    }

    public ViewletType getViewletType() {
        return viewletType;
    }

    public void setViewletType(ViewletType viewletType) {
        this.viewletType = viewletType;
    }

    @JsonIgnore
    private void setViewletType(String type) {
        switch (type.toLowerCase()) {
            case "summary":
                setViewletType(ViewletType.SUMMARY);
                break;
            case "table":
                setViewletType(ViewletType.TABLE);
                break;
            case "raw":
                setViewletType(ViewletType.RAW);
                break;
            case "linechart":
                setViewletType(ViewletType.LINECHART);
                break;
            case "colchart":
                setViewletType(ViewletType.COLCHART);
                break;
            case "barchart":
                setViewletType(ViewletType.BARCHART);
                break;
            case "piechart":
                setViewletType(ViewletType.PIECHART);
                break;
            case "stackchart":
                setViewletType(ViewletType.STACKCHART);
                break;
            case "areachart":
                setViewletType(ViewletType.AREACHART);
                break;
            case "tree":
                setViewletType(ViewletType.TREE);
                break;
            case "histogram":
                setViewletType(ViewletType.HISTOGRAM);
                break;
            // Any name not listed, including an empty string, maps to INVALID, so the field is
            // always set after this switch.
            default:
                setViewletType(ViewletType.INVALID);
                break;
        }
    }

    public List<List<Object>> getRows() {
        return rows;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public Long getDateFilterFrom() {
        return dateFilterFrom;
    }

    public Long getDateFilterTo() {
        return dateFilterTo;
    }

    public String getItemType() {
        return itemType;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getTypes() {
        return types;
    }

    public ChartSettings getChartSettings() {
        return chartSettings;
    }

    public void setChartSettings(ChartSettings chartSettings) {
        this.chartSettings = chartSettings;
    }

    public void setDateFilterFrom(Long from) {
        this.dateFilterFrom = from;
    }

    public void setDateFilterTo(Long to) {
        this.dateFilterTo = to;
    }

    public void setRows(List<List<Object>> rows) {
        this.rows = rows;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public List<SparklineData> getSparklineDataList() {
        return sparklineDataList;
    }

    public void setSparklineDataList(List<SparklineData> sparklineDataList) {
        this.sparklineDataList = sparklineDataList;
    }

    /**
     * Linear scan that returns the first entry whose label equals fieldName, or null when the
     * list, the name or a match is missing; entries with a null label are passed over.
     */
    public SparklineData getSparklineData(String fieldName) {
        SparklineData sparklineData = null;

        if (sparklineDataList != null && fieldName != null) {
            for (int i = 0; i < sparklineDataList.size(); i++) {
                SparklineData sd = sparklineDataList.get(i);
                if (sd != null && sd.getLabel() != null && sd.getLabel().equals(fieldName)) {
                    sparklineData = sd;
                    break;
                }
            }
        }

        return sparklineData;
    }

    /**
     * Creates the list on first use and appends, so calling it twice with the same data keeps
     * duplicates; getSparklineData will then return the earlier copy.
     */
    public void addSparklineDataList(List<SparklineData> sparklineDataList) {
        if (this.sparklineDataList == null) {
            this.sparklineDataList = new ArrayList<>();
        }

        this.sparklineDataList.addAll(sparklineDataList);
    }

    public String getStatementType() {
        return statementType;
    }

    public void setStatementType(String statementType) {
        this.statementType = statementType;
    }

    public String getShowAs() {
        return showAs;
    }

    /**
     * A non-null value is lowercased and parsed into viewletType; e.g. "LineChart" becomes
     * "linechart" and LINECHART.
     */
    public void setShowAs(String showAs) {
        if(showAs != null) {
            this.showAs = showAs.toLowerCase();
            setViewletType(this.showAs);
        } else if (viewletType != null){
            this.showAs = viewletType.name();
        } else {
            this.showAs = null;
        }

        // Guarantees viewletType is non-null after this setter, which canDrawSparklines relies on.
        if (viewletType == null) {
            setViewletType(ViewletType.INVALID);
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Works like setShowAs, except that a null argument clears type without copying the enum name
     * into it.
     */
    public void setType(String type) {
        if (type != null) {
            this.type = type.toLowerCase();
            setViewletType(this.type);
        } else {
            this.type = null;

            if (viewletType == null) {
                setViewletType(ViewletType.INVALID);
            }
        }
    }

    public Boolean getValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getDateFilter() {
        return dateFilter;
    }

    /**
     * Expects "<from> ... TO <to>" with numeric ends; e.g. "1000 TO 2000" gives from 1000 (text
     * before the first space) and to 2000 (text after "TO ").
     */
    public void setDateFilter(String dateFilter) {
        this.dateFilter = dateFilter;
        if (dateFilter != null) {
            // Text before the first space must parse as a long, otherwise NumberFormatException
            // propagates and dateFilterFrom keeps its old value.
            this.dateFilterFrom = Long.parseLong(dateFilter.substring(0, dateFilter.indexOf(" ")));
            // Everything after "TO " is parsed, so trailing text after the number makes the parse
            // fail.
            this.dateFilterTo = Long.parseLong(dateFilter.substring(dateFilter.indexOf("TO ") + 3));
        }
    }

    public Integer getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(Integer totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    /**
     * Builds a query that narrows the original query to the grouped values in row
     * groupingObjectiveIndex, which is a row index into rows and a column index into nothing. It
     * starts from "<statementType> <itemType>", copies the original filters (rebuilt from the
     * parsed statement when present, otherwise cut out of the query text), then appends "label =
     * value" for each grouped column and trims any dangling " where " or " and ". E.g.
     * statementType "list", itemType "Tickets", query "list Tickets where Status = 'Open' group by
     * Owner" and row value "Bob" for string column Owner give "list Tickets where Status = 'Open'
     * and Owner = 'Bob'".
     */
    public String buildDrilldownQuery(int groupingObjectiveIndex) {
        StringBuilder builderQuery = new StringBuilder();

        // Objective-grouped summaries have no field values to filter on, so they use the
        // objectives builder and the row index picks the objectives outcome.
        if (statement != null && statement.getFullParsedStatement() != null && statement.getFullParsedStatement().isGroupByObjectives()) {
            return buildDrilldownQueryForObjectiveBasedSummary(groupingObjectiveIndex);
        }

        if (query == null)
            return builderQuery.toString();

        String queryValue = query.toLowerCase();

        String statementTypeValue = statementType;

        // Null and empty are treated alike; without a parsed statement the field value is kept as
        // it is.
        if ((statementType != null && statementType.isEmpty()) || statementType == null) {
            if (statement != null && statement.getFullParsedStatement() != null) {
                if (statement.getFullParsedStatement().getStatementType() != null) {
                    statementTypeValue = statement.getFullParsedStatement().getStatementType();
                } else {
                    statementTypeValue = "";
                }
            }
        }

        // Chain statements get an empty drilldown string, which callers receive before any text is
        // built.
        if (statementTypeValue != null && statementTypeValue.equals(StatementType.CHAIN.getLabel())) {
            return builderQuery.toString();
        }

        // Query format builder
        builderQuery.append(statementTypeValue).append(" ").append(itemType != null ? itemType : "");

        // Building a new query
        if (statement != null && statement.getFullParsedStatement() != null) {

            // Set names are quoted and joined, e.g. [a, b] gives " From 'a', 'b'".
            if (statement.getFullParsedStatement().getSetNames() != null && !statement.getFullParsedStatement().getSetNames().isEmpty()) {
                List<String> stringSetNames = statement.getFullParsedStatement().getSetNames();
                builderQuery.append(" From '").append(TextUtils.join("', '", stringSetNames)).append("'");
            }
            // Each That filter is emitted as its own " That ..." clause and not joined with
            // commas.
            if (statement.getFullParsedStatement().getThatFilters() != null && !statement.getFullParsedStatement().getThatFilters().isEmpty()) {
                List<String> thatKeys = statement.getFullParsedStatement().getThatFilters();
                for (String key : thatKeys) {
                    builderQuery.append(" That ").append(key.trim());
                }
            }
            if (statement.getFullParsedStatement().getForFilters() != null && !statement.getFullParsedStatement().getForFilters().isEmpty()) {
                List<String> forKeys = statement.getFullParsedStatement().getForFilters();
                builderQuery.append(" For ").append(TextUtils.join(", ", forKeys));
            }
            // Containing filters go in without a keyword, joined by " and " between items only.
            if (statement.getFullParsedStatement().getContainingFilters() != null && !statement.getFullParsedStatement().getContainingFilters().isEmpty()) {
                List<String> containingFilters = statement.getFullParsedStatement().getContainingFilters();
                for (int k = 0; k < containingFilters.size(); k++) {
                    builderQuery.append(" ").append(containingFilters.get(k));
                    if (k < containingFilters.size() - 1) {
                        builderQuery.append(" and ");
                    }
                }
            }
            if (statement.getFullParsedStatement().getWhereFilters() != null && !statement.getFullParsedStatement().getWhereFilters().isEmpty()) {
                List<String> whereFilters = statement.getFullParsedStatement().getWhereFilters();
                builderQuery.append(" Where ").append(TextUtils.join(" and ", whereFilters));
            }

            // Forces a where clause so the field filters added below always have a clause to join;
            // an empty one is trimmed at the end.
            if (!builderQuery.toString().toLowerCase().contains(" where ")) {
                builderQuery.append(" where ");
            }
        } else {// Building the old query
            // A query with none of the where, from or that keywords has nothing to copy, so only
            // the where clause is started.
            if (!queryValue.contains(" where ") && !queryValue.contains(" from ") && !queryValue.contains(" that ")) {
                if (!builderQuery.toString().toLowerCase().contains(" where ")) {
                    builderQuery.append(" where ");
                }
            } else {
                // idx marks where the copied filter text stops: the first " group by ", else "
                // show as ", else " display as "; -1 means copy to the end.
                int idx = queryValue.indexOf(" group by ");
                if (idx < 0) {
                    idx = queryValue.indexOf(" show as ");  // Try to search as
                    if (idx < 0)
                        idx = queryValue.indexOf(" display as "); // Try to search Display as
                }

                // The where keyword is checked first, so when it is present the copy starts there
                // and any earlier from or that clause is left out; the copy is taken from the
                // original query so literal case is kept, while positions come from the lowercased
                // copy. When the end marker lies before the clause, nothing is copied.
                if (queryValue.contains(" where ")) {   // Starting search from WHERE
                    if (idx > queryValue.indexOf(" where ") + 6) {
                        builderQuery.append(query, queryValue.indexOf(" where "), idx); // short query
                    } else if (idx < 0) {
                        builderQuery.append(query.substring(queryValue.indexOf(" where "))); // get a rest of query
                    }
                } else if (queryValue.contains(" from ")) { // Starting search from FROM
                    if (idx > queryValue.indexOf(" from ") + 5) {
                        builderQuery.append(query, queryValue.indexOf(" from "), idx); // short query
                    } else if (idx < 0) {
                        builderQuery.append(query.substring(queryValue.indexOf(" from "))); // get a rest of query
                    }
                } else if (queryValue.contains(" that ")) { // Starting search from THAT
                    if (idx > queryValue.indexOf(" that ") + 5) {
                        builderQuery.append(query, queryValue.indexOf(" that "), idx); // short query
                    } else if (idx < 0) {
                        builderQuery.append(query.substring(queryValue.indexOf(" that "))); // get a rest of query
                    }
                }
            }
        }

        // And the rest of query
        if (builderQuery.toString().toLowerCase().contains(" where ") && !builderQuery.toString().toLowerCase().endsWith(" where ")) {
            // Existing filter text is joined to the field filters by " and "; a bare trailing "
            // where " gets none because the first field filter follows it directly.
            builderQuery.append(" and ");
        }

        // labels, types and the row are read with the same index i, so they must be the same
        // length; each branch below ends its clause with " and " for the next one or the final
        // trim.
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);

            // A label whose second character is a colon loses its two-character prefix, e.g.
            // "x:Owner" becomes "Owner".
            if (label.length() > 2 && label.substring(1, 2).contains(":")) {
                label = label.substring(2);
            }

            boolean needToFilter = true;

            // With a parsed field list only grouped fields are filtered, otherwise aggregated fields are skipped
            if (statement != null && statement.getFullParsedStatement() != null && statement.getFullParsedStatement().getFields() != null) {
                // With a parsed field list, only labels named in the group-by fields become
                // filters; with no group-by list nothing is filtered.
                if (statement.getFullParsedStatement().getGroupByFields() == null
                        || !statement.getFullParsedStatement().getGroupByFields().contains(label)) {
                    needToFilter = false;
                }
            } else {
                // Without a parsed field list, aggregate columns are skipped: a label like
                // "count(x)" whose prefix before "(" is a known JKQLFunction, or the NUMBER_OF
                // label itself.
                if ((label.contains("(") && label.contains(")")) ?
                        (JKQLFunction.getFunction(label.substring(0, label.indexOf("("))) != null) :
                        label.equals(FieldType.NUMBER_OF.getLabel())) {
                    needToFilter = false;
                }
            }

            // Each branch pairs a column type label with the Java type actually in the cell; a
            // mismatch drops through to the later branches and finally to "not exists".
            if (needToFilter && types.get(i) != null) {
                if (types.get(i).equals(DataType.STRING_EXT.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof String) {
                    builderQuery.append(label).append(" = '").append(rows.get(groupingObjectiveIndex).get(i)).append("' and ");
                } else if (types.get(i).contains("[]") && rows.get(groupingObjectiveIndex).get(i) instanceof ArrayList) {
                    // Empty arrays write no clause at all; non-empty ones become one quoted comma
                    // list, e.g. ["a", "b"] gives "label = 'a, b'", and non-String elements are
                    // left out.
                    boolean valuesSet = false;
                    if (!((ArrayList) rows.get(groupingObjectiveIndex).get(i)).isEmpty()) {
                        builderQuery.append(label).append(" = '");
                        valuesSet =true;
                    }
                    if (valuesSet) {
                        ArrayList<?> values = (ArrayList<?>) rows.get(groupingObjectiveIndex).get(i);
                        for (int k = 0; k < values.size(); k++) {
                            Object value = values.get(k);
                            if (value instanceof String) {
                                if (k == 0) {
                                    builderQuery.append(value);
                                } else if (k > 0) {
                                    builderQuery.append(", ").append(value);
                                }
                            }
                        }
                        builderQuery.append("' and ");
                    }
                } else if ((types.get(i).equals(DataType.INTEGER_EXT.getLabel()) || types.get(i).equals(DataType.DECIMAL_EXT.getLabel()))
                        && !label.equals(FieldType.NUMBER_OF.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof Number) {
                    // Numbers are written unquoted via toString, e.g. 42 gives "label = 42".
                    builderQuery.append(label).append(" = ").append(rows.get(groupingObjectiveIndex).get(i).toString()).append(" and ");
                } else if (types.get(i).equals(DataType.TIMESTAMP_EXT.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof Long) {
                    builderQuery.append(label).append(" = '").append(TimeDataUtils.dateToQueryString((Long) rows.get(groupingObjectiveIndex).get(i))).append("' and ");
                } else if (types.get(i).equals(DataType.TIMEINTERVAL_EXT.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof Long) {
                    builderQuery.append(label).append(" = '").append(TimeDataUtils.timeToQueryString((Long) rows.get(groupingObjectiveIndex).get(i))).append("' and ");
                } else if (types.get(i).equals(DataType.ENUM_EXT.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof EnumData) {
                    builderQuery.append(label).append(" = '").append(((EnumData) rows.get(groupingObjectiveIndex).get(i)).getName()).append("' and ");
                } else if (types.get(i).equals(DataType.RANGE_TIMEINTERVAL.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof TimeRange) {
                    builderQuery.append(label).append(" ").
                            append(TimeDataUtils.timeRangeToQueryString(((TimeRange) rows.get(groupingObjectiveIndex).get(i)).getBegin(), ((TimeRange) rows.get(groupingObjectiveIndex).get(i)).getEnd())).append(" and ");
                } else if (types.get(i).equals(DataType.RANGE_TIMESTAMP.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof TimeRange) {
                    builderQuery.append(label).append(" ").
                            append(TimeDataUtils.dateRangeToQueryString(((TimeRange) rows.get(groupingObjectiveIndex).get(i)).getBegin(), ((TimeRange) rows.get(groupingObjectiveIndex).get(i)).getEnd())).append(" and ");
                } else if (types.get(i).equals(DataType.VARIANT_EXT.getLabel()) && rows.get(groupingObjectiveIndex).get(i) instanceof VariantData) {
                    builderQuery.append(label).append(((VariantData) rows.get(groupingObjectiveIndex).get(i)).getValueAsQueryString()).append(" and ");
                } else if (types.get(i) != null && rows.get(groupingObjectiveIndex).get(i) instanceof DataRange) {
                    // Any other typed cell holding a DataRange writes its own query form after the
                    // label, with no "=".
                    builderQuery.append(label).append(" ").append(((DataRange) rows.get(groupingObjectiveIndex).get(i)).toQueryString()).append(" and ");
                } else {
                    // A null cell, or one whose Java type matches no branch, becomes a "not
                    // exists" filter so the drilldown still picks that group.
                    builderQuery.append(label).append(" not exists and ");
                }
            }
        }

        // Removes the dangling keyword left when no filters were written, e.g. "list Tickets where
        // " becomes "list Tickets".
        if (builderQuery.toString().toLowerCase().endsWith(" where ")) {
            return builderQuery.substring(0, builderQuery.toString().lastIndexOf(" where "));
        } else if (builderQuery.toString().toLowerCase().endsWith(" and ")) {
            return builderQuery.substring(0, builderQuery.toString().lastIndexOf(" and "));
        }

        return builderQuery.toString();
    }

    /**
     * Uses the index as an ObjectivesMet ordinal and writes "<type> <itemType> that met ... of
     * objectives <names>"; the result is an empty string when there is no parsed statement. An
     * index at or past the number of ObjectivesMet constants throws
     * ArrayIndexOutOfBoundsException.
     */
    public String buildDrilldownQueryForObjectiveBasedSummary(int groupingObjectiveIndex) {
        String drilldownQuery = "";

        if (statement != null && statement.getFullParsedStatement() != null) {
            String statementTypeValue = statementType;

            if ((statementType != null && statementType.isEmpty()) || statementType == null) {
                if (statement.getFullParsedStatement().getStatementType() != null) {
                    statementTypeValue = statement.getFullParsedStatement().getStatementType();
                } else {
                    statementTypeValue = "";
                }
            }

            drilldownQuery = statementTypeValue + " " +  itemType +" that ";
            String objectivesMetGroupedBy = TextUtils.join(", ", statement.getFullParsedStatement().getGroupByObjectivesNames());        // objective met name
            // Row order in an objectives summary is taken to follow the enum's declaration order,
            // so row k maps to the k-th constant.
            ObjectivesMet objectivesMet = ObjectivesMet.values()[groupingObjectiveIndex];

            switch (objectivesMet) {
                case ALL:
                    drilldownQuery += "met all of objectives " + objectivesMetGroupedBy;
                    break;
                // Partial means at least one objective met but not all, e.g. names "A, B" give
                // "... that met any of objectives A, B that not met all of objectives A, B".
                case PARTIAL:
                    drilldownQuery += "met any of objectives " + objectivesMetGroupedBy;
                    drilldownQuery += " that not met all of objectives " + objectivesMetGroupedBy;
                    break;
                case NONE:
                    drilldownQuery += "met none of objectives " + objectivesMetGroupedBy;
                    break;
            }
        }

        return drilldownQuery;
    }

    /**
     * Builds "<type> <itemType> where <field> = '<value>'" for one tree node; value is placed
     * between single quotes as given.
     */
    public String buildDrilldownQueryForTreeViewlet(String field, String value) {
        String drilldownQuery = "";

        String statementTypeValue = statementType;

        if ((statementType != null && statementType.isEmpty()) || statementType == null) {
            if (statement != null && statement.getFullParsedStatement() != null) {
                if (statement.getFullParsedStatement().getStatementType() != null) {
                    statementTypeValue = statement.getFullParsedStatement().getStatementType();
                } else {
                    statementTypeValue = "";
                }
            }
        }

        // Returns an empty string when no statement type can be found, so callers can tell there
        // is no drilldown.
        if (statementTypeValue != null && !statementTypeValue.isEmpty()) {
            drilldownQuery = statementTypeValue + " " +  (itemType != null ? itemType : "") + " where " + field + " = '" + value + "'";
        }

        return drilldownQuery;
    }

    /**
     * A missing statement yields a fresh empty ViewletStatement that is not stored, so changes
     * made to it are lost and each call returns a new one.
     */
    public ViewletStatement getStatement() {
        return statement != null ? statement : new ViewletStatement();
    }

    /**
     * A statement carrying parsed JSON also replaces query with text rebuilt from that JSON for
     * the given product; a statement without it leaves query unchanged.
     */
    public void setStatement(ViewletStatement statement, String product) {
        this.statement = statement;
        if (this.statement != null && this.statement.getFullParsedStatementJson() != null &&
                !this.statement.getFullParsedStatementJson().isEmpty()) {
            this.query = QueryUtils.QueryBuilder.build(this.statement.getFullParsedStatementJson(), product);
        }
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }

    public List<String> getVariableStrings() {
        return variableStrings;
    }

    public void setVariableStrings(List<String> variableStrings) {
        this.variableStrings = variableStrings;
    }

    /**
     * Formats one cell for display according to its type label, returning null for a null value or
     * type. Array types recurse with the element type (type "x[]" formats elements as "x") and
     * join with ", ". Types that do not match their expected Java class fall back to toString.
     */
    public static String getFormattedValueString(Object value, String dataType) {
        StringBuilder result = new StringBuilder();

        if (dataType == null || value == null) {
            return null;
        }

        // A list value whose type label lacks "[]" gives an empty string, since no element type
        // can be derived.
        if (value instanceof ArrayList) {
            String type = "";
            if (dataType.endsWith("[]")) {
                type = dataType.substring(0, dataType.lastIndexOf("[]"));
            }
            // The separator depends on the element's position found by indexOf: the first element
            // goes in bare, later ones are prefixed with ", ".
            if (type.length() > 0) {
                ArrayList values = ((ArrayList) value);
                for (Object v : values) {
                    if (values.indexOf(v) == 0) {
                        result.append(getFormattedValueString(v, type));
                    } else if (values.indexOf(v) > 0) {
                        result.append(", ").append(getFormattedValueString(v, type));
                    }
                }
            }
        } else {
            if (dataType.equals(DataType.ENUM_EXT.getLabel()) && value instanceof EnumData) {
                result.append(((EnumData) value).getName());
            } else if (dataType.equals(DataType.RANGE_TIMESTAMP.getLabel()) && value instanceof TimeRange) {
                result.append(TimeDataUtils.dateRangeToLabelString(((TimeRange) value)));
            } else if (dataType.equals(DataType.RANGE_TIMEINTERVAL.getLabel()) && value instanceof TimeRange) {
                result.append(TimeDataUtils.timeRangeToLabelString(((TimeRange) value)));
            } else if (dataType.equals(DataType.TIMESTAMP_EXT.getLabel()) && value instanceof Long) {
                result.append(TimeDataUtils.dateToLabelString((Long) value));
            } else if (dataType.equals(DataType.TIMEINTERVAL_EXT.getLabel()) && (value instanceof Long || value instanceof Double)) {
                if (value instanceof Long) {
                    result.append(TimeDataUtils.timeToLabelString((Long) value));
                } else {
                    // A Double is scaled by 1000 and truncated before formatting, e.g. 1.5 becomes
                    // 1500; a Long is passed on unscaled.
                    Double millis = ((Double) value) * 1000;
                    result.append(TimeDataUtils.timeToLabelString(millis.longValue()));
                }
            } else if (dataType.equals(DataType.DECIMAL_EXT.getLabel()) && value instanceof Number) {
                // Up to three fraction digits with trailing zeros dropped, e.g. 3.14159 gives
                // "3.142" and 2.0 gives "2".
                DecimalFormat df = new DecimalFormat("###.###");
                result.append(df.format(value));
            } else if (dataType.equals(DataType.INTEGER_EXT.getLabel()) && value instanceof Number) {
                // Integer columns drop any fraction, e.g. 7.9 prints as 7.
                result.append(((Number) value).longValue());
            } else if (dataType.equals(DataType.MAP_EXT.getLabel()) && value instanceof HashMap) {
                // Only the first entry in the map's iteration order is shown; an empty map throws
                // NoSuchElementException.
                Object o = ((Map) value).entrySet().iterator().next();
                Map.Entry entry = (Map.Entry) o;
                result.append(entry.getValue().toString());
            } else if (dataType.equals(DataType.VARIANT_EXT.getLabel()) && value instanceof VariantData) {
                VariantData variantData = ((VariantData) value);
                // Variants are formatted by recursing with the variant's own type label.
                result.append(getFormattedValueString(variantData.getValue(), variantData.getDataType().getLabel()));
            } else {
                //convert everything else to text
                result.append(value.toString());
            }
        }

        return result.toString();
    }

    /*
        Generate a modifier string for each row, used to get sparklines data
    */

    public List<String> generateModifiersForSparklines(int maxRows) {
        // Returns one JSON modifier per row, in row order, so result index k belongs to rows[k].
        // Each modifier keeps the viewlet's fields, replaces the grouping with a single date
        // grouping, and adds one where filter per grouped column set to that row's value.
        List<String> result = new ArrayList<>();

        List<String> groupedFields = new ArrayList<>();
        if (statement != null && statement.getFullParsedStatement() != null && statement.getFullParsedStatement().getGroupByFields() != null) {
            groupedFields = statement.getFullParsedStatement().getGroupByFields();
        }

        if (rows != null && headers != null) {
            int rowsCount = rows.size();

            // maxRows caps the count only when it is between 1 and the row total; e.g. with 3
            // rows, maxRows 5 or 0 both give 3 modifiers, while maxRows 2 gives 2.
            if (maxRows > 0 && maxRows <= rows.size()) {
                rowsCount = maxRows;
            }

            for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
                String modifier = "";

                Map<String, Object> modifierElement = new HashMap<>();
                Map<String, Object> fieldsClause = new HashMap<>();
                fieldsClause.put("replace", false);
                List<Object> fields = new ArrayList<>();
                fieldsClause.put("fieldsList", fields);
                modifierElement.put("fields", fieldsClause);
                Map<String, Object> groupByClause = new HashMap<>();
                // Replacing the group-by turns the row's query into a series over the item type's
                // default date field instead of the original grouping.
                groupByClause.put("replace", true);
                List<Object> groupByList = new ArrayList<>();
                Map<String, Object> groupByMap = new HashMap<>();
                Map<String, Object> groupField = new HashMap<>();
                // When the item type has no default date field, the group field is written as
                // null.
                FieldType fieldType = FieldType.getDefaultDateFieldForItemType(ItemType.getType(itemType));
                groupField.put("field", fieldType != null ? fieldType.getLabel() : null);
                groupField.put("alias", null);
                groupByMap.put("groupField", groupField);
                Map<String, Object> bucketed = new HashMap<>();
                // Default bucket with value 0 and no unit; the receiver decides the bucket size.
                bucketed.put("type", BucketExpr.BucketType.DEFAULT.name());
                bucketed.put("value", 0);
                bucketed.put("unit", null);
                groupByMap.put("bucketed", bucketed);
                groupByList.add(groupByMap);
                groupByClause.put("fields", groupByList);
                modifierElement.put("groupBy", groupByClause);
                Map<String, Object> whereFiltersClause = new HashMap<>();
                // Filters are added to the existing where filters instead of replacing them, so
                // the row's groups narrow the original query.
                whereFiltersClause.put("replace", false);
                List<Object> filters = new ArrayList<>();
                List<Object> rowValues = new ArrayList<>();
                List<Integer> columnIndexes = new ArrayList<>();
                for (int i = 0; i < headers.size(); i++) {
                    // names, rows and types are all read by header index here, so names and types
                    // must be at least as long as headers.
                    if (groupedFields.contains(names.get(i))) {
                        rowValues.add(rows.get(rowIndex).get(i));
                        columnIndexes.add(i);
                    }
                }
                for (int j = 0; j < rowValues.size(); j++) {
                    Object val = rowValues.get(j);
                    int column = columnIndexes.get(j);
                    // Type and name here are looked up by the value's column in the row.
                    DataType dataType = DataType.getType(types.get(column));
                    Map<String, Object> filter = new HashMap<>();
                    // Operator and value format are chosen from the column's DataType through
                    // ViewletUtils.
                    filter.put("operator", ViewletUtils.getFilterOperator(dataType));
                    filter.put("field", names.get(column));
                    filter.put("function", false);
                    filter.put("valueType", ItemType.VALUE.getLabel());
                    filter.put("value", ViewletUtils.getFilterValue(dataType, val));
                    filters.add(filter);
                }
                whereFiltersClause.put("filters", filters);
                modifierElement.put("whereFilters", whereFiltersClause);

                ObjectMapper mapper = new ObjectMapper();
                try {
                    modifier = mapper.writeValueAsString(modifierElement);
                } catch (JsonProcessingException e) {
                    /* JSON exception */
                }

                // A serialization failure still adds an empty string, which keeps result positions
                // aligned with rows.
                result.add(modifier);
            }
        }

        return result;
    }

    /**
     * Rounds up, e.g. 45 rows at 20 per page gives 3; an unknown total or zero page size gives 0.
     */
    public int getPagesCount(int rowsPerPage) {
        if (totalRowCount != null && rowsPerPage != 0) {
            return (int)Math.ceil((double) totalRowCount / rowsPerPage);
        } else {
            return 0;
        }
    }

    public List<Map<String, Object>> getVariablesMap() {
        return variablesMap;
    }

    /**
     * Never returns null. With variable strings and a global list, it rebuilds the cached list by
     * picking each global entry whose "variableString" matches, in variableStrings order;
     * otherwise it returns the existing cache.
     */
    public List<Map<String, Object>> getVariablesMap(List<Map<String, Object>> globalVariablesMap) {
        if (variablesMap == null) {
            variablesMap = new ArrayList<>();
        }

        if (variableStrings != null && !variableStrings.isEmpty() && globalVariablesMap != null) {
            // A fresh list per call, so repeated calls do not pile up; a global entry matching two
            // listed strings, or two entries matching one string, is added more than once.
            variablesMap = new ArrayList<>();
            // Build variables map according to the list of variable strings
            for (String varStr : variableStrings) {
                for (Map<String, Object> entry : globalVariablesMap) {
                    if (varStr.equals(entry.get("variableString"))) {
                        variablesMap.add(entry);
                    }
                }
            }
        }

        return variablesMap;
    }

    /*
        Get JSON string of the list of variable maps used by this viewlet
    */
    public String getVariablesMapStr(List<Map<String, Object>> globalVariablesMap) {
        // Refreshes the cache through getVariablesMap and returns "[]" for an empty list or when
        // serialization fails.
        List<Map<String, Object>> localVariablesMap = getVariablesMap(globalVariablesMap);
        String value = "[]";
        if (!localVariablesMap.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                value = mapper.writeValueAsString(localVariablesMap);
            } catch (JsonProcessingException e) {
                /* nothing to do */
            }
        }

        return value;
    }

    /**
     * Only a value that is an empty String counts as unset; null or non-String values pass, and an
     * empty variable list gives true.
     */
    public boolean variableValuesSet(List<Map<String, Object>> globalVariablesMap) {
        boolean isAllDefined = true;
        List<Map<String, Object>> variablesMap = getVariablesMap(globalVariablesMap);
        for (Map<String, Object> entry : variablesMap) {
            if (entry.get("value") instanceof String) {
                if (((String) entry.get("value")).isEmpty()) {
                    isAllDefined = false;
                    break;
                }
            }
        }

        return isAllDefined;
    }

    /**
     * Builds the modifier for root nodes of a tree viewlet: the configured columns, a filter
     * keeping rows with no parent ID, and a row range. Returns an empty string when serialization
     * fails.
     */
    public String generateModifiersForTreeViewletParentNodes(long startRow, long endRow) {
        String result = "";

        Map<String, Object> modifierElement = new HashMap<>();

        // Fields clause
        Map<String, Object> fieldsClause = new HashMap<>();
        List<Object> fields = new ArrayList<>();
        Map<String, Object> field;
        Object o;

        o = getViewletSettingValue("settings.tree.name");
        // getViewletSettingValue returns "" for any missing value, so this test adds a column only
        // when the setting holds a non-empty string.
        if ((o instanceof String) && ((String)o).length() > 0) {
            field = new HashMap<>();
            field.put("name", o);
            fields.add(field);
        }

        o = getViewletSettingValue("settings.tree.ID");
        if ((o instanceof String) && ((String)o).length() > 0) {
            field = new HashMap<>();
            field.put("name", o);
            fields.add(field);
        }

        // The icon column is always requested, defaulting to "Severity" when no icon setting is
        // given.
        o = getViewletSettingValue("settings.tree.icon");
        field = new HashMap<>();
        if ((o instanceof String) && ((String)o).length() > 0) {
            field.put("name", o);
        } else {
            field.put("name", "Severity");
        }
        fields.add(field);

        o = getViewletSettingValue("settings.tree.value");
        if ((o instanceof String) && ((String)o).length() > 0) {
            field = new HashMap<>();
            field.put("name", o);
            fields.add(field);
        }

        // ParentID is always the last requested column, so the client can tell root nodes from
        // children.
        field = new HashMap<>();
        field.put("name", "ParentID");
        fields.add(field);

        fieldsClause.put("fieldsList", fields);
        modifierElement.put("fields", fieldsClause);

        // WhereFilters clause
        Map<String, Object> whereFiltersClause = new HashMap<>();
        // Replaces the viewlet's own filters, so the tree query returns only parentless rows
        // regardless of the original where clause.
        whereFiltersClause.put("replace", true);
        List<Object> filters = new ArrayList<>();
        Map<String, Object> filter = new HashMap<>();
        // An inverted Exists on the parent ID field selects rows where that field is absent.
        filter.put("operator", "Exists");
        filter.put("invert", true);
        filter.put("field", FieldType.PARENT_ID.getLabel());
        filter.put("function", false);
        filters.add(filter);
        whereFiltersClause.put("filters", filters);
        modifierElement.put("whereFilters", whereFiltersClause);

        // Range
        Map<String, Object> rangeClause = new HashMap<>();
        // startRow and the endRow argument go into the range clause as given; endRow is sent under
        // the "rowCount" key.
        rangeClause.put("startRow", startRow);
        rangeClause.put("rowCount", endRow);
        modifierElement.put("range", rangeClause);

        ObjectMapper mapper = new ObjectMapper();
        try {
            result = mapper.writeValueAsString(modifierElement);
        } catch (JsonProcessingException e) {
            /* JSON exception */
        }

        return result;
    }

    /**
     * Same column list as the parent-node modifier, but filters on ParentID equal to parentID and
     * sends no range or replace flag.
     */
    public String generateModifiersForTreeViewletChildNodes(String parentID) {
        String childNodesModifierStr = "";

        Map<String, Object> modifierElement = new HashMap<>();

        Object o;

        // Fields clause
        Map<String, Object> fieldsClause = new HashMap<>();
        List<Object> fields = new ArrayList<>();
        Map<String, Object> field;

        o = getViewletSettingValue("settings.tree.name");
        if ((o instanceof String) && ((String)o).length() > 0) {
            field = new HashMap<>();
            field.put("name", o);
            fields.add(field);
        }

        o = getViewletSettingValue("settings.tree.ID");
        if ((o instanceof String) && ((String)o).length() > 0) {
            field = new HashMap<>();
            field.put("name", o);
            fields.add(field);
        }

        o = getViewletSettingValue("settings.tree.icon");
        field = new HashMap<>();
        if ((o instanceof String) && ((String)o).length() > 0) {
            field.put("name", o);
        } else {
            field.put("name", "Severity");
        }
        fields.add(field);

        o = getViewletSettingValue("settings.tree.value");
        if ((o instanceof String) && ((String)o).length() > 0) {
            field = new HashMap<>();
            field.put("name", o);
            fields.add(field);
        }

        field = new HashMap<>();
        field.put("name", "ParentID");
        fields.add(field);

        fieldsClause.put("fieldsList", fields);
        modifierElement.put("fields", fieldsClause);

        // Filter
        Map<String, Object> filterClause = new HashMap<>();
        List<Object> filters = new ArrayList<>();
        Map<String, Object> filter = new HashMap<>();
        // Equality filter with a plain value type; parentID is placed in the JSON as given, so a
        // null parent ID is sent as null.
        filter.put("operator", "=");
        filter.put("field", FieldType.PARENT_ID.getLabel());
        filter.put("function", false);
        filter.put("valueType", "Value");
        filter.put("value", parentID);
        filters.add(filter);
        filterClause.put("filters", filters);
        modifierElement.put("whereFilters", filterClause);

        ObjectMapper mapper = new ObjectMapper();
        try {
            childNodesModifierStr = mapper.writeValueAsString(modifierElement);
        } catch (JsonProcessingException e) {
            /* JSON exception */
        }

        return childNodesModifierStr;
    }

    /**
     * Returns "" instead of null for no settings, a missing key or a null value, so callers need
     * only check for a non-empty String.
     */
    private Object getViewletSettingValue(String keyName) {
        Object res = "";
        if (settings == null) {
            return res;
        }

        if (settings.containsKey(keyName)) {
            Object savedObj = settings.get(keyName);
            res = (savedObj != null) ? savedObj : "";
        }

        return res;
    }

    private String dataJson;
    public String getDataJson() {
        return (dataJson);
    }

    /**
     * Stores the response as JSON pretty-printed with four-space indent; text that does not parse
     * as a JSON object leaves an empty string.
     */
    public void setDataJson(String responseString) {
        try {
            JSONObject responseJson = new JSONObject(responseString);
            this.dataJson = responseJson.toString(4);
        } catch (JSONException e) {
            this.dataJson = "";
        }
    }

    /**
     * Compares field by field with null meaning equal only to null; dataJson and variablesMap are
     * not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        ViewletData that = (ViewletData) o;

        // && binds tighter than ||, so each check reads as "this is null and that is not, or this
        // is non-null and not equal".
        if (this.name == null && that.name != null ||
                this.name != null && !this.name.equals(that.name)) {
            return false;
        }

        if (this.query == null && that.query != null ||
                this.query != null && !this.query.equals(that.query)) {
            return false;
        }

        if (this.viewletType == null && that.viewletType != null ||
                this.viewletType != null && !this.viewletType.equals(that.viewletType)) {
            return false;
        }

        if (this.dateFilterFrom == null && that.dateFilterFrom != null ||
                this.dateFilterFrom != null && !this.dateFilterFrom.equals(that.dateFilterFrom)) {
            return false;
        }

        if (this.dateFilterTo == null && that.dateFilterTo != null ||
                this.dateFilterTo != null && !this.dateFilterTo.equals(that.dateFilterTo)) {
            return false;
        }

        if (this.dateFilter == null && that.dateFilter != null ||
                this.dateFilter != null && !this.dateFilter.equals(that.dateFilter)) {
            return false;
        }

        if (this.rows == null && that.rows != null ||
                this.rows != null && !this.rows.equals(that.rows)) {
            return false;
        }

        if (this.itemType == null && that.itemType != null ||
                this.itemType != null && !this.itemType.equals(that.itemType)) {
            return false;
        }

        if (this.headers == null && that.headers != null ||
                this.headers != null && !this.headers.equals(that.headers)) {
            return false;
        }

        if (this.labels == null && that.labels != null ||
                this.labels != null && !this.labels.equals(that.labels)) {
            return false;
        }

        if (this.id == null && that.id != null ||
                this.id != null && !this.id.equals(that.id)) {
            return false;
        }

        if (this.types == null && that.types != null ||
                this.types != null && !this.types.equals(that.types)) {
            return false;
        }

        if (this.names == null && that.names != null ||
                this.names != null && !this.names.equals(that.names)) {
            return false;
        }

        if (this.chartSettings == null && that.chartSettings != null ||
                this.chartSettings != null && !this.chartSettings.equals(that.chartSettings)) {
            return false;
        }

        if (this.sparklineDataList == null && that.sparklineDataList != null ||
                this.sparklineDataList != null && !this.sparklineDataList.equals(that.sparklineDataList)) {
            return false;
        }

        if (this.statementType == null && that.statementType != null ||
                this.statementType != null && !this.statementType.equals(that.statementType)) {
            return false;
        }

        if (this.showAs == null && that.showAs != null ||
                this.showAs != null && !this.showAs.equals(that.showAs)) {
            return false;
        }

        if (this.type == null && that.type != null ||
                this.type != null && !this.type.equals(that.type)) {
            return false;
        }

        if (this.valid == null && that.valid != null ||
                this.valid != null && !this.valid.equals(that.valid)) {
            return false;
        }

        if (this.statement == null && that.statement != null ||
                this.statement != null && !this.statement.equals(that.statement)) {
            return false;
        }

        if (this.settings == null && that.settings != null ||
                this.settings != null && !this.settings.equals(that.settings)) {
            return false;
        }

        if (this.variableStrings == null && that.variableStrings != null ||
                this.variableStrings != null && !this.variableStrings.equals(that.variableStrings)) {
            return false;
        }

        if (this.totalRowCount == null && that.totalRowCount != null ||
                this.totalRowCount != null && !this.totalRowCount.equals(that.totalRowCount)) {
            return false;
        }

        return true;
    }

    /**
     * Covers every field equals compares except totalRowCount, so objects that are equal still
     * hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, id, viewletType, query, dateFilterFrom, dateFilterTo, dateFilter, rows,
                itemType, headers, labels, types, names, chartSettings, sparklineDataList,
                statementType, showAs, type, valid, statement, settings, variableStrings);
    }
}
