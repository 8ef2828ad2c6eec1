/*
 * Saves connection data with a new profile and server URL, then reads it back through a new
 * LocalPersistence to check both survive alongside the preset URL.
 */
package com.draleto.xray.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalPersistenceTest {

    /** A fresh install offers the preset URL; a saved profile and URL survive a new start. */
    @Test
    public void connectionDataKeepsProfilesAndServerUrls() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh install holds just the preset URL, and its profile list is null rather than
        // empty.
        ConnectionData fresh = new LocalPersistence(context).getConnectionData();
        assertEquals(List.of("service.example/app"), fresh.getServerUrls());
        assertNull(fresh.getProfiles());

        Profile profile = new Profile();
        profile.setName("demo");
        profile.setServerUrl("127.0.0.1:8080/app");
        profile.setToken("demo-token");
        // The URL is appended to the list returned by getServerUrls, and the saved data contains
        // it after the preset.
        fresh.getServerUrls().add("127.0.0.1:8080/app");
        fresh.addProfile(profile);
        fresh.setCurrentProfile(profile);
        // setConnectionData returns true when saving succeeded.
        assertTrue(new LocalPersistence(context).setConnectionData(fresh));

        // A separate instance reads the data back, so the result comes from storage.
        ConnectionData loaded = new LocalPersistence(context).getConnectionData();
        assertEquals(List.of("service.example/app", "127.0.0.1:8080/app"), loaded.getServerUrls());
        assertEquals(List.of(profile), loaded.getProfiles());
        assertEquals(profile, loaded.getCurrentProfile());
    }
}
