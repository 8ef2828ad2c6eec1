/*
 * Persists four app values (user settings, connection data, time zone and app version) as JSON
 * strings in one private SharedPreferences store, each under its own key. Every public getter
 * reloads from the store and caches the result in a field. Every setter serializes through a
 * lazily built Jackson mapper, applies the edit and then updates the field. Loading funnels
 * through parseJson, which turns a JSON value or array into a list, and a result is accepted only
 * when that list holds exactly one element.
 */
package com.draleto.xray.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.utils.ProjectPreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A class to work with the user data persistence layer (based on SharedPreferences) to store various states and settings of the app
 *
 */
public class LocalPersistence {

    /**
     * Keys inside the single store named by STORE_NAME; renaming any of them makes previously
     * saved values invisible, so loads behave as if nothing had been stored.
     */
    private static final String STORE_KEY_CONNECTION_DATA = "ConnectionData";
    private static final String STORE_KEY_TIMEZONE = "TimeZone";
    private static final String STORE_KEY_APP_VERSION = "AppVersion";
    private static final String STORE_KEY_USER_SETTINGS = "UserSettings";

    private static final String STORE_NAME = "LocalPersistence";

    private Context context;

    private UserSettings userSettings;

    private ConnectionData connectionData;

    private TimeZone timeZone;

    private String appVersion;

    private ObjectMapper objectMapper;

    /**
     * Configured constructor of the local persistence
     *
     * @param context the application context that is used to store app data
     */
    public LocalPersistence(Context context) {
        this.context = context;
    }

    /**
     * Returns the configured user settings
     *
     * @return the configured user settings
     */
    public UserSettings getUserSettings() {
        // Reads the store on every call and overwrites the cached field, so the result reflects
        // what is persisted rather than only the last value passed to setUserSettings.
        return (userSettings = loadUserSettings());
    }

    /**
     * Saves and sets the current application configuration
     *
     * @param userSettings the application configuration information
     *
     * @return true if the configuration was set successfully
     */
    public boolean setUserSettings(UserSettings userSettings) {
        // saveUserSettings returns true on every path, so this branch is always taken and the
        // field is always updated.
        if (saveUserSettings(userSettings)) {
            this.userSettings = userSettings;
            return true;
        }
        return false;
    }

    private UserSettings loadUserSettings() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return null;
        }
        String info = sharedPreferences.getString(STORE_KEY_USER_SETTINGS, null);

        // A stored non-empty value is parsed; if parsing fails or yields anything but one object,
        // null is returned rather than the defaults below.
        if (info != null && info.length() > 0) {
            return getFirstOrNull(parseJson(info, UserSettings.class, this.getObjectMapper()));
        } else {
            // Nothing stored yet, or an empty string: a fresh object with the project-wide
            // defaults is returned, but it is not written back to the store.
            UserSettings userSettings = new UserSettings();
            userSettings.setDateFilter(ProjectPreferenceUtils.SETTINGS_DEFAULT_DATE_FILTER);
            userSettings.setShowCyclingData(ProjectPreferenceUtils.SETTINGS_DEFAULT_SHOW_CYCLING_DATA);
            userSettings.setAutologin(ProjectPreferenceUtils.SETTINGS_DEFAULT_AUTO_LOGIN);
            userSettings.setFilterEmptyDashboards(ProjectPreferenceUtils.SETTINGS_DEFAULT_HIDE_EMPTY_DASHBOARDS);
            userSettings.setHideSharedDashboards(ProjectPreferenceUtils.SETTINGS_DEFAULT_HIDE_SHARED_DASHBOARDS);
            userSettings.setLineColor(ProjectPreferenceUtils.SETTINGS_DEFAULT_SPARKLINE_COLOR);
            userSettings.setMaxSummaryItems(ProjectPreferenceUtils.SETTINGS_DEFAULT_MAX_SUMMARY_ITEMS);
            userSettings.setSparklineThickness(ProjectPreferenceUtils.SETTINGS_DEFAULT_SPARKLINE_THICKNESS);
            userSettings.setMaxRowsPerPage(ProjectPreferenceUtils.SETTINGS_DEFAULT_MAX_ROWS_PER_PAGE);
            return userSettings;
        }
    }

    private boolean saveUserSettings(UserSettings userSettings) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

        // A null argument is stored as a default-constructed UserSettings rather than removed, so
        // the next load parses that object instead of building the project defaults.
        UserSettings toWrite = userSettings != null ? userSettings : new UserSettings();
        String data = null;
        try {
            // If serialization throws, data stays null; SharedPreferences treats putString with a
            // null value like remove, so the next load falls back to defaults.
            data = getObjectMapper().writeValueAsString(toWrite);
        } catch (JsonProcessingException e) { }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(STORE_KEY_USER_SETTINGS, data);
        editor.apply();
        return true;
    }

    /**
     * Returns the configured connection information
     *
     * @return the configured connection information
     */
    public ConnectionData getConnectionData() {
        // Same reload-on-every-call pattern as getUserSettings.
        return (connectionData = loadConnectionData());
    }

    /**
     * Saves and sets the current connection configuration
     *
     * @param connectionData the connection configuration information
     *
     * @return true if the configuration was set successfully
     */
    public boolean setConnectionData(ConnectionData connectionData) {
        if (saveConnectionData(connectionData)) {
            this.connectionData = connectionData;
            return true;
        }
        return false;
    }

    private ConnectionData loadConnectionData() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return null;
        }
        String data =sharedPreferences.getString(STORE_KEY_CONNECTION_DATA, null);

        if (data != null && data.length() > 0) {
            List<ConnectionData> connectionData = parseJson(data, ConnectionData.class, this.getObjectMapper());
            if (connectionData != null && connectionData.size() > 0) {

                // Adding easy presets
                if (connectionData.get(0).getServerUrls() != null
                        && connectionData.get(0).getServerUrls().indexOf("service.example/app") < 0) {
                    connectionData.get(0).getServerUrls().add("service.example/app");
                }
            }
            // If the stored JSON was an array of two entries, the preset is still added to the
            // first one, but getFirstOrNull returns null because the size is not one.
            return getFirstOrNull(connectionData);
        } else {
            // Nothing stored: the returned object carries only the preset in its URL list.
            ConnectionData connectionData = new ConnectionData();

            // Adding easy presets
            List<String> presets = new ArrayList<>();
            presets.add("service.example/app");
            connectionData.setServerUrls(presets);

            return connectionData;
        }
    }

    private boolean saveConnectionData(ConnectionData connectionData) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);

        // Null is replaced by an entry with an empty URL list, so a later load parses it and then
        // adds the preset URL back.
        if (connectionData == null) {
            connectionData = new ConnectionData();
            connectionData.setServerUrls(new ArrayList<>());
        }
        String data = null;
        try {
            data = getObjectMapper().writeValueAsString(connectionData);
        } catch (JsonProcessingException e) { }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(STORE_KEY_CONNECTION_DATA, data);
        editor.apply();
        return true;
    }

    /**
     * Returns the configured time zone
     *
     * @return the configured time zone
     */
    public TimeZone getTimeZone() {
        return (timeZone = loadTimeZone());
    }

    /**
     * Saves and sets the current timezone configuration
     *
     * @param timeZone the timezone configuration information
     *
     * @return true if the configuration was set successfully
     */
    public boolean setTimeZone(TimeZone timeZone) {
        if (saveTimeZone(timeZone)) {
            this.timeZone = timeZone;
            return true;
        }
        return false;
    }

    private TimeZone loadTimeZone() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return null;
        }
        String data =sharedPreferences.getString(STORE_KEY_TIMEZONE, null);

        // Three cases: no stored value gives the device default zone, an empty string gives null,
        // and otherwise the parsed value is returned only if exactly one zone came out.
        List<TimeZone> timeZones = null;
        if (data == null) {
            return TimeZone.getDefault();
        }
        if (data.length() > 0) {
            timeZones = parseJson(data, TimeZone.class, getObjectMapper());
        }

        return (timeZones == null || timeZones.size() != 1) ? null : timeZones.get(0);
    }

    private boolean saveTimeZone(TimeZone timeZone) {
        Context context = this.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // A null argument persists the device default at this moment rather than clearing the key,
        // so that fixed zone is read back even if the device zone later changes.
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }

        String serializedTimeZone = null;
        if (timeZone != null) {
            try {
                serializedTimeZone = getObjectMapper().writeValueAsString(timeZone);
            } catch (JsonProcessingException e) { }
        }

        editor.putString(STORE_KEY_TIMEZONE, serializedTimeZone);
        editor.apply();
        return true;
    }

    /**
     * Returns the configured app version
     *
     * @return the configured app version
     */
    public String getAppVersion() {
        return (appVersion = loadAppVersion());
    }

    /**
     * Saves and sets the current app version
     *
     * @param appVersion the app version
     *
     * @return true if the configuration was set successfully
     */
    public boolean setAppVersion(String appVersion) {
        if (saveAppVersion(appVersion)) {
            this.appVersion = appVersion;
            return true;
        }
        return false;
    }

    private String loadAppVersion() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return null;
        }
        String data =sharedPreferences.getString(STORE_KEY_APP_VERSION, null);

        // The version is stored as a JSON string literal, so loading parses it back through the
        // mapper; no stored value or an empty string gives null.
        List<String> appVersions = null;
        if (data == null) {
            return null;
        }
        if (data.length() > 0) {
            appVersions = parseJson(data, String.class, getObjectMapper());
        }

        return (appVersions == null || appVersions.size() != 1) ? null : appVersions.get(0);
    }

    private boolean saveAppVersion(String appVersion) {
        Context context = this.context;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String serializedAppVersion = null;
        // Null is written as a null value, which SharedPreferences treats as removing the key, so
        // the next load returns null.
        if (appVersion != null) {
            try {
                serializedAppVersion = getObjectMapper().writeValueAsString(appVersion);
            } catch (JsonProcessingException e) { }
        }

        editor.putString(STORE_KEY_APP_VERSION, serializedAppVersion);
        editor.apply();
        return true;
    }

    private ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
            // Unknown JSON properties are ignored on read, so stored data with fields the current
            // classes lack still loads; NON_NULL leaves null fields out of written JSON.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        return objectMapper;
    }

    /**
     * Returns a list for a JSON array, a one-element list for any other value, and null for null
     * input, a read error, or an element that maps to null; for example an array of two objects
     * yields a two-element list, which getFirstOrNull then rejects.
     */
    private static <T> List<T> parseJson(String jsonString, Class<T> type, ObjectMapper mapper) {
        try {
            JsonNode treeNode = (jsonString == null ? null : mapper.readTree(jsonString));
            if (treeNode == null) {
                return null;
            } else if (treeNode.isArray()) {
                List<T> list = new ArrayList<>();
                for (JsonNode jsonNode: treeNode) {
                    T obj = mapper.treeToValue(jsonNode, type);
                    if (obj != null) {
                        list.add(obj);
                    } else {
                        // One unmappable element discards the whole array rather than being
                        // skipped.
                        return null;
                    }
                }
                return list;
            } else {
                T obj = mapper.treeToValue(treeNode, type);
                if (obj != null) {
                    List<T> list = new ArrayList<>(1);
                    list.add(obj);
                    return list;
                } else {
                    return null;
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * An empty list and a list of two or more elements both give null.
     */
    private static <T> T getFirstOrNull(List<T> list) {
        return (list == null || list.size() != 1) ? null : list.get(0); // return 'null' or single element
    }
}
