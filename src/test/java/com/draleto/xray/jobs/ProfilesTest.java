/*
 * Tests the profiles list and a profile's details screen. Most tests go through openProfiles: it
 * stores Demo and Globex, logs in with Demo, then opens the profiles screen from drawer entry 2.
 * Rows are found by reading the name label of each RecyclerView child, so only rows that are laid
 * out as children are seen. Outcomes are checked on screen: the bold label of the current profile,
 * the switch button's visibility, the snackbar's undo and toasts. After the session ends, they are
 * checked in the login spinner's contents.
 */
package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.fragments.FragmentLogin;
import com.draleto.xray.fragments.FragmentProfile;
import com.draleto.xray.fragments.FragmentProfiles;
import com.draleto.xray.fragments.FragmentRepository;
import com.draleto.xray.storage.LocalPersistence;
import com.draleto.xray.views.ScanQRDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The profiles screen and a profile's details, reached through the drawer. */
public class ProfilesTest extends AppHarness {

    /** The list marks the current profile; switching to another opens that profile's repository. */
    @Test
    public void listMarksCurrentAndSwitches() {
        openProfiles();
        assertEquals(List.of("Demo", "Globex"), rowNames());
        assertTrue(label(row("Demo")).getTypeface().isBold());
        // Globex's typeface may be null, and a null typeface counts as not bold.
        assertFalse(label(row("Globex")).getTypeface() != null && label(row("Globex")).getTypeface().isBold());
        // Only a profile that is not current offers a switch.
        assertEquals(View.GONE, row("Demo").findViewById(R.id.button_switch).getVisibility());

        row("Globex").findViewById(R.id.button_switch).performClick();
        assertEquals("web", waitForRepository());
    }

    /** A switch the server refuses shows its refusal and keeps the current profile. */
    @Test
    public void refusedSwitchKeepsCurrentProfile() {
        // Broken is stored after login, so it is on the list when the profiles screen opens, but
        // it never becomes current.
        login();
        storeProfile("Broken", "no-such-token");
        drawer(2);
        waitForScreen(FragmentProfiles.class);
        // Lets the list bind its rows before they are read.
        idle();
        row("Broken").findViewById(R.id.button_switch).performClick();
        idleUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.logging_in_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
        assertTrue(screen() instanceof FragmentProfiles);
        // Demo's label is still bold, so the current profile did not change.
        assertTrue(label(row("Demo")).getTypeface().isBold());
        // Broken is still not current, so its switch stays visible.
        assertEquals(View.VISIBLE, row("Broken").findViewById(R.id.button_switch).getVisibility());
    }

    /** Deleting a profile asks first, then a snackbar's undo puts it back. */
    @Test
    public void deleteWithUndo() {
        openProfiles();
        delete("Globex");
        assertEquals(List.of("Demo"), rowNames());
        // The deleted row is gone at once, and the snackbar carrying the undo action is waited
        // for.
        idleUntil("snackbar", () -> shownTexts().contains(activity.getString(R.string.profile_deleted)));

        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(List.of("Demo", "Globex"), rowNames());
        // Undo restores the row in its place and confirms with a toast.
        assertEquals(activity.getString(R.string.action_reverted), ShadowToast.getTextOfLatestToast());
    }

    /** Deleting the current profile ends the session: back to login, where it is no longer offered. */
    @Test
    public void deletingCurrentProfileReturnsToLogin() {
        openProfiles();
        // Demo is current, so deleting it ends the session.
        delete("Demo");
        waitForScreen(FragmentLogin.class);
        Spinner profiles = view(R.id.spinner_profiles);
        // The spinner then holds Globex alone, so Demo is no longer offered.
        assertEquals(1, profiles.getCount());
        assertEquals("Globex", profiles.getSelectedItem().toString());
    }

    /**
     * The current profile's details: name, token, server URL and default repository are saved;
     * a new token or URL ends the session, and the next login uses all four.
     */
    @Test
    public void editAndSaveCurrentProfile() throws Exception {
        openProfiles();
        // first is kept so it can be stopped later. The new server takes a free port (0) under
        // path /xray.
        StandInServer first = server;
        server = new StandInServer(0, "/xray");
        LocalPersistence persistence = new LocalPersistence(RuntimeEnvironment.getApplication());
        ConnectionData data = persistence.getConnectionData();
        // The new server's URL is stored before the details screen opens, so that screen's URL
        // spinner can offer it.
        data.getServerUrls().add(server.url());
        persistence.setConnectionData(data);
        row("Demo").findViewById(R.id.button_details).performClick();
        waitForScreen(FragmentProfile.class);
        type(R.id.profile_name, "Globex view");
        type(R.id.text_token, "globex-token");
        select(R.id.server_urls, server.url());
        // A global repository is listed as its name, a space, then the repository_global text.
        select(R.id.repositories, "shared " + activity.getString(R.string.repository_global));
        menu(R.id.menu_item_save);
        waitForScreen(FragmentLogin.class);
        assertEquals(activity.getString(R.string.toast_changes_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Globex view", ((Spinner) view(R.id.spinner_profiles)).getSelectedItem().toString());
        // Once the first server stops, the login below can only succeed through the newly selected
        // URL and token.
        first.stop();
        click(R.id.button_begin);
        assertEquals("shared", waitForRepository());
    }

    /** A name shorter than 4 characters or already in use is refused: save leaves the screen open. */
    @Test
    public void invalidNamesAreNotSaved() {
        openProfiles();
        row("Globex").findViewById(R.id.profile_layout).performClick();
        waitForScreen(FragmentProfile.class);
        // "Glo" is too short and "Demo" is in use. After each save, the details screen must still
        // be shown.
        for (String name : Arrays.asList("Glo", "Demo")) {
            type(R.id.profile_name, name);
            menu(R.id.menu_item_save);
            assertTrue(screen() instanceof FragmentProfile);
        }
        // Only the last error, the one for a name in use, is read back from the field.
        assertEquals(activity.getString(R.string.toast_name_in_use), ((TextView) view(R.id.profile_name)).getError().toString());
        // "Globe" has five characters and is not in use, so it is saved and renames the row.
        type(R.id.profile_name, "Globe");
        menu(R.id.menu_item_save);
        waitForScreen(FragmentProfiles.class);
        assertEquals(List.of("Demo", "Globe"), rowNames());
    }

    /** The QR dialog fills the token field with the code the camera sees. */
    @Test
    public void scanTokenInQrDialog() throws Exception {
        // Grants the back camera so the QR dialog can open its preview.
        grantBackCamera();
        openProfiles();
        row("Globex").findViewById(R.id.button_details).performClick();
        waitForScreen(FragmentProfile.class);
        click(R.id.button_scan_qr);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScanQRDialog && dialog.isShowing());
        // A code shown to the preview fills the token field, and the dialog then closes on its
        // own.
        showQrCode(dialog.findViewById(R.id.camera_preview), "scanned-token");
        idleUntil("scanned token", () -> ((TextView) view(R.id.text_token)).getText().toString().equals("scanned-token"));
        idleUntil("dialog closed", () -> !dialog.isShowing());
    }

    private void openProfiles() {
        login();
        drawer(2);
        waitForScreen(FragmentProfiles.class);
        idle();
    }

    /**
     * Demo is stored first, so it is the profile the login uses. The method returns once the first
     * dashboard's data has loaded.
     */
    private void login() {
        storeProfile("Demo", server.token());
        storeProfile("Globex", "globex-token");
        launch();
        waitForScreen(FragmentLogin.class);
        click(R.id.button_begin);
        waitForRepository();
        idleUntilLoaded();
    }

    /**
     * Clicks the row's delete button, then OK in the newest dialog, which must be the
     * confirmation.
     */
    private void delete(String name) {
        row(name).findViewById(R.id.button_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle();
    }

    /**
     * Items are compared through String.valueOf, so the spinner item's string form must equal item
     * exactly. With no match, an AssertionError naming the item is thrown.
     */
    private void select(int spinnerId, String item) {
        Spinner spinner = view(spinnerId);
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        throw new AssertionError("no item " + item);
    }

    private String waitForRepository() {
        waitForScreen(FragmentRepository.class);
        // Returns once at least one dashboard tab exists, giving the toolbar title as the
        // repository's name.
        idleUntil("dashboard tabs", () -> ((TabLayout) view(R.id.sliding_tabs)).getTabCount() > 0);
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    /**
     * Names are read in child order from the rows attached to the list.
     */
    private List<String> rowNames() {
        RecyclerView list = view(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(label(list.getChildAt(i)).getText().toString());
        return names;
    }

    /**
     * Returns the first attached row whose label equals name exactly. Otherwise it fails with the
     * names that are shown.
     */
    private View row(String name) {
        RecyclerView list = view(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++)
            if (label(list.getChildAt(i)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name + " in " + rowNames());
    }

    /**
     * Every profile row holds its name in text_profile_name.
     */
    private static TextView label(View row) {
        return row.findViewById(R.id.text_profile_name);
    }
}
