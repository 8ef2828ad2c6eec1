/*
 * Turns one viewlet's tabular result into a list of SummaryItem entries for display. When the
 * statement groups by objectives, the rows collapse into three totals: all met, partially met and
 * none met. Otherwise each row becomes an item. Its name is built from group-by values or column
 * names, other columns become inner items, and sparkline data is looked up by each item's
 * "::"-joined full field name. summaryFields caps how many top-level items are kept.
 */
package com.draleto.xray.data;

import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ObjectivesMet;
import com.draleto.xray.data.viewlet.FullParsedStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Summary {

    private ViewletData viewletData;
    private String summaryName;
    private List<SummaryItem> summaryItems;
    private Boolean isValid;

    /**
     * Running totals of the "number of" column, split by whether a row's objectives were all met,
     * mixed, or none met.
     */
    private static class ObjectivesAccumulator {
        int all = 0;
        int partial = 0;
        int none = 0;
    }

    /**
     * summaryFields limits the number of top-level items, and 0 means no limit. If rows or headers
     * are null, the result has only its name and validity, and summaryItems stays null.
     */
    public static Summary createSummary(ViewletData viewletData, int summaryFields) {

        Summary summary = new Summary();
        summary.setViewletData(viewletData);
        summary.setSummaryName(viewletData.getName());
        summary.setIsValid(viewletData.getValid());

        if (viewletData.getRows() != null && viewletData.getHeaders() != null) {

            // getStatement and getFullParsedStatement are dereferenced without checks, so both
            // must be non-null whenever rows and headers are present.
            if (viewletData.getStatement().getFullParsedStatement().isGroupByObjectives()) {

                ObjectivesAccumulator objectivesAccumulator = new ObjectivesAccumulator();
                SummaryItem summaryItemAll, summaryItemPartial, summaryItemNone;

                // The "number of" column supplies each row's count. Without that column, no items
                // are added.
                int index = viewletData.getHeaders().indexOf(FieldType.NUMBER_OF.getLabel());

                if(index < 0) {
                    return summary;
                }

                for (int i = 0; i < viewletData.getRows().size(); i++) {
                    int numberOfValue;
                    List<Object> row = viewletData.getRows().get(i);
                    Set<Object> uriResMap = new HashSet<>();
                    // Any count cell that is not an Integer, including null, adds nothing to the
                    // totals.
                    if (row.get(index) instanceof Integer) {
                        numberOfValue = (int) row.get(index);
                    } else {
                        numberOfValue = 0;
                    }
                    // Gathers the objectives entry of each map cell other than the count cell. The
                    // set collapses repeats, so a row whose maps all say the same thing yields one
                    // value.
                    for (Object numberOfValueAndUriRes : row) {

                        if (row.indexOf(numberOfValueAndUriRes) != index && numberOfValueAndUriRes instanceof HashMap<?,?>) {
                            HashMap<String, String> uriResHashMap = (HashMap) numberOfValueAndUriRes;
                            uriResMap.add(uriResHashMap.get(FieldType.OBJECTIVES.getLabel()));
                        }
                    }
                    // Exactly one distinct value sends the count to all when it is "_MET_" and to
                    // none when it is "_NOT_MET_". Any other single value is counted nowhere. Zero
                    // or several distinct values count as partial: maps saying "_MET_" and
                    // "_NOT_MET_" with count 4 add 4 to partial.
                    if (uriResMap.size() == 1) {
                        if (uriResMap.iterator().next().equals("_MET_")) {
                            objectivesAccumulator.all += numberOfValue;
                        } else if (uriResMap.iterator().next().equals("_NOT_MET_")) {
                            objectivesAccumulator.none += numberOfValue;
                        }
                    } else {
                        objectivesAccumulator.partial += numberOfValue;
                    }
                }

                // All three totals are formatted with the count column's type and are added in the
                // fixed order all, partial, none, even when a total is zero.
                String allFieldValue = ViewletData.getFormattedValueString(objectivesAccumulator.all, viewletData.getTypes().get(index));
                summaryItemAll = new SummaryItem(ObjectivesMet.ALL.getLabel(), allFieldValue);
                String partialFieldValue = ViewletData.getFormattedValueString(objectivesAccumulator.partial, viewletData.getTypes().get(index));
                summaryItemPartial = new SummaryItem(ObjectivesMet.PARTIAL.getLabel(), partialFieldValue);
                String noneFieldValue = ViewletData.getFormattedValueString(objectivesAccumulator.none, viewletData.getTypes().get(index));
                summaryItemNone = new SummaryItem(ObjectivesMet.NONE.getLabel(), noneFieldValue);

                summary.addSummaryItem(summaryItemAll);
                summary.addSummaryItem(summaryItemPartial);
                summary.addSummaryItem(summaryItemNone);

            } else {
                // Each row yields one SummaryItem, built in one of the branches below by the
                // number of headers.
                for (int i = 0; i < viewletData.getRows().size(); i++) {
                    SummaryItem summaryItem = new SummaryItem();
                    StringBuilder displayName = null;
                    StringBuilder fullFieldName = null;

                    // With a single column, the label is the name and column 0 holds the value. A
                    // "number of" label is reworded from the item type for display, while
                    // fullFieldName keeps the raw label for the sparkline lookup.
                    if (viewletData.getHeaders().size() == 1) {
                        displayName = new StringBuilder(viewletData.getLabels().get(0));
                        fullFieldName = new StringBuilder(displayName.toString());
                        if (displayName.toString().equals(FieldType.NUMBER_OF.getLabel())) {
                            displayName = new StringBuilder(FieldType.formatNumberOfStr(viewletData.getItemType()));
                        }
                        summaryItem.setFieldName(displayName.toString());
                        summaryItem.setFullFieldName(fullFieldName.toString());
                        String fieldValue = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(0), viewletData.getTypes().get(0));
                        summaryItem.setFieldValue(fieldValue);
                    }

                    else if (viewletData.getHeaders().size() > 1) {
                        FullParsedStatement fullParsedStatement = viewletData.getStatement().getFullParsedStatement();
                        // Grouping counts as present when either the group-by field list or the
                        // group-by JKQL string is non-empty. If only the JKQL string is set, no
                        // label matches a group-by field, so every column becomes an inner item.
                        if ((fullParsedStatement.getGroupByFields() != null && !fullParsedStatement.getGroupByFields().isEmpty()) ||
                                (fullParsedStatement.getGroupByJKQLStr() != null && !fullParsedStatement.getGroupByJKQLStr().isEmpty())) {
                            // Labels listed as group-by fields add their formatted values to the
                            // item name, joined by "::", so "Open" then "High" give "Open::High".
                            // Every other label becomes an inner item.
                            for (int index = 0; index < viewletData.getLabels().size(); index++) {
                                String header = viewletData.getLabels().get(index);
                                if (fullParsedStatement.getGroupByFields() != null && fullParsedStatement.getGroupByFields().contains(header)) {
                                    String fieldValue = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(index), viewletData.getTypes().get(index));
                                    if(displayName == null) {
                                        displayName = new StringBuilder();
                                    } else {
                                        displayName.append("::");
                                    }
                                    displayName.append(fieldValue);
                                    fullFieldName = new StringBuilder(displayName.toString());
                                    summaryItem.setFieldName(displayName.toString());
                                    summaryItem.setFullFieldName(fullFieldName.toString());

                                } else {
                                    SummaryItem innerSummary = new SummaryItem();
                                    StringBuilder innerDisplayName = new StringBuilder(header);
                                    StringBuilder innerFullFieldName = new StringBuilder(innerDisplayName.toString());
                                    if (innerDisplayName.toString().equals(FieldType.NUMBER_OF.getLabel())) {
                                        innerDisplayName = new StringBuilder(FieldType.formatNumberOfStr(viewletData.getItemType()));
                                    }
                                    // The prefix is the item's name at this moment, so group-by
                                    // columns must come before value columns in the labels for it
                                    // to hold every group value. For example, name "Open" and
                                    // header "Count" give "Open::Count".
                                    innerFullFieldName.insert(0, summaryItem.getFieldName() + "::");
                                    innerSummary.setFieldName(innerDisplayName.toString());
                                    innerSummary.setFullFieldName(innerFullFieldName.toString());
                                    String fieldValue = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(index), viewletData.getTypes().get(index));
                                    innerSummary.setFieldValue(fieldValue);
                                    summaryItem.addInnerSummaryItem(innerSummary);
                                }
                            }
                        } else {
                            // Without grouping, every column becomes an inner item and the item
                            // name joins the column names with ", ", so "Status" and "Count" give
                            // "Status, Count". If the first name is empty, later names are not
                            // appended.
                            for (int j = 0; j < viewletData.getTypes().size(); j++) {
                                String name = viewletData.getNames().get(j);
                                if (name.equals(FieldType.NUMBER_OF.getLabel())) {
                                    name = FieldType.formatNumberOfStr(viewletData.getItemType());
                                }
                                if (j == 0) {
                                    displayName = new StringBuilder(name);
                                } else if (!displayName.toString().isEmpty()) {
                                    displayName.append(", ").append(name);
                                }
                                SummaryItem innerSummary = new SummaryItem();
                                String type = viewletData.getNames().get(j);
                                if (type.equals(FieldType.NUMBER_OF.getLabel())) {
                                    type = FieldType.formatNumberOfStr(viewletData.getItemType());
                                }
                                innerSummary.setFieldName(type);
                                // The parent's full name is never set before this loop in this
                                // branch, so each inner full name is just the raw column name.
                                String fullName = summaryItem.getFullFieldName() != null ? summaryItem.getFullFieldName() + "::" + viewletData.getNames().get(j)
                                        : viewletData.getNames().get(j);
                                innerSummary.setFullFieldName(fullName);
                                String fieldValue = ViewletData.getFormattedValueString(viewletData.getRows().get(i).get(j), viewletData.getTypes().get(j));
                                innerSummary.setFieldValue(fieldValue);
                                summaryItem.addInnerSummaryItem(innerSummary);
                            }
                            // The top-level full name equals the display name, which already has
                            // any "number of" rewording applied.
                            summaryItem.setFieldName(displayName != null ? displayName.toString() : "");
                            fullFieldName = displayName;
                            summaryItem.setFullFieldName(fullFieldName != null ? fullFieldName.toString() : "");
                        }
                    }

                    // A lone inner item is folded into its parent: the parent takes its value and
                    // full name, and the inner list is dropped. A grouping on Status with one
                    // value column thus gives item "Open" with value and full name "Open::Count".
                    if (summaryItem.getInnerSummaryItems() != null && summaryItem.getInnerSummaryItems().size() == 1) {
                        summaryItem.setFieldValue(summaryItem.getInnerSummaryItems().get(0).getFieldValue());
                        summaryItem.setFullFieldName(summaryItem.getInnerSummaryItems().get(0).getFullFieldName());

                        summaryItem.setInnerSummaryItems(null);
                    }

                    // Items past the cap are still built and get sparklines, but are not added.
                    if(summary.getSummaryItems() == null || summary.getSummaryItems().size() < summaryFields || summaryFields == 0)
                        summary.addSummaryItem(summaryItem);

                    // This runs after the item was added, and still takes effect because the
                    // summary holds the same object. An item with several inner items gets one
                    // sparkline per child, found by the child's full name. An item with no inner
                    // items is looked up by its own full name.
                    if (viewletData.getSparklineDataList() != null) {
                        if (summaryItem.getInnerSummaryItems() != null && !summaryItem.getInnerSummaryItems().isEmpty()) {
                            if (summaryItem.getInnerSummaryItems().size() == 1) {
                                summaryItem.setFieldValue(summaryItem.getInnerSummaryItems().get(0).getFieldValue());
                                summaryItem.setInnerSummaryItems(null);
                                summaryItem.setSparklineData(viewletData.getSparklineData(summaryItem.getFullFieldName()));
                            } else if (summaryItem.getInnerSummaryItems().size() > 1) {
                                for (SummaryItem summaryItem_child : summaryItem.getInnerSummaryItems()) {
                                    summaryItem_child.setSparklineData(viewletData.getSparklineData(summaryItem_child.getFullFieldName()));
                                }
                            }
                        } else {
                            summaryItem.setSparklineData(viewletData.getSparklineData(summaryItem.getFullFieldName()));
                        }
                    }
                }
            }
        }
        return summary;
    }


    public ViewletData getViewletData() {
        return viewletData;
    }

    public void setViewletData(ViewletData viewletData) {
        this.viewletData = viewletData;
    }

    public String getSummaryName() {
        return summaryName;
    }

    public void setSummaryName(String summaryName) {
        this.summaryName = summaryName;
    }

    public void addSummaryItem(SummaryItem summaryItem) {
        if (this.summaryItems == null) {
            this.summaryItems = new ArrayList<>();
        }
        this.summaryItems.add(summaryItem);
    }

    public List<SummaryItem> getSummaryItems() {
        return summaryItems;
    }

    public void setSummaryItems(List<SummaryItem> summaryItems) {
        this.summaryItems = summaryItems;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public void setIsValid(Boolean isValid) {
        this.isValid = isValid;
    }

    /**
     * isValid is left out, here and in hashCode, so two summaries that differ only in validity are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Summary that = (Summary) obj;
        if ((this.viewletData == null && that.viewletData != null)
                || this.viewletData != null && !this.viewletData.equals(that.viewletData)) {
            return false;
        }
        if ((this.summaryName == null && that.summaryName != null)
                || this.summaryName != null && !this.summaryName.equals(that.summaryName)) {
            return false;
        }
        if ((this.summaryItems == null && that.summaryItems != null)
                || this.summaryItems != null && !this.summaryItems.equals(that.summaryItems)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(viewletData, summaryName, summaryItems);
    }
}
