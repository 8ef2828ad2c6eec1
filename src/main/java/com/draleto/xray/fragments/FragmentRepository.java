/*
 * Shows one repository's dashboards as pages of a ViewPager2 with a TabLayout, one
 * FragmentDashboard per dashboard kept by the user-settings filter, and lets a long press on a tab
 * set or unset the profile's default dashboard. Loading a page starts a chain of asynchronous
 * Retrofit calls: the viewlet list (or, on the other service path, the whole dashboard), then
 * per-viewlet statement, data and sparkline requests. Each of these writes its result back into
 * filteredDashboards at the page's index. Every call is registered through messageJobStarted and
 * released with messageJobEnded, and the page is redrawn once hasSomeJobs or hasMoreJobs reports
 * the batch done.
 */
package com.draleto.xray.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.draleto.xray.R;
import com.draleto.xray.data.DashboardData;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.TimeRange;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.ViewletStatementStatus;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.EnumData;
import com.draleto.xray.data.viewlet.SparklineData;
import com.draleto.xray.data.viewlet.ViewletStatement;
import com.draleto.xray.data.viewlet.ViewletUtils;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.TimeDataUtils;
import com.draleto.xray.utils.VersionUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentRepository extends FragmentRoot {

    /**
     * Dashboards that passed the adapter's filter, in page order. A pager position, a tab index
     * and the itemPosition of every request all index this list. Each new ScreenSlidePagerAdapter
     * replaces the list, and the whole-dashboard response swaps single entries in place with
     * set().
     */
    List<DashboardData> filteredDashboards = new ArrayList<>();
    /**
     * Tab titles, one per entry of filteredDashboards at the same index.
     * createFilteredDashboardsNamesList rebuilds them whenever the filter runs, and the tab
     * mediator and the long-press toast read them at the moment they need a title.
     */
    List<String> filteredDashboardsNames = new ArrayList<>();
    /**
     * Static, so it outlives this fragment and is shared by every instance. onPageSelected writes
     * the chosen page, and -1 (after resetCurrentDashboardIndex) tells updateTabsUI to open the
     * profile's default dashboard instead. Before any reset the field holds Java's default 0,
     * which selects the first page.
     */
    private static int currentDashboardIndex;
    private TabLayout slidingTabLayout;
    private TabLayoutMediator slidingTabLayoutMediator;
    private ViewPager2 viewPager;
    private ScreenSlidePagerAdapter pagerAdapter;
    /**
     * Set through setState and expected before the view is built. Once shared data exists, the
     * adapter constructor, the tab key strings and every request read its id without a null check.
     */
    RepositoryData repositoryData;
    /**
     * Page fragments, parallel to filteredDashboards. createFragment hands out these instances,
     * and updateVariables finds a page's dashboard index with indexOf on this list.
     */
    List<FragmentDashboard> fragmentDashboardList = new ArrayList<>();
    /**
     * Key of this repository's default dashboard in the form "repositoryId $ dashboardId", or
     * null. getTabView underlines the tab whose key equals it, and the long-press listener toggles
     * it.
     */
    private String defaultDashboard;
    /**
     * One AtomicBoolean handed to every FragmentDashboard through setState, so the menu toggle and
     * the pages read the same hidden/visible flag.
     */
    private AtomicBoolean isUiHidden = new AtomicBoolean(false);
    private LinearLayout tabStrip;
    /**
     * Number of sparkline requests started in the current loading batch, passed to hasMoreJobs. It
     * is raised as each sparkline call is queued. It is set back to 0 only when a viewlet data or
     * statement callback finds the batch finished.
     */
    private int sparklineJobsCount;

    /**
     * Marks that no page has been chosen yet, so the next updateTabsUI moves to the user's default
     * dashboard for this repository when one is stored.
     */
    public static void resetCurrentDashboardIndex() {
        currentDashboardIndex = -1;
    }

    /**
     * Only stores the reference. The dashboards are filtered when an adapter is next built, in
     * onCreateView or in updateTabsUI(true).
     */
    public void setState(RepositoryData repositoryData){
        this.repositoryData = repositoryData;
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to the generic repository string while no repository has been set.
        return repositoryData != null ? repositoryData.getName() : context.getString(R.string.repository);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Retaining the instance keeps repositoryData, the filtered lists and the page fragments
        // across configuration changes. setHasOptionsMenu lets onOptionsItemSelected receive the
        // visibility toggle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data there is no service client, settings or profile to load from, so a
        // placeholder layout is returned and none of the view fields are set. updateTabsUI then
        // returns early because its views stay null.
        if (getFragmentSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        // obtain and prepare content view
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_repository, container, false);
        setProgressContentView(
                view.findViewById(R.id.progress_major),
                view.findViewById(R.id.progress_minor),
                view.findViewById(R.id.properContent));

        viewPager = view.findViewById(R.id.viewpager);
        // The off-screen limit is the unfiltered dashboard count, so every page stays created and
        // keeps its loaded viewlets while the user swipes: with 6 dashboards the limit is 6. A
        // count of 0 falls back to OFFSCREEN_PAGE_LIMIT_DEFAULT, because ViewPager2 rejects a
        // limit of 0.
        int dashesCount = repositoryData != null ? repositoryData.getDashboardDataList().size() : 0;
        viewPager.setOffscreenPageLimit(dashesCount <= 0 ? ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT : dashesCount);

        // This first adapter gives the pager one at once. updateTabsUI(true) below builds another
        // adapter, re-runs the filter and attaches the tab mediator, which this block does not do.
        pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Kept in the static field so that updateTabsUI returns to the page the user last
                // viewed after the tabs are rebuilt or the fragment is recreated.
                currentDashboardIndex = position;
            }
        });
        slidingTabLayout = view.findViewById(R.id.sliding_tabs);

        // Maximum elevation draws the tab strip above the pager's page content.
        slidingTabLayout.setZ(Float.MAX_VALUE);

        updateTabsUI(true);
        TextView emptyTextView = view.findViewById(R.id.empty_text);
        // By this point pagerAdapter is the adapter built in updateTabsUI(true), so this is the
        // filtered dashboard count. With every dashboard filtered out, the empty text is shown.
        if (pagerAdapter.getItemCount() < 1)
            emptyTextView.setVisibility(View.VISIBLE);
        else
            emptyTextView.setVisibility(View.GONE);

        return view;
    }


    @Override
    protected void onBecameVisible() {
        // Re-renders the tabs each time the page becomes visible. The adapter and its pages are
        // kept, so each dashboard keeps its viewlets, date filter and variables. Changed user
        // settings reach a new repository screen, as the settings screen replaces this one.
        updateTabsUI(false);

        super.onBecameVisible();
    }

    /**
     * Brings the tabs in line with the adapter. With configure true it first rebuilds the adapter
     * and the mediator. In every call it then selects the page, redraws each tab's custom view
     * with the default-dashboard underline and re-installs the long-press listeners. It returns at
     * once while any of the three views is still null, as before onCreateView or after the
     * frag_empty layout.
     */
    public void updateTabsUI(boolean configure) {
        if (slidingTabLayout == null || pagerAdapter == null || viewPager == null)
            return;

        if (configure) {
            // A new adapter re-runs the dashboard filter and replaces filteredDashboards, the tab
            // names and the page fragments. It is attached to the pager in place of the old one.
            pagerAdapter = new ScreenSlidePagerAdapter(this);

            viewPager.setAdapter(pagerAdapter);

            // Re-created for the current tab layout, pager and adapter. The lambda reads
            // filteredDashboardsNames on each call, so tab titles follow the latest names list.
            if (slidingTabLayoutMediator != null && slidingTabLayoutMediator.isAttached())
                slidingTabLayoutMediator.detach();
            slidingTabLayoutMediator = new TabLayoutMediator(slidingTabLayout, viewPager, (tab, position) ->
                    tab.setText(filteredDashboardsNames.get(position))
            );

            slidingTabLayoutMediator.attach();
        }

        // Makes the pager and the attached mediator re-read the item count and titles, so a
        // changed filteredDashboardsNames reaches the tabs.
        pagerAdapter.notifyDataSetChanged();

        List<String> userDefaultDashboards = null;
        // Each link of this chain can be null, for example with no current profile. In that case
        // no default dashboard is looked up, and only a remembered page can be selected below.
        if (getFragmentSharedData() != null &&
                getFragmentSharedData().getSharedData() != null &&
                getFragmentSharedData().getSharedData().getConnectionData() != null &&
                getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile() != null)
            userDefaultDashboards = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile().getDefaultDashboards();

        int userDefaultDashboardIndex = -1;
        if (userDefaultDashboards != null) {
            // Finds this repository's default: the first stored key that starts with the
            // repository id, then the filtered dashboard whose id ends that key. For key "r1 $ d9"
            // in repository "r1" with filtered ids [d3, d9], the index is 1. Matching is by prefix
            // and suffix, so when several ids end the key the last one wins. If no key matches,
            // defaultDashboard keeps its earlier value.
            for (String s : userDefaultDashboards) {
                if (s.startsWith(repositoryData.getId())) {
                    defaultDashboard = s;
                    for (DashboardData elem : filteredDashboards) {
                        if (defaultDashboard.endsWith(elem.getId())) {
                            userDefaultDashboardIndex = filteredDashboards.indexOf(elem);
                        }
                    }
                    break;
                }
            }
        }

        // A remembered page wins over the default: index 2 stays on page 2 whatever the default
        // is. Only when currentDashboardIndex is -1 and a default was found (say index 1) does the
        // pager jump to it. With both at -1 the pager keeps its own position. Passing false
        // switches without the slide animation.
        if (currentDashboardIndex < 0 && userDefaultDashboardIndex >= 0) {
            viewPager.setCurrentItem(userDefaultDashboardIndex, false);
        } else if (currentDashboardIndex >= 0) {
            viewPager.setCurrentItem(currentDashboardIndex, false);
        }

        for (int i = 0; i < slidingTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = slidingTabLayout.getTabAt(i);
            if (tab != null) {
                // Each tab gets a freshly inflated view from getTabView after its old view is
                // cleared, so the underline reflects the current defaultDashboard.
                tab.setCustomView(null);
                tab.setCustomView(pagerAdapter.getTabView(i));
            }
        }

        // TabLayout keeps its tab views in its first child, and the cast relies on that child
        // being a LinearLayout. Its children are in tab order, so child i belongs to
        // filteredDashboards entry i.
        tabStrip = (LinearLayout) slidingTabLayout.getChildAt(0);
        if (tabStrip == null)
            return;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Copied into an effectively final local so the lambda can capture the tab index.
            int finalI = i;
            tabStrip.getChildAt(i).setOnLongClickListener(view -> {

                // The listener outlives this call, so shared data is checked again when the long
                // press happens. Returning true consumes the press even when nothing changes.
                if (getFragmentSharedData() == null)
                    return true;

                ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                Profile currentProfile = connectionData.getCurrentProfile();
                Profile lastUsedProfile = connectionData.getLastUsedProfile();
                // Index of the current profile in the stored profile list. It is -1 when the
                // profile is absent, and the press is then ignored, as it is when either profile
                // is missing.
                int currentProfileIndex = connectionData.getProfiles().indexOf(currentProfile);

                if (currentProfile == null || lastUsedProfile == null || currentProfileIndex < 0)
                    return true;

                // Builds the same "repositoryId $ dashboardId" key that getTabView compares and
                // that the default lookup above matches with startsWith and endsWith.
                String tmpDashName = repositoryData.getId() + " $ " + filteredDashboards.get(finalI).getId();
                // Pressing the tab that is already the default unsets it, and pressing any other
                // tab makes it the default. Either way the change is applied to the current
                // profile, the last-used profile and the current profile's entry in the profiles
                // list, and a toast reports it.
                if (defaultDashboard != null && defaultDashboard.equals(tmpDashName)) {
                    defaultDashboard = null;
                    currentProfile.removeDefaultDashboard(tmpDashName);
                    lastUsedProfile.removeDefaultDashboard(tmpDashName);
                    connectionData.getProfiles().get(currentProfileIndex).removeDefaultDashboard(tmpDashName);
                    Toast.makeText(getContext(), getResources().getString(R.string.default_dashboard_unset), Toast.LENGTH_SHORT).show();
                } else {
                    defaultDashboard = tmpDashName;
                    currentProfile.addDefaultDashboard(tmpDashName);
                    lastUsedProfile.addDefaultDashboard(tmpDashName);
                    connectionData.getProfiles().get(currentProfileIndex).addDefaultDashboard(tmpDashName);
                    Toast.makeText(getContext(), getResources().getString(R.string.dashboard) + " " + filteredDashboardsNames.get(finalI) + " " + getResources().getString(R.string.set_as_default), Toast.LENGTH_SHORT).show();
                }

                // Writes the edited connection data back to the shared data. It then redraws the
                // tab views without rebuilding the adapter, so only the underline moves and the
                // pages keep their loaded state.
                getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                updateTabsUI(false);
                return true;
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Toggles the tab strip and the shared isUiHidden flag together and swaps the item's icon
        // to match. Returning false lets other handlers of the same menu item still run.
        if (item.getItemId() == R.id.menu_item_toggle_visibility) {
            if (!isUiHidden.get()) {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_invisible, null));
                slidingTabLayout.setVisibility(View.GONE);
                isUiHidden.set(true);
            } else {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_visible, null));
                slidingTabLayout.setVisibility(View.VISIBLE);
                isUiHidden.set(false);
            }
        }
        return false;
    }

    /**
     * Pager adapter whose constructor filters the repository's dashboards and prepares the page
     * list; building a new one is how the filter is applied again. It reads and replaces the outer
     * fragment's lists filteredDashboards, filteredDashboardsNames and fragmentDashboardList
     * rather than keeping its own.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        ScreenSlidePagerAdapter(Fragment fragment) {
            super(fragment);

            // With no shared data the constructor stops before touching the lists, so the previous
            // filteredDashboards and page fragments stay in use.
            if (getFragmentSharedData() == null || getFragmentSharedData().getSharedData() == null)
                return;

            UserSettings userSettings = getFragmentSharedData().getSharedData().getUserSettings();
            filteredDashboards = new ArrayList<>();

            // The filter runs only when at least one of the two settings is on; otherwise every
            // dashboard is copied. A dashboard is kept when both tests pass. The empty test keeps
            // a null or positive viewlet count, and the shared test keeps a null data repository
            // id or one equal to this repository's id. With both settings on, a dashboard with 0
            // viewlets is dropped, one with a null count and a foreign data repository is dropped,
            // and one with 3 viewlets and a null data repository is kept.
            if (repositoryData.getDashboardDataList() != null && (userSettings.getFilterEmptyDashboards() || userSettings.getHideSharedDashboards())) {
                for (DashboardData elem : repositoryData.getDashboardDataList()) {
                    boolean acceptance;
                    if (!userSettings.getFilterEmptyDashboards() || (elem.getViewletsCount() == null || elem.getViewletsCount() > 0)) {
                        acceptance = !userSettings.getHideSharedDashboards() || elem.getDataRepositoryID() == null || elem.getDataRepositoryID().equals(repositoryData.getId());
                    } else {
                        acceptance = false;
                    }

                    if (acceptance)
                        filteredDashboards.add(elem);
                }
            } else {
                if (repositoryData.getDashboardDataList() != null)
                    filteredDashboards.addAll(repositoryData.getDashboardDataList());
            }

            // Names are built after filtering because uniqueness is judged only among the kept
            // dashboards.
            createFilteredDashboardsNamesList();

            // One blank FragmentDashboard per kept dashboard, created before the pager asks for
            // pages. createFragment configures each one when it is first requested.
            fragmentDashboardList = new ArrayList<>();
            for (int i = 0; i < filteredDashboards.size(); i++) {
                fragmentDashboardList.add(new FragmentDashboard());
            }
        }

        /**
         * Returns the page fragment for a position and configures it the first time. A fragment
         * whose repository data is still null has not been set up, so it gets a refresh delegate
         * and a variables delegate. On later calls, such as when the pager recreates a page, the
         * same configured instance is returned.
         */
        @Override
        public Fragment createFragment(int position) {
            int listIndex = position;
            // Pads the list up to the requested position so get(listIndex) stays in bounds. The
            // constructor already made one entry per dashboard, so positions below getItemCount
            // need no padding.
            while (fragmentDashboardList.size() <= listIndex) {
                fragmentDashboardList.add(null);
            }

            if (fragmentDashboardList.get(listIndex).getRepositoryData() == null) {
                FragmentDashboard tmpFrag = fragmentDashboardList.get(listIndex);

                // Called by the page as afterRefreshDashboard. A full reload starts when the
                // dashboard has no viewlets yet or when refresh is false, with choice used as the
                // date filter. The page then gets the dashboard with null delegates, and a
                // successful reload installs new ones through setState in its callback.
                IDelegate refreshDelegate = (target, choice, refresh) -> {
                    Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                    if (currentProfile != null) {

                        if (filteredDashboards.get(position) == null || filteredDashboards.get(position).getViewlets() == null || !refresh) {
                            String token = currentProfile.getToken();
                            requestGetDashboard(token, position, target, choice);
                        }

                        target.setState(
                                filteredDashboards.get(position),
                                repositoryData,
                                null,
                                isUiHidden,
                                viewPager,
                                null);

                    } else {
                        // Without a current profile there is no token to send, so the user is
                        // returned to the login screen.
                        getFragmentSharedData().getDoBackToLogin().run();
                    }
                };
                // Edits from the variables dialog go to updateVariables, which stores them on this
                // page and reloads the dashboard.
                IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> {
                    updateVariables(tmpFrag, variablesMaps);
                };
                // The dashboard is left null here. The page holds only the repository and the
                // delegates until the refresh delegate loads it.
                tmpFrag.setState(null, repositoryData, refreshDelegate, isUiHidden, viewPager, iVariablesDialogDelegate);
                fragmentDashboardList.set(listIndex, tmpFrag);
                return tmpFrag;
            }
            else
                return fragmentDashboardList.get(listIndex);
        }

        /**
         * Inflates the custom tab view with the dashboard's title. The underline is shown only
         * when the tab's key equals defaultDashboard, and calling equals on the built key keeps a
         * null default from matching.
         */
        public View getTabView(int position) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
            TextView txt = v.findViewById(R.id.text_tab_name);
            View underscore = v.findViewById(R.id.default_dashboard_highlight);

            String tmpDashName = repositoryData.getId() + " $ " + filteredDashboards.get(position).getId();
            if (tmpDashName.equals(defaultDashboard)) {
                underscore.setVisibility(View.VISIBLE);
            } else {
                underscore.setVisibility(View.GONE);
            }

            txt.setText(filteredDashboardsNames.get(position));
            return v;
        }

        @Override
        public int getItemCount() {
            // A null filteredDashboards yields zero pages.
            if (filteredDashboards == null)
                return 0;
            return filteredDashboards.size();
        }
    }

    /**
     * Callback a page uses to ask for a reload. In the implementations in this class, choice is
     * passed on as the date filter, and updateData false starts requestGetDashboard before the
     * page's state is reset.
     */
    public interface IDelegate {
        void afterRefreshDashboard(FragmentDashboard target, String choice, boolean updateData);
    }

    /**
     * Receives the variables list edited in the dialog. Entries created in requestGetDashboard are
     * maps with "variableString" and "value" keys.
     */
    public interface IVariablesDialogDelegate {
        void updateVariables(List<Map<String, Object>> variables);
    }

    /**
     * Stores the edited variables on the page, then reloads its whole dashboard with the page's
     * current date filter so every viewlet is queried again with the new values. The dashboard
     * index comes from indexOf on fragmentDashboardList. A page that is not in the list gives -1,
     * and requestGetDashboard then returns without a request.
     */
    private void updateVariables(FragmentDashboard fragmentDashboard, List<Map<String, Object>> variables) {
        fragmentDashboard.setVariablesMap(variables);
        requestGetDashboard(getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile().getToken(), fragmentDashboardList.indexOf(fragmentDashboard), fragmentDashboard, fragmentDashboard.getDateFilter());
    }

    /**
     * Loads one dashboard's viewlets for the page at itemPosition and starts the follow-up
     * requests that fill them. Nothing happens without shared data, without a context, or with a
     * negative position. VersionUtils.isNewerVersion(service version, "1.1") picks the endpoint.
     * One path fetches a viewlet list and then statements, and the other fetches the whole
     * dashboard and then query data.
     */
    private void requestGetDashboard(String token, int itemPosition, FragmentDashboard fragmentDashboard, String dateFilter) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        if (fragmentSharedData == null || getContext() == null)
            return;
        if (itemPosition < 0)
            return;

        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        // Each call gets its own request id. The job registry keyed by that id decides whether a
        // late response is still wanted (hasJob) and when loading is over (hasSomeJobs).
        long requestID = getNewRequestId(fragmentSharedData);

        // The device time zone id goes with every request in this class as tz_offset.
        String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();
        // The outer fragment, captured so the anonymous callbacks can call hasSomeJobs on it.
        final FragmentRepository _this = this;

        if (VersionUtils.isNewerVersion(serviceClient.getServiceVersion(), "1.1")) {

            Call<List<ViewletData>> getDashboard = serviceClient.getUserService().getViewletsForDashboard(
                    repositoryData.getId(),
                    filteredDashboards.get(itemPosition).getId(),
                    token,
                    tz_offset,
                    Locale.getDefault().toLanguageTag());

            // Registers the call under requestID and shows the loading message. The matching
            // messageJobEnded runs in both onResponse and onFailure, so the job is released on
            // every outcome.
            messageJobStarted(requestID, getDashboard, getString(R.string.loading_viewlets), false);

            getDashboard.enqueue(new Callback<List<ViewletData>>() {
                @Override
                public void onResponse(@NonNull Call<List<ViewletData>> call, @NonNull Response<List<ViewletData>> response) {
                    // check call status
                    if (!response.isSuccessful()) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    } else if (hasJob(requestID)) {
                        // check if there are any data and parse them
                        List<ViewletData> viewletsData = response.body();
                        if (viewletsData != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {

                            // Sorts viewlets by name so their order is stable across loads. Null
                            // entries and unnamed viewlets compare as smaller and sort ahead of
                            // named ones. Named ones follow String.compareTo, so "Alerts" comes
                            // before "alerts".
                            Collections.sort(viewletsData, (o1, o2) -> {
                                if (o1 == null || o1.getName() == null)
                                    return -1;
                                if (o2 == null || o2.getName() == null)
                                    return 1;

                                return o1.getName().compareTo(o2.getName());
                            });


                            DashboardData dashboardDataTmp = filteredDashboards.get(itemPosition);
                            String serviceVersion = fragmentSharedData.getSharedData().getServiceClient().getServiceVersion();
                            List<ViewletData> viewletsDataTmp = new ArrayList<>();
                            // Keeps a viewlet only when its type is supported, it is not real-time
                            // and its variables do not exclude it. When isNewerVersion("1.3",
                            // serviceVersion) holds, any non-empty variable list excludes the
                            // viewlet.
                            for (ViewletData elem : viewletsData) {
                                if (elem == null)
                                    continue;
                                boolean isSupported = elem.getViewletType() != null && elem.getViewletType().isSupported();
                                // Real-time means the settings map "settings.realTime.on" to
                                // Boolean true. A missing key, false or the string "true" leaves
                                // the viewlet in.
                                boolean isRealtime = elem.getSettings() != null && elem.getSettings().containsKey("settings.realTime.on") && elem.getSettings().get("settings.realTime.on").equals(true);
                                boolean hasVariables;
                                List<String> strings = elem.getVariableStrings();
                                if (VersionUtils.isNewerVersion("1.3", serviceVersion)) {
                                    hasVariables = strings != null && strings.size() > 0;
                                } else {
                                    // older services: a variable string without a parsable data type excludes the viewlet
                                    hasVariables = (strings != null && strings.stream().anyMatch(elemStr -> ViewletUtils.parseVariableDataType(elemStr) == null));
                                }

                                if (isSupported && !isRealtime && !hasVariables) {
                                    viewletsDataTmp.add(elem);
                                }
                            }
                            // Rebuilds the page's variable list from the kept viewlets. Each
                            // variable string is added once. A value already on the page is
                            // carried over in its existing map; otherwise a new entry with an
                            // empty value is made, but only when the string has a parsable data
                            // type. Each distinct "itemType:fieldName" pair is collected alongside
                            // for value lookups. The length check drops ":", the pair produced
                            // when both parsed parts are empty.
                            List<Map<String, Object>> variablesTmp = new ArrayList<>();

                            List<String> itemTypeFieldStrs = new ArrayList<>();

                            for (ViewletData viewlet : viewletsDataTmp) {
                                if (viewlet.getVariableStrings() == null)
                                    continue;
                                for (String variableStr : viewlet.getVariableStrings()) {
                                    String itemTypeFieldStr = ViewletUtils.parseVariableItemType(variableStr) + ":" + ViewletUtils.parseVariableFieldName(variableStr);
                                    if (!itemTypeFieldStrs.contains(itemTypeFieldStr) && itemTypeFieldStr.length() > 1)
                                        itemTypeFieldStrs.add(itemTypeFieldStr);

                                    // Skips strings already taken from an earlier viewlet, so two
                                    // viewlets that share a variable yield one entry.
                                    if (ViewletUtils.variablesMapContains(variablesTmp, variableStr))
                                        continue;
                                    if (ViewletUtils.variablesMapContains(fragmentDashboard.getVariablesMap(), variableStr)) {
                                        Map<String, Object> element = ViewletUtils.getVariableMap(fragmentDashboard.getVariablesMap(), variableStr);
                                        if (element != null)
                                            variablesTmp.add(element);
                                    } else {
                                        if (ViewletUtils.parseVariableDataType(variableStr) != null) {
                                            Map<String, Object> element = new HashMap<>();
                                            element.put("variableString", variableStr);
                                            element.put("value", "");
                                            variablesTmp.add(element);
                                        }
                                    }
                                }
                            }

                            // Requests the selectable values for each pair. Only a pair that
                            // splits into exactly two parts is sent: "Host:Name" becomes ["Host",
                            // "Name"]. "Host:" splits to ["Host"] because String.split drops the
                            // trailing empty string, and a field name holding another colon gives
                            // three parts, so both of these are skipped.
                            for (String variableStr : itemTypeFieldStrs) {
                                String[] split = variableStr.split(":");
                                if (split.length == 2)
                                    requestGetFieldValues(token, split[0], split[1], "", fragmentDashboard);
                            }

                            // Replaces the page's map. Variables no longer used by any kept
                            // viewlet are dropped, and kept ones retain their values.
                            fragmentDashboard.setVariablesMap(variablesTmp);

                            // older services: ask for variables while some value is still empty
                            boolean showVariablesDialog = false;
                            if (!VersionUtils.isNewerVersion("1.3", serviceVersion)) {
                                for (Map<String, Object> map : variablesTmp) {
                                    if (map.get("value") instanceof String && ((String) map.get("value")).isEmpty()) {
                                        showVariablesDialog = true;
                                        break;
                                    }
                                }
                            }
                            if (showVariablesDialog)
                                fragmentDashboard.showEditVariablesDialog();

                            // Stores the kept viewlets on the shared DashboardData at
                            // itemPosition. The statement requests below and their callbacks index
                            // into this list with j.
                            dashboardDataTmp.setViewlets(viewletsDataTmp);


                            // One statement request per supported viewlet. j is the viewlet's
                            // index in dashboardDataTmp.getViewlets(), and each callback uses it
                            // to write its result back.
                            for (int j = 0; j < dashboardDataTmp.getViewlets().size(); j++) {
                                if (dashboardDataTmp.getViewlets().get(j) != null &&
                                        dashboardDataTmp.getViewlets().get(j).getViewletType() != null &&
                                        dashboardDataTmp.getViewlets().get(j).getViewletType().isSupported()) {

                                    requestGetViewletStatement(token, itemPosition, j, fragmentDashboard, dateFilter);
                                }
                            }

                            // Delegate installed on the page for later refreshes. updateData false
                            // reloads this dashboard with choice as the date filter; otherwise the
                            // page is only reset to the current filteredDashboards entry.
                            IDelegate iDelegate = (target, choice, refresh) -> {
                                if (!refresh) {
                                    Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                    requestGetDashboard(currentProfile.getToken(), itemPosition, target, choice);
                                }
                                target.setState(
                                        filteredDashboards.get(itemPosition),
                                        repositoryData,
                                        null,
                                        isUiHidden,
                                        viewPager,
                                        null);
                            };
                            IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                            // The page now holds the filled dashboard and both delegates,
                            // replacing the null ones set by createFragment's refresh delegate.
                            fragmentDashboard.setState(
                                    filteredDashboards.get(itemPosition),
                                    repositoryData,
                                    iDelegate,
                                    isUiHidden,
                                    viewPager,
                                    iVariablesDialogDelegate);
                        } else {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }
                    // Runs after every response, successful or not, so the page redraws even after
                    // an error. The empty view is cleared only once no job of this fragment
                    // remains, because the statement and value requests started above may still be
                    // running.
                    fragmentDashboard.updateDashboardUI(true, true);

                    // Remove spinner
                    messageJobEnded(requestID);
                    if (!_this.hasSomeJobs()) {
                        fragmentDashboard.setEmptyView(false);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<ViewletData>> call, @NonNull Throwable t) {
                    // A cancelled call shows nothing. A connection failure is reported as a setup
                    // error when the device has a network and as no-internet when it has none, and
                    // a timeout has its own message. Other exceptions show no message but still
                    // end the job and redraw the page.
                    if (!call.isCanceled()) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        else if (t instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }
                    fragmentDashboard.updateDashboardUI(true, true);
                    // Remove spinner
                    messageJobEnded(requestID);
                    if (!_this.hasSomeJobs()) {
                        fragmentDashboard.setEmptyView(false);
                    }
                }
            });

        } else {
            // This path gets the whole dashboard in one call, viewlets included. It sends no
            // language tag, and no client-side viewlet filter is applied.
            Call<DashboardData> getDashboard = serviceClient.getUserService().getSingleDashboard(
                    repositoryData.getId(),
                    filteredDashboards.get(itemPosition).getId(),
                    token,
                    tz_offset);

            messageJobStarted(requestID, getDashboard, getString(R.string.loading_viewlets), false);

            getDashboard.enqueue(new Callback<DashboardData>() {
                @Override
                public void onResponse(@NonNull Call<DashboardData> call, @NonNull Response<DashboardData> response) {
                    // check call status
                    if (!response.isSuccessful()) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    } else if (hasJob(requestID)) {
                        // check if there are any data and parse them
                        DashboardData dashboardData = response.body();
                        if (dashboardData != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {

                            // The server's object replaces the filtered entry, so later callbacks
                            // that read filteredDashboards.get(itemPosition) see its viewlets.
                            filteredDashboards.set(itemPosition, dashboardData);

                            if (dashboardData.getViewlets() != null) {
                                for (int j = 0; j < dashboardData.getViewlets().size(); j++) {
                                    // Requests query data for each viewlet that has a query and a
                                    // showAs value. A null viewlet, and one whose query contains
                                    // "subscribe", gets no request.
                                    if (dashboardData.getViewlets().get(j) != null &&
                                            dashboardData.getViewlets().get(j).getQuery() != null &&
                                            !dashboardData.getViewlets().get(j).getQuery().contains("subscribe") &&
                                            dashboardData.getViewlets().get(j).getShowAs() != null) {
                                        requestGetViewletDataV1(token, itemPosition, j, fragmentDashboard, dateFilter);
                                    }
                                }
                            }

                            IDelegate iDelegate = (target, choice, refresh) -> {
                                if (!refresh) {
                                    Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                    requestGetDashboard(currentProfile.getToken(), itemPosition, target, choice);
                                }
                                target.setState(
                                        filteredDashboards.get(itemPosition),
                                        repositoryData,
                                        null,
                                        isUiHidden,
                                        viewPager,
                                        null);
                            };
                            IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                            fragmentDashboard.setState(
                                    dashboardData,
                                    repositoryData,
                                    iDelegate,
                                    isUiHidden,
                                    viewPager,
                                    iVariablesDialogDelegate);
                        } else if (!(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }

                    }

                    fragmentDashboard.updateDashboardUI(true, true);
                    // Remove spinner
                    messageJobEnded(requestID);

                    if (!_this.hasSomeJobs()) {
                        fragmentDashboard.setEmptyView(false);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<DashboardData> call, @NonNull Throwable t) {
                    if (!call.isCanceled()) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        else if (t instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }

                    fragmentDashboard.updateDashboardUI(true, true);
                    // Remove spinner
                    messageJobEnded(requestID);

                    if (!_this.hasSomeJobs()) {
                        fragmentDashboard.setEmptyView(false);
                    }
                }
            });

        }
    }

    /**
     * Fetches the possible values of one field of an item type with an empty search string. It
     * stores them sorted on the page under the same "itemType:fieldName" key that
     * requestGetDashboard built. Failures and unsuccessful codes show no message and store
     * nothing. When this is the last outstanding job, the page is redrawn with
     * updateDashboardUI(false, true) and its empty view is cleared.
     */
    private void requestGetFieldValues(String token, String item_type, String field_name, String search_strings, FragmentDashboard fragmentDashboard) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        if (fragmentSharedData != null && getContext() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            long requestID = getNewRequestId(fragmentSharedData);

            String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            Call<List<String>> getFieldValuesCall = serviceClient.getUserService().getFieldValues(
                    repositoryData.getId(),
                    item_type,
                    field_name,
                    search_strings,
                    token,
                    tz_offset,
                    Locale.getDefault().toLanguageTag());

            messageJobStarted(requestID, getFieldValuesCall, getString(R.string.loading_viewlets), false);

            getFieldValuesCall.enqueue(new Callback<List<String>>() {
                @Override
                public void onResponse(@NonNull Call<List<String>> call, @NonNull Response<List<String>> response) {
                    // check call status
                    if (hasJob(requestID)) {
                        // check if there are any data and parse them
                        List<String> fieldValues = response.body();
                        if (fieldValues != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {

                            // Natural String order, so "B" sorts before "a".
                            Collections.sort(fieldValues);

                            String itemTypeField = item_type + ":" + field_name;
                            fragmentDashboard.putVariableEnumMapEntry(
                                    itemTypeField,
                                    fieldValues);
                        }
                    }
                    // Remove spinner
                    messageJobEnded(requestID);

                    if (!hasSomeJobs()) {
                        fragmentDashboard.updateDashboardUI(false, true);
                        fragmentDashboard.setEmptyView(false);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<String>> call, @NonNull Throwable t) {
                    // Remove spinner
                    messageJobEnded(requestID);
                    if (!hasSomeJobs()) {
                        fragmentDashboard.updateDashboardUI(false, true);
                        fragmentDashboard.setEmptyView(false);
                    }
                }
            });

        }
    }

    /**
     * Query-based data request for one viewlet, used on the whole-dashboard path. It fetches rows
     * for viewlet.getQuery() with the page's date filter and copies the returned columns into the
     * existing ViewletData at [itemPosition][j].
     */
    @Deprecated
    private void requestGetViewletDataV1(String token, int itemPosition, int j, FragmentDashboard fragmentDashboard, String dateFilter) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        if (fragmentSharedData != null && getContext() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            long requestID = getNewRequestId(fragmentSharedData);

            String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            ViewletData viewlet = filteredDashboards.get(itemPosition).getViewlets().get(j);
            Call<ResponseBody> viewletStatsData = serviceClient.getUserService().getViewletData(
                    repositoryData.getId(),
                    viewlet.getQuery(),
                    token,
                    tz_offset,
                    dateFilter);

            messageJobStarted(requestID, viewletStatsData, getString(R.string.loading_viewlets), false);

            viewletStatsData.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // check call status
                    if (!response.isSuccessful()) {
                        // Service-unavailable, internal-server-error and -1 codes show no message
                        // for a single viewlet. Any other unsuccessful code is reported.
                        if (!(response.code() == ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE) && !(response.code() == ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR) && !(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    } else if (hasJob(requestID)) { // check if there are any data and parse them
                        // ServiceClient parses the raw body stream. A missing body passes null to
                        // the parser.
                        ViewletData viewletData = ServiceClient.parseViewletJsonResponse(response.body() != null ? response.body().byteStream() : null);

                        if (viewletData != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {

                            // A summary result with at least one row also gets a trend request for
                            // sparklines. The counter is raised here, so the count passed to
                            // hasMoreJobs below already includes it.
                            if (viewletData.getViewletType().equals(ViewletType.SUMMARY) && viewletData.getRows().size() > 0) {
                                requestGetSparklineData(token, itemPosition, j, fragmentDashboard, dateFilter);
                                sparklineJobsCount++;
                            }

                            // A reload can replace or shorten the list while this call runs, so
                            // every index is checked before copying. The fields are set on the
                            // existing object rather than replacing it, so every holder of that
                            // ViewletData sees the new data.
                            if (filteredDashboards != null && itemPosition >= 0 && filteredDashboards.size() > itemPosition && filteredDashboards.get(itemPosition) != null && filteredDashboards.get(itemPosition).getViewlets() != null && filteredDashboards.get(itemPosition).getViewlets().size() > j) {
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setHeaders(viewletData.getHeaders());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setLabels(viewletData.getLabels());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setTypes(viewletData.getTypes());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setNames(viewletData.getNames());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setRows(viewletData.getRows());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setShowAs(viewletData.getShowAs());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setItemType(viewletData.getItemType());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setDateFilter(viewletData.getDateFilter());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setTotalRowCount(viewletData.getTotalRowCount());
                                filteredDashboards.get(itemPosition).getViewlets().get(j).setDataJson(viewletData.getDataJson());

                                // Same delegate pair as in requestGetDashboard. It is rebuilt on
                                // each stored result so the page keeps working delegates whichever
                                // callback set its state last.
                                IDelegate iDelegate = (target, choice, refresh) -> {
                                    if (!refresh) {
                                        Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                        requestGetDashboard(currentProfile.getToken(), itemPosition, target, choice);
                                    }

                                    target.setState(
                                            filteredDashboards.get(itemPosition),
                                            repositoryData,
                                            null,
                                            isUiHidden,
                                            viewPager,
                                            null);
                                };
                                IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                                fragmentDashboard.setState(
                                        filteredDashboards.get(itemPosition),
                                        repositoryData,
                                        iDelegate,
                                        isUiHidden,
                                        viewPager,
                                        iVariablesDialogDelegate);
                            }
                        } else if (!(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }

                    messageJobEnded(requestID);

                    // The batch is finished when hasMoreJobs, given the sparkline count, reports
                    // none left. Only then is the page fully redrawn and its current viewlet
                    // selected, with an index of -1 becoming 0, the first viewlet. The counter is
                    // then reset and that viewlet's data refreshed. Earlier responses only store
                    // data.
                    if (!hasMoreJobs(sparklineJobsCount)) {
                        fragmentDashboard.updateDashboardUI(true, true);
                        fragmentDashboard.setUIForViewlet(Math.max(fragmentDashboard.getViewletIndex(), 0), true);
                        sparklineJobsCount = 0;
                        fragmentDashboard.setEmptyView(false);
                        fragmentDashboard.updateCurrentViewletData(true);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    if (!call.isCanceled()) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        else if (t instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }

                    messageJobEnded(requestID);

                    if (!hasMoreJobs(sparklineJobsCount)) {
                        fragmentDashboard.updateDashboardUI(true, true);
                        fragmentDashboard.setUIForViewlet(Math.max(fragmentDashboard.getViewletIndex(), 0), true);
                        sparklineJobsCount = 0;
                        fragmentDashboard.setEmptyView(false);
                        fragmentDashboard.updateCurrentViewletData(true);
                    }
                }
            });

        }
    }

    /**
     * Id-based data request for one viewlet, used after its statement loads. It sends the viewlet
     * id, the date filter, the paging modifiers, the variables as a string and the dashboard's
     * data repository id. It then copies the result into the stored ViewletData.
     */
    private void requestGetViewletDataV2(String token,
                                         int dashboardIndex,
                                         int viewletIndex,
                                         FragmentDashboard fragmentDashboard,
                                         String dateFilter,
                                         String modifiers) {

        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        if (fragmentSharedData != null && getContext() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            long requestID = getNewRequestId(fragmentSharedData);

            String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            ViewletData viewlet = filteredDashboards.get(dashboardIndex).getViewlets().get(viewletIndex);
            String dataRepositoryID = filteredDashboards.get(dashboardIndex).getDataRepositoryID();

            // Variables are sent only when variableValuesSet is true for the page's map; otherwise
            // the literal "[]" is sent.
            String variablestr = "[]";
            if (viewlet.variableValuesSet(fragmentDashboard.getVariablesMap())) {
                variablestr = viewlet.getVariablesMapStr(fragmentDashboard.getVariablesMap());
            }

            Call<ResponseBody> viewletStatsData = serviceClient.getUserService().getViewletData(
                    repositoryData.getId(),
                    viewlet.getId(),
                    token,
                    tz_offset,
                    Locale.getDefault().toLanguageTag(),
                    dateFilter,
                    modifiers,
                    variablestr,
                    dataRepositoryID);

            messageJobStarted(requestID, viewletStatsData, getString(R.string.loading_viewlets), false);

            viewletStatsData.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // check call status
                    if (!response.isSuccessful()) {
                        if (!(response.code() == ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE) && !(response.code() == ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR) && !(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    } else if (hasJob(requestID)) { // check if there are any data and parse them
                        ViewletData viewletData = ServiceClient.parseViewletJsonResponse(response.body() != null ? response.body().byteStream() : null);

                        if (viewletData != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {

                            if (filteredDashboards != null && filteredDashboards.size() > dashboardIndex && filteredDashboards.get(dashboardIndex) != null && filteredDashboards.get(dashboardIndex).getViewlets() != null && filteredDashboards.get(dashboardIndex).getViewlets().size() > viewletIndex) {
                                ViewletData viewletTmpData = filteredDashboards.get(dashboardIndex).getViewlets().get(viewletIndex);
                                viewletTmpData.setHeaders(viewletData.getHeaders());
                                viewletTmpData.setLabels(viewletData.getLabels());
                                viewletTmpData.setTypes(viewletData.getTypes());
                                viewletTmpData.setNames(viewletData.getNames());
                                viewletTmpData.setRows(viewletData.getRows());
                                viewletTmpData.setShowAs(viewletData.getShowAs());
                                viewletTmpData.setItemType(viewletData.getItemType());
                                viewletTmpData.setDateFilter(viewletData.getDateFilter());
                                viewletTmpData.setTotalRowCount(viewletData.getTotalRowCount());
                                viewletTmpData.setDataJson(viewletData.getDataJson());

                                // Sparkline requests start only after the rows are stored, because
                                // the metadata request builds its group labels from this viewlet's
                                // rows, headers and names.
                                if (viewletTmpData.canDrawSparklines() && viewletData.getRows().size() > 0) {
                                    requestGetViewletMetadataForSparkline(token, dashboardIndex, viewletIndex, fragmentDashboard, dateFilter);
                                }

                                IDelegate iDelegate = (target, choice, refresh) -> {
                                    if (!refresh) {
                                        Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                        requestGetDashboard(currentProfile.getToken(), dashboardIndex, target, choice);
                                    }

                                    target.setState(
                                            filteredDashboards.get(dashboardIndex),
                                            repositoryData,
                                            null,
                                            isUiHidden,
                                            viewPager,
                                            null);
                                };
                                IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                                fragmentDashboard.setState(
                                        filteredDashboards.get(dashboardIndex),
                                        repositoryData,
                                        iDelegate,
                                        isUiHidden,
                                        viewPager,
                                        iVariablesDialogDelegate);
                            }
                        } else if (!(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }

                    messageJobEnded(requestID);

                    // Same end-of-batch handling as the query-based data request: a full redraw
                    // and viewlet selection once hasMoreJobs reports nothing left.
                    if (!hasMoreJobs(sparklineJobsCount)) {
                        fragmentDashboard.updateDashboardUI(true, true);
                        fragmentDashboard.setUIForViewlet(Math.max(fragmentDashboard.getViewletIndex(), 0), true);
                        sparklineJobsCount = 0;
                        fragmentDashboard.setEmptyView(false);
                        fragmentDashboard.updateCurrentViewletData(true);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    if (!call.isCanceled()) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        else if (t instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }

                    messageJobEnded(requestID);

                    if (!hasMoreJobs(sparklineJobsCount)) {
                        fragmentDashboard.updateDashboardUI(true, true);
                        fragmentDashboard.setUIForViewlet(Math.max(fragmentDashboard.getViewletIndex(), 0), true);
                        sparklineJobsCount = 0;
                        fragmentDashboard.setEmptyView(false);
                        fragmentDashboard.updateCurrentViewletData(true);
                    }
                }
            });

        }
    }

    /**
     * Starts one metadata request per summary group to draw a sparkline for each row. The
     * modifiers list, capped by the user's maximum summary items, is paired by index with the
     * rowLabels built here. Each request id is mapped in groups to its row's label, so the
     * callback attaches the returned series to the right group.
     */
    private void requestGetViewletMetadataForSparkline(String token, int itemPosition, int j, FragmentDashboard fragmentDashboard, String dateFilter) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        Map<Long, String> groups = new HashMap<>();

        if (fragmentSharedData != null && getContext() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            int maxGroupsPerSummary = fragmentSharedData.getSharedData().getUserSettings().getMaxSummaryItems();

            ViewletData viewlet = filteredDashboards.get(itemPosition).getViewlets().get(j);
            List<String> modifiers = viewlet.generateModifiersForSparklines(maxGroupsPerSummary);

            List<String> groupBy = new ArrayList<>();
            // Group-by fields come from the parsed statement. With none, groupBy stays empty and
            // every row gets the empty label.
            if (viewlet.getStatement() != null && viewlet.getStatement().getFullParsedStatement() != null && viewlet.getStatement().getFullParsedStatement().getGroupByFields() != null)
                groupBy = viewlet.getStatement().getFullParsedStatement().getGroupByFields();

            for (String elem : groupBy) {
                // Unwraps property references. "properties('cpu.load')" is cut from index 12, just
                // after the 12-character "properties('", up to the last "')", giving "cpu.load".
                // The prefix test ignores case. set() is not a structural change, so the for-each
                // loop may continue.
                if (elem.toLowerCase().startsWith("properties('")) {
                    String properlyGroupedParam = elem.substring(12, elem.lastIndexOf("')"));
                    groupBy.set(groupBy.indexOf(elem), properlyGroupedParam);
                }
            }

            List<String> rowLabels = new ArrayList<>();

            // Builds one label per row from the values of its group-by columns, formatted by type
            // and joined with "::". Group-by [host, region] and a row holding "web1" and "eu" give
            // "web1::eu". A row with no group-by column adds no label, so rowLabels can be shorter
            // than the row list.
            for (int i = 0; i < viewlet.getRows().size(); i++) {
                StringBuilder value = null;

                for (int k = 0; k < viewlet.getHeaders().size(); k++) {
                    String name = viewlet.getNames().get(k);
                    // With no group-by fields the row gets one empty label and the column loop
                    // stops.
                    if (groupBy.isEmpty()) {
                        rowLabels.add("");
                        break;
                    }

                    if (groupBy.contains(name)) {
                        if (value == null)
                            value = new StringBuilder();
                        else {
                            value.append("::");
                        }
                        value.append(ViewletData.getFormattedValueString(viewlet.getRows().get(i).get(k), viewlet.getTypes().get(k)));
                    }
                }
                if (value != null)
                    rowLabels.add(value.toString());
            }

            // Pairs modifier i with rowLabels[i], and a modifier without a label is skipped.
            // Positions come from indexOf, so a repeated modifier string maps to the label of its
            // first occurrence.
            for (String elem : modifiers) {
                int position = modifiers.indexOf(elem);
                if (position < 0 || rowLabels.size() <= position)
                    continue;

                long requestID = getNewRequestId(fragmentSharedData);
                // groups is local to this call, but each callback below captures it, so a response
                // finds its label by its own request id.
                groups.put(requestID, rowLabels.get(modifiers.indexOf(elem)));

                String variablestr = "[]";
                if (viewlet.variableValuesSet(fragmentDashboard.getVariablesMap())) {
                    variablestr = viewlet.getVariablesMapStr(fragmentDashboard.getVariablesMap());
                }

                Call<ResponseBody> viewletStatsData = serviceClient.getUserService().getViewletMetadata(
                        repositoryData.getId(),
                        viewlet.getId(),
                        token,
                        tz_offset,
                        Locale.getDefault().toLanguageTag(),
                        dateFilter,
                        elem,
                        variablestr,
                        filteredDashboards.get(itemPosition).getDataRepositoryID());

                messageJobStarted(requestID, viewletStatsData, getString(R.string.loading_sparklines), false);

                viewletStatsData.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                        if (!response.isSuccessful()) {
                            if (!(response.code() == ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE) && !(response.code() == ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR) && !(response.code() == -1)) {
                                showMessageError(getCommonServerErrorCodeMessage(response.code()));
                            }
                        } else if (hasJob(requestID)) {
                            ViewletData viewletData = ServiceClient.parseViewletJsonResponse(response.body() != null ? response.body().byteStream() : null);
                            if (viewletData != null &&
                                    response.code() == ServiceClient.HTTP_CODE_OK) {

                                // Appends the series built from this response to the viewlet's
                                // sparkline list, once per group. Empty results add nothing.
                                if (viewletData.getRows() != null && !viewletData.getRows().isEmpty()) {
                                    if (filteredDashboards != null && filteredDashboards.get(itemPosition) != null && filteredDashboards.get(itemPosition).getViewlets() != null) {
                                        ViewletData viewletTmp = filteredDashboards.get(itemPosition).getViewlets().get(j);
                                        // Without a registered label no series is added, but the
                                        // page state is still set.
                                        if (viewletTmp != null && groups.get(requestID) != null) {
                                            List<SparklineData> aggregatedData = ViewletUtils.generateSparklineData(viewletTmp, viewletData, groups.get(requestID));
                                            viewletTmp.addSparklineDataList(aggregatedData);
                                        }

                                        IDelegate iDelegate = (target, choice, refresh) -> {
                                            if (!refresh) {
                                                Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                                requestGetDashboard(currentProfile.getToken(), itemPosition, target, choice);
                                            }
                                            target.setState(
                                                    filteredDashboards.get(itemPosition),
                                                    repositoryData,
                                                    null,
                                                    isUiHidden,
                                                    viewPager,
                                                    null);
                                        };
                                        IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                                        fragmentDashboard.setState(
                                                filteredDashboards.get(itemPosition),
                                                repositoryData,
                                                iDelegate,
                                                isUiHidden,
                                                viewPager,
                                                iVariablesDialogDelegate);
                                    }
                                }
                            } else if (!(response.code() == -1)) {
                                showMessageError(getCommonServerErrorCodeMessage(response.code()));
                            }
                        }

                        messageJobEnded(requestID);

                        if (!hasSomeJobs()) {
                            fragmentDashboard.updateDashboardUI(false, true);
                            fragmentDashboard.setEmptyView(false);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (!call.isCanceled()) {
                            if (t instanceof ConnectException || t instanceof UnknownHostException)
                                showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                            else if (t instanceof SocketTimeoutException) {
                                showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                            }
                        }
                        messageJobEnded(requestID);

                        if (!hasSomeJobs()) {
                            fragmentDashboard.updateDashboardUI(false, true);
                            fragmentDashboard.setEmptyView(false);
                        }
                    }
                });

                // Counted once per request started. The calling data callback reaches its own
                // hasMoreJobs check only after this method returns, so that check already counts
                // these requests.
                sparklineJobsCount++;
            }
        }
    }


    /**
     * Loads the parsed statement of one viewlet and stores it with setStatement. A summary viewlet
     * whose statement status equals SUCCESS, ignoring case, then gets its first page of data from
     * requestGetViewletDataV2. Other viewlets get only the statement here.
     */
    private void requestGetViewletStatement(String token, int itemPosition, int j, FragmentDashboard fragmentDashboard, String dateFilter) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        if (fragmentSharedData != null && getContext() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            long requestID = getNewRequestId(fragmentSharedData);

            String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            ViewletData viewlet = filteredDashboards.get(itemPosition).getViewlets().get(j);
            Call<ResponseBody> viewletStatsData = serviceClient.getUserService().getViewletStatement(
                    repositoryData.getId(),
                    viewlet.getId(),
                    token,
                    tz_offset,
                    Locale.getDefault().toLanguageTag(),
                    dateFilter);

            messageJobStarted(requestID, viewletStatsData, getString(R.string.loading_viewlets), false);

            viewletStatsData.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // check call status
                    if (!response.isSuccessful()) {
                        if (!(response.code() == ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE) && !(response.code() == ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR) && !(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    } else if (hasJob(requestID)) { // check if there are any data and parse them
                        // Parsing depends on the service version, which is passed both to the
                        // parser and to setStatement.
                        ViewletStatement viewletStatementData = ServiceClient.parseViewletStatementJsonResponse(response.body() != null ? response.body().byteStream() : null, serviceClient.getServiceVersion());


                        if (viewletStatementData != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {
                            if (filteredDashboards != null && filteredDashboards.get(itemPosition) != null && filteredDashboards.get(itemPosition).getViewlets() != null) {
                                ViewletData viewletTmpData = filteredDashboards.get(itemPosition).getViewlets().get(j);

                                if (viewletTmpData != null) {
                                    viewletTmpData.setStatement(viewletStatementData, serviceClient.getServiceVersion());

                                    if (viewletTmpData.getViewletType() != null && viewletTmpData.getViewletType().equals(ViewletType.SUMMARY) &&
                                            viewletTmpData.getStatement() != null && viewletTmpData.getStatement().getStatus().equalsIgnoreCase(ViewletStatementStatus.SUCCESS.getLabel())) {

                                        UserSettings userSettings = getFragmentSharedData().getSharedData().getUserSettings();
                                        // Within this branch the type is SUMMARY, so the TABLE
                                        // test is false and the page size is the type's own
                                        // getMaxRowsPerPage. The modifier asks for page 1 of that
                                        // size.
                                        int maxPerPage = viewletTmpData.getViewletType().equals(ViewletType.TABLE) && userSettings != null ? userSettings.getMaxRowsPerPage() : viewletTmpData.getViewletType().getMaxRowsPerPage();
                                        String modifier = ViewletUtils.generateModifiersForViewlet(1L, maxPerPage, null);
                                        requestGetViewletDataV2(token,
                                                itemPosition,
                                                j,
                                                fragmentDashboard,
                                                dateFilter,
                                                modifier);
                                    }

                                    IDelegate iDelegate = (target, choice, refresh) -> {
                                        if (!refresh) {
                                            Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                            requestGetDashboard(currentProfile.getToken(), itemPosition, target, choice);
                                        }

                                        target.setState(
                                                filteredDashboards.get(itemPosition),
                                                repositoryData,
                                                null,
                                                isUiHidden,
                                                viewPager,
                                                null);
                                    };
                                    IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                                    fragmentDashboard.setState(
                                            filteredDashboards.get(itemPosition),
                                            repositoryData,
                                            iDelegate,
                                            isUiHidden,
                                            viewPager,
                                            iVariablesDialogDelegate);
                                }

                            }
                        } else if (!(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }

                    messageJobEnded(requestID);

                    // End of batch: a light redraw and a counter reset. The selected viewlet's
                    // data is refreshed only when the page has one selected, at index 0 or above.
                    if (!hasMoreJobs(sparklineJobsCount)) {
                        fragmentDashboard.updateDashboardUI(false, true);
                        sparklineJobsCount = 0;
                        fragmentDashboard.setEmptyView(false);
                        if (fragmentDashboard.getViewletIndex() >= 0)
                            fragmentDashboard.updateCurrentViewletData(true);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    if (!call.isCanceled()) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        else if (t instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }

                    messageJobEnded(requestID);

                    if (!hasMoreJobs(sparklineJobsCount)) {
                        fragmentDashboard.updateDashboardUI(false, true);
                        sparklineJobsCount = 0;
                        fragmentDashboard.setEmptyView(false);
                        fragmentDashboard.updateCurrentViewletData(true);
                    }
                }
            });

        }
    }

    /**
     * Trend request for the whole-dashboard path. It fetches time-series rows for the viewlet's
     * query and replaces the viewlet's sparkline list with the series built by groupSparklines.
     */
    @Deprecated
    private void requestGetSparklineData(String token, int itemPosition, int j, FragmentDashboard fragmentDashboard, String dateFilter) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        if (fragmentSharedData != null && getContext() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            long requestID = getNewRequestId(fragmentSharedData);

            String tz_offset = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            ViewletData viewlet = filteredDashboards.get(itemPosition).getViewlets().get(j);
            Call<ResponseBody> getDataTrend = serviceClient.getUserService().getDataTrend(
                    repositoryData.getId(),
                    viewlet.getQuery(),
                    token,
                    tz_offset,
                    dateFilter);

            messageJobStarted(requestID, getDataTrend, getString(R.string.loading_sparklines), false);

            getDataTrend.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    // check call status
                    if (!response.isSuccessful()) {
                        if (!(response.code() == ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE) && !(response.code() == ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR) && !(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    } else if (hasJob(requestID)) { // check if there are any data and parse them
                        ViewletData viewletData = ServiceClient.parseViewletJsonResponse(response.body() != null ? response.body().byteStream() : null);


                        if (viewletData != null &&
                                response.code() == ServiceClient.HTTP_CODE_OK) {

                            if (viewletData.getRows() != null && !viewletData.getRows().isEmpty()) {
                                if (filteredDashboards != null && filteredDashboards.get(itemPosition) != null && filteredDashboards.get(itemPosition).getViewlets() != null) {
                                    ViewletData viewletTmp = filteredDashboards.get(itemPosition).getViewlets().get(j);
                                    if (viewletTmp != null) {
                                        // setSparklineDataList replaces the whole list, while the
                                        // metadata path appends group by group with
                                        // addSparklineDataList.
                                        List<SparklineData> aggregatedData = groupSparklines(viewletData, viewletTmp.getQuery());
                                        viewletTmp.setSparklineDataList(aggregatedData);
                                    }

                                    IDelegate iDelegate = (target, choice, refresh) -> {
                                        if (!refresh) {
                                            Profile currentProfile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
                                            requestGetDashboard(currentProfile.getToken(), itemPosition, target, choice);
                                        }
                                        target.setState(
                                                filteredDashboards.get(itemPosition),
                                                repositoryData,
                                                null,
                                                isUiHidden,
                                                viewPager,
                                                null);
                                    };
                                    IVariablesDialogDelegate iVariablesDialogDelegate = variablesMaps -> updateVariables(fragmentDashboard, variablesMaps);
                                    fragmentDashboard.setState(
                                            filteredDashboards.get(itemPosition),
                                            repositoryData,
                                            iDelegate,
                                            isUiHidden,
                                            viewPager,
                                            iVariablesDialogDelegate);
                                }
                            }
                        } else if (!(response.code() == -1)) {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }

                    messageJobEnded(requestID);

                    if (!hasSomeJobs()) {
                        fragmentDashboard.updateDashboardUI(false, true);
                        fragmentDashboard.setEmptyView(false);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    if (!call.isCanceled()) {
                        if (t instanceof ConnectException || t instanceof UnknownHostException)
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        else if (t instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }
                    messageJobEnded(requestID);
                    if (!hasSomeJobs()) {
                        fragmentDashboard.updateDashboardUI(false, true);
                        fragmentDashboard.setEmptyView(false);
                    }
                }
            });

        }
    }

    /**
     * Turns trend rows into sparkline series. If the query text lacks "group by" (a case-sensitive
     * match), each non-time column is its own series; otherwise rows are grouped by a label built
     * from their values, one series per distinct label. Each series takes x from the StartTime
     * column, or from the last header containing "Time", and y from a numeric column, in row
     * order.
     */
    @Deprecated
    private List<SparklineData> groupSparklines(ViewletData viewletData, String viewletQuery) {
        List<SparklineData> sparklinescontainer = new ArrayList<>();

        List<String> entityNames = new ArrayList<>();
        List<String> rowesLabels = new ArrayList<>();

        // Without grouping, every column whose header does not end in "Time" becomes a series
        // named after the column. Headers [StartTime, Count, Errors] give series Count and Errors.
        if (!viewletQuery.contains("group by")) {
            for (int i = 0; i < viewletData.getHeaders().size(); i++) {
                if (!viewletData.getHeaders().get(i).endsWith("Time")) {
                    rowesLabels.add(viewletData.getNames().get(i));
                    entityNames.add(viewletData.getNames().get(i));
                }
            }

        } else {
            for (int i = 0; i < viewletData.getRows().size(); i++) {
                StringBuilder uniqueid = new StringBuilder();
                // With one or two headers the label is a column name, not a row value: the first
                // column's name unless its header contains "Time", else the second's. Every row
                // then has the same label, giving a single series.
                if (viewletData.getHeaders() != null && viewletData.getHeaders().size() <= 2 && viewletData.getHeaders().size() > 0) {
                    if (!viewletData.getHeaders().get(0).contains("Time")) {
                        uniqueid.append(viewletData.getNames().get(0));
                    } else {
                        uniqueid.append(viewletData.getNames().get(1));
                    }
                } else {
                    // With more columns the label joins each row's values with "::". ENUM cells
                    // give their name and TIMEINTERVAL longs their label string. Array-typed cells
                    // give their strings joined by ", ", and string cells give their text. Columns
                    // with a non-string value and no "Time" in the header add the header text.
                    // ENUM cells "web" and "eu" give "web::eu". A null or non-matching value trims
                    // the separator added for it.
                    for (int j = 0; j < viewletData.getTypes().size(); j++) {
                        if ("ENUM".equals(viewletData.getTypes().get(j))) {
                            EnumData label = (EnumData) viewletData.getRows().get(i).get(j);
                            if (j > 0 && !uniqueid.toString().isEmpty())
                                uniqueid.append("::");

                            if (label != null) {
                                uniqueid.append(label.getName());
                            } else {
                                if (uniqueid.lastIndexOf("::") > -1)
                                    uniqueid.replace(uniqueid.lastIndexOf("::"), uniqueid.length(), "");
                            }
                        } else if ("TIMEINTERVAL".equals(viewletData.getTypes().get(j)) && (viewletData.getRows().get(i).get(j) instanceof Long)) {
                            if (j > 0 && !uniqueid.toString().isEmpty())
                                uniqueid.append("::");
                            uniqueid.append(TimeDataUtils.timeToLabelString((Long) viewletData.getRows().get(i).get(j)));

                        } else if (String.valueOf(viewletData.getTypes().get(j)).contains("[]")) {
                            if (j > 0 && !uniqueid.toString().isEmpty())
                                uniqueid.append("::");
                            if (viewletData.getRows().get(i).get(j) instanceof ArrayList) {
                                for (Object elem : ((ArrayList<?>) viewletData.getRows().get(i).get(j))) {
                                    if (elem instanceof String) {
                                        if (((ArrayList<?>) viewletData.getRows().get(i).get(j)).indexOf(elem) == 0) {
                                            uniqueid.append((String) elem);
                                        } else if (((ArrayList<?>) viewletData.getRows().get(i).get(j)).indexOf(elem) > 0) {
                                            uniqueid.append(", ").append((String) elem);
                                        }
                                    }
                                }
                            } else {
                                if (uniqueid.toString().endsWith("::"))
                                    uniqueid.replace(uniqueid.lastIndexOf("::"), uniqueid.length(), "");
                            }

                        } else {
                            if (j > 0 && !uniqueid.toString().isEmpty())
                                uniqueid.append("::");
                            if (viewletData.getRows().get(i).get(j) instanceof String || viewletData.getHeaders().get(j).contains("Time")) {
                                if (viewletData.getRows().get(i).get(j) instanceof String) {
                                    uniqueid.append((String) viewletData.getRows().get(i).get(j));

                                } else if (viewletData.getRows().get(i).get(j) instanceof ArrayList) {
                                    for (Object elem : ((ArrayList<?>) viewletData.getRows().get(i).get(j))) {
                                        if (elem instanceof String) {
                                            if (((ArrayList<?>) viewletData.getRows().get(i).get(j)).indexOf(elem) == 0) {
                                                uniqueid.append((String) elem);
                                            } else if (((ArrayList<?>) viewletData.getRows().get(i).get(j)).indexOf(elem) > 0) {
                                                uniqueid.append(", ").append((String) elem);
                                            }
                                        }
                                    }
                                } else {

                                    if (uniqueid.lastIndexOf("::") > -1)
                                        uniqueid.replace(uniqueid.lastIndexOf("::"), uniqueid.length(), "");
                                }

                            } else {
                                uniqueid.append(viewletData.getHeaders().get(j));
                            }
                        }
                    }
                }
                // Every row gets a label, so rowesLabels is parallel to the rows. entityNames
                // keeps each distinct label once, in first-seen order.
                rowesLabels.add(uniqueid.toString());
                if (!entityNames.contains(uniqueid.toString())) {
                    entityNames.add(uniqueid.toString());
                }
            }
        }

        // One slot per distinct label. An empty label gets a null slot instead of a series.
        for (int i = 0; i < entityNames.size(); i++) {
            if (!entityNames.get(i).equals(""))
                sparklinescontainer.add(new SparklineData());
            else sparklinescontainer.add(null);
        }

        if (!viewletQuery.contains("group by")) {
            for (int i = 0; i < entityNames.size(); i++) {
                sparklinescontainer.get(i).setLabel(entityNames.get(i));

                for (int j = 0; j < viewletData.getRows().size(); j++) {
                    // yindex finds the series' column by name. xindex is the StartTime column or,
                    // when absent, the last header containing "Time", because the loop does not
                    // stop at the first. Only numeric cells become points, with x taken as the
                    // TimeRange's begin.
                    int yindex = viewletData.getNames().indexOf(entityNames.get(i));
                    int xindex = viewletData.getHeaders().indexOf("StartTime");

                    if (xindex < 0) {
                        for (String h : viewletData.getHeaders()) {
                            if (h.contains("Time")) {
                                xindex = viewletData.getHeaders().indexOf(h);
                            }
                        }
                    }

                    if (yindex >= 0 && xindex >= 0) {
                        if (viewletData.getRows().get(j).get(yindex) instanceof Number) {
                            Double x = ((TimeRange) viewletData.getRows().get(j).get(xindex)).getBegin().doubleValue();
                            Number y = (Number) viewletData.getRows().get(j).get(yindex);
                            sparklinescontainer.get(i).addXYValue(x, y);
                            sparklinescontainer.get(i).setYValueType(DataType.getType(viewletData.getTypes().get(yindex)));
                        }
                    }
                }
            }

        } else {
            if (viewletData.getRows() != null) {
                for (int j = 0; j < viewletData.getRows().size(); j++) {
                    for (int i = 0; i < entityNames.size(); i++) {

                        // Each row feeds the series whose label it carries. y is the column headed
                        // by FieldType.NUMBER_OF's label or, without one, the first column that is
                        // not STRING, STRING[], ENUM or time-headed. Headers [Host, Region, Total]
                        // typed ENUM, ENUM and a numeric type give y at index 2.
                        if (rowesLabels.get(j).equals(entityNames.get(i))) {

                            int yIndex = viewletData.getHeaders().indexOf(FieldType.NUMBER_OF.getLabel());

                            if (yIndex < 0) {
                                for (int k = 0; k < viewletData.getHeaders().size(); k++) {
                                    if ("STRING".equals(viewletData.getTypes().get(k)) ||
                                            "STRING[]".equals(viewletData.getTypes().get(k)) ||
                                            "ENUM".equals(viewletData.getTypes().get(k)) ||
                                            viewletData.getHeaders().get(k).contains("Time")) {

                                    } else {
                                        yIndex = k;
                                        break;
                                    }
                                }
                            }
                            int xindex = viewletData.getHeaders().indexOf("StartTime");

                            if (xindex < 0) {
                                for (String h : viewletData.getHeaders()) {
                                    if (h.contains("Time")) {
                                        xindex = viewletData.getHeaders().indexOf(h);
                                    }
                                }
                            }

                            if (yIndex >= 0 && xindex >= 0) {
                                // Rows that are null, too short or without an x value are skipped.
                                // x is a TimeRange's begin or a plain number; any other x type
                                // adds no point.
                                if (viewletData.getRows().get(j) == null || viewletData.getRows().get(j).size() <= yIndex || viewletData.getRows().get(j).size() <= xindex || viewletData.getRows().get(j).get(xindex) == null)
                                    continue;
                                sparklinescontainer.get(i).setLabel(rowesLabels.get(j));

                                Double x;
                                if (viewletData.getRows().get(j).get(xindex) instanceof TimeRange) {
                                    x = ((TimeRange) viewletData.getRows().get(j).get(xindex)).getBegin().doubleValue();
                                    Number y = (Number) viewletData.getRows().get(j).get(yIndex);

                                    sparklinescontainer.get(i).setYValueType(DataType.getType(viewletData.getTypes().get(yIndex)));

                                    sparklinescontainer.get(i).addXYValue(x, y);

                                } else if (viewletData.getRows().get(j).get(xindex) instanceof Number) {
                                    x = ((Number) viewletData.getRows().get(j).get(xindex)).doubleValue();
                                    Number y = (Number) viewletData.getRows().get(j).get(yIndex);

                                    sparklinescontainer.get(i).setYValueType(DataType.getType(viewletData.getTypes().get(yIndex)));

                                    sparklinescontainer.get(i).addXYValue(x, y);
                                }
                            }
                        }
                    }
                }
            }
        }
        return sparklinescontainer;
    }

    /**
     * Builds tab titles parallel to filteredDashboards. A name used once among the filtered
     * dashboards is shown as is, and a repeated one is replaced by the dashboard's unique name.
     * Two dashboards both called "Overview" both use getUniqueName, while a single "Sales" stays
     * "Sales". The list is stored in the field and also returned.
     */
    private List<String> createFilteredDashboardsNamesList() {
        filteredDashboardsNames = new ArrayList<>();
        for (DashboardData elem : filteredDashboards) {
            String name = elem.getName();
            if (checkDashboardNameIfUnique(name)) {
                filteredDashboardsNames.add(name);
            } else {
                filteredDashboardsNames.add(elem.getUniqueName());
            }
        }
        return filteredDashboardsNames;
    }

    /**
     * Counts the dashboards carrying this name, the one being checked included. A count of 1 means
     * unique; 2 or more means repeated.
     */
    private boolean checkDashboardNameIfUnique(String dashboardName) {
        int countNameRepeatTimes = 0;

        for (int i = 0; i < filteredDashboards.size(); i++) {
            if (filteredDashboards.get(i).getName().equals(dashboardName)) {
                countNameRepeatTimes++;
            }
        }
        return countNameRepeatTimes < 2;
    }
}
