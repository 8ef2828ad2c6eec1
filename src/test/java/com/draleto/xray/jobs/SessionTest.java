package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.fragments.FragmentAbout;
import com.draleto.xray.fragments.FragmentLogin;
import com.draleto.xray.fragments.FragmentRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Logout, the offline indicator and back navigation. */
public class SessionTest extends AppHarness {

    /** Logout from the drawer returns to the login screen, which offers the profile again. */
    @Test
    public void logoutReturnsToLogin() {
        openRepository("billing$acme");
        // A user waits for the dashboards: answers that come after logout end in a crash.
        idleUntilLoaded();
        drawer(4);
        waitForScreen(FragmentLogin.class);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("demo", ((Spinner) view(R.id.spinner_profiles)).getSelectedItem().toString());
    }

    /** The toolbar's no-connection indicator shows while the device is offline. */
    @Test
    public void offlineIndicatorFollowsConnectivity() {
        openRepository("billing$acme");
        View indicator = activity.findViewById(R.id.indicatorNoConnection);
        assertEquals(View.GONE, indicator.getVisibility());
        setConnected(false);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        setConnected(true);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    /** Back from a root screen such as About returns to the repository last shown. */
    @Test
    public void backFromRootScreenReturnsToRepository() {
        openRepository("demo$acme");
        drawer(3);
        waitForScreen(FragmentAbout.class);
        activity.onBackPressed();
        waitForScreen(FragmentRepository.class);
        assertEquals("demo", String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    /** One back warns; only a second back within two seconds leaves the app. */
    @Test
    public void twoBacksWithinTwoSecondsLeave() throws InterruptedException {
        openRepository("billing$acme");
        String warning = activity.getString(R.string.toast_press_back_again_to_exit);
        activity.onBackPressed();
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        // The app times the presses with the wall clock.
        Thread.sleep(2100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void setConnected(boolean connected) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }
}
