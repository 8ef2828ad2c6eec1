package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.fragments.FragmentRepository;
import com.draleto.xray.fragments.FragmentSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, reached through the drawer. */
public class SettingsTest extends AppHarness {

    /** Changed settings are saved and survive a restart of the activity. */
    @Test
    public void changedSettingsSurviveRestart() {
        openSettings();
        click(R.id.check_autologin);
        type(R.id.text_max_summaries_items, "12");
        ((Spinner) view(R.id.spinner_default_date_filter_type)).setSelection(0);
        idle();
        Spinner dateFilter = view(R.id.spinner_predefined_default_date_filter);
        dateFilter.setSelection(2);
        idle();
        String chosen = dateFilter.getSelectedItem().toString();
        menu(R.id.menu_action_save);
        assertEquals(activity.getString(R.string.toast_user_settings_saved), ShadowToast.getTextOfLatestToast());
        waitForScreen(FragmentRepository.class);

        controller.pause().stop().destroy();
        launch();
        // The saved auto-login logs in by itself.
        waitForScreen(FragmentRepository.class);
        idleUntilLoaded();
        drawer(1);
        waitForScreen(FragmentSettings.class);
        assertTrue(((CheckBox) view(R.id.check_autologin)).isChecked());
        assertEquals("12", ((TextView) view(R.id.text_max_summaries_items)).getText().toString());
        assertEquals(chosen, ((Spinner) view(R.id.spinner_predefined_default_date_filter)).getSelectedItem().toString());
    }

    /** Back with unsaved changes asks first; the snackbar's save stores them and leaves. */
    @Test
    public void backWithUnsavedChangesOffersSave() {
        openSettings();
        click(R.id.check_show_cycling_data);
        activity.onBackPressed();
        idleUntil("save prompt", () -> shownTexts().contains(activity.getString(R.string.confirm_settings_save)));
        assertTrue(screen() instanceof FragmentSettings);

        activity.findViewById(R.id.snackbar_action).performClick();
        waitForScreen(FragmentRepository.class);
        assertEquals(activity.getString(R.string.toast_user_settings_saved), ShadowToast.getTextOfLatestToast());
    }

    private void openSettings() {
        openRepository("billing$acme");
        // The repository's own answers come first, so none lands while the settings are open.
        idleUntilLoaded();
        drawer(1);
        waitForScreen(FragmentSettings.class);
        idle();
    }
}
