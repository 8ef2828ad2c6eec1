package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.fragments.FragmentLogin;
import com.draleto.xray.fragments.FragmentRepository;
import com.draleto.xray.storage.LocalPersistence;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.Consumer;

/** Log in with a profile, auto-login, and the login's error paths. */
public class LoginTest extends AppHarness {

    /** Login loads the repositories and opens the first one (non-global first, by name) with its dashboards. */
    @Test
    public void loginOpensDefaultRepositoryDashboards() {
        storeProfile("Demo", server.token());
        launch();
        waitForScreen(FragmentLogin.class);
        click(R.id.button_begin);
        assertEquals("billing", waitForRepository());
        assertTrue(shownTexts().contains("Billing"));
    }

    /** With auto-login saved in the settings, the app logs in by itself at launch. */
    @Test
    public void autoLoginOpensRepositoryAtLaunch() {
        storeProfile("Demo", server.token());
        edit(data -> data.setCurrentProfile(data.getProfiles().get(0)));
        UserSettings settings = new UserSettings();
        settings.setAutologin(true);
        new LocalPersistence(RuntimeEnvironment.getApplication()).setUserSettings(settings);
        launch();
        assertEquals("billing", waitForRepository());
    }

    /** A token the server refuses (401) shows the login-failed text and stays on login. */
    @Test
    public void wrongTokenShowsRefusal() {
        storeProfile("Wrong", "no-such-token");
        assertEquals(text(R.string.logging_in_failed), loginError());
    }

    /** A server URL nobody listens on shows the invalid-URL message. */
    @Test
    public void unreachableServerShowsInvalidUrl() throws Exception {
        String url;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "127.0.0.1:" + socket.getLocalPort() + "/xray";
        }
        storeProfile("Closed", server.token());
        edit(data -> {
            data.getServerUrls().add(url);
            data.getProfiles().get(0).setServerUrl(url);
        });
        assertEquals(text(R.string.error_invalid_url), loginError());
    }

    /**
     * The opened repository follows the rules: one whose organization holds "O_" + the profile's
     * name goes first; a profile's default repository (global ones stored with "&&global") wins.
     */
    @Test
    public void openedRepositoryFollowsOrderRules() {
        storeProfile("Ops", "ops-token");
        storeProfile("Fan", server.token());
        edit(data -> data.getProfiles().get(1).setDefaultRepositoryName("shared$global&&global"));
        assertEquals("zeta", loginWith(0));
        controller.pause().stop().destroy();
        assertEquals("shared", loginWith(1));
    }

    /** Launches, picks the profile on the login screen, logs in; returns the opened repository. */
    private String loginWith(int profile) {
        launch();
        waitForScreen(FragmentLogin.class);
        ((Spinner) view(R.id.spinner_profiles)).setSelection(profile);
        idle();
        click(R.id.button_begin);
        return waitForRepository();
    }

    /** Logs in with the only profile and returns the error dialog's text. */
    private String loginError() {
        launch();
        waitForScreen(FragmentLogin.class);
        click(R.id.button_begin);
        idleUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(screen() instanceof FragmentLogin);
        return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
    }

    /** Waits for the repository screen's dashboard tabs; returns the toolbar title. */
    private String waitForRepository() {
        waitForScreen(FragmentRepository.class);
        idleUntil("dashboard tabs", () -> ((TabLayout) view(R.id.sliding_tabs)).getTabCount() > 0
                || view(R.id.empty_text).isShown());
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void edit(Consumer<ConnectionData> change) {
        LocalPersistence persistence = new LocalPersistence(RuntimeEnvironment.getApplication());
        ConnectionData data = persistence.getConnectionData();
        change.accept(data);
        persistence.setConnectionData(data);
    }
}
