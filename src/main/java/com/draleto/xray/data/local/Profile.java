package com.draleto.xray.data.local;

import com.draleto.xray.data.enums.AutoRefreshFrequency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * A Pojo for storing profile information.
 */
public class Profile {

    private String name;
    private String serverUrl;
    private String token;
    private String defaultRepositoryName;
    private List<String> defaultDashboards;
    private HashMap<String, AutoRefreshFrequency> autoRefreshFrequencies;


    /**
     * Get profile name
     *
     * @return profile name
     */
    public String getName() {
        return name;
    }

    /**
     * Set profile name
     *
     * @param name profile name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get server url
     *
     * @return the server url
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * set server url
     *
     * @param serverUrl the server url
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Get user token
     *
     * @return user token
     */
    public String getToken() {
        return token;
    }

    /**
     * set user token
     *
     * @param token user token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Get default repository name
     *
     * @return repository name
     */
    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    /**
     * set default repository name
     *
     * @param defaultRepositoryName repository name
     */
    public void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    /**
     * Get default dashboard ids
     *
     * @return a list of strings containing dashboard id and last queried date
     * in date filter format
     */
    public List<String> getDefaultDashboards() {
        // Returns the stored list itself, so changes to it change this profile.
        return defaultDashboards;
    }

    /**
     * set default dashboard ids
     *
     * @param defaultDashboards - a list of strings containing dashboard id and
     *                          last queried in date filter format
     */
    public void setDefaultDashboards(List<String> defaultDashboards) {
        this.defaultDashboards = defaultDashboards;
    }

    /**
     * Add a default dashboard
     *
     * @param dashboardId - the id of the dashboard
     */
    public void addDefaultDashboard(String dashboardId) {
        // Creates the list on first add, so adding works while the list is unset or after it was
        // set to null.
        if (defaultDashboards == null) {
            defaultDashboards = new ArrayList<>();
        }
        // Entries with the same id part (up to and including " $ ") are replaced
        int separator = dashboardId.indexOf(" $ ");
        // For "42 $ Latest Month" the prefix is "42 $ ", so adding "42 $ Today" replaces that
        // entry. Without " $ ", the whole string is the prefix.
        String idPrefix = separator >= 0 ? dashboardId.substring(0, separator + 3) : dashboardId;
        for (String dashboard : defaultDashboards) {
            if (dashboard.startsWith(idPrefix)) {
                // Replaces only the first matching entry and keeps its position. The entry it
                // finds is the current one, since any earlier equal string would also have
                // matched. Returning right away ends the loop after the change.
                defaultDashboards.set(defaultDashboards.indexOf(dashboard), dashboardId);
                return;
            }
        }
        // With no entry for this id, the dashboard is appended at the end.
        defaultDashboards.add(dashboardId);
    }

    /**
     * Remove a default dashboard
     *
     * @param dashboardId - the id of the dashboard
     */
    public void removeDefaultDashboard(String dashboardId) {
        if (defaultDashboards != null) {
            // Removal needs the full stored string, date part included. Removes only the first
            // equal entry; a null list is left as null.
            defaultDashboards.remove(dashboardId);
        }
    }

    /**
     * Get a Map of auto refresh frequencies
     *
     * @return a Map of auto refresh frequencies
     */
    public HashMap<String, AutoRefreshFrequency> getAutoRefreshFrequencies() {
        return autoRefreshFrequencies;
    }

    /**
     * Set a map of auto refresh frequencies
     *
     * @param autoRefreshFrequencies - a Map of auto refresh frequencies
     */
    public void setAutoRefreshFrequencies(HashMap<String, AutoRefreshFrequency> autoRefreshFrequencies) {
        this.autoRefreshFrequencies = autoRefreshFrequencies;
    }

    /**
     * Set an auto refresh frequency
     *
     * @param dashboardId      - the id of the dashboard
     * @param refreshFrequecny - enum defining the refresh frequency
     */
    public void setAutoRefreshFrequency(String dashboardId, AutoRefreshFrequency refreshFrequecny) {
        if (autoRefreshFrequencies == null) {
            autoRefreshFrequencies = new HashMap<>();
        }
        // Overwrites any frequency already stored for this dashboard id.
        autoRefreshFrequencies.put(dashboardId, refreshFrequecny);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Profile profile = (Profile) obj;
        // Refresh frequencies are not compared, so profiles that differ only in them are equal.
        return Objects.equals(name, profile.name) &&
                Objects.equals(serverUrl, profile.serverUrl) &&
                Objects.equals(token, profile.token) &&
                Objects.equals(defaultRepositoryName, profile.defaultRepositoryName) &&
                Objects.equals(defaultDashboards, profile.defaultDashboards);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; keep both in step.
        return Objects.hash(name, serverUrl, token, defaultRepositoryName, defaultDashboards);
    }

}
