/*
 * Holds app-wide constants: timing limits, service address and version, request codes, defaults
 * for user settings, and the bounds those settings and text fields may take. Timing values are in
 * milliseconds unless their names say otherwise.
 */
package com.draleto.xray.utils;

import com.draleto.xray.data.enums.AutoRefreshFrequency;
import com.draleto.xray.data.enums.ColorPallete;

import java.util.ArrayList;
import java.util.Arrays;

import lt.selmera.chart.android.stubs.java.awt.Color;

public class ProjectPreferenceUtils {
    /**
     * A pattern with a 24-hour hour field (HH) and minutes (mm).
     */
    public static final String DEFAULT_DATE_FILTER_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final int MAX_ROWS_PER_PAGE = 100;
    public static final int MIN_ROWS_PER_PAGE = 1;

    public static final long SNACKBAR_DUPLICATE_ERROR_IGNORE_TIME_LIMIT_MS = 600000; //10 minutes
    public static final long NOTIFICATION_INFO_TIMEOUT_MS = 7 * 1000; //7 seconds
    public static final long NOTIFICATION_ERROR_TIMEOUT_MS = 60 * 1000; //60 seconds
    public static final long DOUBLE_PRESS_BACK_TO_QUIT_INTERVAL_MS = 2 * 1000; //2 seconds

    public static final long TIME_BETWEEN_QR_CODE_SCANS = 5000; //5 seconds

    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    public static final long DATAMANAGER_VALID_CACHE_TIME_MS = 15 * 60 * 1000; //15 minutes
    public static final long DATAMANAGER_SYNC_CHECK_INTERVAL_MS = 1 * 1000; //1 seconds

    public static final String SERVICE_URL = "server.vendor.example/app";
    public static final String SERVICE_ENDPOINT = "/rest/";
    public static final String SUPPORTED_SERVICE_VERSION = "1.6";
    public static final String SERVICE_SUPPORT_EMAIL = "support@vendor.example";
    public static final String SERVICE_PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy/";

    public static final int SERVICE_CONNECTION_TIMEOUT_MS = 60000; //60 seconds
    public static final int SERVICE_READ_TIMEOUT_MS = 60000; //60 seconds

    /**
     * These values come back in result callbacks and tell the camera permission request apart from
     * the Play Services update request.
     */
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 104;
    public static final int REQUEST_CODE_UPDATE_PLAY_SERVICES = 1002;

    /**
     * An invisible character that has width zero.
     */
    public static final String ZERO_WIDTH_SPACE = "\u200B";

    public static final ColorPallete SETTINGS_DEFAULT_SPARKLINE_COLOR = ColorPallete.BLUE;
    /**
     * The defaults lie inside their ranges: thickness 5 within 1..20, summary items 20 within
     * 1..24, and rows 100 equal to MAX_ROWS_PER_PAGE.
     */
    public static final int SETTINGS_DEFAULT_SPARKLINE_THICKNESS = 5;
    public static final int SETTINGS_DEFAULT_MAX_SUMMARY_ITEMS = 20;
    public static final int SETTINGS_DEFAULT_MAX_ROWS_PER_PAGE = 100;
    public static final String SETTINGS_DEFAULT_DATE_FILTER = "Latest Month";

    public static final boolean SETTINGS_DEFAULT_AUTO_LOGIN = false;

    public static final boolean SETTINGS_DEFAULT_SHOW_CYCLING_DATA = true;
    public static final boolean SETTINGS_DEFAULT_HIDE_EMPTY_DASHBOARDS = true;
    public static final boolean SETTINGS_DEFAULT_HIDE_SHARED_DASHBOARDS = true;

    public static final AutoRefreshFrequency DEFAULT_AUTO_REFRESH_FREQUENCY = AutoRefreshFrequency.NONE;

    public static final int MAX_SUMMARY_ITEMS = 24;
    public static final int MIN_SUMMARY_ITEMS = 1;
    public static final int MAX_SPARKLINE_THICKNESS = 20;
    public static final int MIN_SPARKLINE_THICKNESS = 1;

    /**
     * The minutes limit is the hours limit times 60, giving 10368000, which fits in an int. The
     * hours limit is the day limit of 7200 times 24.
     */
    public static final int MAX_DATE_FILTER_MINUTES = 172800 * 60;
    public static final int MAX_DATE_FILTER_HOURS = 172800;
    public static final int MAX_DATE_FILTER_DAYS = 7200;
    public static final int MAX_DATE_FILTER_WEEKS = 1028;
    public static final int MAX_DATE_FILTER_MONTHS = 240; // 20 yrs
    public static final int MAX_DATE_FILTER_YEARS = 20;

    public static final int TEXT_FIELD_URL_MAX_LENGTH = 100;
    public static final int TEXT_FIELD_TOKEN_MAX_LENGTH = 100;
    public static final int TEXT_FIELD_NAME_MAX_LENGTH = 50;
    public static final int TEXT_FIELD_NAME_MIN_LENGTH = 4;

    /**
     * This is one public, mutable static list, so any change to it is seen by every caller.
     */
    public static final ArrayList<String> BOOLEAN_VARIABLE_SUGGESTIONS = new ArrayList<String>(
            Arrays.asList("True", "False"));

    /**
     * RGB 0, 0, 0 is black.
     */
    public static final Color CHART_BACKGROUND_COLOR = new Color(0, 0, 0);
}
