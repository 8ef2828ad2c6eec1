package com.draleto.xray.data.local;

import java.util.ArrayList;
import java.util.List;

/**
 * A Pojo for storing the server urls and profiles, with the profile in use and the one used last.
 * The lists are kept as given, so the screens change them in place before saving.
 */
public class ConnectionData {

    private List<String> serverUrls;
    private List<Profile> profiles;
    private Profile currentProfile;
    private Profile lastUsedProfile;

    public List<String> getServerUrls() {
        return serverUrls;
    }

    public void setServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
    }

    /**
     * Null until a first profile is added or set.
     */
    public List<Profile> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<Profile> profiles) {
        this.profiles = profiles;
    }

    public Profile getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(Profile currentProfile) {
        this.currentProfile = currentProfile;
    }

    public Profile getLastUsedProfile() {
        return lastUsedProfile;
    }

    public void setLastUsedProfile(Profile lastUsedProfile) {
        this.lastUsedProfile = lastUsedProfile;
    }

    /**
     * Appends a profile, creating the list for the first one.
     *
     * @param profile the profile to add
     */
    public void addProfile(Profile profile) {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        profiles.add(profile);
    }
}
