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
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {AppHarness.DeviceViewAnimator.class, AppHarness.OpenedCamera.class})
public abstract class AppHarness {

    /**
     * Robolectric's own ViewAnimator shadow keeps the shown child apart from the view, so it is
     * not reset by removeAllViews as on a device; this one leaves the real ViewAnimator code.
     */
    @org.robolectric.annotation.Implements(android.widget.ViewAnimator.class)
    public static class DeviceViewAnimator extends org.robolectric.shadows.ShadowViewGroup {
    }

    /** The device's camera: remembers the camera the app opened, so a test can deliver its frames. */
    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class OpenedCamera extends org.robolectric.shadows.ShadowCamera {
        static android.hardware.Camera last;

        @org.robolectric.annotation.Implementation
        protected static android.hardware.Camera open(int cameraId) {
            return last = org.robolectric.shadows.ShadowCamera.open(cameraId);
        }
    }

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

    /**
     * Logs in with a stored profile whose default repository is the given one (as the profile
     * screen stores it) and waits until that repository's dashboard tabs are shown.
     */
    protected void openRepository(String repositoryId) {
        storeProfile("demo", server.token());
        LocalPersistence persistence = new LocalPersistence(RuntimeEnvironment.getApplication());
        ConnectionData data = persistence.getConnectionData();
        data.getProfiles().get(data.getProfiles().size() - 1).setDefaultRepositoryName(repositoryId);
        persistence.setConnectionData(data);
        // A new app process starts with no dashboard page chosen; the field is static.
        com.draleto.xray.fragments.FragmentRepository.resetCurrentDashboardIndex();
        launch();
        waitForScreen(com.draleto.xray.fragments.FragmentLogin.class);
        click(R.id.button_begin);
        waitForScreen(com.draleto.xray.fragments.FragmentRepository.class);
        idleUntil("dashboard tabs", () -> ((com.google.android.material.tabs.TabLayout)
                view(R.id.sliding_tabs)).getTabCount() > 0);
    }

    /** A device with a back camera that the app may use. */
    protected void grantBackCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * Shows a QR code of the text to the camera behind the preview view: as a device does, the
     * preview's surface is created, then the camera delivers an NV21 frame whose Y plane is the code.
     */
    protected void showQrCode(View cameraPreview, String text) throws com.google.zxing.WriterException {
        android.view.SurfaceView surface = (android.view.SurfaceView) ((android.view.ViewGroup) cameraPreview).getChildAt(0);
        for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        android.hardware.Camera.Size size = OpenedCamera.last.getParameters().getPreviewSize();
        com.google.zxing.common.BitMatrix qr = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        shadowOf(OpenedCamera.last).invokePreviewCallback(frame);
        idle();
    }

    /** Runs what is due on the main looper, with the clock moved on by one frame. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Idles the main looper until the condition holds, e.g. until the server's answer is shown. */
    protected void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what + " on " + screen() + ", showing " + shownTexts());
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

    /** Taps a group of the drawer's menu (0 repositories, 1 settings, 2 profiles, 3 about, 4 logout). */
    protected void drawer(int group) {
        android.widget.ExpandableListView menu = activity.findViewById(R.id.navigation_menu);
        int position = menu.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(group));
        menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, menu.getItemIdAtPosition(position));
        idle();
    }

    /** Picks an item of the toolbar's options menu, as a tap on it does. */
    protected void menu(int itemId) {
        idle();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        android.view.MenuItem item = toolbar.getMenu().findItem(itemId);
        assertNotNull("no menu item " + activity.getResources().getResourceEntryName(itemId), item);
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Idles until no progress overlay shows, i.e. every pending server answer has come. */
    protected void idleUntilLoaded() {
        idleUntil("loading ended", () -> !progressShown(activity.getWindow().getDecorView()));
    }

    private static boolean progressShown(View v) {
        int id = v.getId();
        if ((id == R.id.progress_major || id == R.id.progress_minor || id == R.id.viewlet_progress) && v.isShown()) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (progressShown(((android.view.ViewGroup) v).getChildAt(i))) return true;
        return false;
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
