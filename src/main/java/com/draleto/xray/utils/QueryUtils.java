/*
 * Turns a query held as JSON text into one query-language string. build reads the root
 * statementType and takes one of four paths: a find statement, a compute statement, a chain whose
 * sub-statements are built recursively and joined with " | ", or a default statement assembled
 * clause by clause. On the default path each helper after the first returns an empty string or a
 * fragment starting with a space, so fragments can be appended in a fixed order. Each helper
 * re-parses the JSON text, nothing is kept between calls, and any exception inside build yields an
 * empty result.
 */
package com.draleto.xray.utils;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.StatementType;
import com.draleto.xray.data.viewlet.BucketExpr;
import com.draleto.xray.data.viewlet.UsecCalendar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QueryUtils {
    public static class QueryBuilder {
        /**
         * queryString must be JSON with a root statementType, which is compared case-insensitively
         * with the StatementType labels. jkqlVersion only steers the group-by layout and is passed
         * on to chained sub-statements.
         */
        public static String build(String queryString, String jkqlVersion) {
            String resultStr = "";
            String statementType = "";
            try {
                StringBuilder toStringBuilder = new StringBuilder("");
                // A missing statementType throws PathNotFoundException, which is caught below, so
                // the result is an empty string.
                statementType = JsonPath.parse(queryString).read("$.statementType");

                if(statementType.equalsIgnoreCase(StatementType.FIND.getLabel())){
                    // Find statements take only their own text plus an optional sort clause; no
                    // filters or range are added.
                    toStringBuilder.append(buildFindString(queryString));
                    toStringBuilder.append(addSort(queryString));
                } else if (statementType.equalsIgnoreCase(StatementType.COMPUTE.getLabel())){
                    toStringBuilder.append(buildComputeString(queryString));
                }
                else if(statementType.equalsIgnoreCase(StatementType.CHAIN.getLabel())){
                    // The key test runs on the re-serialized JSON text. Without stmtChain the
                    // chain contributes no sub-statements, and only a show-as clause can be
                    // emitted.
                    List<?> chainStmts = JsonPath.parse(queryString).jsonString().contains("\"stmtChain\":") ? JsonPath.read(queryString, "$.stmtChain"): new ArrayList<>();
                    for (Object obj : chainStmts) {
                        // Each chain element is a parsed JSON object, so it is written back to
                        // text, because build and every helper take a JSON string.
                        String jsonString =
                                JsonPath.parse(obj).jsonString();
                        // The separator goes before every sub-statement except the first, e.g.
                        // sub-statements A, B and C become "A | B | C".
                        if(toStringBuilder.length() > 0){
                            toStringBuilder.append(" | ");
                        }
                        String stmt = build(jsonString, jkqlVersion);
                        // One sub-statement that cannot be built empties the whole chain rather
                        // than leaving a gap between separators.
                        if (stmt.isEmpty()) {
                            return "";
                        }
                        toStringBuilder.append(stmt);
                    }
                    // The chain's own showAs follows the last sub-statement. Sub-statements built
                    // on the default path append their own show-as clause too.
                    toStringBuilder.append(addShowAs(queryString));
                } else {
                    // The call order fixes the clause order in the output: fields, From, That,
                    // For, containing, Where, Group By, Sort By, Range, show as.
                    toStringBuilder.append(buildFieldsString(queryString, jkqlVersion));
                    toStringBuilder.append(addSetNames(queryString));
                    toStringBuilder.append(addThatFilters(queryString));
                    toStringBuilder.append(addForFilters(queryString));
                    toStringBuilder.append(addContainingFilters(queryString));
                    toStringBuilder.append(addWhereFilters(queryString));
                    toStringBuilder.append(addGroupBy(queryString, jkqlVersion));
                    toStringBuilder.append(addSort(queryString));
                    toStringBuilder.append(addRange(queryString));
                    toStringBuilder.append(addShowAs(queryString));
                }
                // resultStr is assigned only after every part succeeds, so a half-built string
                // never reaches the caller when an exception is thrown.
                resultStr = toStringBuilder.toString();
            } catch (Exception e) {
                // a query that cannot be read yields an empty string
            }
            return resultStr;
        }

        private static String buildFindString(String queryString){
            String find_ = StatementType.FIND.getLabel();
            // Without searchText the two-quote literal '' is used, still wrapped in the quotes
            // added below.
            String searchText = queryString.contains("\"searchText\":") ? JsonPath.parse(queryString).read("$.searchText") : "''";
            List<?> fields = queryString.contains("\"fields\":") ? JsonPath.parse(queryString).read("$.fields") : new LinkedList<>();
            StringBuilder fieldsToStringBuilder = new StringBuilder();
            for(String fieldList_ : (List<String>)fields) {
                // The separator is skipped before an empty entry and while nothing has been
                // appended yet, e.g. ["a", "", "b"] gives "a, b".
                if (!fieldsToStringBuilder.toString().isEmpty() && !fieldList_.isEmpty()){
                    fieldsToStringBuilder.append(", ");
                }
                fieldsToStringBuilder.append(fieldList_);
            }
            return  find_ + " '" + searchText + "'" + " in " + fieldsToStringBuilder;
        }

        /**
         * Emits the compute label followed by the prebuilt computeFunction.jkqlString. A missing
         * path yields an empty string, which build returns as its whole result and which empties
         * an enclosing chain.
         */
        private static String buildComputeString(String queryString){
            String compute_ = StatementType.COMPUTE.getLabel();
            try {
                return compute_ + " " + (String) JsonPath.parse(queryString).read("$.computeFunction.jkqlString");
            } catch (PathNotFoundException p){
                return "";
            }
        }

        /**
         * Builds the head of a default statement as "<statementType>[ <limit>] [Number Of
         * ]<itemType>[ Fields a, b]<based on>". With limitType T, limitCount 5, and fields holding
         * the NUMBER_OF label, a and b, where b is also grouped, the result is "<statementType> T
         * 5 Number Of <itemType> Fields a".
         */
        private static String buildFieldsString(String queryString, String jkqlVersion){
            DocumentContext jsonContext_ = JsonPath.parse(queryString);
            boolean isNumberOf = false;
            // The head word is the statementType text exactly as stored, not the enum label; only
            // a subscribe statement gets " To" appended.
            String numberOf_ = jsonContext_.read("$.statementType");
            if (numberOf_.equalsIgnoreCase(StatementType.SUBSCRIBE.getLabel())){
                numberOf_+= " To";
            }
            Pair<String, String> limitBasedOnPair = getLimitExpr(queryString);
            // itemType is read without a presence check, so a query lacking it makes build return
            // an empty string.
            String fields_ = JsonPath.parse(queryString).read("$.itemType");
            List<String> fieldsFields = JsonPath.parse(queryString).read("$.fields[*].['field']");
            // Fields that are also group-by fields are left out of the head because the Group By
            // clause lists them.
            List<String> groupByBasedOnFields = getGroupByField(queryString, jkqlVersion);
            List<String> filteredFields = new LinkedList<>();

            for (String field : fieldsFields){
                // The NUMBER_OF entry is not listed as a field; it only switches the " Number Of "
                // wording before itemType.
                if (field.equals(FieldType.NUMBER_OF.getLabel())){
                    isNumberOf = true;
                    continue;
                }
                if (!groupByBasedOnFields.contains(field)) {
                    filteredFields.add(field);
                }
            }
            StringBuilder fieldsToStringBuilder = new StringBuilder();
            fieldsToStringBuilder.append(numberOf_);
            fieldsToStringBuilder.append(!limitBasedOnPair.first.isEmpty() ? " " : "");
            fieldsToStringBuilder.append(limitBasedOnPair.first);
            fieldsToStringBuilder.append(isNumberOf ? " Number Of " : " ");
            fieldsToStringBuilder.append(fields_);
            if (!filteredFields.isEmpty()) {
                fieldsToStringBuilder.append(" Fields ");
                fieldsToStringBuilder.append(TextUtils.join(", ", filteredFields));
            }
            // The Based on part of the limit goes after the field list, not next to the limit
            // words.
            fieldsToStringBuilder.append(limitBasedOnPair.second);
            return fieldsToStringBuilder.toString();
        }

        /**
         * Quotes each set name and joins them after " From ", e.g. [s1, s2] gives " From 's1',
         * 's2'". A missing or empty list gives "".
         */
        private static String addSetNames(String queryString){
            List<?> setNames = queryString.contains("\"setNames\":") ? JsonPath.parse(queryString).read("$.setNames") : null;
            if(setNames != null && setNames.size() != 0){
                List<String> setNamesString = new LinkedList<>();
                for(Object setName_ : setNames){
                    setNamesString.add("'" + setName_ + "'");
                }
                StringBuilder setNamesToStringBuilder = new StringBuilder(" From ");
                setNamesToStringBuilder.append(TextUtils.join(", ", setNamesString));
                return setNamesToStringBuilder.toString();
            }
            return "";
        }

        /**
         * Each filter gets its own " That " prefix instead of a joined list, e.g. ["x ", "y"]
         * gives " That x That y" after trimming.
         */
        private static String addThatFilters(String queryString){
            List<String> thatFilters = queryString.contains("\"thatFilters\":") ? JsonPath.parse(queryString).read("$.thatFilters") : null;
            if(thatFilters != null && thatFilters.size() != 0) {
                StringBuilder tostring = new StringBuilder();
                for (String filter : thatFilters) {
                    tostring.append(" That ").append(filter.trim());
                }
                return tostring.toString();
            }
            return "";
        }

        /**
         * Joins the For filters with ", " after " For ", e.g. ["x", "y"] gives " For x, y".
         */
        private static String addForFilters(String queryString){
            List<String> forFilters = queryString.contains("\"forFilters\":") ? JsonPath.parse(queryString).read("$.forFilters") : null;
            if(forFilters != null && forFilters.size() != 0){
                List<String> forFiltersString = new LinkedList<>();
                for(String forFilter : forFilters){
                        forFiltersString.add(forFilter);
                }
                StringBuilder forFiltersToStringBuilder = new StringBuilder(" For ");
                forFiltersToStringBuilder.append(TextUtils.join(", ", forFiltersString));
                return forFiltersToStringBuilder.toString();
            }
            return "";
        }

        /**
         * Only the first entry of containingFilters is used; it supplies operator, listOp, an
         * optional negate flag and searchList.
         */
        private static String addContainingFilters(String queryString){
            List<?> containingFilters = queryString.contains("\"containingFilters\":") ? JsonPath.parse(queryString).read("$.containingFilters") : null;
            if(containingFilters != null && containingFilters.size() != 0) {
                Map<String, Object> firstItem = (Map<String, Object>) containingFilters.get(0);
                String operator =  (String) firstItem.get("operator");
                String listOp = (String) firstItem.get("listOp");
                Boolean negate = (Boolean) firstItem.get("negate");
                // searchList may be a JSON list or a single string. The string case is wrapped
                // into a fresh list so both forms render the same way.
                List<Object> searchListList = firstItem.get("searchList") instanceof List<?> ? (List<Object>) firstItem.get("searchList") : new ArrayList<>();
                if(searchListList.isEmpty() && firstItem.get("searchList") instanceof String){
                    searchListList.add((String)firstItem.get("searchList"));
                }
                StringBuilder containingFiltersStringBuilder = new StringBuilder(" " + ((negate != null && negate) ? "Not " : "") + operator + " " + listOp);
                for (Object searchList_ : searchListList) {
                    containingFiltersStringBuilder.append(" '" + searchList_ + "',");
                }
                // Each value is followed by a comma, so the last character is dropped when any
                // value was added. For example, negate true, operator Op, listOp L and searchList
                // [a, b] give " Not Op L 'a', 'b'".
                return searchListList.isEmpty() ? containingFiltersStringBuilder.toString() : new StringBuilder(containingFiltersStringBuilder.substring(0, containingFiltersStringBuilder.length() - 1)).toString();
            }
            return "";
        }

        /**
         * Handles two layouts. If any filter carries a non-null jkqlString, those strings are
         * joined with " and " and filters without one are skipped; otherwise every filter is
         * treated as a condition tree and flattened.
         */
        private static String addWhereFilters(String queryString){
            StringBuilder toStringBuilder = new StringBuilder(" Where ");
            List<?> whereFilters = queryString.contains("\"whereFilters\":") ? JsonPath.parse(queryString).read("$.whereFilters") : null;
            if(whereFilters != null && whereFilters.size() != 0) {
                StringBuilder whereFiltersToStringBuilder = new StringBuilder();
                for (Object whereFilter : whereFilters) {
                    Map<?, ?> whereFilter_ = (Map<?, ?>) whereFilter;
                    if(whereFilter_.containsKey("jkqlString") && whereFilter_.get("jkqlString") != null) {
                        if(whereFiltersToStringBuilder.length() > 0){
                            whereFiltersToStringBuilder.append(" and ");
                        }
                        whereFiltersToStringBuilder.append(whereFilter_.get("jkqlString"));
                    }
                }
                // The prebuilt strings take precedence; the tree form is only read when no filter
                // had a jkqlString.
                if(whereFiltersToStringBuilder.length() > 0){
                    toStringBuilder.append(whereFiltersToStringBuilder);
                }else {
                    List<String> resultList = new LinkedList<>();
                    for (Object whereFilter : whereFilters) {
                        Map<?, ?> whereFilter_ = (Map<?, ?>) whereFilter;
                        addConditionToList(resultList, whereFilter_);
                    }
                    // Tree conditions are joined with a capital " And ", e.g. two leaves give "
                    // Where f Op 'x' And g Op 'y'".
                    toStringBuilder.append(TextUtils.join(" And ", resultList));
                }
                return toStringBuilder.toString();
            }
            return "";
        }

        // Flattens nested "And" conditions into the result list
        private static void addConditionToList(List<String> resultList, Map<?, ?> whereFilter_) {
            String operator = (String) whereFilter_.get("operator");

            // An "And" node adds no text itself. Its left branch is walked before its right, so
            // leaves keep their reading order, e.g. And(And(a, b), c) gives a, b, c; a null side
            // is skipped.
            if (operator != null && operator.equals("And")) {
                Map<?, ?> left = (Map<?, ?>) whereFilter_.get("left");
                Map<?, ?> right = (Map<?, ?>) whereFilter_.get("right");

                if (left != null) {
                    addConditionToList(resultList, left);
                }
                if (right != null) {
                    addConditionToList(resultList, right);
                }
            } else {
                String field = (String) whereFilter_.get("field");
                Object valueType = whereFilter_.get("valueType");

                // A leaf without an operator is dropped. StartsWith and EndsWith are spelled with
                // a space, and buildConditionString then receives the spaced form, which falls to
                // its default case.
                if (operator != null) {
                    switch (operator) {
                        case "StartsWith":
                            operator = "Starts With";
                            break;
                        case "EndsWith":
                            operator = "Ends With";
                            break;
                    }
                    // Without a valueType, only "field operator" is emitted.
                    resultList.add(field + " " + operator + (valueType == null ? "" : buildConditionString(operator, valueType, whereFilter_)));
                }
            }
        }

        /**
         * Lists each group-by field, with an optional bucket expression, after " Group By ". When
         * isNewerVersion("1.4", jkqlVersion) is false the fields sit under groupBy.groupFields;
         * otherwise groupBy itself is the list. getGroupByField uses the same rule, so the fields
         * dropped from the head are the ones listed here.
         */
        private static String addGroupBy(String queryString, String jkqlVersion) {
            List<?> groupByFields = null;

            if (!VersionUtils.isNewerVersion("1.4", jkqlVersion)) {
                if (queryString.contains("\"groupBy\":") && queryString.contains("\"groupFields\":")) {
                    groupByFields = JsonPath.parse(queryString).read("$.groupBy.groupFields");
                }
            } else {
                if (queryString.contains("\"groupBy\":")) {
                    groupByFields = JsonPath.parse(queryString).read("$.groupBy");
                }
            }
            if (groupByFields != null && groupByFields.size() != 0) {
                StringBuilder groupByToStringBuilder = new StringBuilder(" Group By ");
                List<String> groupByFieldsData = new LinkedList<>();
                for (Object groupByField : groupByFields){
                    Map<?, ?> groupByFieldMap = (Map<?, ?>) groupByField;

                    String field = (String) ((Map<?,?>)groupByFieldMap.get("groupField")).get("field");
                    // bucketed holds type, an optional unit and value; with no unit, the
                    // two-argument BucketExpr constructor is used.
                    Map<?,?> bucketedFields = (Map<?,?>)groupByFieldMap.get("bucketed");
                    BucketExpr bucketExpr = null;
                    if (bucketedFields != null){
                        String type = (String)bucketedFields.get("type");
                        String interval = (String)bucketedFields.get("unit");
                        Integer value = (Integer)bucketedFields.get("value");

                        if (interval == null){
                            // valueOf throws IllegalArgumentException for a name not in the enum,
                            // which build turns into an empty result.
                            bucketExpr = new BucketExpr(BucketExpr.BucketType.valueOf(type), value);
                        } else {
                            UsecCalendar.CalendarField intervalEnum = UsecCalendar.CalendarField.valueOf(interval);
                            bucketExpr = new BucketExpr(BucketExpr.BucketType.valueOf(type), intervalEnum, value);
                        }
                    }
                    // The bucket text comes from BucketExpr.toString and is joined to the field
                    // name by a space.
                    groupByFieldsData.add(field + (bucketExpr != null ? " " + bucketExpr.toString() : ""));
                }
                groupByToStringBuilder.append(TextUtils.join(", ", groupByFieldsData));
                return groupByToStringBuilder.toString();
            }
            return "";
        }

        /**
         * Returns the limit words as first and the " Based on ..." text as second; both are empty
         * when limitExpr is absent. limitType T, limitCount 10 and based-on strings a and b give
         * ("T 10", " Based on a, b").
         */
        private static Pair<String, String> getLimitExpr(String queryString){
            Map<?,?> limitExprData = queryString.contains("\"limitExpr\":") ? (Map<?,?>) JsonPath.parse(queryString).read("$.limitExpr") : null;
            // basedOnFields is only used when limitExpr is also present.
            List<?> basedOnFields = queryString.contains("\"basedOnFields\"") ? (List<?>) JsonPath.parse(queryString).read("$.limitExpr.basedOnFields[*].jkqlString"):null;
            String limitExpr_ = "";
            String basedOn_ = "";
            if(limitExprData != null){
                StringBuilder limitExprToStringBuilder = new StringBuilder((limitExprData.containsKey("limitType") && limitExprData.get("limitType") != null)?limitExprData.get("limitType").toString():"");
                limitExprToStringBuilder.append((limitExprData.containsKey("limitCount") && limitExprData.get("limitCount") != null)?" " + limitExprData.get("limitCount").toString():"");
                limitExpr_ = limitExprToStringBuilder.toString();
                if(basedOnFields != null) {
                    for (Object basedOnField_ : basedOnFields) {
                        // The first based-on string starts the " Based on " text, and each later
                        // one is appended after ", ".
                        StringBuilder basedOnFieldsToStringBuilder = basedOn_.isEmpty() ? new StringBuilder(" Based on ") : new StringBuilder(basedOn_).append(", ");
                        basedOnFieldsToStringBuilder.append((String) basedOnField_);
                        basedOn_ = basedOnFieldsToStringBuilder.toString();
                    }
                }
            }
            return new Pair<>(limitExpr_, basedOn_);
        }

        /**
         * Names of the grouped fields, read with the same version rule as addGroupBy; the list is
         * empty when there is no grouping.
         */
        private static List<String> getGroupByField(String queryString, String jkqlVersion) {
            List<String> groupByFields = new ArrayList<>();
            List<?> groupByFieldData = null;

            if (!VersionUtils.isNewerVersion("1.4", jkqlVersion)) {
                if (queryString.contains("\"groupBy\":") && queryString.contains("\"groupFields\":")) {
                    groupByFieldData = JsonPath.parse(queryString).read("$.groupBy.groupFields");
                }
                if (groupByFieldData != null && groupByFieldData.size() > 0) {
                    groupByFields = JsonPath.parse(queryString).read("$.groupBy.groupFields[*].groupField.field");
                }
            } else {
                if (queryString.contains("\"groupBy\":")) {
                    groupByFieldData = JsonPath.parse(queryString).read("$.groupBy");
                }
                if (groupByFieldData != null && groupByFieldData.size() > 0) {
                    groupByFields = JsonPath.parse(queryString).read("$.groupBy[*].groupField.field");
                }
            }
            return groupByFields;
        }

        /**
         * Renders the value part of one leaf condition. For In with valueType "Variable" the value
         * is put in parentheses as is. Otherwise each list item is quoted, e.g. [a, b] gives
         * "('a', 'b')", and a non-list value gives "()". No space precedes the parenthesis, so
         * field f gives "f In('a', 'b')".
         */
        private static String buildConditionString(String operator, Object valueType, Map<?, ?> whereFilter_){
            switch (operator) {
                case "In":
                    if(valueType instanceof String && valueType.equals("Variable")){
                        return "(" + whereFilter_.get("value") + ")";
                    }
                    List<?> values = whereFilter_.get("value") != null && (whereFilter_.get("value") instanceof List<?>)? (List<?>) whereFilter_.get("value") : new ArrayList<>();
                    List<String> valuesString = new LinkedList<>();
                    for(Object value_ : values){
                        valuesString.add("'" + value_ + "'");
                    }
                    StringBuilder valuesToStringBuilder = new StringBuilder("(");
                    valuesToStringBuilder.append(TextUtils.join(", ", valuesString));
                    valuesToStringBuilder.append(")");
                    return valuesToStringBuilder.toString();
                case "Between":
                    List<?> valueList = whereFilter_.get("value") != null && (whereFilter_.get("value") instanceof List<?>) ? (List<?>)whereFilter_.get("value") : new ArrayList<>();
                    // Between needs two values; with fewer, the condition is emitted without a
                    // value part. When valueType is a list whose first element is "Variable",
                    // values 1 and 5 give " 1 And 5"; otherwise they give " '1' And '5'".
                    if(valueList.size() < 2 ) {
                        return "";
                    }
                    Object val1 = valueList.get(0);
                    Object val2 = valueList.get(1);
                    return (valueType instanceof ArrayList && ((ArrayList<?>)valueType).get(0).equals("Variable")) ? " " + val1 + " And " + val2 : " '" + val1 + "' And '" + val2 + "'";
                default:
                    // Any other operator takes one value: a "Variable" valueType keeps it bare,
                    // otherwise it is quoted, e.g. value 5 gives " '5'".
                    return (valueType instanceof String && valueType.equals("Variable"))? " " + whereFilter_.get("value") : " '" + whereFilter_.get("value") + "'";
            }
        }


        /**
         * sortFields is read without a presence check, so it must exist at the root, even as an
         * empty list; otherwise the read throws and build returns an empty string.
         */
        private static String addSort(String queryString){
            List<?> sortFieldsMap = JsonPath.parse(queryString).read("$.sortFields");
            if(sortFieldsMap != null && sortFieldsMap.size() !=0) {
                StringBuilder sortFiledBuilder = new StringBuilder(" Sort By");
                List<String> sortFiledString = new LinkedList<>();
                for (Object sortFieldMap : sortFieldsMap) {
                    Map<?,?> sortField = (Map<?,?>) sortFieldMap;
                    // Entries lacking a sortField object or a descending flag are skipped, and the
                    // alias is preferred over the field name.
                    if(sortField != null && sortField.get("sortField") != null && sortField.get("sortField") instanceof Map<?, ?> && sortField.get("descending") != null){
                        String field_ = (String)((Map<?,?>)sortField.get("sortField")).get("field");
                        String alias_ = (String)((Map<?,?>)sortField.get("sortField")).get("alias");
                        boolean descending_ = (Boolean)sortField.get("descending");
                        sortFiledString.add((alias_ != null? alias_ : field_) + " " + (descending_? "desc" :"asc"));
                    }
                }
                // Items are separated by commas, e.g. alias x descending and field g ascending
                // give " Sort By x desc, g asc".
                for (int k = 0; k < sortFiledString.size(); k++) {
                    sortFiledBuilder.append(" ");
                    sortFiledBuilder.append(sortFiledString.get(k));
                    sortFiledBuilder.append(k < sortFiledString.size() - 1 ? "," : "");
                }
                return sortFiledBuilder.toString();
            }
            return "";
        }

        /**
         * Emits startRow and rowCount, e.g. startRow 0 and rowCount 50 give " Range 0, 50". An
         * absent or empty rangeField gives "".
         */
        private static String addRange(String queryString){
            Map<?,?> rangeFieldMap = queryString.contains("\"rangeField\":")? (Map<?,?>) JsonPath.parse(queryString).read("$.rangeField") : null;
            if(rangeFieldMap != null && rangeFieldMap.size() !=0) {
                Integer start = (Integer) rangeFieldMap.get("startRow");
                Integer count = (Integer) rangeFieldMap.get("rowCount");
                return " Range " + start + ", " + count;
            }
            return "";
        }

        private static String addShowAs(String queryString){
            String showAs_ = null;
            try {
                showAs_ = queryString.contains("\"showAs\":")? JsonPath.parse(queryString).read("$.showAs"): null;
            } catch (PathNotFoundException e) {
                // the key is only in a nested statement
            }
            // An empty showAs is treated like a missing one.
            return (showAs_ == null || showAs_.isEmpty()) ? "" : " show as " + showAs_;
        }
    }
}
