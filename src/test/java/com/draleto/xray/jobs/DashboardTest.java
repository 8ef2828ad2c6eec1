/*
 * Checks one repository's dashboards on the repository screen. It covers the tab names, the
 * long-press default toggle with its underline and toast, and the toolbar item that hides and
 * shows the tabs and viewlet controls. Stored defaults are read back through a new
 * LocalPersistence on the application, so the assertions check what was saved as well as what is
 * shown.
 */
package com.draleto.xray.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.draleto.xray.AppHarness;
import com.draleto.xray.R;
import com.draleto.xray.storage.LocalPersistence;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class DashboardTest extends AppHarness {

    /**
     * The repository's dashboards show as tabs (the empty one hidden), a long press makes a tab the
     * default dashboard and a second one unsets it, and the menu's visibility item hides and shows
     * the tabs and the viewlet controls.
     */
    @Test
    public void dashboardsAsTabsWithDefaultAndVisibilityToggle() {
        openRepository("demo$acme");
        TabLayout tabs = view(R.id.sliding_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            names.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.text_tab_name)).getText().toString());
        assertEquals(List.of("Analytics", "Operations", "Servers"), names);

        // The TabLayout's first child is the strip holding one view per tab; index 1 is
        // Operations.
        View operationsTab = ((LinearLayout) tabs.getChildAt(0)).getChildAt(1);
        assertTrue(operationsTab.performLongClick());
        idle();
        assertEquals(activity.getString(R.string.dashboard) + " Operations " + activity.getString(R.string.set_as_default),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, underline(tabs, 1));
        assertEquals(View.GONE, underline(tabs, 0));
        // A default is stored as repository, " $ ", then dashboard id, in the first profile's
        // list.
        assertEquals(List.of("demo$acme $ dash-ops-00000001"), storedDefaults());

        // A second long press on the default tab unsets it and empties the stored list.
        assertTrue(((LinearLayout) tabs.getChildAt(0)).getChildAt(1).performLongClick());
        idle();
        assertEquals(activity.getString(R.string.default_dashboard_unset), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, underline(tabs, 1));
        assertTrue(storedDefaults().isEmpty());

        // The controls belong to the current dashboard fragment's view, so loading must finish
        // first.
        idleUntilLoaded();
        View controls = currentDashboard().getView().findViewById(R.id.viewlet_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        toggleVisibility();
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, controls.getVisibility());
        toggleVisibility();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    private static int underline(TabLayout tabs, int i) {
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.default_dashboard_highlight).getVisibility();
    }

    /**
     * Reads the first stored profile.
     */
    private static List<String> storedDefaults() {
        return new LocalPersistence(RuntimeEnvironment.getApplication()).getConnectionData()
                .getProfiles().get(0).getDefaultDashboards();
    }

    private void toggleVisibility() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_item_toggle_visibility, 0));
        idle();
    }

    private Fragment currentDashboard() {
        ViewPager2 pager = view(R.id.viewpager);
        // Looks up the page fragment under "f" plus the current item, among the repository
        // screen's child fragments.
        return screen().getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
    }
}
