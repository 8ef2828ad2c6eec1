/*
 * Names the fields a record can carry, pairing each constant with the external label used to look
 * it up and the DataType its values hold. getType turns a label back into a constant, and
 * getDataType exposes the value type. getDefaultDateFieldForItemType picks which timestamp field
 * dates records of an ItemType, and formatNumberOfStr builds a plural count caption from an
 * item-type name. Every constant but FIELD_VAR_PARAM has a non-null DataType.
 */
package com.draleto.xray.data.enums;

import com.draleto.xray.data.viewlet.ItemType;

/**
 * Labels mostly differ from constant names; START_TIME's label, for example, is "StartTime".
 * getType matches the label, not the name, so changing a label changes which strings resolve.
 */
public enum FieldType {
    SOURCE_FQN("SourceFQN", DataType.STRING),
    SOURCE_NAME("SourceName", DataType.STRING),
    SOURCE_TYPE("SourceType", DataType.ENUM),
    SOURCE_SSN("SourceSSN", DataType.STRING),
    SERVER_NAME("ServerName", DataType.STRING),
    APPSVR_NAME("AppServerName", DataType.STRING),
    APPL_NAME("ApplName", DataType.STRING),
    PROCESS_NAME("ProcessName", DataType.STRING),
    SRC_USER_NAME("SourceUserName", DataType.STRING),
    GEOLOC_NAME("GeoLocation", DataType.STRING),
    NETADDR_NAME("Address", DataType.STRING),
    RUNTIME_NAME("RuntimeName", DataType.STRING),
    VIRTUAL_NAME("VirtualSrcName", DataType.STRING),
    NETWORK_NAME("NetworkName", DataType.STRING),
    DEVICE_NAME("DeviceName", DataType.STRING),
    DATACNTR_NAME("DataCenterName", DataType.STRING),
    GENSRC_NAME("GenericSrcName", DataType.STRING),
    ACTIVITY_ID("ActivityID", DataType.STRING),
    ACTIVITY_NAME("ActivityName", DataType.STRING),
    PARENT_ID("ParentID", DataType.STRING),
    ACTIVITY_STATUS("ActivityStatus", DataType.ENUM),
    EVENT_ID("EventID", DataType.STRING),
    EVENT_NAME("EventName", DataType.STRING),
    EVENT_TYPE("EventType", DataType.ENUM),
    /**
     * TIMESTAMP and TIMEINTERVAL fields such as this one report true from DataType.isNumeric,
     * while ENUM, MAP, STRING, BOOLEAN and BINARY fields report false.
     */
    REPORT_TIME("ReportTime", DataType.TIMESTAMP),
    START_TIME("StartTime", DataType.TIMESTAMP),
    END_TIME("EndTime", DataType.TIMESTAMP),
    ELAPSED_TIME("ElapsedTime", DataType.TIMEINTERVAL),
    /**
     * PROCESS_ID and THREAD_ID hold integers, whereas ACTIVITY_ID, EVENT_ID and PARENT_ID hold
     * strings.
     */
    PROCESS_ID("ProcessID", DataType.INTEGER),
    THREAD_ID("ThreadID", DataType.INTEGER),
    COMP_CODE("CompCode", DataType.ENUM),
    REASON_CODE("ReasonCode", DataType.INTEGER),
    EXCEPTION("Exception", DataType.STRING),
    SEVERITY("Severity", DataType.ENUM),
    LOCATION("Location", DataType.STRING),
    CORRELATOR("Correlator", DataType.STRING),
    TAG("Tag", DataType.STRING),
    USER_NAME("UserName", DataType.STRING),
    RESOURCE_NAME("ResourceName", DataType.STRING),
    MESSAGE("Message", DataType.STRING),
    MSG_SIG("MsgSignature", DataType.STRING),
    MSG_LEN("MsgLength", DataType.INTEGER),
    MSG_MIME("MimeType", DataType.STRING),
    MSG_ENCODING("Encoding", DataType.STRING),
    MSG_CHARSET("CharSet", DataType.STRING),
    /**
     * UPDATE_TIME is the default date field for every item type in the long case list of
     * getDefaultDateFieldForItemType.
     */
    UPDATE_TIME("UpdateTime", DataType.TIMESTAMP),
    EXECUTED_TIME("ExecutedTime", DataType.TIMESTAMP),
    EVENT_COUNT("EventCount", DataType.INTEGER),
    DERIVED("Derived", DataType.BOOLEAN),
    ANCESTOR("Ancestor", DataType.STRING),
    /**
     * STATS and the other MAP-typed fields use the short MAP constant, labelled "M", not MAP_EXT
     * or a MAP(...) variant.
     */
    STATS("Statistics", DataType.MAP),
    SS_COUNT("SnapShotCount", DataType.INTEGER),
    WAIT_TIME("WaitTime", DataType.TIMEINTERVAL),
    SET_NAME("SetName", DataType.STRING),
    SET_SCOPE("SetScope", DataType.ENUM),
    CRITERIA("Criteria", DataType.STRING),
    OBJECTIVES("Objectives", DataType.MAP),
    SNAPSHOT_NAME("SnapshotName", DataType.STRING),
    DICTIONARY_NAME("DictionaryName", DataType.STRING),
    PROPERTIES("Properties", DataType.MAP),
    PREDICTIONS("Predictions", DataType.MAP),
    CONFIDENCE("Confidence", DataType.MAP),
    PROP_VAL_TYPES("ValueTypes", DataType.MAP),
    /**
     * Returned as the default date field for SNAPSHOT items.
     */
    SNAPSHOT_TIME("SnapshotTime", DataType.TIMESTAMP),
    CATEGORY("Category", DataType.STRING),
    RELATIVE_TYPE("RelativeType", DataType.ENUM),
    PARENT("Parent", DataType.STRING),
    PARENT_TYPE("ParentType", DataType.ENUM),
    CHILD("Child", DataType.STRING),
    CHILD_TYPE("ChildType", DataType.ENUM),
    LOW_ADDR("LowAddress", DataType.INTEGER),
    HIGH_ADDR("HighAddress", DataType.INTEGER),
    COUNTRY_ABBR("CountryAbbr", DataType.STRING),
    COUNTRY_NAME("CountryName", DataType.STRING),
    STATE_NAME("StateName", DataType.STRING),
    CITY_NAME("CityName", DataType.STRING),
    LATITUDE("Latitude", DataType.DECIMAL),
    LONGITUDE("Longitude", DataType.DECIMAL),
    TIMEZONE("Timezone", DataType.STRING),
    PARENT_COUNTRY_ABBR("ParentCountryAbbr", DataType.STRING),
    PARENT_COUNTRY_NAME("ParentCountryName", DataType.STRING),
    PARENT_STATE_NAME("ParentStateName", DataType.STRING),
    PARENT_CITY_NAME("ParentCityName", DataType.STRING),
    PARENT_LATITUDE("ParentLatitude", DataType.DECIMAL),
    PARENT_LONGITUDE("ParentLongitude", DataType.DECIMAL),
    PARENT_TIMEZONE("ParentTimezone", DataType.STRING),
    CHILD_COUNTRY_ABBR("ChildCountryAbbr", DataType.STRING),
    CHILD_COUNTRY_NAME("ChildCountryName", DataType.STRING),
    CHILD_STATE_NAME("ChildStateName", DataType.STRING),
    CHILD_CITY_NAME("ChildCityName", DataType.STRING),
    CHILD_LATITUDE("ChildLatitude", DataType.DECIMAL),
    CHILD_LONGITUDE("ChildLongitude", DataType.DECIMAL),
    CHILD_TIMEZONE("ChildTimezone", DataType.STRING),
    TOPIC_NAME("TopicName", DataType.STRING),
    JKQL_STMT("JKQL", DataType.STRING),
    PARAM_NAME("ParameterName", DataType.ENUM),
    PARAM_VALUE("ParameterValue", DataType.STRING),
    TTL("TTL", DataType.TIMEINTERVAL),
    NUMBER_OF("NumberOf", DataType.INTEGER),
    /**
     * ID holds an integer, while fields such as SUB_ID and JOB_ID hold strings.
     */
    ID("ID", DataType.INTEGER),
    NAME("Name", DataType.STRING),
    ITEM_TYPE("ItemType", DataType.ENUM),
    FIELD_TYPE("FieldType", DataType.ENUM),
    DATA_TYPE("DataType", DataType.ENUM),
    PERCENT("Percent", DataType.DECIMAL),
    TYPE("Type", DataType.STRING),
    SUB_ID("SubscriptionID", DataType.STRING),
    PASSWORD("Password", DataType.STRING),
    ORG_NAME("OrganizationName", DataType.STRING),
    COMPANY_NAME("CompanyName", DataType.STRING),
    COMPANY_ADDR("CompanyAddress", DataType.STRING),
    OWNER("Owner", DataType.STRING),
    EMAIL("Email", DataType.STRING),
    URL("Url", DataType.STRING),
    ADMIN_ROLE("AdminRole", DataType.STRING),
    TEAM_NAME("TeamName", DataType.STRING),
    REPO_NAME("RepositoryName", DataType.STRING),
    REPO_ID("RepositoryID", DataType.STRING),
    TOKEN("Token", DataType.STRING),
    CREATE_TIME("CreateTime", DataType.TIMESTAMP),
    ACTIVE("Active", DataType.BOOLEAN),
    QUOTA("Quota", DataType.MAP),
    JOB_ID("JobID", DataType.STRING),
    DESC("Description", DataType.STRING),
    LOG_ID("LogID", DataType.STRING),
    LOG_TYPE("LogType", DataType.ENUM),
    LOGO_URL("LogoUrl", DataType.STRING),
    /**
     * IMAGE is the only field typed BINARY.
     */
    IMAGE("Image", DataType.BINARY),
    RES_TYPE("ResourceType", DataType.ENUM),
    PARENT_FQN("ParentFQN", DataType.STRING),
    CHILD_FQN("ChildFQN", DataType.STRING),
    PROVIDER_NAME("ProviderName", DataType.STRING),
    PROVIDER_TYPE("ProviderType", DataType.STRING),
    ACTION_NAME("ActionName", DataType.STRING),
    TRIGGER_NAME("TriggerName", DataType.STRING),
    IMPLCLASS("ImplementationClass", DataType.STRING),
    JOB_STATUS("JobStatus", DataType.ENUM),
    SET_SEQ("SetSequence", DataType.STRING),
    ITEM_NAME("ItemName", DataType.STRING),
    FIELD_NAME("FieldName", DataType.STRING),
    MSG_AGE("MessageAge", DataType.TIMEINTERVAL),
    COMP_FIELDS("ComputedFields", DataType.MAP),
    JKQL_EXPRS("JkqlExpr", DataType.STRING),
    LEARN_DATA("LearnData", DataType.STRING),
    CLASSIFIER("Classifier", DataType.STRING),
    LEARN_QUERY("LearnQuery", DataType.STRING),
    COMPUTE_INST("ComputeInstance", DataType.STRING),
    POLICIES("Policies", DataType.MAP),
    USER_ROLE("UserRole", DataType.STRING),
    EFFECTIVE_ROLE("EffectiveRole", DataType.ENUM),
    DATE("Date", DataType.TIMESTAMP),
    SCORE("Score", DataType.DECIMAL),
    IS_ANOMALY("IsAnomaly", DataType.BOOLEAN),
    CLASS_NAME("ClassName", DataType.STRING),
    METHODS("Methods", DataType.MAP),
    ARGUMENTS("Arguments", DataType.MAP),
    FREQUENCY("Frequency", DataType.TIMEINTERVAL),
    RESULT("Result", DataType.STRING),
    OPTIONS("Options", DataType.MAP),
    STMT_TYPE("StatementType", DataType.ENUM),
    FEATURES("Features", DataType.STRING),
    EFFECTIVE_FEATURES("EffectiveFeatures", DataType.STRING),
    EFFECTIVE_QUOTAS("EffectiveQuotas", DataType.MAP),
    REMOTE_ADDRESS("RemoteAddress", DataType.STRING),
    REMOTE_PORT("RemotePort", DataType.INTEGER),
    LOCAL_ADDRESS("LocalAddress", DataType.STRING),
    LOCAL_PORT("LocalPort", DataType.INTEGER),
    ACTUAL("Actual", DataType.DECIMAL),
    PREDICTED("Predicted", DataType.DECIMAL),
    CONN_ID("ConnectionID", DataType.STRING),
    LICENSE("License", DataType.MAP),
    HOST("Host", DataType.STRING),
    PORT("Port", DataType.INTEGER),
    TEMPLATE_NAME("TemplateName", DataType.STRING),
    ANOMALY_MARGIN("AnomalyMargin", DataType.DECIMAL),
    IS_TIMESERIES("TSeries", DataType.BOOLEAN),
    ML_TARGET("Target", DataType.STRING),
    IVS("Ivs", DataType.STRING),
    ACCURACY("Accuracy", DataType.DECIMAL),
    TS_INTERVAL("TSeriesInterval", DataType.ENUM),
    TS_FIELD("TSField", DataType.STRING),
    ML_IMPORTANCE("Importance", DataType.ENUM),
    OPTIMAL_MODEL("OptimalModel", DataType.STRING),
    LOG_TAKEN("LogTaken", DataType.BOOLEAN),
    ANOMALY_MARGIN_TYPE("AnomalyMarginType", DataType.ENUM),
    REPORTING_FIELDS("ReportingFields", DataType.STRING),
    RECVD_TIME("ReceivedTime", DataType.TIMESTAMP),
    DATE_FILTER("DateFilter", DataType.STRING),
    PERCENT_OF("PercentOf", DataType.DECIMAL),
    CLOSED("Closed", DataType.BOOLEAN),
    EXPIRE_TIME("ExpireTime", DataType.TIMESTAMP),
    DICTIONARY_ID("DictionaryID", DataType.STRING),
    DATASET_NAME("DatasetName", DataType.STRING),
    DATASET_ID("DatasetID", DataType.STRING),
    VERSION("Version", DataType.STRING),
    VOLUME_NAME("VolumeName", DataType.STRING),
    WEIGHT("Weight", DataType.INTEGER),
    EFF_OWNER("EffectiveOwner", DataType.STRING),
    EFF_ADMIN_ROLE("EffectiveAdminRole", DataType.STRING),
    EFF_USER_ROLE("EffectiveUserRole", DataType.STRING),
    MAX_DATA_DATE("MaxDataDate", DataType.TIMESTAMP),
    
    /**
     * FIELD_VAR_PARAM is the only constant with a null DataType, so calling a method on its
     * getDataType() result throws NullPointerException.
     */
    FIELD_VAR_PARAM("FIELD_VAR_PARAM", null);
    
    /**
     * Both fields are set once in the constructor and never reassigned here.
     */
    private String label;
    private DataType dataType;
    
    FieldType (String label, DataType dataType) {
        this.label = label;
        this.dataType = dataType;
    }

    /**
     * Returns the first constant in declaration order whose label equals s exactly. Matching is
     * case-sensitive, so "starttime" and the constant name "START_TIME" both give null, as does
     * null input.
     */
    public static FieldType getType(String s) {
        if (s == null)
            return null;
        // Linear scan over all constants on every call; unlike DataType, no lookup map is built.
        for (FieldType st: FieldType.values()) {
            if (st.label.equals(s))
                return st;
        }
        return null;
    }

    /**
     * This is the string getType accepts.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Null only for FIELD_VAR_PARAM.
     */
    public DataType getDataType() {
        return dataType;
    }
    
    /**
     * Maps an item type to the timestamp field that dates its records. ACTIVITY and EVENT use
     * START_TIME, LOG uses REPORT_TIME, SNAPSHOT uses SNAPSHOT_TIME, and the listed item types use
     * UPDATE_TIME. Any other type gives null, as null input does.
     */
    static public FieldType getDefaultDateFieldForItemType(ItemType itemType) {
        // Needed because a switch on a null enum value throws NullPointerException.
        if (itemType == null)
            return null;
        
        switch(itemType) {
        case ACTIVITY:
        case EVENT:
            // END_TIME is never chosen here, even for activities and events.
            return FieldType.START_TIME;
        case LOG: 
            return FieldType.REPORT_TIME;
        case SNAPSHOT:
            return FieldType.SNAPSHOT_TIME;
        case ACTION:
        case BAYES_FIELDS:
        case INDATA_RULES:
        case DATASET:
        case DICTIONARY:
        case JOB:
        case ORGANIZATION:
        case PROVIDER:
        case RELATIVE:
        case SET:
        case TEAM:
        case TOPIC:
        case TRIGGER:
        case USER:
            return FieldType.UPDATE_TIME;
        // Item types not named above have no default date field.
        default:
            return null;
        }
    }
    
    /**
     * Builds a plural count caption from the word's last letter, checked case-sensitively.
     * "Activity" gives "Activities Count", "Process" gives "Processes Count", "Event" gives
     * "Events Count", and null gives an empty string.
     */
    static public String formatNumberOfStr(String itemTypeStr) {
        if (itemTypeStr == null)
            return "";
        
        // The "y" case is tested first. A capital "Y" does not match, so "ACTIVITY" gives
        // "ACTIVITYs Count", and an empty string gives "s Count".
        if (itemTypeStr.endsWith("y"))
            return itemTypeStr.substring(0, itemTypeStr.length() - 1) + "ies Count";
        else
            return itemTypeStr.endsWith("s") ? itemTypeStr + "es Count" : itemTypeStr + "s Count";
    }

}
