package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.fragments.FragmentAbout;
import com.draleto.xray.fragments.FragmentLogin;
import com.draleto.xray.fragments.FragmentProfiles;
import com.draleto.xray.fragments.FragmentRepository;
import com.draleto.xray.fragments.FragmentSettings;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The drawer, with the repositories grouped by organization and the screens it opens. */
public class DrawerTest extends AppHarness {

    /** The drawer lists the repositories under their organizations, the global one under "Global". */
    @Test
    public void drawerGroupsRepositoriesByOrganization() {
        openRepository("billing$acme");
        openDrawer();
        pick("Repositories");
        pick("acme");
        pick("Global");
        assertEquals(List.of("Repositories", "acme", "billing", "demo", "globex", "Global", "shared",
                "Settings", "Profiles", "About", "Logout"), drawerTexts());
    }

    /** Picking a repository in the drawer opens its dashboards under its name. */
    @Test
    public void pickingRepositoryOpensItsDashboards() {
        openRepository("billing$acme");
        openDrawer();
        pick("Repositories");
        pick("globex");
        pick("web");
        idleUntil("web's dashboards", () -> "web".equals(String.valueOf(activity.getSupportActionBar().getTitle()))
                && shownTexts().contains("Web"));
        assertEquals(FragmentRepository.class, screen().getClass());
    }

    /** Settings, Profiles, About and Logout open their screens. */
    @Test
    public void entriesOpenTheirScreens() {
        openRepository("billing$acme");
        openDrawer();
        pick("Settings");
        waitForScreen(FragmentSettings.class);
        backToRepositoryAndOpenDrawer();
        pick("Profiles");
        waitForScreen(FragmentProfiles.class);
        backToRepositoryAndOpenDrawer();
        pick("About");
        waitForScreen(FragmentAbout.class);
        backToRepositoryAndOpenDrawer();
        pick("Logout");
        waitForScreen(FragmentLogin.class);
    }

    /** Up to the repository; once its dashboard has loaded, the drawer is opened again. */
    private void backToRepositoryAndOpenDrawer() {
        navigationButton();
        waitForScreen(FragmentRepository.class);
        idleUntil("dashboard loaded", () -> !loading(activity.getWindow().getDecorView()));
        openDrawer();
    }

    private static boolean loading(View v) {
        int id = v.getId();
        if ((id == R.id.progress_major || id == R.id.progress_minor || id == R.id.viewlet_progress) && v.isShown())
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (loading(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /** Opens the drawer with the toolbar's navigation button, as a user does. */
    private void openDrawer() {
        navigationButton();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer slides as it is drawn (computeScroll); Robolectric draws nothing, so the
        // test runs that step with each frame.
        idleUntil("drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    /** Taps the toolbar's navigation button: the drawer on the repository, up on other screens. */
    private void navigationButton() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        idle();
    }

    /** Taps the drawer row showing the text. */
    private void pick(String text) {
        View row = find(view(R.id.navigation_menu), text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private List<String> drawerTexts() {
        List<String> out = new ArrayList<>();
        collect(view(R.id.navigation_menu), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
