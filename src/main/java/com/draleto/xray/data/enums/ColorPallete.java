/*
 * Fixed palette that ties each status, log level, metric series and named color to an integer id,
 * a display string and one color in three forms: an Android packed color int, and two instances of
 * the chart stub Color class. Each constant is built once during class initialization, either from
 * a hex string plus the same digits as a hex int, or from decimal RGB components. Callers read
 * everything through the getters. Nothing here looks a constant up by id or by name, and many
 * constants share one color.
 */
package com.draleto.xray.data.enums;

import android.graphics.Color;

/**
 * Ids run from 0 to 82 with no gaps, in declaration order, so each id currently equals the
 * constant's ordinal(). Inserting a constant mid-list breaks that match unless every later id is
 * renumbered.
 */
public enum ColorPallete {
    /**
     * The hex-style entries repeat the same six digits three times: as a string for
     * Color.parseColor, which returns an opaque ARGB int, and as an int literal for both chart
     * colors. Changing a color means editing all three, or the Android and chart renderings drift
     * apart.
     */
    END(0,"END", Color.parseColor("#45F550"),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550)),
    BEGIN(1,"BEGIN", Color.parseColor("#FEBE24"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFEBE24),new lt.selmera.chart.android.stubs.java.awt.Color(0xFEBE24)),
    UNKNOWN(2,"UNKNOWN",  Color.parseColor("#ABABAB"),new lt.selmera.chart.android.stubs.java.awt.Color(0xABABAB),new lt.selmera.chart.android.stubs.java.awt.Color(0xABABAB)),
    /**
     * EXCEPTION's #D93030 is also used by FAILED, ERROR, EVENT_FAILED and MET_NONE, so a color
     * value cannot be mapped back to a single constant.
     */
    EXCEPTION(3,"EXCEPTION",  Color.parseColor("#D93030"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030)),
    INPROGRESS(4,"INPROGRESS",  Color.parseColor("#FD6603"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFD6603),new lt.selmera.chart.android.stubs.java.awt.Color(0xFD6603)),
    FAILED(5,"FAILED",  Color.parseColor("#D93030"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030)),
    COMPLETE(6,"COMPLETE",  Color.parseColor("#A9E200"),new lt.selmera.chart.android.stubs.java.awt.Color(0xA9E200),new lt.selmera.chart.android.stubs.java.awt.Color(0xA9E200)),
    /**
     * SUCCESS shares #45F550 with END, NOTICE and MET_ALL.
     */
    SUCCESS(7,"SUCCESS",  Color.parseColor("#45F550"),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550)),
    NOTICE(8,"NOTICE", Color.parseColor("#45F550"),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550)),
    WARNING(9,"WARNING", Color.parseColor("#EDE13B"),new lt.selmera.chart.android.stubs.java.awt.Color(0xEDE13B),new lt.selmera.chart.android.stubs.java.awt.Color(0xEDE13B)),
    ERROR(10,"ERROR", Color.parseColor("#D93030"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030)),
    INFO(11,"INFO",  Color.parseColor("#4878E8"),new lt.selmera.chart.android.stubs.java.awt.Color(0x4878E8),new lt.selmera.chart.android.stubs.java.awt.Color(0x4878E8)),
    FATAL(12,"FATAL",  Color.parseColor("#E61E38"),new lt.selmera.chart.android.stubs.java.awt.Color(0xE61E38),new lt.selmera.chart.android.stubs.java.awt.Color(0xE61E38)),
    CRITICAL(13,"CRITICAL",  Color.parseColor("#E8354D"),new lt.selmera.chart.android.stubs.java.awt.Color(0xE8354D),new lt.selmera.chart.android.stubs.java.awt.Color(0xE8354D)),
    FAILURE(14,"FAILURE", Color.parseColor("#E84359"),new lt.selmera.chart.android.stubs.java.awt.Color(0xE84359),new lt.selmera.chart.android.stubs.java.awt.Color(0xE84359)),
    DEBUG(15,"DEBUG",  Color.parseColor("#8687DB"),new lt.selmera.chart.android.stubs.java.awt.Color(0x8687DB),new lt.selmera.chart.android.stubs.java.awt.Color(0x8687DB)),
    /**
     * UNSPECIFIED and HALT both use #FF00FF, so on a chart they look identical.
     */
    UNSPECIFIED (16,"UNSPECIFIED", Color.parseColor("#FF00FF"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF00FF),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF00FF)),
    TRACE (17,"TRACE",  Color.parseColor("#48C6EE"),new lt.selmera.chart.android.stubs.java.awt.Color(0x48C6EE),new lt.selmera.chart.android.stubs.java.awt.Color(0x48C6EE)),
    HALT(18,"HALT",  Color.parseColor("#FF00FF"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF00FF),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF00FF)),
    MAXIMUM(19,"MAXIMUM",  Color.parseColor("#D71D1D"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD71D1D),new lt.selmera.chart.android.stubs.java.awt.Color(0xD71D1D)),
    MINIMUM(20, "MINIMUM", Color.parseColor("#198120"),new lt.selmera.chart.android.stubs.java.awt.Color(0x198120),new lt.selmera.chart.android.stubs.java.awt.Color(0x198120)),
    AVERAGE(21,"AVERAGE",  Color.parseColor("#EBA900"),new lt.selmera.chart.android.stubs.java.awt.Color(0xEBA900),new lt.selmera.chart.android.stubs.java.awt.Color(0xEBA900)),
    /**
     * The ACTIVITY_ minimum, maximum and average entries have their own shades. They are distinct
     * from the plain MAXIMUM, MINIMUM and AVERAGE colors.
     */
    ACTIVITY_MAXIMUM(22,"ACTIVITY_MAXIMUM",  Color.parseColor("#F81C1C"),new lt.selmera.chart.android.stubs.java.awt.Color(0xF81C1C),new lt.selmera.chart.android.stubs.java.awt.Color(0xF81C1C)),
    ACTIVITY_MINIMUM(23, "ACTIVITY_MINIMUM", Color.parseColor("#63D069"),new lt.selmera.chart.android.stubs.java.awt.Color(0x63D069),new lt.selmera.chart.android.stubs.java.awt.Color(0x63D069)),
    ACTIVITY_AVERAGE(24,"ACTIVITY_AVERAGE",  Color.parseColor("#F4D512"),new lt.selmera.chart.android.stubs.java.awt.Color(0xF4D512),new lt.selmera.chart.android.stubs.java.awt.Color(0xF4D512)),
    /**
     * EVENT_MAXIMUM and EVENT_AVERAGE reuse the exact colors of MAXIMUM (#D71D1D) and AVERAGE
     * (#EBA900).
     */
    EVENT_MAXIMUM(25,"EVENT_MAXIMUM",  Color.parseColor("#D71D1D"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD71D1D),new lt.selmera.chart.android.stubs.java.awt.Color(0xD71D1D)),
    EVENT_MINIMUM(26, "EVENT_MINIMUM", Color.parseColor("#198F20"),new lt.selmera.chart.android.stubs.java.awt.Color(0x198F20),new lt.selmera.chart.android.stubs.java.awt.Color(0x198F20)),
    EVENT_AVERAGE(27,"EVENT_AVERAGE",  Color.parseColor("#EBA900"),new lt.selmera.chart.android.stubs.java.awt.Color(0xEBA900),new lt.selmera.chart.android.stubs.java.awt.Color(0xEBA900)),
    /**
     * EVENT_INPROGRESS, EVENT_FAILED and EVENT_COMPLETE reuse the colors of INPROGRESS, FAILED and
     * COMPLETE digit for digit.
     */
    EVENT_INPROGRESS(28,"EVENT_INPROGRESS",  Color.parseColor("#FD6603"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFD6603),new lt.selmera.chart.android.stubs.java.awt.Color(0xFD6603)),
    EVENT_FAILED(29,"EVENT_FAILED",  Color.parseColor("#D93030"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030)),
    EVENT_COMPLETE(30,"EVENT_COMPLETE",  Color.parseColor("#A9E200"),new lt.selmera.chart.android.stubs.java.awt.Color(0xA9E200),new lt.selmera.chart.android.stubs.java.awt.Color(0xA9E200)),
    EVENT_SUCCESS(31,"EVENT_SUCCESS",  Color.parseColor("#42D64B"),new lt.selmera.chart.android.stubs.java.awt.Color(0x42D64B),new lt.selmera.chart.android.stubs.java.awt.Color(0x42D64B)),
    EVENT_WARNING(32,"EVENT_WARNING",  Color.parseColor("#FFC000"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFFC000),new lt.selmera.chart.android.stubs.java.awt.Color(0xFFC000)),
    EVENT_ERROR (33,"EVENT_ERROR",  Color.parseColor("#CC0000"),new lt.selmera.chart.android.stubs.java.awt.Color(0xCC0000),new lt.selmera.chart.android.stubs.java.awt.Color(0xCC0000)),
    EVENT_INFO(34,"EVENT_INFO",  Color.parseColor("#0861AF"),new lt.selmera.chart.android.stubs.java.awt.Color(0x0861AF),new lt.selmera.chart.android.stubs.java.awt.Color(0x0861AF)),
    EVENT_FATAL(35,"EVENT_FATAL",  Color.parseColor("#872068"),new lt.selmera.chart.android.stubs.java.awt.Color(0x872068),new lt.selmera.chart.android.stubs.java.awt.Color(0x872068)),
    EVENT_CRITICAL(36,"EVENT_CRITICAL",  Color.parseColor("#880303"),new lt.selmera.chart.android.stubs.java.awt.Color(0x880303),new lt.selmera.chart.android.stubs.java.awt.Color(0x880303)),
    EVENT_FAILURE(37,"EVENT_FAILURE",  Color.parseColor("#C94041"),new lt.selmera.chart.android.stubs.java.awt.Color(0xC94041),new lt.selmera.chart.android.stubs.java.awt.Color(0xC94041)),
    EVENT_DEBUG(38,"EVENT_DEBUG",  Color.parseColor("#8498AD"),new lt.selmera.chart.android.stubs.java.awt.Color(0x8498AD),new lt.selmera.chart.android.stubs.java.awt.Color(0x8498AD)),
    EVENT_UNSPECIFIED (39,"EVENT_UNSPECIFIED",  Color.parseColor("#9EEDF6"),new lt.selmera.chart.android.stubs.java.awt.Color(0x9EEDF6),new lt.selmera.chart.android.stubs.java.awt.Color(0x9EEDF6)),
    EVENT_TRACE (40,"EVENT_TRACE",  Color.parseColor("#0EB6FA"),new lt.selmera.chart.android.stubs.java.awt.Color(0x0EB6FA),new lt.selmera.chart.android.stubs.java.awt.Color(0x0EB6FA)),
    EVENT_HALT(41,"EVENT_HALT",  Color.parseColor("#556C83"),new lt.selmera.chart.android.stubs.java.awt.Color(0x556C83),new lt.selmera.chart.android.stubs.java.awt.Color(0x556C83)),
    ACTIVITY_SUCCESS (42,"ACTIVITY_SUCCESS",  Color.parseColor("#2C9406"),new lt.selmera.chart.android.stubs.java.awt.Color(0x2C9406),new lt.selmera.chart.android.stubs.java.awt.Color(0x2C9406)),
    ACTIVITY_WARNING(43,"ACTIVITY_WARNING",  Color.parseColor("#FFED7E"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFFED7E),new lt.selmera.chart.android.stubs.java.awt.Color(0xFFED7E)),
    ACTIVITY_ERROR(44,"ACTIVITY_ERROR",  Color.parseColor("#F42A2A"),new lt.selmera.chart.android.stubs.java.awt.Color(0xF42A2A),new lt.selmera.chart.android.stubs.java.awt.Color(0xF42A2A)),
    /**
     * For the CPU and memory averages the display string is spelled exactly like the constant, so
     * getName() and name() return equal strings here.
     */
    CPU_TOTAL_TIME_USEC_AVG(45,"CPU_TOTAL_TIME_USEC_AVG",  Color.parseColor("#FF0000"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF0000),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF0000)),
    CPU_PERCENT_USAGE_AVG(46,"CPU_PERCENT_USAGE_AVG",  Color.parseColor("#1BA911"),new lt.selmera.chart.android.stubs.java.awt.Color(0x1BA911),new lt.selmera.chart.android.stubs.java.awt.Color(0x1BA911)),
    CPU_USED_USEC_AVG(47,"CPU_USED_USEC_AVG",  Color.parseColor("#FF5A00"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF5A00),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF5A00)),
    MEMORY_FREE_BYTES_AVG(48,"MEMORY_FREE_BYTES_AVG",  Color.parseColor("#D32C2C"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD32C2C),new lt.selmera.chart.android.stubs.java.awt.Color(0xD32C2C)),
    MEMORY_PERCENT_USAGE_AVG(49,"MEMORY_PERCENT_USAGE_AVG",  Color.parseColor("#54C94C"),new lt.selmera.chart.android.stubs.java.awt.Color(0x54C94C),new lt.selmera.chart.android.stubs.java.awt.Color(0x54C94C)),
    MEMORY_USED_BYTES_AVG(50,"MEMORY_USED_BYTES_AVG",  Color.parseColor("#FF9205"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF9205),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF9205)),
    /**
     * From this entry on, most display strings are lower case and some hold parentheses, commas or
     * spaces. getName() then differs from Enum.name(): for example,
     * OPEN_ELAPSEDTIME_STARTTIME.getName() gives "open(elapsedtime,starttime)". Code that matches
     * on one of these must pick the matching accessor.
     */
    ELAPSEDTIME(51,"elapsedtime",  Color.parseColor("#8287AF"),new lt.selmera.chart.android.stubs.java.awt.Color(0x8287AF),new lt.selmera.chart.android.stubs.java.awt.Color(0x8287AF)),

    /**
     * ELAPSEDTIME and its open and close variants share #8287AF. Only the min, max and avg
     * variants get different colors.
     */
    OPEN_ELAPSEDTIME_STARTTIME(52,"open(elapsedtime,starttime)",  Color.parseColor("#8287AF"),new lt.selmera.chart.android.stubs.java.awt.Color(0x8287AF),new lt.selmera.chart.android.stubs.java.awt.Color(0x8287AF)),
    CLOSE_ELAPSEDTIME_STARTTIME(53,"close(elapsedtime,starttime)",  Color.parseColor("#8287AF"),new lt.selmera.chart.android.stubs.java.awt.Color(0x8287AF),new lt.selmera.chart.android.stubs.java.awt.Color(0x8287AF)),
    /**
     * MIN_, MAX_ and AVG_ELAPSEDTIME borrow the colors of EVENT_SUCCESS (#42D64B), EVENT_FAILURE
     * (#C94041) and EVENT_INFO (#0861AF).
     */
    MIN_ELAPSEDTIME(54,"min(elapsedtime)",  Color.parseColor("#42D64B"),new lt.selmera.chart.android.stubs.java.awt.Color(0x42D64B),new lt.selmera.chart.android.stubs.java.awt.Color(0x42D64B)),
    MAX_ELAPSEDTIME(55,"max(elapsedtime)",  Color.parseColor("#C94041"),new lt.selmera.chart.android.stubs.java.awt.Color(0xC94041),new lt.selmera.chart.android.stubs.java.awt.Color(0xC94041)),
    AVG_ELAPSEDTIME(56,"avg(elapsedtime)",  Color.parseColor("#0861AF"),new lt.selmera.chart.android.stubs.java.awt.Color(0x0861AF),new lt.selmera.chart.android.stubs.java.awt.Color(0x0861AF)),

    /**
     * Each of freebytes, maxbytes and totalcpuusec keeps one color (#709007, #586867, #786B37)
     * across its plain, open, close and avg forms. A recolor has to touch all four entries for
     * that quantity.
     */
    FREEBYTES(57,"freebytes",  Color.parseColor("#709007"),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007)),
    MAXBYTES(58,"maxbytes",  Color.parseColor("#586867"),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867)),
    TOTALCPUUSEC(59,"totalcpuusec",  Color.parseColor("#786B37"),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37)),

    OPEN_FREEBYTES(60,"open(freebytes)",  Color.parseColor("#709007"),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007)),
    OPEN_MAXBYTES(61,"open(maxbytes)",  Color.parseColor("#586867"),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867)),
    OPEN_TOTALCPUUSEC(62,"open(totalcpuusec)",  Color.parseColor("#786B37"),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37)),

    CLOSE_FREEBYTES(63,"close(freebytes)",  Color.parseColor("#709007"),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007)),
    CLOSE_MAXBYTES(64,"close(maxbytes)",  Color.parseColor("#586867"),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867)),
    CLOSE_TOTALCPUUSEC(65,"close(totalcpuusec)",  Color.parseColor("#786B37"),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37)),

    AVG_FREEBYTES(66,"avg(freebytes)",  Color.parseColor("#709007"),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007),new lt.selmera.chart.android.stubs.java.awt.Color(0x709007)),
    AVG_MAXBYTES(67,"avg(maxbytes)",  Color.parseColor("#586867"),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867),new lt.selmera.chart.android.stubs.java.awt.Color(0x586867)),
    AVG_TOTALCPUUSEC(68,"avg(totalcpuusec)",  Color.parseColor("#786B37"),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37),new lt.selmera.chart.android.stubs.java.awt.Color(0x786B37)),
    /**
     * The display string contains a space ("events count"), unlike the underscore in the
     * constant's name().
     */
    EVENTS_COUNT(69, "events count", Color.parseColor("#FF6600"),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF6600),new lt.selmera.chart.android.stubs.java.awt.Color(0xFF6600)),
    /**
     * MET_NONE, MET_PARTIAL and MET_ALL reuse the red of ERROR (#D93030), the yellow of WARNING
     * (#EDE13B) and the green of SUCCESS (#45F550).
     */
    MET_NONE(70,"met_none",  Color.parseColor("#D93030"),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030),new lt.selmera.chart.android.stubs.java.awt.Color(0xD93030)),
    MET_PARTIAL(71,"met_partial",  Color.parseColor("#EDE13B"),new lt.selmera.chart.android.stubs.java.awt.Color(0xEDE13B),new lt.selmera.chart.android.stubs.java.awt.Color(0xEDE13B)),
    MET_ALL(72,"met_all",  Color.parseColor("#45F550"),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550),new lt.selmera.chart.android.stubs.java.awt.Color(0x45F550)),

    //color names
    ORANGE (73, "Orange", Color.rgb(251, 128, 27),new lt.selmera.chart.android.stubs.java.awt.Color(251,128,27), new lt.selmera.chart.android.stubs.java.awt.Color(251, 128, 27, 180)),
    /**
     * The named-color entries use Color.rgb with decimal components, which yields an opaque
     * Android int. chartColor1 gets the same three components. chartColor2 gets them plus a fourth
     * argument of 180, so only these entries have two different chart colors; the hex-style
     * entries pass identical values to both.
     */
    RED(74, "Red", Color.rgb(249, 81, 81), new lt.selmera.chart.android.stubs.java.awt.Color(249, 81, 81), new lt.selmera.chart.android.stubs.java.awt.Color(249, 81, 81, 180)),
    YELLOW(75,"Yellow", Color.rgb(237, 225, 60), new lt.selmera.chart.android.stubs.java.awt.Color(237, 225, 60), new lt.selmera.chart.android.stubs.java.awt.Color(237, 225, 60, 180)),
    BLUE(76, "Blue", Color.rgb(73, 121, 232), new lt.selmera.chart.android.stubs.java.awt.Color(73, 121, 232), new lt.selmera.chart.android.stubs.java.awt.Color(73, 121, 232, 180)),
    CYAN(77,"Cyan", Color.rgb(73, 198, 238), new lt.selmera.chart.android.stubs.java.awt.Color(73, 198, 238), new lt.selmera.chart.android.stubs.java.awt.Color(73, 198, 238, 180)),
    PURPLE(78,"Purple", Color.rgb(135, 136, 219), new lt.selmera.chart.android.stubs.java.awt.Color(135, 136, 219), new lt.selmera.chart.android.stubs.java.awt.Color(135, 136, 219, 180)),
    PINK(79,"Pink", Color.rgb(255, 2, 255), new lt.selmera.chart.android.stubs.java.awt.Color(255, 2, 255), new lt.selmera.chart.android.stubs.java.awt.Color(255, 2, 255, 180)),
    GREEN(80,"Green", Color.rgb(70, 245, 81),new lt.selmera.chart.android.stubs.java.awt.Color(70, 245, 81), new lt.selmera.chart.android.stubs.java.awt.Color(70, 245, 81, 180)),
    WHITE(81, "White",Color.rgb(255, 255, 255), new lt.selmera.chart.android.stubs.java.awt.Color(255, 255, 255), new lt.selmera.chart.android.stubs.java.awt.Color(255, 255, 255, 180)),
    GREY(82, "Grey", Color.rgb(171, 171, 171), new lt.selmera.chart.android.stubs.java.awt.Color(171, 171, 171), new lt.selmera.chart.android.stubs.java.awt.Color(171, 171, 171, 180)),
    /**
     * The lone semicolon ends the constant list. The trailing comma before it is legal Java, so a
     * new constant can be appended after GREY without touching the previous line.
     */
    ;

    /**
     * Integer key of the constant, from 0 to 82.
     */
    private int id;
    /**
     * Display string, separate from Enum.name(). The field is private, so it does not clash with
     * java.lang.Enum's own name.
     */
    private String name;
    /**
     * Android packed ARGB int produced by Color.parseColor or Color.rgb; every entry passes an
     * opaque color.
     */
    private int color;
    /**
     * Chart-side color, built from the same RGB value as color.
     */
    private lt.selmera.chart.android.stubs.java.awt.Color chartColor1;
    /**
     * Second chart-side color. For hex entries it equals chartColor1 in value; for named colors it
     * carries the extra 180 argument.
     */
    private lt.selmera.chart.android.stubs.java.awt.Color chartColor2;

    /**
     * Enum constructors are implicitly private and run once per constant while the class
     * initializes. A malformed hex string makes Color.parseColor throw IllegalArgumentException,
     * which then surfaces as an ExceptionInInitializerError on first use of the enum.
     */
    ColorPallete(int id, String name, int color,lt.selmera.chart.android.stubs.java.awt.Color chartColor1, lt.selmera.chart.android.stubs.java.awt.Color chartColor2) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.chartColor1 = chartColor1;
        this.chartColor2 = chartColor2;
    }

    /**
     * Returns the stored id, not ordinal(), although the two currently coincide.
     */
    public int getId() {
        return  this.id;
    }

    /**
     * Returns the display string, which can differ from name(), e.g. "met_none" for MET_NONE.
     */
    public String getName() {
        return  this.name;
    }

    /**
     * Returns the raw Android color int, not a Color object, so it can go straight to Android APIs
     * that take packed colors.
     */
    public int getColor() {
        return this.color;
    }

    /**
     * Returns the instance held by the constant, so every caller receives the same object for a
     * given constant.
     */
    public lt.selmera.chart.android.stubs.java.awt.Color getChartColor1() { return this.chartColor1; }
    /**
     * Same as getChartColor1 but for the second stored chart color.
     */
    public lt.selmera.chart.android.stubs.java.awt.Color getChartColor2() { return this.chartColor2; }
}
