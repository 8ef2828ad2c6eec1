package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.fragments.FragmentAddProfileName;
import com.draleto.xray.fragments.FragmentAddProfileServer;
import com.draleto.xray.fragments.FragmentAddProfileToken;
import com.draleto.xray.fragments.FragmentLogin;
import com.google.zxing.WriterException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Adding a profile from the login screen (server URL, token, name steps). */
public class AddProfileTest extends AppHarness {

    /** URLs are added and edited in their dialogs, checked against the server, and deleted. */
    @Test
    public void serverUrlAddEditCheckAndDelete() {
        launch();
        waitForScreen(FragmentLogin.class);
        click(R.id.button_begin);
        waitForScreen(FragmentAddProfileServer.class);
        Spinner urls = view(R.id.server_urls);

        click(R.id.button_add_server_url);
        // An address that is not the server's, so the later edit has something to replace; a newly
        // added URL becomes the selection.
        submitUrlDialog("127.0.0.1:1/typo");
        assertEquals("127.0.0.1:1/typo", urls.getSelectedItem());

        // Edit replaces the selected entry: the typo disappears rather than a second entry being
        // added.
        click(R.id.button_edit_url);
        submitUrlDialog(server.url());
        assertEquals(server.url(), urls.getSelectedItem());
        assertFalse(items(urls).contains("127.0.0.1:1/typo"));

        // The answer arrives only after further looper work, so the latest toast is polled instead
        // of asserted after one idle.
        click(R.id.button_check_connection);
        idleUntil("the connection toast", () -> activity.getString(R.string.toast_connection_success)
                .equals(ShadowToast.getTextOfLatestToast()));

        // A URL no profile uses is removed at once, with no snackbar or confirmation.
        click(R.id.button_delete_url);
        assertFalse(items(urls).contains(server.url()));
    }

    /** A URL in use is deleted only with its profiles, after the snackbar and a confirmation; undo restores both. */
    @Test
    public void urlInUseDeletedWithProfilesAndUndone() {
        // The stored profile puts the server URL in use, which turns delete into the
        // snackbar-and-confirm path.
        storeProfile("Acme demo", server.token());
        launch();
        waitForScreen(FragmentLogin.class);
        click(R.id.button_new_profile);
        waitForScreen(FragmentAddProfileServer.class);
        selectUrl(server.url());

        click(R.id.button_delete_url);
        // The confirmation opens from the snackbar's action button; snackbarAction waits until
        // that snackbar is shown.
        snackbarAction(R.string.cannot_delete_url_in_use).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The prompt text is followed by the affected profile names on separate lines; with one
        // stored profile that is a newline and Acme demo.
        assertEquals(activity.getString(R.string.confirm_delete_profiles_prompt) + "\nAcme demo",
                ((TextView) confirm.findViewById(R.id.textView)).getText().toString());
        confirm.findViewById(R.id.button_ok).performClick();
        waitForScreen(FragmentLogin.class);
        assertEquals(activity.getString(R.string.begin), ((TextView) view(R.id.button_begin)).getText().toString());

        // Undo is the action of a second snackbar, and it must restore both the profile and its
        // URL.
        snackbarAction(R.string.profiles_deleted).performClick();
        idle();
        assertTrue(shownTexts().contains("Acme demo"));
        click(R.id.button_new_profile);
        waitForScreen(FragmentAddProfileServer.class);
        assertTrue(items(view(R.id.server_urls)).contains(server.url()));
    }

    /** A typed token is checked (version, then repositories): a wrong one is refused, a valid one saved under its name. */
    @Test
    public void typedTokenCheckedAndProfileSaved() {
        launch();
        waitForScreen(FragmentLogin.class);
        openTokenStep();

        type(R.id.edit_token, "no-such-token");
        click(R.id.button_check_token);
        // A refused token shows a dialog, not a toast; latestDialogText stays null until one
        // shows, so the poll keeps idling.
        idleUntil("the refusal", () -> activity.getString(R.string.error_server_authentication).equals(latestDialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();

        type(R.id.edit_token, server.token());
        click(R.id.button_check_token);
        idleUntil("the valid-token toast", () -> activity.getString(R.string.toast_token_valid)
                .equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.button_next);
        waitForScreen(FragmentAddProfileName.class);
        type(R.id.edit_profile_name, "Acme demo");
        click(R.id.button_add);
        waitForScreen(FragmentLogin.class);
        // Once a profile exists, the same login button reads Login instead of Begin.
        assertEquals(activity.getString(R.string.login), ((TextView) view(R.id.button_begin)).getText().toString());
        assertTrue(shownTexts().contains("Acme demo"));
    }

    /** A QR code of the token in front of the camera fills the token, checks it and moves on to the name step. */
    @Test
    public void scannedTokenCheckedAndMovesOn() throws WriterException {
        // Granted before launch, since the token step uses the camera preview right away.
        grantBackCamera();
        launch();
        waitForScreen(FragmentLogin.class);
        openTokenStep();
        showQrCode(view(R.id.camera_preview), server.token());

        // Nothing is tapped: the scan alone must check the token and open the name step.
        waitForScreen(FragmentAddProfileName.class);
        assertEquals(activity.getString(R.string.toast_token_valid), ShadowToast.getTextOfLatestToast());
    }

    /** Names shorter than 4 or longer than 50 characters are refused while typing, a taken one on Add. */
    @Test
    public void nameRules() {
        // Makes Acme demo a taken name for the last check.
        storeProfile("Acme demo", server.token());
        launch();
        waitForScreen(FragmentLogin.class);
        openTokenStep();
        type(R.id.edit_token, server.token());
        click(R.id.button_next);
        waitForScreen(FragmentAddProfileName.class);
        EditText name = view(R.id.edit_profile_name);
        View add = view(R.id.button_add);

        // Three characters is one under the minimum of 4, and 51 is one over the maximum of 50;
        // both show an error and disable Add.
        type(R.id.edit_profile_name, "abc");
        assertEquals(activity.getString(R.string.validation_too_short), String.valueOf(name.getError()));
        assertFalse(add.isEnabled());
        type(R.id.edit_profile_name, "x".repeat(51));
        assertEquals(activity.getString(R.string.validation_too_long), String.valueOf(name.getError()));
        assertFalse(add.isEnabled());

        // A taken name passes the typing checks, so the refusal comes only on Add and the screen
        // stays on the name step.
        type(R.id.edit_profile_name, "Acme demo");
        click(R.id.button_add);
        assertEquals(activity.getString(R.string.toast_name_in_use), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof FragmentAddProfileName);
    }

    /** The URL dialogs refuse a URL over 100 characters while typing, and one already listed on OK. */
    @Test
    public void serverUrlRules() {
        launch();
        waitForScreen(FragmentLogin.class);
        click(R.id.button_begin);
        waitForScreen(FragmentAddProfileServer.class);
        click(R.id.button_add_server_url);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_server_url)).setText("x".repeat(101));
        // 101 characters is one over the limit, so OK is disabled without any submit.
        assertFalse(dialog.findViewById(R.id.button_ok).isEnabled());

        Spinner urls = view(R.id.server_urls);
        List<String> listed = items(urls);
        // The earlier dialog is still the latest one, so its text is replaced with a listed URL;
        // the duplicate is refused by toast and the list stays unchanged.
        submitUrlDialog(listed.get(0));
        assertEquals(activity.getString(R.string.toast_url_already_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(listed, items(urls));
    }

    /** From login to the token step, with the stand-in server's URL picked (added first when missing). */
    private void openTokenStep() {
        // A fresh install offers Begin, while a stored profile brings up button_new_profile, so
        // whichever is visible is tapped.
        click(view(R.id.button_new_profile).getVisibility() == View.VISIBLE ? R.id.button_new_profile : R.id.button_begin);
        waitForScreen(FragmentAddProfileServer.class);
        // Adding a URL already listed would be refused as a duplicate, so a listed one is selected
        // instead.
        if (items(view(R.id.server_urls)).contains(server.url())) {
            selectUrl(server.url());
        } else {
            click(R.id.button_add_server_url);
            submitUrlDialog(server.url());
        }
        click(R.id.button_next);
        waitForScreen(FragmentAddProfileToken.class);
    }

    private void submitUrlDialog(String url) {
        // Acts on the most recently shown dialog, so it is called while the add or edit URL dialog
        // is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_server_url)).setText(url);
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
    }

    private void selectUrl(String url) {
        Spinner urls = view(R.id.server_urls);
        // indexOf gives -1 for an unlisted URL, so callers pass a URL already in the spinner.
        urls.setSelection(items(urls).indexOf(url));
        idle();
    }

    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        // Reads the adapter rather than the shown rows; each item is cast to String.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add((String) spinner.getAdapter().getItem(i));
        return out;
    }

    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, the latest is dismissed, or it lacks textView; a polling
        // caller then keeps waiting.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.textView);
        return text == null ? null : text.getText().toString();
    }

    /** The action button of the snackbar with the given message, once it shows. */
    private View snackbarAction(int message) {
        // A one-element array lets the lambda hand the found view out.
        View[] action = new View[1];
        idleUntil("the snackbar " + activity.getString(message), () -> {
            ArrayList<View> found = new ArrayList<>();
            // Several views can hold the message text, so only a shown snackbar_text counts, and
            // its action is taken from the same parent.
            activity.findViewById(android.R.id.content).findViewsWithText(found, activity.getString(message), View.FIND_VIEWS_WITH_TEXT);
            for (View v : found)
                if (v.getId() == R.id.snackbar_text && v.isShown()) action[0] = ((View) v.getParent()).findViewById(R.id.snackbar_action);
            return action[0] != null;
        });
        return action[0];
    }

}
