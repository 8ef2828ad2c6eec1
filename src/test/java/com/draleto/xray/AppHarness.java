package com.draleto.xray;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.fragments.FragmentBase;
import com.draleto.xray.storage.LocalPersistence;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Drives MainActivity as a user does, against the stand-in server: starts the server before each
 * test and launches the activity the way a device starts the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppHarness {

    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, "/xray");
        // Frames come with the looper's clock, as on a device, so the summaries' endless text
        // cycling does not run all at once.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches MainActivity: onCreate, onStart, onResume, first layout. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** A profile stored as the add-profile screens store it, for tests that start after that job. */
    protected Profile storeProfile(String name, String token) {
        LocalPersistence persistence = new LocalPersistence(RuntimeEnvironment.getApplication());
        ConnectionData data = persistence.getConnectionData();
        Profile profile = new Profile();
        profile.setName(name);
        profile.setServerUrl(server.url());
        profile.setToken(token);
        if (!data.getServerUrls().contains(server.url())) data.getServerUrls().add(server.url());
        data.addProfile(profile);
        persistence.setConnectionData(data);
        return profile;
    }

    /** Runs what is due on the main looper, with the clock moved on by one frame. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper until the condition holds, e.g. until the server's answer is shown. */
    protected void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The screen in the main container. */
    protected FragmentBase screen() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return f instanceof FragmentBase ? (FragmentBase) f : null;
    }

    protected void waitForScreen(Class<? extends FragmentBase> type) {
        idleUntil(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
    }

    /** A view of the visible screen (or of the activity) by id. */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View v = screen() != null && screen().getView() != null ? screen().getView().findViewById(id) : null;
        if (v == null) v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        return (T) v;
    }

    protected void click(int id) {
        View v = view(id);
        v.performClick();
        idle();
    }

    protected void type(int id, String text) {
        TextView v = view(id);
        v.setText(text);
        idle();
    }

    /** Every text shown in the activity's windows, e.g. to find a message or a toast's label. */
    protected List<String> shownTexts() {
        List<String> out = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
    }
}
