/*
 * Static, stateless helpers that turn viewlet values into query filter operators and values, parse
 * `${...:...}` variable placeholders, and convert variable values between a locale-formatted
 * editing form and a quoted query form. `formatVariableValueToEdit` and
 * `formatVariableValueToQuery` are near inverses for timestamps, strings and enums. The
 * variable-map lookups match on each map's "variableString" entry, which is the same placeholder
 * text the parse methods take. The remaining helpers build sparkline series from a result table,
 * serialize paging and sort modifiers to JSON, and extract a quoted objective name.
 */
package com.draleto.xray.data.viewlet;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draleto.xray.data.DataRange;
import com.draleto.xray.data.SortField;
import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletStatementStatus;
import com.draleto.xray.utils.TimeDataUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ViewletUtils {
  /**
   * Range types use "Between" and string arrays use "In". A null type and every other type fall
   * back to "=", so this operator pairs with the value shape that `getFilterValue` produces for
   * the same type.
   */
  public static String getFilterOperator(DataType type) {
    if (type == null) {
      return "=";
    }
    switch (type) {
      case RANGE_TIMESTAMP:
      case RANGE_INTEGER:
      case RANGE_DECIMAL:
      case RANGE_TIMEINTERVAL:
        return "Between";
      case STRING_ARR:
        return "In";
      case DECIMAL:
      case INTEGER:
      case TIMESTAMP:
      case TIMEINTERVAL:
      case ENUM:
      case STRING:
      default:
        return "=";
    }
  }

  /**
   * Returns a list for range types, a comma-joined string for STRING_ARR, and a query string for
   * scalar types. A null type gives null. Timestamps and intervals are converted only when the
   * value has the expected runtime type; otherwise they yield null or an empty list.
   */
  public static Object getFilterValue(DataType type, Object objectValue) {
    if (type == null) {
      return null;
    }
    switch (type) {
      case RANGE_TIMESTAMP:
        // If the value is not a TimeRange, the list stays empty rather than becoming null.
        List<String> listTimestamp = new ArrayList<String>();
        if (objectValue instanceof TimeRange) {
          TimeRange timeRange = (TimeRange) objectValue;
          listTimestamp.add(TimeDataUtils.dateToQueryString(timeRange.getBegin()));
          listTimestamp.add(TimeDataUtils.dateToQueryString(timeRange.getEnd()));
        }
        return listTimestamp;
      case RANGE_INTEGER:
      case RANGE_DECIMAL:
        List<Number> listNumber = new ArrayList<Number>();
        if (objectValue instanceof DataRange) {
          DataRange dataRange = (DataRange) objectValue;
          if (dataRange.getBegin() instanceof Number && dataRange.getEnd() instanceof Number) {
            // Integer bounds are sent as long and decimal bounds keep their fractional parts.
            // Non-numeric bounds give an empty list.
            Number begin = (Number) dataRange.getBegin();
            Number end = (Number) dataRange.getEnd();
            // For example, a RANGE_INTEGER range of 2.9 to 7.1 becomes [2, 7], while the same
            // range as RANGE_DECIMAL stays [2.9, 7.1].
            listNumber.add(type == DataType.RANGE_DECIMAL ? begin : begin.longValue());
            listNumber.add(type == DataType.RANGE_DECIMAL ? end : end.longValue());
          }
        }
        return listNumber;
      case RANGE_TIMEINTERVAL:
        List<String> listInterval = new ArrayList<String>();
        if (objectValue instanceof TimeRange) {
          TimeRange timeRange = (TimeRange) objectValue;
          listInterval.add(TimeDataUtils.timeToQueryString(timeRange.getBegin()));
          listInterval.add(TimeDataUtils.timeToQueryString(timeRange.getEnd()));
        }
        return listInterval;
      case STRING_ARR:
        StringBuilder builder = new StringBuilder();
        // The first element decides whether the list is joined. For example, ["a", "b", "c"] gives
        // "a,b,c", and an empty or non-list value gives "".
        if (objectValue instanceof List<?>) {
          List<?> items = (List<?>) objectValue;
          if (items.size() > 0 && items.get(0) instanceof String) {
            for (int i = 0; i < items.size(); i++) {
              String string = (String) items.get(i);
              builder.append(string);
              if (i < (items.size() - 1)) {
                builder.append(",");
              }
            }
          }
        }
        return builder.toString();
      case DECIMAL:
      case INTEGER:
      case DECIMAL_EXT:
      case INTEGER_EXT:
        // Unlike the other scalar branches, this one has no null guard and calls toString
        // directly.
        return objectValue.toString();
      case TIMESTAMP:
      case TIMESTAMP_EXT:
        if (objectValue instanceof Long) {
          return TimeDataUtils.dateToQueryString((Long) objectValue);
        }
        return null;
      case TIMEINTERVAL:
      case TIMEINTERVAL_EXT:
        if (objectValue instanceof Long) {
          return TimeDataUtils.timeToQueryString((Long) objectValue);
        }
        return null;
      case ENUM:
      case ENUM_EXT:
        if (objectValue instanceof EnumData) {
          return ((EnumData) objectValue).getName();
        }
        return null;
      case VARIANT:
      case VARIANT_EXT:
        if (objectValue instanceof VariantData) {
          VariantData variantData = (VariantData) objectValue;
          // Recurses with the wrapped type, so a variant holding a TIMESTAMP Long is formatted
          // exactly like a plain TIMESTAMP.
          return ViewletUtils.getFilterValue(variantData.getDataType(), variantData.getValue());
        }
        return null;
      case STRING:
      default:
        if (objectValue instanceof DataRange) {
          List<Object> rangeList = new ArrayList<Object>();
          DataRange dataRange = (DataRange) objectValue;
          rangeList.add(dataRange.getBegin());
          rangeList.add(dataRange.getEnd());
          return rangeList;
        } else if (objectValue instanceof HashMap) {
          List<Object> enumList = new ArrayList<Object>();
          HashMap<?, ?> items = (HashMap<?, ?>) objectValue;
          for (Object key : items.keySet()) {
            enumList.add(items.get(key));
          }
          return enumList;
        } else if (objectValue instanceof String) {
          return objectValue;
        } else {
          return objectValue != null ? objectValue.toString() : null;
        }
    }
  }

  /**
   * Only the start, the end and the presence of a colon are checked. The colon may sit anywhere,
   * and nothing is checked about the segment count.
   */
  private static boolean validateVariableString(String variableString) {
    return variableString != null
        && variableString.length() > 0
        && variableString.startsWith("${")
        && variableString.contains(":")
        && variableString.endsWith("}");
  }

  /**
   * Skips the leading "${" before splitting. For example, "${T:name}" splits into ["T", "name}"]
   * and yields "name", trimmed between the first colon and the closing brace.
   * "${T:name:item:field}" yields the second segment, "name". Invalid input gives "".
   */
  public static String parseVariableName(String variableString) {
    if (!validateVariableString(variableString)) {
      return "";
    }
    String[] parsedString = variableString.substring(2).split(":");
    if (parsedString.length > 2) {
      // ${DataType:VariableName:...}
      return parsedString[1];
    } else if (parsedString.length == 2) {
      // ${DataType:VariableName}
      return variableString.substring(
          variableString.indexOf(":") + 1, variableString.length() - 1);
    }
    return "";
  }

  /**
   * The type code is the text between "{" and the first colon. For a multi-value prefix such as
   * "XM", only "X" is passed to DataType.getType. Invalid input returns null.
   */
  public static DataType parseVariableDataType(String variableString) {
    if (!validateVariableString(variableString)) {
      return null;
    }
    String typeWithMultiple =
        variableString.substring(
            variableString.indexOf("{") + 1, variableString.indexOf(":"));
    return DataType.getType(
        isMultipleValueVariable(variableString)
            ? typeWithMultiple.substring(0, 1)
            : typeWithMultiple);
  }

  public static String parseVariableItemType(String variableString) {
    if (!validateVariableString(variableString)) {
      return null;
    }
    // Splits the whole string, including "${". For example, "${T:name:item:field}" becomes ["${T",
    // "name", "item", "field}"], and index 2 is "item". With fewer than four segments the result
    // is "", but invalid input gives null.
    String[] parsedString = variableString.split(":");
    return parsedString.length >= 4 ? parsedString[2] : "";
  }

  public static String parseVariableFieldName(String variableString) {
    if (!validateVariableString(variableString)) {
      return null;
    }
    String[] parsedString = variableString.split(":");
    // Drops the last character of the fourth segment, which is the closing brace when there are
    // exactly four segments. For example, "field}" becomes "field".
    return parsedString.length >= 4 ? parsedString[3].substring(0, parsedString[3].length() - 1) : "";
  }

  public static boolean isMultipleValueVariable(String variableString) {
    if (!validateVariableString(variableString)) {
      return false;
    }
    String typeWithMultiple = variableString.substring(variableString.indexOf("{") + 1, variableString.indexOf(":"));
    // The prefix must be exactly two characters ending in "M". So "XM" counts as multi-value,
    // while "M" alone or "XYM" does not.
    return typeWithMultiple.length() == 2 && typeWithMultiple.endsWith("M");
  }

  /**
   * Produces display strings for editing. Null input gives a single empty string, so callers
   * always get at least one entry. Only ArrayList values are formatted element by element; any
   * other value, including other List types, goes through the single-value branch.
   */
  public static List<String> formatVariableValueToEdit(Object variableValue, DataType variableDataType) {
    List<String> formattedValuesList = new ArrayList<String>();
    if (variableValue == null || variableDataType == null) {
      formattedValuesList.add("");
      return formattedValuesList;
    }
    if (variableValue instanceof ArrayList<?>) {
      ArrayList<?> valueList = (ArrayList<?>) variableValue;
      for (Object valueObject : valueList) {
        switch (variableDataType) {
          case DECIMAL:
          case INTEGER:
            formattedValuesList.add(valueObject.toString());
            break;
          case ENUM:
          case STRING:
            formattedValuesList.add(removeQuotes(valueObject.toString()));
            break;
          case TIMESTAMP:
            String timestamp = removeQuotes(valueObject.toString());
            // Expects stored timestamps as "yyyy-MM-dd HH:mm", optionally in single quotes, and
            // re-renders them in the default locale's MEDIUM date-time style. For example,
            // '2020-01-05 14:30' becomes the locale's medium form of that moment, with seconds
            // shown as zero.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            try {
              Date date = format.parse(timestamp);
              if (date != null) {
                DateFormat dateFormat =
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                formattedValuesList.add(dateFormat.format(date));
              }
            } catch (ParseException e) {
              // unparseable values are skipped
            }
            break;
          case VARIANT:
            if (valueObject instanceof VariantData) {
              VariantData variantValue = (VariantData) valueObject;
              // Each variant is formatted with its own inner type, and all the strings it produces
              // are flattened into this one list.
              formattedValuesList.addAll(
                  formatVariableValueToEdit(variantValue.getValue(), variantValue.getDataType()));
            }
            break;
          default:
            formattedValuesList.add(valueObject.toString());
            break;
        }
      }
    } else {
      switch (variableDataType) {
        case DECIMAL:
        case INTEGER:
          formattedValuesList.add(variableValue.toString());
          break;
        case ENUM:
        case STRING:
          formattedValuesList.add(removeQuotes(variableValue.toString()));
          break;
        case TIMESTAMP:
          String timestamp = removeQuotes(variableValue.toString());
          DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
          try {
            Date date = format.parse(timestamp);
            if (date != null) {
              DateFormat dateFormat =
                  DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
              formattedValuesList.add(dateFormat.format(date));
            }
          } catch (ParseException e) {
            // Unlike the list branch, which skips unparseable timestamps, a single unparseable
            // value still yields one empty entry.
            formattedValuesList.add("");
          }
          break;
        case VARIANT:
          if (variableValue instanceof VariantData) {
            VariantData variantValue = (VariantData) variableValue;
            formattedValuesList.addAll(
                formatVariableValueToEdit(variantValue.getValue(), variantValue.getDataType()));
          }
          break;
        default:
          formattedValuesList.add(variableValue.toString());
          break;
      }
    }
    return formattedValuesList;
  }

  /**
   * Strips exactly one pair of surrounding single quotes. For example, "'abc'" becomes "abc",
   * while "abc'" is returned unchanged.
   */
  private static String removeQuotes(String value) {
    if (value != null && value.startsWith("'") && value.endsWith("'")) {
      return value.substring(1, value.length() - 1);
    }
    return value;
  }

  /**
   * Reverses `formatVariableValueToEdit` for query use. Strings and enums are wrapped in single
   * quotes, and numbers pass through unchanged. Unlike the edit direction, null or empty input
   * returns an empty list rather than [""].
   */
  public static List<String> formatVariableValueToQuery(List<String> variableValue, DataType variableDataType) {
    List<String> formattedValuesList = new ArrayList<String>();
    if (variableValue == null || variableValue.isEmpty() || variableDataType == null) {
      return formattedValuesList;
    }
    for (String variableString : variableValue) {
      switch (variableDataType) {
        case DECIMAL:
        case INTEGER:
          formattedValuesList.add(variableString);
          break;
        case ENUM:
        case STRING:
          formattedValuesList.add("'" + variableString + "'");
          break;
        case TIMESTAMP:
          // Parses the locale MEDIUM text produced for editing and rewrites it as quoted
          // "yyyy-MM-dd HH:mm", so any seconds are dropped. Values that do not match the current
          // locale's format are silently skipped.
          DateFormat format =
              DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
          try {
            Date date = format.parse(variableString);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            formattedValuesList.add("'" + dateFormat.format(date) + "'");
          } catch (ParseException e) {
            // unparseable values are skipped
          }
          break;
        default:
          formattedValuesList.add(variableString);
          break;
      }
    }
    return formattedValuesList;
  }

  /**
   * Matches the value against each map's "variableString" entry using Objects.equals. A null list
   * or null value gives false.
   */
  public static boolean variablesMapContains(
      List<Map<String, Object>> variablesList,
      String value) {
    if (variablesList == null || value == null) {
      return false;
    }
    for (Map<String, Object> variablesMap : variablesList) {
      if (Objects.equals(variablesMap.get("variableString"), value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first map whose "variableString" entry equals the given text, or null when there
   * is no match or either argument is null.
   */
  public static Map<String, Object> getVariableMap(
      List<Map<String, Object>> variablesList,
      String variableString) {
    if (variablesList == null || variableString == null) {
      return null;
    }
    for (Map<String, Object> variablesMap : variablesList) {
      if (Objects.equals(variablesMap.get("variableString"), variableString)) {
        return variablesMap;
      }
    }
    return null;
  }

  /**
   * Builds one series per non-timestamp column. Each point's x value comes from the numeric begin
   * of the DataRange in the timestamp column, and its y value comes from the numeric cell.
   * Non-numeric cells become null points instead of being dropped. A null input returns null,
   * while a missing timestamp column returns an empty list.
   */
  public static List<SparklineData> generateSparklineData(
      ViewletData statementData,
      ViewletData dataToShow,
      String valueMetricPostfix) {

    if (statementData == null || dataToShow == null) {
      return null;
    }

    List<SparklineData> result = new ArrayList<SparklineData>();
    ViewletStatement statement = statementData.getStatement();
    int timestampIndex = -1;
    if (statement != null
      && statement.getStatus().equalsIgnoreCase(ViewletStatementStatus.SUCCESS.getLabel())
      && statement.getFullParsedStatement() != null
      && statement.getFullParsedStatement().getFields() != null) {
      // The timestamp column is the header whose FieldType matches the default date field for the
      // data's item type. If several headers match, the last one wins. It is looked up only when
      // the statement status is SUCCESS and parsed fields exist.
      FieldType timestampField =
        FieldType.getDefaultDateFieldForItemType(ItemType.getType(dataToShow.getItemType()));
      int index = 0;
      for (String column : dataToShow.getHeaders()) {
        FieldType columnType = FieldType.getType(column);
        if (timestampField != null && timestampField.equals(columnType)) {
          timestampIndex = index;
        }
        index++;
      }
    }
    if (timestampIndex < 0) {
      return result;
    }

    for (String field : dataToShow.getHeaders()) {
      int index;
      if (field == null || field.isEmpty()) {
        continue;
      }
      // Uses indexOf, so a header name that appears twice maps both times to its first column.
      // Such a name produces two series over that first column's values.
      index = dataToShow.getHeaders().indexOf(field);
      if (index < 0 || index == timestampIndex) {
        continue;
      }
      StringBuilder labelBuilder = new StringBuilder();
      if (valueMetricPostfix != null
          && !valueMetricPostfix.isEmpty()) {
        // For example, postfix "avg" and field "cpu" give the label "avg::cpu"; a null or empty
        // postfix leaves just "cpu".
        labelBuilder.append(valueMetricPostfix).append("::");
      }
      labelBuilder.append(field);
      SparklineData sparkline = new SparklineData(labelBuilder.toString());
      for (int row = 0; row < dataToShow.getRows().size(); row++) {
        Double x = null;
        Number xNumber = null;
        if (((List<?>) dataToShow.getRows().get(row)).get(timestampIndex) != null
          && ((List<?>) dataToShow.getRows().get(row)).get(timestampIndex) instanceof DataRange) {
          if (((DataRange) ((List<?>) dataToShow.getRows().get(row)).get(timestampIndex)).getBegin() instanceof Number) {
            xNumber = ((Number) ((DataRange) ((List<?>) dataToShow.getRows().get(row)).get(timestampIndex)).getBegin());
          }
          if (xNumber != null) {
            x = xNumber.doubleValue();
          }
        }
        // Set on every row, but it always comes from the same column's type string, so the series
        // ends up with that one value.
        sparkline.setYValueType(DataType.getType(dataToShow.getTypes().get(index)));
        Number y = ((List<?>) dataToShow.getRows().get(row)).get(index) instanceof Number ?
          (Number) ((List<?>) dataToShow.getRows().get(row)).get(index) : null;
        sparkline.addXYValue(x, y);
      }
      result.add(sparkline);
    }
    return result;
  }

  /**
   * Serializes paging, and optionally sorting, into JSON, for example
   * {"sort":{"sortFields":[{"field":"name","descending":true}]},"range":{"startRow":0,"rowCount":50}}.
   * Key order follows HashMap iteration. Sorting is included only when the field is non-empty and
   * descending is non-null.
   */
  public static String generateModifiersForViewlet(long startRow, long rowCount, SortField sortField) {
    Map<String, Object> modifiers = new HashMap<String, Object>();
    // construct sort
    if (sortField != null && sortField.getField() != null
        && sortField.getField().length() > 0
        && sortField.getDescending() != null) {
      Map<String, Object> sortMap = new HashMap<String, Object>();
      List<Object> sortFields = new ArrayList<Object>();
      Map<String, Object> sortFieldItem = new HashMap<String, Object>();
      sortFieldItem.put("field", sortField.getField());
      sortFieldItem.put("descending", sortField.getDescending());
      sortFields.add(sortFieldItem);
      sortMap.put("sortFields", sortFields);
      modifiers.put("sort", sortMap);
    }
    // construct range
    Map<String, Object> rangeMap = new HashMap<String, Object>();
    rangeMap.put("startRow", startRow);
    rangeMap.put("rowCount", rowCount);
    modifiers.put("range", rangeMap);
    String result = "";
    // If serialization fails, the method returns "" rather than throwing.
    try {
      ObjectMapper jsonMapper = new ObjectMapper();
      result = jsonMapper.writeValueAsString(modifiers);
    } catch (JsonProcessingException e) {
      // an empty string is returned
    }
    return result;
  }

  /**
   * Accepts only text beginning with "Objectives('". It returns the span from the first to the
   * last single quote, with both quotes kept. For example, "Objectives('Sales')" gives "'Sales'".
   */
  public static String parseObjectiveName(String objectString) {
    if (objectString == null || objectString.isEmpty()
        || !objectString.startsWith("Objectives('")) {
      return "";
    }
    int index1 = objectString.indexOf("'");
    int index2 = objectString.lastIndexOf("'");
    if (index1 < 0 && index2 < 0) {
      return "";
    }
    return objectString.substring(index1, index2 + 1);
  }
}
