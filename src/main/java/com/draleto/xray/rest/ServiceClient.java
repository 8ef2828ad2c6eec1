/*
 * Sets up HTTP access to a REST server and turns its viewlet JSON replies into data objects. The
 * constructor builds one OkHttp client with the given timeouts and an interceptor, then setBaseUrl
 * builds Retrofit and the UserService on top of that client, rebuilding both whenever the URL
 * changes. The constructor also replaces the process-wide JsonPath defaults with Jackson providers
 * and no options, which the static parsers read through Configuration.defaultConfiguration(), so
 * they use those providers only once a ServiceClient exists. parseViewletJsonResponse pivots
 * column-keyed table data into rows, and parseViewletStatementJsonResponse builds a statement tree
 * through buildFullParsedStatement, with some JSON paths chosen by the service version.
 */
package com.draleto.xray.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chuckerteam.chucker.api.ChuckerInterceptor;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.TypeRef;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;
import com.draleto.xray.data.DataRange;
import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.StatementType;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.FullParsedStatement;
import com.draleto.xray.data.viewlet.ItemType;
import com.draleto.xray.data.viewlet.RangeField;
import com.draleto.xray.data.viewlet.VariantData;
import com.draleto.xray.data.viewlet.ViewletStatement;
import com.draleto.xray.utils.VersionUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * This class helps you communicate with server. Helps to execute http calls and receive replies.
 */
public class ServiceClient {

    /**
     * Codes from 1001 up lie outside the HTTP status range, so they can never collide with a
     * status the server returns.
     */
    public static final int HTTP_CODE_OK = 200;
    public static final int HTTP_CODE_BAD_REQUEST = 400;
    public static final int HTTP_CODE_UNAUTHORIZED = 401;
    public static final int HTTP_CODE_CONFLICT = 409;
    public static final int HTTP_CODE_REQUEST_TIMEOUT = 408;
    public static final int HTTP_CODE_NOT_FOUND = 404;
    public static final int HTTP_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int HTTP_CODE_SERVICE_UNAVAILABLE = 503;
    public static final int HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR = 1001;
    public static final int HTTP_CODE_LOCAL_NO_INTERNET = 1002;
    public static final int HTTP_CODE_LOCAL_INVALID_URL = 1003;
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Once set, always carries a scheme and ends in "rest/", as produced by setBaseUrl.
     */
    private String baseUrl;
    private int timeoutConnectionMs;
    private int timeoutReadMs;
    private ObjectMapper objectMapper;
    private Retrofit retrofit;
    private UserService userService;
    private OkHttpClient okHttpClient;
    private Context context;
    private String serviceVersion;

    /**
     * The OkHttp client must be built before setBaseUrl, because setBaseUrl hands it to the
     * Retrofit builder.
     */
    public ServiceClient(String baseUrl, int timeoutConnectionMs, int timeoutReadMs, Context context) {
        this.timeoutConnectionMs = timeoutConnectionMs;
        this.timeoutReadMs = timeoutReadMs;
        this.context = context;

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(this.timeoutConnectionMs, TimeUnit.MILLISECONDS)
                .readTimeout(this.timeoutReadMs, TimeUnit.MILLISECONDS)
                .addInterceptor(new ChuckerInterceptor(context)).build();

        setBaseUrl(baseUrl);

        // These defaults are global to JsonPath, so every later JsonPath call in the process,
        // including the static parsers here, parses with Jackson and maps TypeRef reads through
        // Jackson.
        Configuration.setDefaults(new com.jayway.jsonpath.Configuration.Defaults() {

            private final JsonProvider jsonProvider = new JacksonJsonProvider();
            private final MappingProvider mappingProvider = new JacksonMappingProvider();

            @Override
            public JsonProvider jsonProvider() {
                return jsonProvider;
            }

            @Override
            public MappingProvider mappingProvider() {
                return mappingProvider;
            }

            @Override
            public Set<Option> options() {
                // With no options, reading a definite path whose key is missing throws
                // PathNotFoundException instead of returning null, which is why the parsers test
                // for a key before reading it or catch that exception.
                return EnumSet.noneOf(Option.class);
            }
        });
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null) {
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                this.baseUrl = "http://" + appendEndPointToServerUrl(baseUrl);
            } else {
                this.baseUrl = appendEndPointToServerUrl(baseUrl);
            }
        }

        // Retrofit and UserService are rebuilt on every URL change. A UserService fetched earlier
        // keeps the old URL.
        // Callbacks run on the main thread, as Retrofit's Android platform does on a device.
        retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .baseUrl(this.baseUrl)
                .addConverterFactory(JacksonConverterFactory.create(getObjectMapper()))
                .build();

        userService = retrofit.create(UserService.class);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setServiceVersion(String version) {
        this.serviceVersion = version;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public UserService getUserService() {
        return userService;
    }

    protected Long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * Created lazily on first use and then reused, so the Retrofit converter shares one mapper.
     * Unknown JSON properties are ignored, so extra server fields don't fail decoding, and null
     * fields are left out when requests are serialized.
     */
    protected ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }

        return objectMapper;
    }

    /**
     * Returns null for a null stream. The headers, labels, types, names, showAs, itemType,
     * dateFilter, totalRowCount and rows keys are read without a presence test, so under the
     * no-option defaults a reply lacking any of them ends in PathNotFoundException.
     */
    public static ViewletData parseViewletJsonResponse(InputStream response) {
        String json = "";
        if (response == null) {
            return null;
        }

        ViewletData ret = new ViewletData();

        try {
            // The "\A" delimiter matches only at the start of input, so the single token is the
            // whole stream; an empty stream has no token and json stays "".
            Scanner s = new Scanner(response).useDelimiter("\\A");
            if (s.hasNext()) {
                json = s.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Object document = Configuration.defaultConfiguration().jsonProvider().parse(json);

        List<String> headers = JsonPath.read(document, "$.headers");
        Map<String, String> labels = JsonPath.read(document, "$.labels");
        Map<String, String> types = JsonPath.read(document, "$.types");
        Map<String, String> names = JsonPath.read(document, "$.names");

        List<String> rHeadersLabel = new ArrayList<String>();
        List<String> rHeadersDataType = new ArrayList<String>();
        List<String> rHeadersNames = new ArrayList<String>();
        // Labels, data types and names become lists parallel to headers by index; a header missing
        // from one of the maps gives null at that index.
        for (String header : headers) {
            rHeadersLabel.add(labels.get(header));
            rHeadersDataType.add(types.get(header));
            rHeadersNames.add(names.get(header));
        }

        String showAs = JsonPath.read(document, "$.showAs");
        String itemType = JsonPath.read(document, "$.itemType");
        String dateFilter = JsonPath.read(document, "$.dateFilter");
        Integer totalRows = JsonPath.read(document, "$.totalRowCount");

        ret.setHeaders(headers);
        ret.setLabels(rHeadersLabel);
        ret.setTypes(rHeadersDataType);
        ret.setNames(rHeadersNames);
        ret.setShowAs(showAs);
        ret.setItemType(itemType);
        ret.setDateFilter(dateFilter);
        ret.setTotalRowCount(totalRows);
        // The raw JSON text is kept alongside the parsed values.
        ret.setDataJson(json);

        // rows is built row by row while the loop below walks column by column. For headers [a, b]
        // and rows [{a:1, b:2}, {a:3, b:4}], column a gives rowSet [1, 3] and creates rows [[1],
        // [3]]; column b then appends to give [[1, 2], [3, 4]].
        List<List<Object>> rows = new ArrayList<List<Object>>();
        List<Map<String, Object>> rowsData = JsonPath.read(document, "$.rows[*]");

        // Each branch first converts the column's raw values by data type, then either seeds one
        // new row per value when i is 0 or appends value j to row j. The number of rows is fixed
        // by the first column.
        for (int i = 0; i < headers.size(); i++) {
            List<Object> rowSet = new LinkedList<Object>();
            for (Map<String, Object> row : rowsData) {
                rowSet.add(row.get(headers.get(i)));
            }

            // Each non-null cell is mapped into an EnumData and tagged with its header key as its
            // type; null cells stay null so positions remain aligned with the other columns.
            if (DataType.ENUM_EXT.getLabel().equals(rHeadersDataType.get(i))) {
                List<EnumData> enumarations = new ArrayList<EnumData>();
                for (Object item : rowSet) {
                    EnumData ed = null;
                    if (item != null) {
                        ed = JsonPath.parse(item).read("$", new TypeRef<EnumData>() {
                        });
                        ed.setType(headers.get(i));
                    }

                    enumarations.add(ed);
                }

                if (i == 0) {
                    for (EnumData ed : enumarations) {
                        List<Object> row = new ArrayList<>();
                        row.add(ed);
                        rows.add(row);
                    }
                } else {
                    for (int j = 0; j < rows.size(); j++) {
                        EnumData ed = enumarations.get(j);
                        rows.get(j).add(ed);
                    }
                }
            } else if (DataType.RANGE_TIMESTAMP.getLabel().equals(rHeadersDataType.get(i))
                    || DataType.RANGE_TIMEINTERVAL.getLabel().equals(rHeadersDataType.get(i))) {
                List<TimeRange> xrayTimeRanges = new ArrayList<TimeRange>();
                for (Object item : rowSet) {
                    TimeRange timeRange = null;
                    if (item != null) {
                        timeRange = JsonPath.parse(item).read("$", new TypeRef<TimeRange>() {
                        });
                    }
                    xrayTimeRanges.add(timeRange);
                }
                if (i == 0) {
                    for (TimeRange timeRange : xrayTimeRanges) {
                        List<Object> row = new ArrayList<>();
                        row.add(timeRange);
                        rows.add(row);
                    }
                } else {
                    for (int j = 0; j < rows.size(); j++) {
                        TimeRange timeRange = xrayTimeRanges.get(j);
                        rows.get(j).add(timeRange);
                    }
                }
            } else if (DataType.TIMEINTERVAL_EXT.getLabel().equals(rHeadersDataType.get(i))) {
                List<Long> xrayTimeIntervals = new ArrayList<Long>();

                for (Object item : rowSet) {
                    Long timeInterval = null;
                    if (item != null) {
                        timeInterval = JsonPath.parse(item).read("$", new TypeRef<Long>() {
                        });
                    }
                    xrayTimeIntervals.add(timeInterval);
                }

                if (i == 0) {
                    for (Long timeInterval : xrayTimeIntervals) {
                        List<Object> row = new ArrayList<>();
                        row.add(timeInterval);
                        rows.add(row);
                    }
                } else {
                    for (int j = 0; j < rows.size(); j++) {
                        Object timeInterval = xrayTimeIntervals.get(j);
                        rows.get(j).add(timeInterval);
                    }
                }
            } else if (DataType.VARIANT_EXT.getLabel().equals(rHeadersDataType.get(i))) {
                List<VariantData> variantOriginalValues = new ArrayList<VariantData>();

                for (Object item : rowSet) {
                    VariantData vd = null;
                    if (item != null) {
                        vd = JsonPath.parse(item).read("$", new TypeRef<VariantData>() {
                        });
                    }
                    variantOriginalValues.add(vd);
                }

                if (i == 0) {
                    for (VariantData vd : variantOriginalValues) {
                        List<Object> row = new ArrayList<>();
                        row.add(vd);
                        rows.add(row);
                    }
                } else {
                    for (int j = 0; j < rows.size(); j++) {
                        VariantData vd = variantOriginalValues.get(j);
                        rows.get(j).add(vd);
                    }
                }
            } else if (rHeadersDataType.get(i) != null && rHeadersDataType.get(i).contains("RANGE")) {
                List<DataRange> xrayRanges = new ArrayList<DataRange>();

                for (Object item : rowSet) {
                    DataRange dataRange = null;
                    if (item != null) {
                        dataRange = JsonPath.parse(item).read("$", new TypeRef<DataRange>() {
                        });
                    }
                    xrayRanges.add(dataRange);
                }

                if (i == 0) {
                    for (DataRange dataRange : xrayRanges) {
                        List<Object> row = new ArrayList<>();
                        row.add(dataRange);
                        rows.add(row);
                    }
                } else {
                    for (int j = 0; j < rows.size(); j++) {
                        Object dataRange = xrayRanges.get(j);
                        rows.get(j).add(dataRange);
                    }
                }
            } else {
                if (i == 0) {
                    for (Object item : rowSet) {
                        if (item instanceof HashMap) {
                            HashMap hashMap = (HashMap) item;
                            if (hashMap.keySet().size() == 2 && hashMap.containsKey("begin") && hashMap.containsKey("end")) {
                                item = new DataRange(hashMap.get("begin"), hashMap.get("end"));
                            }
                        }

                        List<Object> row = new ArrayList<>();
                        row.add(item);
                        rows.add(row);
                    }
                } else {
                    for (int j = 0; j < rows.size(); j++) {
                        Object item = rowSet.get(j);

                        if (item instanceof HashMap) {
                            HashMap hashMap = (HashMap) item;
                            if (hashMap.keySet().size() == 2 && hashMap.containsKey("begin") && hashMap.containsKey("end")) {
                                item = new DataRange(hashMap.get("begin"), hashMap.get("end"));
                            }
                        }

                        rows.get(j).add(item);
                    }
                }
            }
        }

        ret.setRows(rows);

        return ret;
    }

    /**
     * Returns null for a null stream. The statement node is re-serialized to a string so optional
     * keys can be probed by substring before reading, and that string is also stored on the
     * result.
     */
    public static ViewletStatement parseViewletStatementJsonResponse(InputStream response, String version) {
        String json = "";
        if (response == null) {
            return null;
        }

        ViewletStatement ret = new ViewletStatement();

        try {
            Scanner s = new Scanner(response).useDelimiter("\\A");
            if (s.hasNext()) {
                json = s.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Object document = Configuration.defaultConfiguration().jsonProvider().parse(json);

        String status = null;

        // status is optional: under the no-option defaults a missing key throws, the exception is
        // swallowed and status stays null.
        try {
            status = JsonPath.read(document, "$.status");
        } catch (Exception e) {

        }

        // variableStrings is read without a presence test, so a reply without it throws here.
        List<String> variableStrings = JsonPath.read(document, "$.variableStrings");

        String fullParsedStatementJson = null;

        Object fullParsedStatement;
        // The service version picks the key holding the statement: when
        // VersionUtils.isNewerVersion("1.4", version) is false it is parsedStatement, otherwise
        // fullParsedStatement.
        if (!VersionUtils.isNewerVersion("1.4", version)) {
            fullParsedStatement = JsonPath.read(document, "$.parsedStatement");
            fullParsedStatementJson = JsonPath.parse(fullParsedStatement).jsonString();
        } else {
            fullParsedStatement = JsonPath.read(document, "$.fullParsedStatement");
            fullParsedStatementJson = JsonPath.parse(fullParsedStatement).jsonString();
        }

        FullParsedStatement fullParsedStatementObject = new FullParsedStatement();

        if (fullParsedStatement != null) {
            String statementType = null;

            // The substring test matches the key at any depth of the serialized statement, not
            // only at its top level.
            if (fullParsedStatementJson.contains("\"statementType\":")) {
                statementType = JsonPath.read(fullParsedStatement, "$.statementType");
            }

            fullParsedStatementObject.setStatementType(statementType);

            // Without a statement type the result stays a FullParsedStatement with only a null
            // statement type.
            if (statementType != null) {
                // A chain holds no fields of its own: each element of stmtChain is built
                // separately, and a missing stmtChain gives an empty chain. Any other type is
                // built in full from the node, replacing the object created above.
                if (statementType.equals(StatementType.CHAIN.getLabel())) {
                    List<Object> stmtChain = !fullParsedStatementJson.contains("\"stmtChain\":") ? new ArrayList<>() : JsonPath.read(fullParsedStatement, "$.stmtChain");
                    List<FullParsedStatement> fullParsedStatementChainObjects = new ArrayList<FullParsedStatement>();

                    for (Object fullParsedStatementChain : stmtChain) {
                        FullParsedStatement statementChain = buildFullParsedStatement(fullParsedStatementChain, version);
                        fullParsedStatementChainObjects.add(statementChain);
                    }

                    fullParsedStatementObject.setStmtChain(fullParsedStatementChainObjects);

                } else {
                    fullParsedStatementObject = buildFullParsedStatement(fullParsedStatement, version);
                }

                String showAs = null;

                try {
                    if (fullParsedStatementJson.contains("\"showAs\":")) {
                        showAs = JsonPath.read(fullParsedStatement, "$.showAs");
                    }
                } catch (PathNotFoundException e) {
                    // the key is only in a nested statement
                }

                // The top-level showAs is set last in both cases; for a chain it is the only
                // showAs on the outer object.
                fullParsedStatementObject.setShowAs(showAs);
            }
        }

        ret.setStatus(status);
        ret.setVariableStrings(variableStrings);
        // The result always receives a non-null FullParsedStatement, even when the statement node
        // is null or has no type.
        ret.setFullParsedStatement(fullParsedStatementObject);
        ret.setFullParsedStatementJson(fullParsedStatementJson);

        return ret;
    }

    /**
     * A null node gives an empty FullParsedStatement. Each optional key is probed by substring in
     * the node's JSON text and yields null when absent, except fields, which defaults to an empty
     * list, and limitExpr, which defaults to "".
     */
    private static FullParsedStatement buildFullParsedStatement(Object fullParsedStatement, String version) {
        FullParsedStatement fullParsedStatementObject = new FullParsedStatement();

        if (fullParsedStatement == null) {
            return fullParsedStatementObject;
        }

        String fullParsedStatementJson = JsonPath.parse(fullParsedStatement).jsonString();

        String itemTypeString = null;

        try {
            if (fullParsedStatementJson.contains("\"itemType\":")) {
                itemTypeString = JsonPath.read(fullParsedStatement, "$.itemType");
            }
        } catch (PathNotFoundException e) {

        }

        ItemType itemType = ItemType.getType(itemTypeString);
        List<String> fields = new ArrayList<String>();

        // Field names are read first, then each non-empty alias replaces the name at its index.
        // For fields [{field:"a", alias:"x"}, {field:"b", alias:""}] the result is ["x", "b"]. A
        // field lacking an alias key drops out of the wildcard alias read, so the lists differ in
        // length and the indices would not line up; in that case no alias is applied at all.
        if (fullParsedStatementJson.contains("\"fields\":")) {
            fields = JsonPath.read(fullParsedStatement, "$.fields[*].['field']");

            List<String> fieldAliasList = JsonPath.read(fullParsedStatement, "$.fields[*].['alias']");

            if (fieldAliasList.size() == fields.size()) {
                for (int i = 0; i < fieldAliasList.size(); i++) {
                    String fieldAlias = fieldAliasList.get(i);
                    if (fieldAlias != null) {
                        if (fieldAlias.length() > 0) {
                            fields.set(i, fieldAlias);
                        }
                    }
                }
            }
        }

        // limitExpr is an object whose jkqlString is kept; an absent or null limitExpr gives "".
        Object limitExpr = fullParsedStatementJson.contains("\"limitExpr\":") ? JsonPath.read(fullParsedStatement, "$.limitExpr") : null;
        String limitExprString = limitExpr != null ? JsonPath.read(limitExpr, "$.jkqlString") : "";
        List<String> forFilters = fullParsedStatementJson.contains("\"forFilters\":") ? JsonPath.read(fullParsedStatement, "$.forFilters") : null;
        List<String> thatFilters = fullParsedStatementJson.contains("\"thatFilters\":") ? JsonPath.read(fullParsedStatement, "$.thatFilters") : null;
        List<String> whereFilters = fullParsedStatementJson.contains("\"whereFilters\":") ? JsonPath.read(fullParsedStatement, "$.whereFilters[*].['jkqlString']") : null;
        List<String> containingFilters = fullParsedStatementJson.contains("\"containingFilters\":") ? JsonPath.read(fullParsedStatement, "$.containingFilters[*].['jkqlString']") : null;
        List<String> groupByJkqlString = fullParsedStatementJson.contains("\"groupBy\":") ? JsonPath.read(fullParsedStatement, "$.groupBy[*].['jkqlString']") : null;

        List<String> groupFields = null;

        // The groupBy layout depends on the version: in the first case groupBy is an object
        // holding a groupFields array, in the other groupBy is itself the array. Both are probed
        // through the nested groupField key.
        if (!VersionUtils.isNewerVersion("1.4", version)) {
            groupFields = fullParsedStatementJson.contains("\"groupField\":") ?
                    JsonPath.read(fullParsedStatement, "$.groupBy.groupFields[*].['groupField'].['field']") :
                    null;
        } else {
            groupFields = fullParsedStatementJson.contains("\"groupField\":") ?
                    JsonPath.read(fullParsedStatement, "$.groupBy[*].['groupField'].['field']") :
                    null;
        }

        String showAs = fullParsedStatementJson.contains("\"showAs\":") ? JsonPath.read(fullParsedStatement, "$.showAs") : null;

        String computeFunction = null;

        // A computeFunction key that is present with a null value gives null; otherwise its
        // jkqlString is used.
        if (fullParsedStatementJson.contains("\"computeFunction\":")) {
            Object computeFunctionObject = JsonPath.read(fullParsedStatement, "$.computeFunction");

            if (computeFunctionObject != null && fullParsedStatementJson.contains("\"computeFunction\":")) {
                computeFunction = JsonPath.read(fullParsedStatement, "$.computeFunction.jkqlString");
            } else {
                computeFunction = null;
            }
        }

        List<String> sortFields = fullParsedStatementJson.contains("\"sortFields\":") ? JsonPath.read(fullParsedStatement, "$.sortFields[*].['sortField'].['jkqlString']") : null;

        RangeField rangeField = null;

        // rangeField is mapped into a RangeField through the Jackson mapping provider set as the
        // JsonPath default.
        if (fullParsedStatementJson.contains("\"rangeField\":")) {
            rangeField = JsonPath.parse(fullParsedStatement).read("$.rangeField", new TypeRef<RangeField>() {
            });
        }

        String relativesExpr = fullParsedStatementJson.contains("\"relativesExpr\":") ? JsonPath.read(fullParsedStatement, "$.relativesExpr") : null;
        List<String> relativesItemFilters = fullParsedStatementJson.contains("\"relativesItemFilters\":") ? JsonPath.read(fullParsedStatement, "$.relativesItemFilters") : null;
        List<String> setNames = fullParsedStatementJson.contains("\"setNames\":") ? JsonPath.read(fullParsedStatement, "$.setNames") : null;
        // Each statement built here, including every element of a chain, carries its own statement
        // type.
        String statementType = fullParsedStatementJson.contains("\"statementType\":") ? JsonPath.read(fullParsedStatement, "$.statementType") : null;

        fullParsedStatementObject.setStatementType(statementType);
        fullParsedStatementObject.setItemType(itemType);
        fullParsedStatementObject.setFields(fields);
        fullParsedStatementObject.setLimitExpr(limitExprString);
        fullParsedStatementObject.setForFilters(forFilters);
        fullParsedStatementObject.setThatFilters(thatFilters);
        fullParsedStatementObject.setWhereFilters(whereFilters);
        fullParsedStatementObject.setContainingFilters(containingFilters);
        fullParsedStatementObject.setGroupByJKQLStr(groupByJkqlString);
        fullParsedStatementObject.setGroupByFields(groupFields);
        fullParsedStatementObject.setShowAs(showAs);
        fullParsedStatementObject.setComputeFunction(computeFunction);
        fullParsedStatementObject.setSortFields(sortFields);
        fullParsedStatementObject.setRangeField(rangeField);
        fullParsedStatementObject.setRelativesExpr(relativesExpr);
        fullParsedStatementObject.setRelativesItemFilters(relativesItemFilters);
        fullParsedStatementObject.setSetNames(setNames);

        return fullParsedStatementObject;
    }

    public static String appendEndPointToServerUrl(String url) {
        if (url.endsWith("/")) {
            return url + "rest/";
        } else {
            return url + "/" + "rest/";
        }
    }

}
