/*
 * Drives a dashboard screen: a searchable summary list and the dashboard's table, tree, chart and
 * raw viewlets, shown one at a time in a ViewAnimator, with date filter, auto-refresh, variable
 * and paging controls. setState must run before the view is created, since onCreateView reads the
 * shared isUiHidden flag unchecked; updateDashboardUI then turns the ViewletData definitions into
 * Summary and Viewlet objects. Filter changes, swipes and auto-refresh ticks go through
 * refreshDashboard, which clears the summaries and passes dateFilter to the delegate. Paging,
 * sorting and tree expansion request fresh rows that overwrite the shared ViewletData in place,
 * and viewletIndex -1 means the summaries screen.
 */
package com.draleto.xray.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.evrencoskun.tableview.sort.SortState;
import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.DashboardData;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.SortField;
import com.draleto.xray.data.Summary;
import com.draleto.xray.data.SummaryItem;
import com.draleto.xray.data.ViewletData;
import com.draleto.xray.data.enums.AutoRefreshFrequency;
import com.draleto.xray.data.enums.DataType;
import com.draleto.xray.data.enums.DateFilterLimit;
import com.draleto.xray.data.enums.DateFilterPredefined;
import com.draleto.xray.data.enums.DateFilterType;
import com.draleto.xray.data.enums.DateFilterUnits;
import com.draleto.xray.data.enums.FieldType;
import com.draleto.xray.data.enums.StatementType;
import com.draleto.xray.data.enums.ViewletType;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.data.viewlet.ViewletUtils;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.InputFilterMinMax;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.viewlets.PaginatorViewlet;
import com.draleto.xray.viewlets.Viewlet;
import com.draleto.xray.viewlets.charts.AreaChart;
import com.draleto.xray.viewlets.charts.BarChart;
import com.draleto.xray.viewlets.charts.ColChart;
import com.draleto.xray.viewlets.charts.Histogram;
import com.draleto.xray.viewlets.charts.LineChart;
import com.draleto.xray.viewlets.charts.PieChart;
import com.draleto.xray.viewlets.charts.StackChart;
import com.draleto.xray.viewlets.raw.RawViewlet;
import com.draleto.xray.viewlets.summary.SummariesParentAdapter;
import com.draleto.xray.viewlets.table.TableViewlet;
import com.draleto.xray.viewlets.tree.TreeViewlet;
import com.draleto.xray.viewlets.tree.TreeViewletNode;
import com.draleto.xray.views.CustomSnackbar;
import com.draleto.xray.views.EditVariablesDialog;
import com.draleto.xray.views.TextViewValidator;
import com.draleto.xray.views.adapters.SpinnerArrayAdapter;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lt.selmera.chart.android.AndroidChart;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on FragmentRoot for the shared application data (getFragmentSharedData), the request job
 * bookkeeping used around every call (getNewRequestId, messageJobStarted, messageJobEnded, hasJob,
 * hasSomeJobs), the common error messages and the visibility callbacks onBecameVisible and
 * onBecameInvisible.
 */
public class FragmentDashboard extends FragmentRoot {

    /**
     * Always false; every refresh started from the filter controls, the swipe gesture or the
     * auto-refresh timer passes it to refreshDashboard, which then switches the summary items to
     * their loading views through setEmptyView(true).
     */
    private final boolean USE_DASHBOARD_DATA_CACHE_DEFAULT = false;

    /**
     * Definition of the dashboard being shown; its viewlet list is the source of both summaries
     * and viewlets, and its id together with the repository id forms the auto-refresh key stored
     * in the profile.
     */
    private DashboardData dashboardData;
    private RepositoryData repositoryData;
    /**
     * Receives afterRefreshDashboard calls; kept across setState calls that pass null.
     */
    private FragmentRepository.IDelegate delegate;
    /**
     * Handed to every EditVariablesDialog this fragment opens; like delegate, it is not cleared by
     * a null from setState.
     */
    private FragmentRepository.IVariablesDialogDelegate variablesDialogDelegate;
    /**
     * Holds the rendered viewlet views; setUIForViewlet keeps at most two children so it can
     * animate from the old view to the new one.
     */
    private ViewAnimator flipper;
    private RelativeLayout viewletControlsLayout;
    private Spinner spinnerDateFilterType;
    private Spinner spinnerPredefinedDateFilters;
    private Spinner spinnerAutoRefresh;
    private RecyclerView recyclerView;
    private LinearLayout viewletPaginatorLayout;
    private EditText textEditCurrentPage;
    private TextView textViewletPagesCount;
    private TextView textViewletViewsCounter;
    private ImageView imageViewletWarning;
    private TextView textViewletName;
    private CustomSnackbar snackbar;
    private ImageButton buttonPreviousViewlet;
    private ImageButton buttonNextViewlet;
    /**
     * Last view produced by Viewlet.createViewlet; updateChart asks it to revalidate when it is an
     * AndroidChart.
     */
    private View currentViewlet;

    private LinearLayout autoRefreshLayout;
    private LinearLayout dateFilterLayout;
    private SwipeRefreshLayout swipeRefreshSummariesLayout;

    private EditText textEditDateFilterValue;
    private Spinner spinnerLimit;
    private Spinner spinnerUnits;
    /**
     * Text of the last non-placeholder choices in the limit and unit spinners; empty until one is
     * picked, and combined with the typed amount into dateFilter.
     */
    private String dateFilterLimit;
    private String dateFilterUnit;

    private Button buttonFrom;
    private Button buttonTo;

    private LinearLayout customDateFilterLayout;
    private LinearLayout dateRangeLayout;

    /**
     * Bounds of the date range filter; each picker checks its new value against the other one, and
     * a rejected pick sets its own bound back to null.
     */
    private Date startDate;
    private Date endDate;

    private ImageButton viewletPaginatorFirstPage;
    private ImageButton viewletPaginatorPreviousPage;
    private ImageButton viewletPaginatorNextPage;
    private ImageButton viewletPaginatorLastPage;

    /**
     * Mirrors the last flag passed to setEmptyView; null until that method first runs.
     */
    private Boolean isDataLoading;
    private TextView emptyViewSummaries;
    private TextView emptyViewViewlets;
    /**
     * Per-summary-item placeholder texts and spinners that setEmptyView switches as a group;
     * exposed through getters rather than filled here.
     */
    private List<TextView> summaryItemsEmptyViews = new ArrayList<>();
    private List<ProgressBar> summaryItemsLoadingViews = new ArrayList<>();

    /**
     * Current auto-refresh choice; read afresh by the auto-refresh runnable on every run, stored
     * per dashboard in the profile, and set to NONE when the fragment becomes invisible.
     */
    private AutoRefreshFrequency autoRefreshFrequency = ProjectPreferenceUtils.DEFAULT_AUTO_REFRESH_FREQUENCY;
    /**
     * Carries the self-reposting refresh runnable; startAutoRefresh clears its queue first so at
     * most one such runnable is pending.
     */
    private Handler autoRefreshHandler = new Handler();

    /**
     * Menu entry for the variables dialog; shown only while variablesMap has at least one entry.
     */
    private MenuItem menuItemToggleVariablesDialog;

    /**
     * Most recently shown dialog (date picker, time picker or variables editor); dismissed when
     * the fragment becomes invisible or the configuration changes.
     */
    private Dialog visibleDialog;

    /**
     * Callback handed to each TableViewlet so a header sort request comes back to sortTable, which
     * refetches page 1 in the new order.
     */
    public interface IDelegate {
        void sortTable(TableViewlet viewlet, int columnIndex, SortState sortState);
    }

    /**
     * Viewlet objects built by updateDashboardUI in dashboard order; summary definitions go to
     * summaries instead.
     */
    private List<Viewlet> viewlets = new ArrayList<>();
    /**
     * -1 while the summaries screen is shown, otherwise the index into viewlets of the viewlet on
     * screen; many methods clamp it with Math.max(viewletIndex, 0) so -1 reads as the first
     * viewlet.
     */
    private int viewletIndex = -1;

    // MARK: - Summaries
    private List<Summary> summaries = new ArrayList<>();
    /**
     * Adapter for the summaries RecyclerView; it also supplies the filter that the search view
     * drives.
     */
    private SummariesParentAdapter summariesParentAdapter;

    // MARK: Date Filter Types & Auto Refresh
    private final List<String> dateFilterTypes = DateFilterType.getAllValues();
    private final List<String> autoRefreshFrequencies = AutoRefreshFrequency.getAllLabels();

    // MARK: Predefined Filters
    private final List<String> predefinedDateFilters = DateFilterPredefined.getAllValues();
    private final List<String> dateFilterLimits = DateFilterLimit.getAllValues();
    private final List<String> dateFilterUnits = DateFilterUnits.getAllValues();

    // MARK: Variables
    private List<Map<String, Object>> variablesMap = new ArrayList<>();
    /**
     * Enumerated choices per variable key, pushed into an open EditVariablesDialog as entries
     * arrive.
     */
    private Map<String, List<String>> variableEnumsMap = new HashMap<>();

    /**
     * Filter text sent with every viewlet request and handed to the delegate on refresh; it takes
     * one of three shapes, a predefined label, "<limit> [amount] <unit>", or a quoted "'<from>' to
     * '<to>'" range, and onCreateView parses it back into the spinners.
     */
    private String dateFilter;
    /**
     * Shared flag deciding whether the viewlet navigation controls are hidden; this fragment reads
     * it but never changes it.
     */
    private AtomicBoolean isUiHidden;
    /**
     * Pager hosting this fragment; user swiping on it is enabled only while the summaries screen
     * is shown.
     */
    private ViewPager2 viewPager;
    private SearchView searchView;

    /**
     * State is supplied afterwards through setState rather than through arguments.
     */
    public FragmentDashboard() {
        //empty constructor
    }

    /**
     * Starts fresh viewlet and summary lists so the next updateDashboardUI rebuilds them from the
     * new definitions, applies the isUiHidden flag to the controls if the view already exists, and
     * restores the auto-refresh frequency stored in the current profile for this repository and
     * dashboard.
     */
    public void setState(DashboardData dashboardData, RepositoryData repositoryData, FragmentRepository.IDelegate delegate,
                         AtomicBoolean isUiHidden, ViewPager2 viewPager,
                         FragmentRepository.IVariablesDialogDelegate variablesDialogDelegate) {
        // New empty lists are needed because updateDashboardUI builds objects only while both
        // lists are empty.
        this.viewlets = new ArrayList<>();
        this.summaries = new ArrayList<>();
        this.dashboardData = dashboardData;
        this.repositoryData = repositoryData;
        // A null delegate only replaces a null one, so a later call without a delegate keeps the
        // earlier one; the same rule applies to variablesDialogDelegate below.
        if (this.delegate == null || delegate != null) {
            this.delegate = delegate;
        }
        if (this.variablesDialogDelegate == null || variablesDialogDelegate != null) {
            this.variablesDialogDelegate = variablesDialogDelegate;
        }
        this.isUiHidden = isUiHidden;
        // The controls exist only after onCreateView, so before that only the flag is stored.
        if (viewletControlsLayout != null) {
            if (isUiHidden.get()) {
                viewletControlsLayout.setVisibility(View.GONE);
            } else {
                viewletControlsLayout.setVisibility(View.VISIBLE);
            }
        }
        this.viewPager = viewPager;
        if (getFragmentSharedData() != null) {
            Profile profile = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile();
            if (profile != null && profile.getAutoRefreshFrequencies() != null
                    && repositoryData != null && dashboardData != null) {
                // The profile key joins the two ids with " $ ", e.g. repository 7 and dashboard 3
                // give "7 $ 3"; updateAutoRefresh and onBecameVisible use the same key.
                String key = repositoryData.getId() + " $ " + dashboardData.getId();
                if (profile.getAutoRefreshFrequencies().containsKey(key)) {
                    autoRefreshFrequency = profile.getAutoRefreshFrequencies().get(key);
                }
                // The frequency id doubles as spinner position; the selection change reaches
                // updateAutoRefresh through the spinner listener, which can restart the timer.
                if (autoRefreshFrequency != null && spinnerAutoRefresh != null) {
                    spinnerAutoRefresh.setSelection(autoRefreshFrequency.getId(), true);
                }
            }
        }
    }

    public RepositoryData getRepositoryData() {
        return repositoryData;
    }

    public String getDateFilter() {
        return dateFilter;
    }

    public RecyclerView getSummariesRecyclerView() {
        return recyclerView;
    }

    public List<Summary> getSummaries() {
        return summaries;
    }

    public CustomSnackbar getSnackbar() {
        return snackbar;
    }

    public void setSnackbar(CustomSnackbar snackbar) {
        this.snackbar = snackbar;
    }

    public Boolean getIsDataLoading() {
        return isDataLoading;
    }

    public List<TextView> getSummaryItemsEmptyViews() {
        return summaryItemsEmptyViews;
    }

    /**
     * Assumes shared data is present; unlike getUserSettings it has no null checks.
     */
    public String getServiceVersion() {
        return getFragmentSharedData().getSharedData().getServiceClient().getServiceVersion();
    }

    /**
     * Returns null when the fragment has no shared data yet, so callers fall back to the viewlet
     * type's own rows-per-page limit.
     */
    public UserSettings getUserSettings() {
        if (getFragmentSharedData() != null && getFragmentSharedData().getSharedData() != null) {
            return getFragmentSharedData().getSharedData().getUserSettings();
        }
        return null;
    }

    public List<ProgressBar> getSummaryItemsLoadingViews() {
        return summaryItemsLoadingViews;
    }

    /**
     * Adds or replaces the enum list for one variable and, if the variables dialog is the visible
     * dialog, hands it the whole updated map so its choices refresh while it is open.
     */
    public void putVariableEnumMapEntry(String key, List<String> enumValues) {
        this.variableEnumsMap.put(key, enumValues);
        if (visibleDialog instanceof EditVariablesDialog) {
            ((EditVariablesDialog) visibleDialog).setEnumsMap(variableEnumsMap);
        }
    }

    /**
     * Also syncs the variables menu entry; a null or empty list hides it.
     */
    public void setVariablesMap(List<Map<String, Object>> variablesMap) {
        this.variablesMap = variablesMap;
        if (menuItemToggleVariablesDialog != null) {
            menuItemToggleVariablesDialog.setVisible(variablesMap != null && variablesMap.size() > 0);
        }
    }

    public List<Map<String, Object>> getVariablesMap() {
        return this.variablesMap;
    }

    public int getViewletIndex() {
        return viewletIndex;
    }

    // MARK: - Helper Methods
    private boolean isViewletValid(ViewletData viewletData) {
        return viewletData.getStatementType() != null
                && viewletData.getStatementType().equals(StatementType.GET.getLabel())
                && viewletData.getValid() != null
                && viewletData.getValid() && viewletData.getViewletType() != null;
    }

    /**
     * Loads or redraws the viewlet at viewletIndex (clamped to 0). Data is fetched when the
     * viewlet has never received a total row count or when userTriggered is true, and the view is
     * then added by the request callback; otherwise it is rebuilt right away from the rows already
     * held.
     */
    public void updateCurrentViewletData(boolean userTriggered) {
        // Nothing to show when there are no viewlets or the index has run past the end.
        if (viewlets == null || viewlets.size() <= 0 || viewletIndex >= viewlets.size()) {
            return;
        }
        // Clears any warning left by the previous viewlet; the viewlet being shown can set it
        // again.
        if (imageViewletWarning != null) {
            imageViewletWarning.setVisibility(View.GONE);
        }
        Viewlet viewlet = viewlets.get(Math.max(viewletIndex, 0));
        ViewletData viewletData = viewlets.get(Math.max(viewletIndex, 0)).getViewletData();
        boolean setUI = true;
        // A null total row count marks a viewlet whose data has not been loaded yet.
        if (viewletData != null && (viewletData.getTotalRowCount() == null
                || userTriggered)) {
            setUI = false;
            UserSettings userSettings = getUserSettings();
            int rowsPerPage;
            // Paging viewlets use the user's rows-per-page setting when present; other viewlets
            // use their type's own maximum.
            if (viewlet instanceof PaginatorViewlet && userSettings != null) {
                rowsPerPage = userSettings.getMaxRowsPerPage();
            } else {
                rowsPerPage = viewletData.getViewletType().getMaxRowsPerPage();
            }
            String modifier;
            // Trees page over parent nodes only, their child rows being fetched once the parents
            // arrive; other viewlets ask for rows starting at 1 with no sort field.
            if (viewletData.getViewletType().equals(ViewletType.TREE)) {
                modifier = viewletData.generateModifiersForTreeViewletParentNodes(1, rowsPerPage);
            } else {
                modifier = ViewletUtils.generateModifiersForViewlet(1, rowsPerPage, null);
            }
            requestGetViewletData(viewletData, modifier);
            // Drops the old views so a stale viewlet is not left on screen while the request runs.
            if (flipper != null) {
                flipper.removeAllViews();
            }
        }

        // With setUI false this still updates the name and navigation and hides the page bar but
        // adds no view; the request callback calls setUIForViewlet again with true.
        setUIForViewlet(Math.max(viewletIndex, 0), setUI);
    }

    /**
     * Displays summaries
     */
    private void toggleViewletsVisibility(boolean show) {
        if (show) {
            flipper.setVisibility(View.GONE);
            if (viewletPaginatorLayout != null) {
                viewletPaginatorLayout.setVisibility(View.GONE);
            }
            textViewletName.setVisibility(View.GONE);
            viewPager.setUserInputEnabled(true);
            swipeRefreshSummariesLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            summariesParentAdapter.notifyDataSetChanged();
            emptyViewViewlets.setVisibility(View.GONE);
            // The summaries empty text appears only when the adapter holds no items; this branch
            // never hides it.
            if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() < 1) {
                emptyViewSummaries.setVisibility(View.VISIBLE);
            }
        } else {
            swipeRefreshSummariesLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            flipper.setVisibility(View.VISIBLE);
            textViewletName.setVisibility(View.VISIBLE);
            viewPager.setUserInputEnabled(false);
            emptyViewSummaries.setVisibility(View.GONE);
            // Shows the viewlet empty text, and drops the name label, when there are no viewlets
            // and nothing in the flipper.
            if ((viewlets == null || viewlets.isEmpty()) && flipper.getChildCount() < 1) {
                emptyViewViewlets.setVisibility(View.VISIBLE);
                textViewletName.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(true);
        if (isVisible()) {
            viewPager.setUserInputEnabled(viewletIndex == -1);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dashboard, menu);
        Activity activity = SystemUtils.scanForActivity(getContext());
        if (activity != null) {
            SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                MenuItem menuItem = menu.findItem(R.id.menu_item_search);
                searchView = (SearchView) menuItem.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(
                        SystemUtils.scanForActivity(getContext()).getComponentName()));
                // Lets the expanded search field take the full toolbar width.
                searchView.setMaxWidth(Integer.MAX_VALUE);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting only closes the keyboard; filtering already happened on each
                        // change.
                        searchView.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters live on each keystroke; returning false leaves the default
                        // handling in place.
                        summariesParentAdapter.getFilter().filter(newText);
                        return false;
                    }
                });
            }
            // The icon follows the pager's current visibility.
            MenuItem toggleVisibility = menu.findItem(R.id.menu_item_toggle_visibility);
            if (viewPager != null) {
                if (viewPager.getVisibility() == View.VISIBLE) {
                    toggleVisibility.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_visible, null));
                } else {
                    toggleVisibility.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_invisible, null));
                }
            }
            // Kept so setVariablesMap can show or hide this entry later.
            menuItemToggleVariablesDialog = menu.findItem(R.id.menu_item_modify_variables);
            menuItemToggleVariablesDialog.setVisible(variablesMap != null && variablesMap.size() > 0);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_item_toggle_visibility) {
            if (isUiHidden.get()) {
                viewletControlsLayout.setVisibility(View.GONE);
            } else {
                viewletControlsLayout.setVisibility(View.VISIBLE);
            }
            return true;
        } else if (id == R.id.menu_item_date_filter) {
            if (dateFilterLayout.getVisibility() == View.GONE) {
                autoRefreshLayout.setVisibility(View.GONE);
                dateFilterLayout.setVisibility(View.VISIBLE);
            } else {
                dateFilterLayout.setVisibility(View.GONE);
            }
            return true;
        } else if (id == R.id.menu_item_search) {
            return true;
        } else if (id == R.id.menu_item_auto_refresh) {
            if (autoRefreshLayout.getVisibility() == View.GONE) {
                dateFilterLayout.setVisibility(View.GONE);
                autoRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                autoRefreshLayout.setVisibility(View.GONE);
            }
            return true;
        } else if (id == R.id.menu_item_modify_variables) {
            showEditVariablesDialog();
        }
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.dashboard);
    }

    /**
     * Inflates the dashboard layout and wires every control. The order at the end matters: the
     * spinner adapters are set before dateFilter is resolved, and dateFilter must be assigned
     * before the spinners are positioned, because their listeners compare the new choice against
     * it.
     */
    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without shared data there is no service client or settings, so an empty layout is
        // returned and no fields are wired.
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        View view = inflater.inflate(R.layout.frag_dashboard, container, false);
        setProgressContentView(view.findViewById(R.id.progress_major),
                view.findViewById(R.id.viewlet_progress),
                view.findViewById(R.id.properContent));

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_summaries);
        emptyViewSummaries = view.findViewById(R.id.text_empty_summaries);
        emptyViewViewlets = (TextView) view.findViewById(R.id.text_empty_viewlets);

        LinearLayoutManager vertical = new LinearLayoutManager(getContext());
        vertical.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(vertical);
        // Turns off the layout manager's measurement cache, so item sizes are measured anew on
        // each layout pass.
        recyclerView.getLayoutManager().setMeasurementCacheEnabled(false);

        summariesParentAdapter = new SummariesParentAdapter(emptyViewSummaries, this);
        recyclerView.setAdapter(summariesParentAdapter);

        viewletPaginatorLayout = (LinearLayout) view.findViewById(R.id.viewlet_paginator);
        viewletPaginatorFirstPage = (ImageButton) view.findViewById(R.id.first_page);
        if (viewletPaginatorFirstPage != null) {
            // Paginator buttons are null-checked because the page bar may be absent from the
            // layout; each routes to a paging method that refetches rows.
            viewletPaginatorFirstPage.setOnClickListener(view1 -> goToViewletPage(1));
        }
        viewletPaginatorPreviousPage = (ImageButton) view.findViewById(R.id.previous_page);
        if (viewletPaginatorPreviousPage != null) {
            viewletPaginatorPreviousPage.setOnClickListener(view12 -> getPreviousViewletPage());
        }
        viewletPaginatorNextPage = (ImageButton) view.findViewById(R.id.next_page);
        if (viewletPaginatorNextPage != null) {
            viewletPaginatorNextPage.setOnClickListener(view13 -> getNextViewletPage());
        }
        viewletPaginatorLastPage = (ImageButton) view.findViewById(R.id.last_page);
        if (viewletPaginatorLastPage != null) {
            viewletPaginatorLastPage.setOnClickListener(view14 -> goToViewletLastPage());
        }
        textEditCurrentPage = (EditText) view.findViewById(R.id.current_page);
        if (textEditCurrentPage != null) {
            // Validates on every edit and shows an inline error without navigating; navigation
            // happens only on Enter or Done.
            textEditCurrentPage.addTextChangedListener(new TextViewValidator(textEditCurrentPage) {
                @Override
                public void validate(TextView textView, String text) {
                    onChangingViewletPage(text);
                }
            });
            textEditCurrentPage.setOnEditorActionListener((v, actionId, event) -> {
                // Enter arrives as a key event and Done as an IME action, so both are accepted.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    String s = textEditCurrentPage.getText().toString();
                    try {
                        goToViewletPage(Integer.parseInt(s));
                    } catch (Exception ignored) {
                        validateViewletPage(s);
                    }
                }
                // Returning false leaves the editor action unconsumed, so the default handling
                // still runs.
                return false;
            });
        }
        textViewletPagesCount = (TextView) view.findViewById(R.id.pages_count);
        textViewletViewsCounter = (TextView) view.findViewById(R.id.text_viewlet_views_counter);
        imageViewletWarning = (ImageView) view.findViewById(R.id.icon_viewlet_warning);
        // Viewlets that outlived a previous view get the new warning icon.
        for (Viewlet viewlet : viewlets) {
            viewlet.setImageWarning(imageViewletWarning);
        }
        viewletControlsLayout = (RelativeLayout) view.findViewById(R.id.viewlet_controls);
        dateFilterLayout = (LinearLayout) view.findViewById(R.id.filter_layout);
        // Maximal elevation draws the filter panels over the viewlet area and summary list.
        dateFilterLayout.setZ(Float.MAX_VALUE);
        autoRefreshLayout = (LinearLayout) view.findViewById(R.id.auto_refresh_layout);
        autoRefreshLayout.setZ(Float.MAX_VALUE);
        customDateFilterLayout = (LinearLayout) view.findViewById(R.id.custom_date_filter_layout);
        dateRangeLayout = (LinearLayout) view.findViewById(R.id.date_range_layout);

        // Start empty so neither the amount editor nor the spinner listeners compose a filter
        // until both parts are chosen.
        dateFilterLimit = "";
        dateFilterUnit = "";

        spinnerDateFilterType = (Spinner) view.findViewById(R.id.spinner_date_filter_type);
        // The chosen filter type decides which filter panel is shown (see updateDateFilterMenu).
        spinnerDateFilterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDateFilterMenu(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        // Every selection, including one made programmatically from setState, stores the frequency
        // and may restart the timer.
        spinnerAutoRefresh = (Spinner) view.findViewById(R.id.spinner_auto_refresh_type);
        spinnerAutoRefresh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateAutoRefresh(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        spinnerPredefinedDateFilters = (Spinner) view.findViewById(R.id.spinner_predefined_date_filter);
        // Position 0 is the placeholder. A real choice resets the other filter controls'
        // highlight, highlights this spinner, and refreshes only when the chosen label differs
        // from the current dateFilter, so re-selecting the active filter sends no request.
        spinnerPredefinedDateFilters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && spinnerPredefinedDateFilters.getSelectedItemPosition() > 0) {
                    boolean shouldRefresh = !dateFilter.equals(predefinedDateFilters.get(position));
                    if (shouldRefresh) {
                        dateFilter = predefinedDateFilters.get(position);
                    }
                    resetDateFilterMenus();
                    spinnerPredefinedDateFilters.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner_selected, null));
                    if (shouldRefresh) {
                        refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                    }
                } else {
                    spinnerPredefinedDateFilters.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        spinnerLimit = (Spinner) view.findViewById(R.id.spinner_limit);
        // Limit positions 0 and 1 take no amount, so the amount field is disabled and cleared;
        // from position 2 an amount can be typed. Once both a limit and a unit are chosen, the
        // filter is composed and the dashboard refreshed if it changed.
        spinnerLimit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    dateFilterLimit = dateFilterLimits.get(position);
                }
                textEditDateFilterValue.setEnabled(position > 1);
                if (position <= 1) {
                    textEditDateFilterValue.setText("");
                }
                if (position > 0 && spinnerUnits.getSelectedItemPosition() > 0) {
                    resetDateFilterMenus();
                    spinnerLimit.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner_selected, null));
                    spinnerUnits.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner_selected, null));
                    if (!dateFilterUnit.isEmpty()) {
                        String value = "";
                        if (!textEditDateFilterValue.getText().toString().isEmpty()) {
                            value = textEditDateFilterValue.getText().toString() + " ";
                        }
                        // For example limit L, amount "5" and unit U give "L 5 U"; with no amount
                        // the result is "L U".
                        String setDateFilter = dateFilterLimit + " " + value + dateFilterUnit;
                        boolean shouldRefresh = !dateFilter.equals(setDateFilter);
                        if (spinnerUnits.getSelectedItemPosition() > 0 && shouldRefresh) {
                            dateFilter = setDateFilter;
                            refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                        }
                    }
                } else {
                    spinnerLimit.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner, null));
                    spinnerUnits.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        textEditDateFilterValue = (EditText) view.findViewById(R.id.edit_date_filter_value);
        // Enter or Done applies a typed amount: only a positive integer, with a limit at position
        // 2 or higher and a unit chosen, and only when the composed filter differs, leads to a
        // refresh. The keyboard is dismissed in every case except a parse failure, which returns
        // early.
        textEditDateFilterValue.setOnEditorActionListener((v, actionId, event) -> {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                if (textEditDateFilterValue != null) {
                    if (textEditDateFilterValue.getText().toString().length() > 0) {
                        int value = 0;
                        try {
                            value = Integer.parseInt(textEditDateFilterValue.getText().toString());
                        } catch (Exception ignored) {
                            return false;
                        }
                        if (value > 0) {
                            if (!dateFilterLimit.isEmpty() && !dateFilterUnit.isEmpty()) {
                                String amount = !textEditDateFilterValue.getText()
                                        .toString().isEmpty() ? textEditDateFilterValue.getText().toString() + " " : "";
                                String setDateFilter = dateFilterLimit + " " + amount + dateFilterUnit;
                                boolean shouldRefresh = !dateFilter.equals(setDateFilter);
                                if (spinnerLimit.getSelectedItemPosition() > 1
                                        && spinnerUnits.getSelectedItemPosition() > 0 && shouldRefresh) {
                                    resetDateFilterMenus();
                                    spinnerLimit.setBackground(ResourcesCompat.getDrawable(getResources(),
                                            R.drawable.background_spinner_selected, null));
                                    spinnerUnits.setBackground(ResourcesCompat.getDrawable(getResources(),
                                            R.drawable.background_spinner_selected, null));
                                    dateFilter = setDateFilter;
                                    refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                                }
                            }
                        }
                    }
                }
            }
            dismissKeyboard();
            return false;
        });

        spinnerUnits = (Spinner) view.findViewById(R.id.spinner_units);
        // Bounds the amount to the chosen unit. The current amount is parsed (-1 when empty or not
        // a number) and cleared when below 1; each unit from 1 to 6 clears an amount above its
        // maximum and installs an input filter limiting typing to 1..max, and any other position,
        // including the placeholder, clears the amount.
        spinnerUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int limitValue = -1;
                if (textEditDateFilterValue.getText().toString().length() > 0) {
                    try {
                        limitValue = Integer.parseInt(textEditDateFilterValue.getText().toString());
                    } catch (Exception ignored) {
                        //do nothing
                    }
                }

                if (limitValue < 1) {
                    textEditDateFilterValue.setText("");
                }
                // Example: with an amount of 90 and a unit whose maximum is 60, the field is
                // cleared before the 1..60 filter is set.
                switch (position) {
                    case 1:
                        if (limitValue > ProjectPreferenceUtils.MAX_DATE_FILTER_MINUTES) {
                            textEditDateFilterValue.setText("");
                        }
                        textEditDateFilterValue.setFilters(new InputFilter[]{new InputFilterMinMax(1, ProjectPreferenceUtils.MAX_DATE_FILTER_MINUTES)});
                        break;
                    case 2:
                        if (limitValue > ProjectPreferenceUtils.MAX_DATE_FILTER_HOURS) {
                            textEditDateFilterValue.setText("");
                        }
                        textEditDateFilterValue.setFilters(new InputFilter[]{new InputFilterMinMax(1, ProjectPreferenceUtils.MAX_DATE_FILTER_HOURS)});
                        break;
                    case 3:
                        if (limitValue > ProjectPreferenceUtils.MAX_DATE_FILTER_DAYS) {
                            textEditDateFilterValue.setText("");
                        }
                        textEditDateFilterValue.setFilters(new InputFilter[]{new InputFilterMinMax(1, ProjectPreferenceUtils.MAX_DATE_FILTER_DAYS)});
                        break;
                    case 4:
                        if (limitValue > ProjectPreferenceUtils.MAX_DATE_FILTER_WEEKS) {
                            textEditDateFilterValue.setText("");
                        }
                        textEditDateFilterValue.setFilters(new InputFilter[]{new InputFilterMinMax(1, ProjectPreferenceUtils.MAX_DATE_FILTER_WEEKS)});
                        break;
                    case 5:
                        if (limitValue > ProjectPreferenceUtils.MAX_DATE_FILTER_MONTHS) {
                            textEditDateFilterValue.setText("");
                        }
                        textEditDateFilterValue.setFilters(new InputFilter[]{new InputFilterMinMax(1, ProjectPreferenceUtils.MAX_DATE_FILTER_MONTHS)});
                        break;
                    case 6:
                        if (limitValue > ProjectPreferenceUtils.MAX_DATE_FILTER_YEARS) {
                            textEditDateFilterValue.setText("");
                        }
                        textEditDateFilterValue.setFilters(new InputFilter[]{new InputFilterMinMax(1, ProjectPreferenceUtils.MAX_DATE_FILTER_YEARS)});
                        break;
                    default:
                        textEditDateFilterValue.setText("");
                        break;
                }

                // Same composition as in the limit listener, run after the amount may have been
                // cleared above, so a cleared amount yields "<limit> <unit>".
                if (position > 0) {
                    dateFilterUnit = dateFilterUnits.get(position);
                }
                if (position > 0 && spinnerLimit.getSelectedItemPosition() > 0) {
                    resetDateFilterMenus();
                    spinnerUnits.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner_selected, null));
                    spinnerLimit.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner_selected, null));
                    if (!dateFilterLimit.isEmpty()) {
                        String value = "";
                        if (!textEditDateFilterValue.getText().toString().isEmpty()) {
                            value = textEditDateFilterValue.getText().toString() + " ";
                        }
                        String setDateFilter = dateFilterLimit + " " + value + dateFilterUnit;
                        boolean shouldRefresh = !dateFilter.equals(setDateFilter);
                        if (spinnerLimit.getSelectedItemPosition() > 0  && shouldRefresh) {
                            dateFilter = setDateFilter;
                            refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                        }
                    }
                } else {
                    spinnerUnits.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner, null));
                    spinnerLimit.setBackground(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.background_spinner, null));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        flipper = (ViewAnimator) view.findViewById(R.id.viewlet_view);

        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Runs once after the first layout. A flipper shorter than 700 px on tablets or 400 px on
        // phones is hidden and, while the viewlet screen is showing, replaced by the
        // not-enough-space text; otherwise the flipper is restored and, for a paging viewlet, the
        // page bar appears only when a viewlet is selected and has sufficient data.
        flipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int flipperHeight = flipper.getHeight();
                if ((tabletSize && flipperHeight < 700) || (!tabletSize && flipperHeight < 400)) {
                    flipper.setVisibility(View.INVISIBLE);
                    if (FragmentDashboard.this.recyclerView.getVisibility() == View.GONE) {
                        FragmentDashboard.this.emptyViewViewlets.setText(R.string.no_viewlet_space);
                        FragmentDashboard.this.emptyViewViewlets.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (FragmentDashboard.this.recyclerView.getVisibility() != View.VISIBLE) {
                        flipper.setVisibility(View.VISIBLE);
                        int index = Math.max(viewletIndex, 0);
                        if (viewlets != null && viewlets.size() > index) {
                            if (viewlets.get(index) instanceof PaginatorViewlet) {
                                setPaginatorTexts();
                                String serviceVersion = FragmentDashboard.this.getFragmentSharedData()
                                        .getSharedData().getServiceClient().getServiceVersion();
                                if (viewletIndex < 0 || !viewlets.get(index).isSufficientData(serviceVersion)) {
                                    viewletPaginatorLayout.setVisibility(View.GONE);
                                } else {
                                    viewletPaginatorLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        FragmentDashboard.this.emptyViewViewlets.setVisibility(View.GONE);
                    }
                }
                // Removing the listener keeps later layouts from re-running this check.
                flipper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        textViewletName = (TextView) view.findViewById(R.id.text_viewlet_name);
        buttonPreviousViewlet = (ImageButton) view.findViewById(R.id.viewlet_previous);
        // Previous and next step between the summaries (-1) and the viewlets; their visibility is
        // set at once from viewletIndex.
        buttonPreviousViewlet.setOnClickListener(view1 -> goToPreviousViewlet());
        buttonNextViewlet = (ImageButton) view.findViewById(R.id.viewlet_next);
        buttonNextViewlet.setOnClickListener(view15 -> goToNextViewlet());
        updateViewletNavigationButtons();
        swipeRefreshSummariesLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_summaries_refresh);
        // Swipe refresh hides its own spinner immediately; progress is shown instead by the
        // per-item loading views that refreshDashboard turns on.
        swipeRefreshSummariesLayout.setOnRefreshListener(() -> {
            refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
            swipeRefreshSummariesLayout.setRefreshing(false);
        });

        // A recreated view redraws the current viewlet's name and navigation without adding its
        // view; the page bar stays hidden until a later call with notification.
        if (viewlets.size() > 0) {
            setUIForViewlet(Math.max(viewletIndex, 0), false);
        }

        if (isUiHidden.get()) {
            viewletControlsLayout.setVisibility(View.GONE);
        } else {
            viewletControlsLayout.setVisibility(View.VISIBLE);
        }

        buttonFrom = (Button) view.findViewById(R.id.button_from);
        buttonTo = (Button) view.findViewById(R.id.button_to);

        // Refreshes once both range buttons show real dates, meaning neither is empty nor showing
        // its placeholder label; a picker that rejects a date resets its button to the
        // placeholder, so no refresh follows. Does nothing when detached from a context.
        buttonFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (getContext() != null) {
                    if (buttonTo.getText().toString().length() > 0
                            && !buttonTo.getText().toString().equals(getResources().getString(R.string.to))
                            && charSequence.length() > 0
                            && !charSequence.toString().equals(getResources().getString(R.string.from))) {
                        resetDateFilterMenus();
                        buttonFrom.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),
                                R.color.selected_date_filter_dropdown_color));
                        buttonTo.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),
                                R.color.selected_date_filter_dropdown_color));
                        refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //do nothing
            }
        });

        // Mirror of the From watcher; here the refresh runs even without a context, and only the
        // tint is skipped.
        buttonTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (buttonFrom.getText().toString().length() > 0
                        && !buttonFrom.getText().toString().equals(getResources().getString(R.string.from))
                        && charSequence.length() > 0
                        && !charSequence.toString().equals(getResources().getString(R.string.to))) {
                    resetDateFilterMenus();
                    if (getContext() != null) {
                        buttonFrom.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),
                                R.color.selected_date_filter_dropdown_color));
                        buttonTo.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(),
                                R.color.selected_date_filter_dropdown_color));
                    }
                    refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //do nothing
            }
        });

        // Opens a date picker, then a time picker, for the range start. The initial time is now
        // minus one minute, or one minute before the current end; the minute is clamped to 0
        // rather than rolling back the hour, so at minute 0 it stays 0.
        buttonFrom.setOnClickListener(view16 -> {
            buttonFrom.setError(null);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH);
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE) - 1;
            if (minute < 0) {
                minute = 0;
            }

            if (endDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE) - 1;
                if (minute < 0) {
                    minute = 0;
                }
            }
            Context context = getContext();
            if (context != null) {
                int finalHour = hour;
                int finalMinute = minute;
                DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                        android.R.style.Theme_Material_Dialog, (datePicker, newYear, newMonth, newDay) -> {
                    // Picker months are 0-based, so month 2 becomes "03"; days below 10 get a
                    // leading zero too. The " 00:00" tail is a placeholder replaced once the time
                    // is picked.
                    String month1 = newMonth + 1 + "";
                    if (newMonth + 1 < 10) {
                        month1 = "0" + month1;
                    }
                    String selectedDate = newYear + "-" + month1 + "-" + (newDay < 10 ? "0" + newDay : newDay + "") + " 00:00";
                    TimePickerDialog dateTimePicker = new TimePickerDialog(context,
                            android.R.style.Theme_Material_Dialog, (timePicker, newHour, newMinute) -> {
                        String finalHour1 = newHour < 10 ? "0" + newHour : newHour + "";
                        String min = newMinute < 10 ? "0" + newMinute : newMinute + "";
                        String time = finalHour1 + ":" + min;
                        // Keeps the date part up to the first space and appends the chosen time,
                        // e.g. hour 9 and minute 5 become "09:05".
                        String setSelectedDate = selectedDate.substring(0, selectedDate.indexOf(" ")) + " " + time;
                        try {
                            SimpleDateFormat dateFormatWithTime = new SimpleDateFormat(ProjectPreferenceUtils.DEFAULT_DATE_FILTER_DATE_FORMAT, Locale.getDefault());
                            startDate = dateFormatWithTime.parse(setSelectedDate);
                            // A start is accepted only when it lies before the current end (if
                            // any) and before now; otherwise the bound is cleared and the button
                            // shows the placeholder with an error.
                            if (startDate != null && (endDate == null || startDate.before(endDate))) {
                                if (startDate.before(new Date())) {
                                    String fromDate = dateFormatWithTime.format(startDate);
                                    // dateFilter is written before setText, because setText fires
                                    // the watcher that refreshes with it; it changes only when an
                                    // end date already exists. The quoted form is what
                                    // onCreateView parses back.
                                    if (endDate != null && !fromDate.isEmpty()) {
                                        dateFilter = '\'' + fromDate + "' to '" + dateFormatWithTime.format(endDate) + "'";
                                    }
                                    final DateFormat dateFormat = DateFormat.getDateTimeInstance(
                                            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                                    buttonFrom.setText(dateFormat.format(startDate));
                                } else {
                                    startDate = null;
                                    buttonFrom.setText(R.string.from);
                                    buttonFrom.setError(getResources().getString(R.string.error_invalid_date));
                                }
                            } else {
                                startDate = null;
                                buttonFrom.setText(R.string.from);
                                buttonFrom.setError(getResources().getString(R.string.error_invalid_date));
                            }
                        } catch (ParseException exception) {
                            exception.printStackTrace();
                        }
                    }, finalHour, finalMinute, true);
                    dateTimePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dateTimePicker.show();
                    // The time picker replaces the date picker as the dialog to dismiss later.
                    visibleDialog = dateTimePicker;
                }, year, month, day);
                DatePicker datePicker = datePickerDialog.getDatePicker();
                // The start cannot be later than the current end, or than now when no end is set.
                datePicker.setMaxDate(endDate != null ? endDate.getTime() : System.currentTimeMillis());
                datePickerDialog.getDatePicker().setBackgroundColor(getResources().getColor(R.color.halfTransparent));
                datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                datePickerDialog.show();
                visibleDialog = datePickerDialog;
            }
        });

        // Range end picker; starts at the current time, may not precede the chosen start (epoch 0
        // when none) or exceed now, and is accepted only when strictly after the start and before
        // now.
        buttonTo.setOnClickListener(view17 -> {
            buttonTo.setError(null);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH);
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            Context context = getContext();
            if (context != null) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                        android.R.style.Theme_Material_Dialog, (datePicker, newYear, newMonth, newDay) -> {
                    String month1 = newMonth + 1 + "";
                    if (newMonth + 1 < 10) {
                        month1 = "0" + month1;
                    }
                    String selectedDate = newYear + "-" + month1 + "-" + (newDay < 10 ? "0" + newDay : newDay + "") + " 00:00";
                    TimePickerDialog dateTimePicker = new TimePickerDialog(context,
                            android.R.style.Theme_Material_Dialog, (timePicker, newHour, newMinute) -> {
                        String finalHour = newHour < 10 ? "0" + newHour : newHour + "";
                        String min = newMinute < 10 ? "0" + newMinute : newMinute + "";
                        String time = finalHour + ":" + min;
                        String setSelectedDate = selectedDate.substring(0, selectedDate.indexOf(" ")) + " " + time;
                        try {
                            SimpleDateFormat dateFormatWithTime = new SimpleDateFormat(ProjectPreferenceUtils.DEFAULT_DATE_FILTER_DATE_FORMAT, Locale.getDefault());
                            endDate = dateFormatWithTime.parse(setSelectedDate);
                            if (endDate != null && (startDate == null || endDate.after(startDate))) {
                                if (endDate.before(new Date())) {
                                    String toDate = dateFormatWithTime.format(endDate);
                                    // As for the start, dateFilter is updated before the button
                                    // text, and only once both bounds exist.
                                    if (startDate != null && !toDate.isEmpty()) {
                                        dateFilter = '\'' + dateFormatWithTime.format(startDate) + "' to '" + toDate + "'";
                                    }
                                    final DateFormat dateFormat = DateFormat.getDateTimeInstance(
                                            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                                    buttonTo.setText(dateFormat.format(endDate));
                                } else {
                                    endDate = null;
                                    buttonTo.setText(R.string.to);
                                    buttonTo.setError(getResources().getString(R.string.error_invalid_date));
                                }
                            } else {
                                endDate = null;
                                buttonTo.setText(R.string.to);
                                buttonTo.setError(getResources().getString(R.string.error_invalid_date));
                            }
                        } catch (ParseException exception) {
                            exception.printStackTrace();
                        }
                    }, hour, minute, true);
                    dateTimePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dateTimePicker.show();
                    visibleDialog = dateTimePicker;
                }, year, month, day);
                DatePicker datePicker = datePickerDialog.getDatePicker();
                datePicker.setMinDate(startDate != null ? startDate.getTime() : 0);
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.getDatePicker().setBackgroundColor(getResources().getColor(R.color.halfTransparent));
                datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                datePickerDialog.show();
                visibleDialog = datePickerDialog;
            }
        });

        // date filter type spinner
        SpinnerArrayAdapter spinnerArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, dateFilterTypes);
        // All spinners share one item layout; their positions index the lists declared as fields.
        spinnerDateFilterType.setAdapter(spinnerArrayAdapter);

        // auto refresh spinner
        SpinnerArrayAdapter autoRefreshArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, autoRefreshFrequencies);
        spinnerAutoRefresh.setAdapter(autoRefreshArrayAdapter);

        // predefined date filters menu
        SpinnerArrayAdapter predefinedFiltersArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, predefinedDateFilters);
        spinnerPredefinedDateFilters.setAdapter(predefinedFiltersArrayAdapter);

        // limit spinner
        SpinnerArrayAdapter limitsArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, dateFilterLimits);
        spinnerLimit.setAdapter(limitsArrayAdapter);

        // units spinner
        SpinnerArrayAdapter unitsArrayAdapter = new SpinnerArrayAdapter(getContext(),
                R.layout.spinner_filter_item, dateFilterUnits);
        spinnerUnits.setAdapter(unitsArrayAdapter);

        // Resolves the initial filter: global repositories always open on "Latest Month", others
        // on the user's saved filter, and the project default applies only when there are no user
        // settings.
        UserSettings userSettings = fragmentSharedData.getSharedData().getUserSettings();
        if (userSettings != null) {
            if (repositoryData != null && repositoryData.isGlobal() != null && repositoryData.isGlobal()) {
                dateFilter = "Latest Month";
            } else {
                dateFilter = userSettings.getDateFilter();
            }
        } else {
            dateFilter = ProjectPreferenceUtils.SETTINGS_DEFAULT_DATE_FILTER;
        }
        // hasData is passed as fetchViewlets: true when no dashboard is set, otherwise only if
        // summaries already exist.
        boolean hasData = true;
        if (dashboardData != null) {
            hasData = !(summaries == null || summaries.isEmpty());
        }
        updateDashboardUI(true, hasData);

        // set date filter menus according to user settings
        if (dateFilter != null && !dateFilter.contains(" to ")) {
            int predefinedFilter = DateFilterPredefined.parseId(dateFilter);
            // A result above 0 marks a predefined label.
            if (predefinedFilter > 0) {
                spinnerPredefinedDateFilters.setSelection(predefinedFilter);
                spinnerDateFilterType.setSelection(0);
            } else {
                String[] dateFilterParsed = dateFilter.trim().split("\\s+");
                if (dateFilterParsed.length == 2) {
                    String limit = dateFilterParsed[0];
                    String units = dateFilterParsed[1];
                    int limitIndex = DateFilterLimit.parseId(limit);
                    int unitsIndex = DateFilterUnits.parseId(units);
                    spinnerLimit.setSelection(limitIndex);
                    spinnerUnits.setSelection(unitsIndex);
                    textEditDateFilterValue.setText("");
                } else if (dateFilterParsed.length == 3) {
                    int limitIndex = DateFilterLimit.parseId(dateFilterParsed[0]);
                    spinnerLimit.setSelection(limitIndex);
                    String amount = dateFilterParsed[1];
                    textEditDateFilterValue.setText(amount);
                    int unitsIndex = DateFilterUnits.parseId(dateFilterParsed[2]);
                    spinnerUnits.setSelection(unitsIndex);
                }
                spinnerDateFilterType.setSelection(1);
            }
        } else if (dateFilter != null && dateFilter.contains(" to ")) {
            // Range form: splitting on " to " gives two quoted parts, and one character is cut
            // from each end to drop the quotes, e.g. "'a'" becomes "a", before both are parsed
            // with the filter date format and shown in the locale's medium format.
            String[] dateFilterParsed = dateFilter.trim().split("\\s+to\\s+");
            if (dateFilterParsed.length == 2) {
                SimpleDateFormat dateFormatWithTime = new SimpleDateFormat(ProjectPreferenceUtils.DEFAULT_DATE_FILTER_DATE_FORMAT, Locale.getDefault());
                String from = dateFilterParsed[0].substring(1, dateFilterParsed[0].length() - 1);
                String to = dateFilterParsed[1].substring(1, dateFilterParsed[1].length() - 1);
                try {
                    startDate = dateFormatWithTime.parse(from);
                    endDate = dateFormatWithTime.parse(to);
                    final DateFormat dateFormat = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
                    if (startDate != null && endDate != null) {
                        from = dateFormat.format(startDate);
                        to = dateFormat.format(endDate);
                        buttonFrom.setText(from);
                        buttonTo.setText(to);
                    }
                } catch (ParseException exception) {
                    exception.printStackTrace();
                }
            }
            // Filter type 2 selects the range panel even if parsing failed.
            spinnerDateFilterType.setSelection(2);
        }
        return view;
    }

    @Override
    public void onBecameInvisible() {
        super.onBecameInvisible();
        // returns to the summaries if a viewlet is currently shown
        if (containsSummaries() && recyclerView != null && recyclerView.getVisibility() != View.VISIBLE) {
            goToSummaries();
        }
        // dismisses the snackbar with the viewlet text, if present
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
        for (Viewlet viewlet : viewlets) {
            if (viewlet.getSnackbar() != null) {
                viewlet.getSnackbar().dismiss();
            }
        }
        if (searchView != null) {
            // The resulting text change also resets the summaries filter through
            // onQueryTextChange.
            searchView.setQuery("", true);
        }
        autoRefreshFrequency = AutoRefreshFrequency.NONE;
    }

    /**
     * Shows one filter panel per filter type: 0 the predefined spinner, 1 the limit/amount/unit
     * panel, 2 the date range; other positions leave the panels as they are.
     */
    private void updateDateFilterMenu(int selectedFilterType) {
        switch (selectedFilterType) {
            // filter by predefined filter
            case 0:
                spinnerPredefinedDateFilters.setVisibility(View.VISIBLE);
                customDateFilterLayout.setVisibility(View.GONE);
                dateRangeLayout.setVisibility(View.GONE);
                break;
            // filter by custom filter
            case 1:
                spinnerPredefinedDateFilters.setVisibility(View.GONE);
                customDateFilterLayout.setVisibility(View.VISIBLE);
                dateRangeLayout.setVisibility(View.GONE);
                break;
            // filter by date range
            case 2:
                spinnerPredefinedDateFilters.setVisibility(View.GONE);
                customDateFilterLayout.setVisibility(View.GONE);
                dateRangeLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the chosen frequency and starts the timer when its duration is positive. The choice
     * is written under the "<repository> $ <dashboard>" key into the current profile and copied
     * into the equal profile in the profile list, and the connection data is then set back on the
     * shared data. Without shared data or definitions nothing happens.
     */
    private void updateAutoRefresh(int position) {
        if (getFragmentSharedData() != null && repositoryData != null && dashboardData != null) {
            autoRefreshFrequency = AutoRefreshFrequency.parse(position);
            // A non-positive duration starts nothing; a runnable already queued stops at its next
            // run since it rechecks the duration.
            if (autoRefreshFrequency.getDuration() > 0) {
                startAutoRefresh();
            }
            Profile profile = getFragmentSharedData().getSharedData().getConnectionData()
                    .getCurrentProfile();
            String key = repositoryData.getId() + " $ " + dashboardData.getId();
            if (profile != null) {
                profile.setAutoRefreshFrequency(key, autoRefreshFrequency);
                ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                connectionData.setCurrentProfile(profile);
                if (connectionData.getProfiles() != null) {
                    for (Profile existingProfile : connectionData.getProfiles()) {
                        if (existingProfile.equals(profile)) {
                            existingProfile.setAutoRefreshFrequencies(profile.getAutoRefreshFrequencies());
                        }
                    }
                }
                getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            }
        }
    }

    /**
     * Schedules the refresh loop. Durations are in seconds, multiplied by 1000 for the handler,
     * e.g. 30 runs the first refresh after 30000 ms and then every 30000 ms, rereading the
     * frequency each time.
     */
    private void startAutoRefresh() {
        if (autoRefreshHandler == null) {
            autoRefreshHandler = new Handler();
        }
        int delay = 0;
        if (autoRefreshFrequency != null) {
            delay = autoRefreshFrequency.getDuration();
        }
        // Dropping queued runnables first keeps repeated selections from stacking several loops.
        autoRefreshHandler.removeCallbacksAndMessages(null);
        autoRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (autoRefreshFrequency != null && autoRefreshFrequency.getDuration() > 0) {
                    refreshDashboard(USE_DASHBOARD_DATA_CACHE_DEFAULT);
                    // Reposts itself with the current duration, so a new frequency takes effect
                    // from the next run.
                    autoRefreshHandler.postDelayed(this, autoRefreshFrequency.getDuration() * 1000L);
                }
            }
        }, delay * 1000L);
    }

    /**
     * Previous is shown whenever a viewlet is on screen, since stepping back from index 0 returns
     * to the summaries; next is shown while a later viewlet exists. With 3 viewlets, index -1
     * shows only next, index 1 both, index 2 only previous. The bar's visibility is decided here
     * from the two buttons alone, without consulting isUiHidden.
     */
    private void updateViewletNavigationButtons() {
        if (viewletIndex > -1) {
            buttonPreviousViewlet.setVisibility(View.VISIBLE);
        } else {
            buttonPreviousViewlet.setVisibility(View.GONE);
        }
        if (viewletIndex < viewlets.size() - 1 && viewlets.size() > 0) {
            buttonNextViewlet.setVisibility(View.VISIBLE);
        } else {
            buttonNextViewlet.setVisibility(View.GONE);
        }
        if (buttonPreviousViewlet.getVisibility() == View.GONE && buttonNextViewlet.getVisibility() == View.GONE) {
            viewletControlsLayout.setVisibility(View.GONE);
        } else {
            viewletControlsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns every filter control to its unselected look before the newly chosen one is
     * highlighted; skipped when detached, since resources are needed.
     */
    private void resetDateFilterMenus() {
        if (getContext() != null) {
            spinnerPredefinedDateFilters.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.background_spinner, null));
            spinnerLimit.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.background_spinner, null));
            spinnerUnits.setBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.background_spinner, null));
            buttonFrom.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.black2));
            buttonTo.setBackgroundTintList(AppCompatResources.getColorStateList(getContext(), R.color.black2));
        }
    }

    /**
     * Checks the dashboard definitions, not the built summaries list, so the answer holds even
     * before summaries are created.
     */
    private boolean containsSummaries() {
        boolean containsSummaries = false;
        if (dashboardData != null && dashboardData.getViewlets() != null && !dashboardData.getViewlets().isEmpty()) {
            for (ViewletData viewletData : dashboardData.getViewlets()) {
                if (viewletData.getViewletType().equals(ViewletType.SUMMARY)) {
                    containsSummaries = true;
                    break;
                }
            }
        }
        return containsSummaries;
    }

    /**
     * Update viewlet controls and area, according to the currently selected viewlet
     *
     * @param viewletIndex index of the viewlet in the data set
     */
    public void setUIForViewlet(int viewletIndex, boolean shouldNotify) {
        if (viewlets.isEmpty()) {
            return;
        }
        updateViewletNavigationButtons();
        if (viewletIndex < 0) {
            return;
        }
        if (viewletIndex < viewlets.size()) {
            currentViewlet = viewlets.get(viewletIndex).createViewlet(getFragmentSharedData()
                    .getSharedData().getServiceClient().getServiceVersion());
            textViewletName.setText(viewlets.get(viewletIndex).getViewletData().getName());
            // Tapping the name shows the viewlet's query in an indefinite snackbar; the lambda
            // uses the index passed to this call, which shadows the field.
            textViewletName.setOnClickListener(view -> {
                Activity activity = (Activity) getContext();
                if (activity != null && viewlets != null && viewlets.size() > viewletIndex
                        && viewlets.get(viewletIndex).getViewletData() != null
                        && viewlets.get(viewletIndex).getViewletData().getQuery() != null
                        && viewlets.get(viewletIndex).getViewletData().getQuery().length() > 0) {
                    snackbar = CustomSnackbar.make((ViewGroup) activity.findViewById(android.R.id.content), Snackbar.LENGTH_INDEFINITE);
                    snackbar.setText(viewlets.get(viewletIndex).getViewletData().getQuery());
                    snackbar.show();
                }
            });
            if (currentViewlet != null && shouldNotify) {
                // With no child the view is simply added. Otherwise the oldest child is dropped
                // when there are two, the new view goes in at position 1 and showNext animates to
                // it, so the flipper never holds more than two views.
                int size = flipper.getChildCount();
                if (size == 0) {
                    flipper.addView(currentViewlet);
                } else {
                    if (size > 1) {
                        flipper.removeViewAt(0);
                    }
                    flipper.addView(currentViewlet, 1);
                    flipper.showNext();
                }
            }
        } else {
            // The text changes only while the viewlet area is visible.
            if (flipper.getVisibility() == View.VISIBLE) {
                emptyViewViewlets.setText(getString(R.string.no_viewlets));
            }
        }
        // check if viewlet is paginator; its page bar stays hidden on the summaries screen
        if (viewletIndex < viewlets.size() && viewlets.get(viewletIndex) instanceof PaginatorViewlet
                && shouldNotify && this.viewletIndex >= 0) {
            setPaginatorTexts();
            String serviceVersion = getFragmentSharedData().getSharedData().getServiceClient().getServiceVersion();
            if (viewlets.get(viewletIndex).isSufficientData(serviceVersion)) {
                viewletPaginatorLayout.setVisibility(View.VISIBLE);
            } else {
                viewletPaginatorLayout.setVisibility(View.GONE);
            }
        } else {
            viewletPaginatorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the page bar for the current viewlet, which callers have checked is a paging viewlet.
     * Worked example: page 3, 25 rows per page and 60 rows in total give first 51, last min(75,
     * 60) = 60 and total 60 for the views counter.
     */
    private void setPaginatorTexts() {
        PaginatorViewlet paginatorViewlet = (PaginatorViewlet) viewlets.get(Math.max(viewletIndex, 0));
        // A page below 1, as on a fresh viewlet, is normalised to 1.
        if (paginatorViewlet.getCurrentPage() < 1) {
            paginatorViewlet.setCurrentPage(1);
        }

        if (viewlets.size() > 0) {
            int currentPage = paginatorViewlet.getCurrentPage();
            UserSettings userSettings = getUserSettings();
            int rowsPerPage;
            if (userSettings != null) {
                rowsPerPage = userSettings.getMaxRowsPerPage();
            } else {
                rowsPerPage = paginatorViewlet.getViewletData().getViewletType().getMaxRowsPerPage();
            }

            int pagesCount = paginatorViewlet.getViewletData().getPagesCount(rowsPerPage);
            // Limits typing in the page field to pages that exist.
            textEditCurrentPage.setFilters(new InputFilter[]{new InputFilterMinMax(1,  pagesCount)});
            String currentPageStr = String.format(Locale.getDefault(),"%d", currentPage);
            textEditCurrentPage.setText(currentPageStr);
            // The cursor goes to the end so further typing appends.
            textEditCurrentPage.setSelection(textEditCurrentPage.length());
            String pagesCountStr = String.format(Locale.getDefault(),"%d", pagesCount);
            textViewletPagesCount.setText(pagesCountStr);
            int first = currentPage * rowsPerPage - rowsPerPage + 1;
            int last = currentPage * rowsPerPage;
            // A viewlet with no count yet reports 0 total rows.
            int total = paginatorViewlet.getViewletData().getTotalRowCount() != null
                    ? paginatorViewlet.getViewletData().getTotalRowCount() : 0;
            int[] numbers = new int[]{first, Math.min(last, total), total};
            textViewletViewsCounter.setText(paginatorViewlet.getViewletViewsCounterText(numbers));
            updateViewletPaginator(currentPage, pagesCount);
        }
    }

    /**
     * From viewlet 0 it steps back to -1, the summaries screen; at -1 nothing moves.
     */
    private void goToPreviousViewlet() {
        if (viewletIndex > 0) { // go to previous viewlet
            viewletIndex -= 1;
            updateCurrentViewletData(false);
        } else if (viewletIndex == 0) {
            viewletIndex -= 1;
            toggleViewletsVisibility(true);
        }

        updateViewletNavigationButtons();
    }

    /**
     * From the summaries (-1) it loads viewlet 0 and switches to the viewlet area; at the last
     * viewlet nothing moves.
     */
    private void goToNextViewlet() {
        if (viewletIndex >= 0 && viewletIndex < viewlets.size() - 1) { // go to next viewlet
            viewletIndex += 1;
            updateCurrentViewletData(false);
        } else if (viewletIndex == -1) {// hide the summaries and move to the main viewlet
            viewletIndex += 1;
            updateCurrentViewletData(false);
            toggleViewletsVisibility(false);
        }

        updateViewletNavigationButtons();
    }

    /**
     * Used by updateDashboardUI; an index outside -1..size-1 changes nothing but the buttons.
     */
    private void goToViewlet(int index) {
        if (index >= 0 && index < viewlets.size()) { // go to the given viewlet
            viewletIndex = index;
            toggleViewletsVisibility(false);
            updateCurrentViewletData(false);
        } else if (index == -1) {// show the summaries
            viewletIndex = index;
            toggleViewletsVisibility(true);
        }

        updateViewletNavigationButtons();
    }

    /**
     * Unconditional return to the summaries screen; the viewlets keep their loaded data.
     */
    public void goToSummaries() {
        viewletIndex = -1;
        toggleViewletsVisibility(true);
        updateViewletNavigationButtons();
    }

    /**
     * Only charts are asked to revalidate when the page becomes visible again.
     */
    private void updateChart() {
        if (currentViewlet instanceof AndroidChart) {
            ((AndroidChart) currentViewlet).revalidateLater();
        }
    }

    /**
     * Leaves the buttons unchanged when any is missing or the page is outside 1..pagesCount;
     * otherwise first and previous need a page above 1, next and last a later page.
     */
    private void updateViewletPaginator(int currentPage, int pagesCount) {
        if (viewletPaginatorFirstPage == null || viewletPaginatorPreviousPage == null
                || viewletPaginatorNextPage == null || viewletPaginatorLastPage == null) {
            return;
        }
        if (currentPage >= 1 && currentPage <= pagesCount) {
            viewletPaginatorFirstPage.setEnabled(currentPage > 1);
            viewletPaginatorPreviousPage.setEnabled(currentPage > 1);
            viewletPaginatorNextPage.setEnabled(pagesCount > 1 && currentPage < pagesCount);
            viewletPaginatorLastPage.setEnabled(pagesCount > 1 && currentPage < pagesCount);
        }
    }

    /**
     * Get next viewlet data and update UI accordingly
     */
    private void getNextViewletPage() {
        if (!(viewlets.get(Math.max(viewletIndex, 0)) instanceof PaginatorViewlet)) {
            return;
        }
        PaginatorViewlet paginatorViewlet = (PaginatorViewlet) viewlets.get(Math.max(viewletIndex, 0));
        int currentPage = paginatorViewlet.getCurrentPage();
        ViewletData viewletData = paginatorViewlet.getViewletData();
        if (viewletData == null) {
            return;
        }
        UserSettings userSettings = getUserSettings();
        int rowsPerPage;
        if (userSettings != null) {
            rowsPerPage = userSettings.getMaxRowsPerPage();
        } else {
            rowsPerPage = viewletData.getViewletType().getMaxRowsPerPage();
        }
        // Nothing happens on the last page or without the page field.
        if (textEditCurrentPage != null && viewletData.getPagesCount(rowsPerPage) > currentPage) {
            currentPage += 1;
            int begin = currentPage * rowsPerPage - rowsPerPage + 1;
            paginatorViewlet.setCurrentPage(currentPage);
            String modifiers = "";
            if (paginatorViewlet instanceof TableViewlet) {
                modifiers = ViewletUtils.generateModifiersForViewlet(begin, rowsPerPage, paginatorViewlet.getSortField());
            } else if (paginatorViewlet instanceof TreeViewlet) {
                modifiers = viewletData.generateModifiersForTreeViewletParentNodes(begin, rowsPerPage);
            }
            if (paginatorViewlet instanceof TreeViewlet) {
                ((TreeViewlet) paginatorViewlet).clearNodes();
            }
            requestGetViewletData(viewletData, modifiers);
        }
    }

    /**
     * Get previous viewlet data and update UI accordingly
     */
    private void getPreviousViewletPage() {
        if (!(viewlets.get(Math.max(viewletIndex, 0)) instanceof PaginatorViewlet)) {
            return;
        }
        PaginatorViewlet paginatorViewlet = (PaginatorViewlet) viewlets.get(Math.max(viewletIndex, 0));
        int currentPage = paginatorViewlet.getCurrentPage();
        ViewletData viewletData = paginatorViewlet.getViewletData();
        if (viewletData == null) {
            return;
        }
        UserSettings userSettings = getUserSettings();
        int rowsPerPage;
        if (userSettings != null) {
            rowsPerPage = userSettings.getMaxRowsPerPage();
        } else {
            rowsPerPage = viewletData.getViewletType().getMaxRowsPerPage();
        }

        if (textEditCurrentPage != null && currentPage > 1) {
            currentPage -= 1;
            int begin = (currentPage - 1) * rowsPerPage + 1;
            paginatorViewlet.setCurrentPage(currentPage);
            String modifiers = "";
            if (paginatorViewlet instanceof TableViewlet) {
                modifiers = ViewletUtils.generateModifiersForViewlet(begin, rowsPerPage, paginatorViewlet.getSortField());
            } else if (paginatorViewlet instanceof TreeViewlet) {
                modifiers = viewletData.generateModifiersForTreeViewletParentNodes(begin, rowsPerPage);
            }
            if (paginatorViewlet instanceof TreeViewlet) {
                ((TreeViewlet) paginatorViewlet).clearNodes();
            }
            requestGetViewletData(viewletData, modifiers);
        }
    }

    /**
     * Get selected viewlet page data and update UI accordingly
     */
    private void goToViewletPage(int selectedPage) {
        if (!(viewlets.get(Math.max(viewletIndex, 0)) instanceof PaginatorViewlet)) {
            return;
        }
        PaginatorViewlet paginatorViewlet = (PaginatorViewlet) viewlets.get(Math.max(viewletIndex, 0));
        ViewletData viewletData = paginatorViewlet.getViewletData();
        if (viewletData == null) {
            return;
        }
        UserSettings userSettings = getUserSettings();
        int rowsPerPage;
        if (userSettings != null) {
            rowsPerPage = userSettings.getMaxRowsPerPage();
        } else {
            rowsPerPage = viewletData.getViewletType().getMaxRowsPerPage();
        }
        // For example page 4 with 25 rows per page starts at row 76.
        if (textEditCurrentPage != null && selectedPage >= 1 && selectedPage <= viewletData.getPagesCount(rowsPerPage)) {
            int begin = (selectedPage - 1) * rowsPerPage + 1;
            String modifiers = "";
            if (paginatorViewlet instanceof TableViewlet) {
                modifiers = ViewletUtils.generateModifiersForViewlet(begin, rowsPerPage, paginatorViewlet.getSortField());
            } else if (paginatorViewlet instanceof TreeViewlet) {
                modifiers = viewletData.generateModifiersForTreeViewletParentNodes(begin, rowsPerPage);
            }
            if (paginatorViewlet instanceof TreeViewlet) {
                ((TreeViewlet) paginatorViewlet).clearNodes();
            }
            requestGetViewletData(viewletData, modifiers);
            paginatorViewlet.setCurrentPage(selectedPage);
        }
    }

    /**
     * Get viewlet last page data and update UI accordingly
     */
    private void goToViewletLastPage() {
        if (!(viewlets.get(Math.max(viewletIndex, 0)) instanceof PaginatorViewlet)) {
            return;
        }
        PaginatorViewlet paginatorViewlet = (PaginatorViewlet) viewlets.get(Math.max(viewletIndex,0));
        int currentPage = paginatorViewlet.getCurrentPage();
        ViewletData viewletData = paginatorViewlet.getViewletData();
        if (viewletData == null) {
            return;
        }
        UserSettings userSettings = getUserSettings();
        int rowsPerPage;
        if (userSettings != null) {
            rowsPerPage = userSettings.getMaxRowsPerPage();
        } else {
            rowsPerPage = viewletData.getViewletType().getMaxRowsPerPage();
        }
        if (textEditCurrentPage != null && currentPage != viewletData.getPagesCount(rowsPerPage)) {
            int begin = (viewletData.getPagesCount(rowsPerPage) - 1) * rowsPerPage + 1;
            String modifiers = "";
            if (paginatorViewlet instanceof TableViewlet) {
                modifiers = ViewletUtils.generateModifiersForViewlet(begin, rowsPerPage, paginatorViewlet.getSortField());
            } else if (paginatorViewlet instanceof TreeViewlet) {
                modifiers = viewletData.generateModifiersForTreeViewletParentNodes(begin, rowsPerPage);
            }
            if (paginatorViewlet instanceof TreeViewlet) {
                ((TreeViewlet) paginatorViewlet).clearNodes();
            }
            requestGetViewletData(viewletData, modifiers);
            paginatorViewlet.setCurrentPage(viewletData.getPagesCount(rowsPerPage));
        }
    }

    /**
     * Reached from a TableViewlet header through IDelegate. The column index picks the column name
     * for the SortField, DESCENDING sets its descending flag, and the table returns to page 1
     * because earlier page offsets do not match the new order.
     */
    private void sortTable(TableViewlet viewlet, int column, SortState sortState) {
        ViewletData viewletData = viewlet.getViewletData();
        if (viewletData == null) {
            return;
        }
        UserSettings userSettings = getUserSettings();
        int rowsPerPage;
        if (userSettings != null) {
            rowsPerPage = userSettings.getMaxRowsPerPage();
        } else {
            rowsPerPage = viewletData.getViewletType().getMaxRowsPerPage();
        }
        String modifiers = ViewletUtils.generateModifiersForViewlet(1, rowsPerPage,
                new SortField(viewletData.getNames().get(column),
                        sortState.equals(SortState.DESCENDING)));
        requestGetViewletData(viewletData, modifiers);
        viewlet.setCurrentPage(1);
    }

    @Override
    public void onBecameVisible() {
        if (viewletControlsLayout != null) {
            if (isUiHidden != null && isUiHidden.get()) {
                viewletControlsLayout.setVisibility(View.GONE);
            } else {
                viewletControlsLayout.setVisibility(View.VISIBLE);
            }
        }
        updateChart();

        if (delegate != null) {
            refreshDashboard(dashboardData != null
                    && dashboardData.getViewlets() != null && !dashboardData.getViewlets().isEmpty());
        } else {
            if (getFragmentSharedData() != null) {
                Profile profile = getFragmentSharedData().getSharedData().getConnectionData()
                        .getCurrentProfile();
                if (profile != null && profile.getAutoRefreshFrequencies() != null) {
                    // Expects repositoryData and dashboardData to be set here, as the key is built
                    // without null checks.
                    String key = repositoryData.getId() + " $ " + dashboardData.getId();
                    if (profile.getAutoRefreshFrequencies().containsKey(key)) {
                        autoRefreshFrequency = profile.getAutoRefreshFrequencies().get(key);
                    }
                    if (autoRefreshFrequency != null) {
                        updateAutoRefresh(autoRefreshFrequency.getId());
                    }
                }
            }
        }

        updateDashboardUI(false, true);
        updateViewletNavigationButtons();
        super.onBecameVisible();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
        updateDashboardUI(true, false);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the variables editor over the current values and enum choices, and does nothing when
     * detached. The list is sorted in place first, so the new order also stays in variablesMap.
     */
    public void showEditVariablesDialog() {
        Context currentContext = getContext();
         if (currentContext == null) {
             return;
         }
         // Sort variablesMap entries
        if (variablesMap != null) {
            // Orders by the "variableString" text; an entry lacking a non-empty string under that
            // key is placed before the one it is compared with.
            Collections.sort(variablesMap, (o1, o2) -> {
               if (o1 == null || o1.isEmpty() || !o1.containsKey("variableString")
                       || !(o1.get("variableString") instanceof String) || ((String) o1.get("variableString")).isEmpty()) {
                   return -1;
               }
               if (o2 == null || o2.isEmpty() || !o2.containsKey("variableString")
                       || !(o2.get("variableString") instanceof String) || ((String) o2.get("variableString")).isEmpty()) {
                   return 1;
               }
               return ((String) o1.get("variableString")).compareTo(((String) o2.get("variableString")));
            });
        }
        EditVariablesDialog dialog = new EditVariablesDialog(currentContext, variablesMap, variableEnumsMap, variablesDialogDelegate);
        // On close the soft keyboard is forced hidden for the activity window.
        dialog.setOnDismissListener(dialog1 -> {
            if (getActivity() != null && getActivity().getWindow() != null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        visibleDialog = dialog;
    }

    /**
     * Sets the Empty TextViews visibility, when dashboard's summaries are being loaded
     */
    @SuppressLint("SetTextI18n")
    public void setEmptyView(boolean shouldShow) {
        isDataLoading = shouldShow;
        if (emptyViewSummaries != null) {
            emptyViewSummaries.setText(R.string.no_summaries_found);
            if (shouldShow) {
                emptyViewSummaries.setVisibility(View.GONE);
            }
        }
        if (summaryItemsEmptyViews != null && summaryItemsLoadingViews != null) {
           if (shouldShow) {
               for (ProgressBar loadingView : summaryItemsLoadingViews) {
                   loadingView.setVisibility(View.VISIBLE);
               }
               for (TextView emptyView : summaryItemsEmptyViews) {
                   emptyView.setVisibility(View.GONE);
               }
           } else {
               for (ProgressBar loadingView : summaryItemsLoadingViews) {
                   loadingView.setVisibility(View.GONE);
               }
               for (TextView emptyView : summaryItemsEmptyViews) {
                   emptyView.setText(R.string.no_record_found);
                   emptyView.setVisibility(View.VISIBLE);
               }
           }
        }
        if (!shouldShow) {
            isDataLoading = false;
        }
    }

    /**
     * Live validation while typing: shows the error text for an invalid page and clears it
     * otherwise; needs the field and an attached context.
     */
    private void onChangingViewletPage(String page) {
        if (textEditCurrentPage == null || getContext() == null) {
            return;
        }
        int errorResId = validateViewletPage(page);
        if (errorResId != 0) {
            textEditCurrentPage.setError(getString(errorResId));
        } else {
            textEditCurrentPage.setError(null);
        }
    }

    /**
     * Validates the given page no
     *
     * @param page page no to be validated
     * @return 0, if the page no validation passes, the resource id of the String to be shown as error, otherwise
     */
    private int validateViewletPage(String page) {
        UserSettings userSettings = getUserSettings();
        int rowsPerPage;
        if (userSettings != null) {
            rowsPerPage = userSettings.getMaxRowsPerPage();
        } else {
            rowsPerPage = viewlets.get(Math.max(viewletIndex,0)).getViewletData().getViewletType().getMaxRowsPerPage();
        }
        int language = 0;
        if (viewlets != null && !viewlets.isEmpty()) {
            if (TextUtils.isEmpty(page)) {
                language = R.string.validation_empty;
            } else {
                if (Integer.parseInt(page) > viewlets.get(Math.max(viewletIndex,0)).getViewletData()
                        .getPagesCount(rowsPerPage) || Integer.parseInt(page) < 1) {
                    language = R.string.validation_invalid_page_number;
                }
            }
        }
        return language;
    }

    /**
     * Empties the summaries list in place and redraws the empty list, switches the item views to
     * loading when the flag is false, and lets the delegate reload with the current dateFilter;
     * the flag is passed on to the delegate unchanged.
     */
    private void refreshDashboard(boolean isUserRefreshTrigger) {
        if (summaries != null) {
            summaries.clear();
        }
        if (summariesParentAdapter != null) {
            summariesParentAdapter.notifyDataSetChanged();
        }
        setEmptyView(!isUserRefreshTrigger);
        if (delegate != null) {
            delegate.afterRefreshDashboard(this, dateFilter, isUserRefreshTrigger);
        }
    }

    /**
     * Rebuilds the viewlet and summary objects only when fetchViewlets is true and both lists are
     * still empty, so repeated calls add no duplicates. Then re-selects the current viewlet, or
     * the first one on a dashboard without summaries, refreshes navigation, hands the summaries to
     * the adapter and hides the empty texts when the viewlet area is visible.
     */
    public void updateDashboardUI(boolean isConfigurationChange, boolean fetchViewlets) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (isUiHidden.get()) {
            viewletControlsLayout.setVisibility(View.GONE);
        } else {
            viewletControlsLayout.setVisibility(View.VISIBLE);
        }
        UserSettings userSettings = getUserSettings();
        if (dashboardData != null && dashboardData.getViewlets() != null
                && viewlets != null && viewlets.isEmpty() && summaries != null
                && summaries.isEmpty() && fetchViewlets) {
            for (int i = 0; i < dashboardData.getViewlets().size(); i++) {
                // Invalid definitions are skipped only for services not newer than 1.1; newer
                // services keep them.
                if (!isViewletValid(dashboardData.getViewlets().get(i))
                        && !VersionUtils.isNewerVersion(getFragmentSharedData().getSharedData().getServiceClient()
                        .getServiceVersion(), "1.1")) {
                    continue;
                }
                // Types the app cannot render are always skipped.
                if (!dashboardData.getViewlets().get(i).getViewletType().isSupported()) {
                    continue;
                }
                if (dashboardData.getViewlets().get(i).getViewletType().equals(ViewletType.SUMMARY)) {
                    // Summary
                    if (VersionUtils.isNewerVersion(getFragmentSharedData().getSharedData().getServiceClient()
                            .getServiceVersion(), "1.1")) {
                        // Assumes user settings are present on this path.
                        int maxSummaryItems = userSettings.getMaxSummaryItems();
                        summaries.add(Summary.createSummary(dashboardData.getViewlets().get(i), maxSummaryItems));
                    } else {
                        // older service versions
                        summaries.add(createSummary(dashboardData.getViewlets().get(i)));
                    }
                    continue;
                }
                switch (dashboardData.getViewlets().get(i).getViewletType()) {
                    // Table
                    case TABLE:
                        // The table reports sort requests back to sortTable through this method
                        // reference.
                        IDelegate tableViewletDelegate = this::sortTable;
                        viewlets.add(new TableViewlet(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning, tableViewletDelegate));
                        break;
                    // Tree
                    case TREE:
                        // A tree asks for a node's children through
                        // requestGetChildRowsForTreeViewlet.
                        TreeViewletNode.IDelegate treeNodeDelegate = this::requestGetChildRowsForTreeViewlet;
                        viewlets.add(new TreeViewlet(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning, treeNodeDelegate));
                        break;
                    // Area Chart
                    case AREACHART:
                        viewlets.add(new AreaChart(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Bar Chart
                    case BARCHART:
                        viewlets.add(new BarChart(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Col Chart
                    case COLCHART:
                        viewlets.add(new ColChart(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Histogram
                    case HISTOGRAM:
                        viewlets.add(new Histogram(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Line Chart
                    case LINECHART:
                        viewlets.add(new LineChart(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Pie Chart
                    case PIECHART:
                        viewlets.add(new PieChart(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Stack Chart
                    case STACKCHART:
                        viewlets.add(new StackChart(context, dashboardData.getViewlets().get(i),
                                userSettings, imageViewletWarning));
                        break;
                    // Raw Viewlet Type
                    case RAW:
                        // Raw viewlets take no user settings.
                        viewlets.add(new RawViewlet(context, dashboardData.getViewlets().get(i),
                                imageViewletWarning));
                        break;
                    // others are ignored
                    default: break;
                }
            }
        }
        if (dashboardData != null && dashboardData.getViewlets() != null
                && dashboardData.getViewlets().size() > 0 && fetchViewlets) {
            // An existing selection survives a rebuild; without summary definitions the first
            // viewlet is opened, since there is no summaries screen to show.
            if (viewletIndex >= 0) {
                goToViewlet(viewletIndex);
            } else if (!containsSummaries()) {
                goToViewlet(0);
            }
        }
        updateViewletNavigationButtons();
        if (summaries != null && summariesParentAdapter != null) {
            summariesParentAdapter.setData(summaries, isConfigurationChange, fetchViewlets);
        }
        // A visible viewlet area hides both empty texts, even if they were set above.
        if (flipper.getVisibility() == View.VISIBLE) {
            emptyViewViewlets.setVisibility(View.GONE);
            emptyViewSummaries.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a Summary locally for services not newer than 1.1. Each row becomes one SummaryItem:
     * with a single header, the first label and first value; with several headers and "group by"
     * in the lower-cased query, non-numeric columns are joined with "::" into the item name while
     * numeric columns become inner items; without "group by", every column becomes an inner item
     * and their names are joined with ", ".
     */
    @Deprecated
    private Summary createSummary(ViewletData viewletData) {
        Summary summary = new Summary();
        summary.setViewletData(viewletData);
        summary.setSummaryName(viewletData.getName());
        summary.setIsValid(viewletData.getValid());

        if (viewletData.getRows() != null) {
            for (int outerIndex = 0; outerIndex < viewletData.getRows().size(); outerIndex++) {
                SummaryItem summaryItem = new SummaryItem();
                StringBuilder fieldName = new StringBuilder();

                String query = "";
                if (viewletData.getQuery() != null) {
                    // Lower-casing lets "GROUP BY" in any letter case match below.
                    query = viewletData.getQuery().toLowerCase();
                }

                if (viewletData.getHeaders() != null) {
                    if (viewletData.getHeaders().size() == 1) {
                        StringBuilder rawFieldName = new StringBuilder(viewletData.getLabels().get(0));
                        String fullFieldName = rawFieldName.toString();
                        // The NUMBER_OF label is shown as the item-type specific text from
                        // FieldType.formatNumberOfStr, while the full name keeps the raw label.
                        if (rawFieldName.toString().equals(FieldType.NUMBER_OF.getLabel())) {
                            rawFieldName = new StringBuilder(FieldType.formatNumberOfStr(viewletData.getItemType()));
                        }

                        summaryItem.setFieldName(rawFieldName.toString());
                        summaryItem.setFullFieldName(fullFieldName);
                        summaryItem.setFieldValue(ViewletData.getFormattedValueString(viewletData.getRows().get(outerIndex).get(0),
                                viewletData.getTypes().get(0)));
                    } else if (viewletData.getHeaders().size() > 1) {
                        // Example: a row ["A", "B", 5] with types text, text, number and names x,
                        // y, n gives an item named "A::B" with one inner item n = 5 whose full
                        // name is "A::B::n"; that single inner item is then folded into its parent
                        // below.
                        if (query.contains("group by")) {
                            fieldName.append(ViewletData.getFormattedValueString(viewletData.getRows().get(outerIndex).get(0),
                                    viewletData.getTypes().get(0)));

                            String fullFieldName = fieldName.toString();
                            summaryItem.setFieldName(fieldName.toString());
                            summaryItem.setFullFieldName(fullFieldName);

                            for (int path = 1; path < viewletData.getTypes().size(); path++) {
                                if (!DataType.getType(viewletData.getTypes().get(path)).isNumeric()) {
                                    String fieldValue = ViewletData.getFormattedValueString(viewletData.getRows().get(outerIndex).get(path),
                                            viewletData.getTypes().get(path));
                                    fieldName.append("::").append(fieldValue);

                                    fullFieldName = fieldName.toString();
                                    summaryItem.setFieldName(fieldName.toString());
                                    summaryItem.setFullFieldName(fullFieldName);
                                } else {
                                    SummaryItem innerSummaryItem = new SummaryItem();
                                    StringBuilder rawFieldName = new StringBuilder(viewletData.getNames().get(path));
                                    String fieldNameToDisplay = rawFieldName.toString();
                                    if (rawFieldName.toString().equals(FieldType.NUMBER_OF.getLabel())) {
                                        rawFieldName = new StringBuilder(FieldType.formatNumberOfStr(viewletData.getItemType()));
                                    }

                                    fullFieldName = summaryItem.getFieldName() + "::" + fieldNameToDisplay;
                                    innerSummaryItem.setFieldName(rawFieldName.toString());
                                    innerSummaryItem.setFullFieldName(fullFieldName);
                                    innerSummaryItem.setFieldValue(ViewletData.getFormattedValueString(
                                            viewletData.getRows().get(outerIndex).get(path), viewletData.getTypes().get(path)));

                                    summaryItem.addInnerSummaryItem(innerSummaryItem);
                                }
                            }
                        } else {
                            for (int j = 0; j < viewletData.getTypes().size(); j++) {
                                String fieldNameToDisplay = viewletData.getNames().get(j);
                                if (fieldNameToDisplay.equals(FieldType.NUMBER_OF.getLabel())) {
                                    fieldNameToDisplay = FieldType.formatNumberOfStr(viewletData.getItemType());
                                }
                                if (j == 0) {
                                    fieldName = new StringBuilder(fieldNameToDisplay);
                                } else if (!fieldName.toString().isEmpty()) {
                                    fieldName.append(", ").append(fieldNameToDisplay);
                                }
                                SummaryItem summaryItemInner = new SummaryItem();
                                String fieldNameToDisplayInner = viewletData.getNames().get(j);
                                if (fieldNameToDisplayInner.equals(FieldType.NUMBER_OF.getLabel())) {
                                    fieldNameToDisplayInner = FieldType.formatNumberOfStr(viewletData.getItemType());
                                }
                                summaryItemInner.setFieldName(fieldNameToDisplayInner);
                                summaryItemInner.setFullFieldName(summaryItem.getFullFieldName() + "::" + viewletData.getNames().get(j));
                                summaryItemInner.setFieldValue(ViewletData.getFormattedValueString(viewletData.getRows().get(outerIndex).get(j), viewletData.getTypes().get(j)));

                                summaryItem.addInnerSummaryItem(summaryItemInner);
                            }
                            summaryItem.setFieldName(fieldName.toString());
                            summaryItem.setFullFieldName(fieldName.toString());
                        }
                    }

                    // An item with exactly one inner item takes that item's value and full name
                    // and drops the inner list.
                    if (summaryItem.getInnerSummaryItems() != null && summaryItem.getInnerSummaryItems().size() == 1) {
                        summaryItem.setFieldValue(summaryItem.getInnerSummaryItems().get(0).getFieldValue());
                        summaryItem.setFullFieldName(summaryItem.getInnerSummaryItems().get(0).getFullFieldName());
                        summaryItem.setInnerSummaryItems(null);
                    }

                    // set max summary items
                    if (summary.getSummaryItems() == null
                            || getFragmentSharedData() != null && getFragmentSharedData().getSharedData() != null &&
                            getFragmentSharedData().getSharedData().getUserSettings() != null &&
                            getFragmentSharedData().getSharedData().getUserSettings().getMaxSummaryItems() != null &&
                            (summary.getSummaryItems().size() < getFragmentSharedData()
                                    .getSharedData().getUserSettings().getMaxSummaryItems() ||
                                    getFragmentSharedData().getSharedData().getUserSettings().getMaxSummaryItems() == 0)) {
                        summary.addSummaryItem(summaryItem);
                    }

                    // Sparkline series are looked up by full field name; inner items whose name
                    // contains "s Count" use the NUMBER_OF label as key instead.
                    if (viewletData.getSparklineDataList() != null) {
                        if (summaryItem.getInnerSummaryItems() != null && !summaryItem.getInnerSummaryItems().isEmpty()) {
                            if (summaryItem.getInnerSummaryItems().size() == 1) {
                                summaryItem.setFieldValue(summaryItem.getInnerSummaryItems().get(0).getFieldValue());
                                summaryItem.setInnerSummaryItems(null);
                                summaryItem.setSparklineData(viewletData.getSparklineData(summaryItem.getFullFieldName()));
                            } else if (summaryItem.getInnerSummaryItems().size() > 1 && !query.contains("group by")) {
                                // group by not detected
                                for (SummaryItem innerItem : summaryItem.getInnerSummaryItems()) {
                                    // handling for number of items
                                    if (innerItem.getFieldName().contains("s Count")) {
                                        innerItem.setSparklineData(viewletData
                                                .getSparklineData(FieldType.NUMBER_OF.getLabel()));
                                    } else {
                                        innerItem.setSparklineData(viewletData.getSparklineData(innerItem.getFieldName()));
                                    }
                                }
                            }
                        } else {// no inner items
                            summaryItem.setSparklineData(viewletData.getSparklineData(summaryItem.getFullFieldName()));
                        }
                    }
                }
            }
        }
        return summary;
    }

    /**
     * Requests viewlet data from the server
     *
     * @param viewletData viewlet that needs new data
     * @param modifiers modifiers used eg paging, sorting, filtering
     */
    private void requestGetViewletData(ViewletData viewletData, String modifiers) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null || getContext() == null) {
            return;
        }
        // Returns silently when the viewlet's variables are not all set, so neither a request nor
        // a loading job starts.
        if (!viewletData.variableValuesSet(variablesMap)) {
            return;
        }
        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        // A fresh id per call lets the callback recognise through hasJob whether the job is still
        // registered.
        long requestId = getNewRequestId(fragmentSharedData);
        String timeZone = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();
        String variableString = viewletData.getVariablesMapStr(variablesMap);
        Call<ResponseBody> call = serviceClient.getUserService().getViewletData(repositoryData.getId(),
                viewletData.getId(),
                getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile().getToken(),
                timeZone, Locale.getDefault().toLanguageTag(), dateFilter, modifiers, variableString,
                dashboardData.getDataRepositoryID());

        messageJobStarted(requestId, call, getString(R.string.loading_viewlet), false);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call,
                                   @NonNull Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    // The codes ServiceClient names HTTP_CODE_SERVICE_UNAVAILABLE and
                    // HTTP_CODE_INTERNAL_SERVER_ERROR, and -1, pass without a message; other
                    // failures show the common text for the code.
                    if (response.code() != ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE && response.code() != ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR && response.code() != -1) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                } else {
                    // A job no longer registered, or a fragment no longer visible, makes the
                    // result stale: the body is not parsed, and the viewlet is redrawn only if
                    // this was the last job.
                    if (!hasJob(requestId) || isBecameInvisible()) {
                        messageJobEnded(requestId);
                        if (!hasSomeJobs()) {
                            setUIForViewlet(Math.max(viewletIndex, 0), true);
                        }
                        return;
                    }
                    InputStream is = null;
                    if (response.body() != null) {
                        is = response.body().byteStream();
                    }
                    ViewletData viewletDataNew = ServiceClient.parseViewletJsonResponse(is);
                    if (viewletDataNew != null && response.code() == ServiceClient.HTTP_CODE_OK) {
                        // Data is applied only while the definition is still one of the
                        // dashboard's viewlets, so a response for a replaced dashboard is
                        // discarded.
                        if (dashboardData != null && dashboardData.getViewlets().contains(viewletData)) {
                            viewletData.setHeaders(viewletDataNew.getHeaders());
                            viewletData.setLabels(viewletDataNew.getLabels());
                            viewletData.setTypes(viewletDataNew.getTypes());
                            viewletData.setNames(viewletDataNew.getNames());
                            viewletData.setRows(viewletDataNew.getRows());
                            viewletData.setShowAs(viewletDataNew.getShowAs());
                            viewletData.setItemType(viewletDataNew.getItemType());
                            viewletData.setDateFilter(viewletDataNew.getDateFilter());
                            viewletData.setTotalRowCount(viewletDataNew.getTotalRowCount());
                            viewletData.setDataJson(viewletDataNew.getDataJson());

                            // Request the child rows for each tree row
                            if ((viewletData.getViewletType().equals(ViewletType.TREE)
                                    || viewletDataNew.getViewletType().equals(ViewletType.TREE)) && viewletDataNew.getRows().size() > 0) {
                                String idFieldName = (String) viewletData.getSettings().get("settings.tree.ID");
                                int nodeIdColumnIndex = viewletData.getHeaders().indexOf(idFieldName);
                                if (nodeIdColumnIndex >= 0) {
                                    for (List<Object> row : viewletData.getRows()) {
                                        if (nodeIdColumnIndex < row.size()) {
                                            // The cast assumes the id column holds strings.
                                            String nodeId = (String) row.get(nodeIdColumnIndex);
                                            requestGetChildRowsForTreeViewlet(viewletData, nodeId);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (response.code() != -1) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                }
                // Ending the job before checking hasSomeJobs makes the last of several concurrent
                // responses do the single redraw.
                messageJobEnded(requestId);
                if (!hasSomeJobs()) {
                    setUIForViewlet(Math.max(viewletIndex, 0), true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // Cancelled calls end silently. Connection and unknown-host failures report the
                // HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR message while a network is connected and
                // HTTP_CODE_LOCAL_NO_INTERNET otherwise; timeouts report HTTP 408; any other
                // failure shows nothing.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext())
                                ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR
                                : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                    }
                }
                messageJobEnded(requestId);
                if (!hasSomeJobs()) {
                    setUIForViewlet(Math.max(viewletIndex, 0), true);
                }
            }
        });
    }

    /**
     * Requests child rows for node in tree viewlet
     *
     * @param viewletData viewlet that needs new data
     * @param nodeId node's id
     */
    private void requestGetChildRowsForTreeViewlet(ViewletData viewletData, String nodeId) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null || getContext() == null || viewletData == null || nodeId == null || nodeId.isEmpty()) {
            return;
        }
        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        String timeZone = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();
        String modifiers = viewletData.generateModifiersForTreeViewletChildNodes(nodeId);
        String token = getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile().getToken();
        // Empty modifiers mean no child query could be built, so nothing is sent.
        if (serviceClient == null || timeZone == null || modifiers.isEmpty()) {
            return;
        }
        long requestId = getNewRequestId(fragmentSharedData);
        String variableString = viewletData.variableValuesSet(variablesMap) ? viewletData.getVariablesMapStr(variablesMap) : "[]";

        Call<ResponseBody> call = serviceClient.getUserService().getViewletData(repositoryData.getId(),
                viewletData.getId(), token, timeZone, Locale.getDefault().toLanguageTag(), dateFilter,
                modifiers, variableString, dashboardData.getDataRepositoryID());

        messageJobStarted(requestId, call, getString(R.string.loading_viewlet), false);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call,
                                   @NonNull Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    if (response.code() != ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE && response.code() != ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR && response.code() != -1) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                } else {
                    if (!hasJob(requestId) || isBecameInvisible()) {
                        messageJobEnded(requestId);
                        if (!hasSomeJobs()) {
                            updateDashboardUI(false, true);
                            setUIForViewlet(Math.max(viewletIndex, 0), true);
                            setEmptyView(false);
                        }
                        return;
                    }
                    InputStream is = null;
                    if (response.body() != null) {
                        is = response.body().byteStream();
                    }
                    ViewletData viewletDataNew = ServiceClient.parseViewletJsonResponse(is);
                    if (viewletDataNew != null && response.code() == ServiceClient.HTTP_CODE_OK) {
                        if (viewletDataNew.getRows() != null && !viewletDataNew.getRows().isEmpty()) {
                            if (dashboardData != null && dashboardData.getViewlets().contains(viewletData)) {
                                // Appends rather than replaces, keeping the parent rows and other
                                // nodes' children.
                                viewletData.getRows().addAll(viewletDataNew.getRows());
                            }
                        }
                    } else if (response.code() != -1) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                }
                // On a response only the last job to end redraws, once for all child requests.
                messageJobEnded(requestId);
                if (!hasSomeJobs()) {
                    updateDashboardUI(false, true);
                    setUIForViewlet(Math.max(viewletIndex, 0), true);
                    setEmptyView(false);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext())
                                ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR
                                : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                    }
                }
                // After a failure the viewlet itself is not redrawn here, only the dashboard UI
                // and the loading views.
                messageJobEnded(requestId);
                if (!hasSomeJobs()) {
                    updateDashboardUI(false, true);
                    setEmptyView(false);
                }
            }
        });
    }
}
