/*
 * Maps the JKQL function names, written with their exact mixed case, to enum constants. Each
 * constant stores its name as a label. getFunction turns a label string back into its constant,
 * and getLabel gives the string form. So a parsed function name and a constant can be converted in
 * both directions.
 */
package com.draleto.xray.data.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enum representing the various JKQL functions
 */
public enum JKQLFunction {

    /**
     * Each label keeps the exact casing a lookup must match, such as "BBands" or "PositionRE", so
     * it differs from the upper-case constant name.
     */
    ABS("Abs"),
    ALLPATHSBETWEEN("AllPathsBetween"),
    ALLPATHSTOFROM("AllPathsToFrom"),
    ANOMALY("Anomaly"),
    ANOMALYDEEPDIVEACTIVITYGRAPH("AnomalyDeepDiveActivityGraph"),
    ANOMALYDEEPDIVEROGUEEDGES("AnomalyDeepDiveRogueEdges"),
    APDEX("Apdex"),
    AVG("Avg"),
    BBANDS("BBands"),
    CAST("Cast"),
    CEIL("Ceil"),
    CLOSE("Close"),
    CLUSTERDETAILS("ClusterDetails"),
    COALESCE("Coalesce"),
    CONCAT("Concat"),
    CONCATWS("ConcatWS"),
    CORRELATE("Correlate"),
    COUNT("Count"),
    DATEADD("DateAdd"),
    DATEADJUST("DateAdjust"),
    DATEDIFF("DateDiff"),
    DATEEXTRACT("DateExtract"),
    DAYOFWEEK("DayOfWeek"),
    EMA("EMA"),
    EXP("Exp"),
    EXTRAPOLATE("Extrapolate"),
    FINDIN("FindIn"),
    FLOOR("Floor"),
    GETCLUSTERS("GetClusters"),
    GETOPTIMALCLUSTERS("GetOptimalClusters"),
    HOLTWINTERSPREDICTION("HoltWintersPrediction"),
    LEFT("Left"),
    LENGTH("Length"),
    LIST("List"),
    LN("Ln"),
    LOG10("Log10"),
    LOWER("Lower"),
    MAX("Max"),
    MAXIMUMFLOW("MaximumFlow"),
    MEDIAN("Median"),
    MIN("Min"),
    NOW("Now"),
    OPEN("Open"),
    POSITION("Position"),
    POSITIONRE("PositionRE"),
    POWER("Power"),
    RELATEDANOMALIES("RelatedAnomalies"),
    REPLACE("Replace"),
    RIGHT("Right"),
    ROGUEEDGES("RogueEdges"),
    ROUND("Round"),
    SMA("SMA"),
    SHORTESTPATH("ShortestPath"),
    SQRT("Sqrt"),
    STDDEV("StdDev"),
    STDDEVSAMPLE("StdDevSample"),
    STRAT("StrAt"),
    SUBANOMALIES("SubAnomalies"),
    SUBSTR("SubStr"),
    SUBSTRRE("SubStrRE"),
    SUM("Sum"),
    TOKENIZE("Tokenize"),
    UUID("UUID"),
    UPPER("Upper"),
    VALUEAT("ValueAt"),
    VAR("Var"),
    VARSAMPLE("VarSample")
    ;

    /**
     * Set once by the constructor; getFunction compares against it.
     */
    private String label;

    // Constructor
    JKQLFunction(String label) {
        this.label = label;
    }

    /**
     * Scans every constant in declaration order and compares labels case-sensitively, so "SubStr"
     * gives SUBSTR while "SUBSTR" or "substr" gives null. A null label also gives null, because
     * equals(null) is false for every label.
     */
    public static JKQLFunction getFunction(String label) {
        // No two labels are the same, so findFirst can match at most one constant.
        Optional<JKQLFunction> jkqlFunction = Arrays.stream(JKQLFunction.values()).filter(i -> i.getLabel().equals(label)).findFirst();
        // Callers must handle null, because no exception is thrown for an unknown name.
        return jkqlFunction.orElse(null);
    }

    public String getLabel() {
        return label;
    }

}
