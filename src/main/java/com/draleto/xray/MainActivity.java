/*
 * Hosts a single fragment container and drives navigation between the login, repository, settings,
 * profiles, about and add-profile screens. initData builds the shared services into a SharedData:
 * the service client, data manager, local persistence, JSON mapper and UI handler. It also
 * migrates stored server URLs and wraps everything, together with navigation callbacks, in a
 * FragmentSharedData that fragments obtain through getFragmentSharedData. initUI inflates the
 * layout, toolbar, drawer and an expandable navigation menu whose first group lists repositories
 * grouped by organization. Fragments report themselves through the afterBecameVisible callback,
 * which sets visibleFragment; options menus, network notices and permission results are then
 * routed to that fragment. Picking a repository fetches its dashboards over Retrofit and, on
 * success, replaces the root with a repository screen.
 */
package com.draleto.xray;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.MutableBoolean;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.navigation.NavigationView;
import com.draleto.xray.data.DashboardData;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.fragments.FragmentAbout;
import com.draleto.xray.fragments.FragmentAddProfileName;
import com.draleto.xray.fragments.FragmentAddProfileServer;
import com.draleto.xray.fragments.FragmentAddProfileToken;
import com.draleto.xray.fragments.FragmentBase;
import com.draleto.xray.fragments.FragmentBase.FragmentSharedData;
import com.draleto.xray.fragments.FragmentBase.IRunnableWithFragment;
import com.draleto.xray.fragments.FragmentBase.ISharedDataActivity;
import com.draleto.xray.fragments.FragmentDashboard;
import com.draleto.xray.fragments.FragmentLogin;
import com.draleto.xray.fragments.FragmentProfile;
import com.draleto.xray.fragments.FragmentProfiles;
import com.draleto.xray.fragments.FragmentRepository;
import com.draleto.xray.fragments.FragmentRoot;
import com.draleto.xray.fragments.FragmentSettings;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.storage.DataManager;
import com.draleto.xray.storage.LocalPersistence;
import com.draleto.xray.storage.SharedData;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SequentialIdGenerator;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.views.adapters.ExpandableListAdapter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ISharedDataActivity so fragments can reach the shared state and callbacks built in
 * initData. Every fragment transaction here requires the activity to be resumed, because
 * setRootFragment, addDeeperFragment and removeDeeperFragment all check isResumed first.
 */
public class MainActivity extends AppCompatActivity implements ISharedDataActivity {

    /**
     * Callback handed to the navigation menu adapter. Both implementations, in initUI and
     * refreshRepositoriesList, fetch the chosen repository's dashboards and close the drawer.
     */
    public interface IDelegate {
        void afterSelectedRepository(RepositoryData repositoryData);
    }

    /**
     * Position, in the data manager's repository list, of the repository shown last. It is -1
     * until a dashboard fetch succeeds and is recomputed with indexOf after each fetch. It is read
     * back when the repository screen is rebuilt after a configuration change or a back step, so
     * it stays meaningful only while that list keeps its order.
     */
    private int currentRepositoryIndex = -1;

    /**
     * Created lazily on the main looper by getUiHandler and handed to SharedData, which error
     * dialogs and fragments use to post delayed work.
     */
    private Handler uiHandler;
    /**
     * Holds the service client, data manager, persistence, JSON mapper, UI handler and connection
     * data; it is built once in initData and is also reachable by fragments through
     * fragmentSharedData.
     */
    private SharedData sharedData;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private NavigationView navigationView;
    private ExpandableListView navMenu;
    private ImageView imageNoConnection;

    /**
     * Last fragment reported through afterFragmentBecameVisible. Dashboard fragments are excluded,
     * so while a dashboard shows, this keeps pointing at the screen that hosts it. Many callbacks
     * below dispatch on its runtime type.
     */
    private FragmentBase visibleFragment;

    /**
     * Wraps sharedData together with the navigation callbacks; several checks below treat null
     * here as not yet initialised.
     */
    private FragmentSharedData fragmentSharedData;

    /**
     * Kept in a final field so initUI, which runs again on every configuration change, can remove
     * and re-add the same listener instance without registering it twice.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = this::updateActionBarBackState;

    /**
     * isResumed gates fragment transactions so none is committed after onPause. isFinishedInit
     * makes the first onResume open the login screen exactly once. isShuttingDown blocks
     * transactions once a double back press has started exiting.
     */
    private boolean isResumed, isFinishedInit, isShuttingDown;
    /**
     * Time in milliseconds of the previous back press on a root screen; navigateBack compares it
     * with the double-press interval to decide whether to exit.
     */
    private long lastBackPressedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as the splash screen library
        // requires.
        SplashScreen.installSplashScreen(this);

        super.onCreate(savedInstanceState);
        // initData must run before initUI: prepareListData reads repositories from the data
        // manager that initData places in sharedData.
        initData();
        initUI();
    }

    @Override
    protected void onDestroy() {
        if (sharedData != null) {
            // Drops SharedData's reference to the data manager when the activity is destroyed.
            sharedData.setDataManager(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState updates the toggle's indicator to match whether the drawer is open, once the
        // restored state has been applied.
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionBarDrawerToggle != null) {
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
        }

        // Inflating the layout again replaces drawerLayout, navigationView, navMenu and
        // actionBarDrawerToggle. visibleFragment still refers to the instance shown before the
        // change, and the branches below copy its state into a new instance.
        initUI();

        boolean isTabletMode = getResources().getBoolean(R.bool.isTablet);

        // Root screens are swapped in with setRootFragment without the fade or back-move flags.
        // Screens that were pushed on the back stack first pop the old entry with
        // removeDeeperFragment and then push the new one, which keeps the stack depth the same.
        // Other fragment types get no handling here.
        if (visibleFragment instanceof FragmentRepository) {
            // The repository screen is rebuilt from currentRepositoryIndex rather than from the
            // old fragment's state.
            navigateToSelectedRepository(currentRepositoryIndex, false);
        } else if (visibleFragment instanceof FragmentLogin) {
            setRootFragment(new FragmentLogin(), false, false);
        } else if (visibleFragment instanceof FragmentSettings) {
            setRootFragment(new FragmentSettings(), false, false);
        } else if (visibleFragment instanceof FragmentProfiles) {
            FragmentProfiles fragmentProfiles = new FragmentProfiles();
            fragmentProfiles.setState(((FragmentProfiles) visibleFragment).getDelegate());
            setRootFragment(fragmentProfiles, false, false);
        } else if (visibleFragment instanceof FragmentProfile) {
            FragmentProfile fragmentProfile = new FragmentProfile();
            fragmentProfile.setState(((FragmentProfile) visibleFragment).getDelegate(), ((FragmentProfile) visibleFragment).getProfile(), ((FragmentProfile) visibleFragment).isFromLogin());
            // false tells beforeRemove on the old fragment that this removal is not a back press.
            removeDeeperFragment(false);
            addDeeperFragment(fragmentProfile);
        } else if (visibleFragment instanceof FragmentAbout) {
            FragmentAbout fragmentAbout = new FragmentAbout();
            fragmentAbout.setState(((FragmentAbout) visibleFragment).getApiVersion());
            setRootFragment(fragmentAbout, false, false);
        } else if (visibleFragment instanceof FragmentAddProfileServer) {
            FragmentAddProfileServer fragmentAddProfileServer = new FragmentAddProfileServer();
            fragmentAddProfileServer.setState(((FragmentAddProfileServer)visibleFragment).isAddingFromMain());
            removeDeeperFragment(false);
            addDeeperFragment(fragmentAddProfileServer);
        } else if (visibleFragment instanceof FragmentAddProfileToken) {
            FragmentAddProfileToken fragmentAddProfileToken = new FragmentAddProfileToken();
            fragmentAddProfileToken.setState(((FragmentAddProfileToken)visibleFragment).getProfile(), ((FragmentAddProfileToken)visibleFragment).isAddingFromMain());
            removeDeeperFragment(false);
            addDeeperFragment(fragmentAddProfileToken);
        } else if (visibleFragment instanceof FragmentAddProfileName) {
            FragmentAddProfileName fragmentAddProfileName = new FragmentAddProfileName();
            fragmentAddProfileName.setState(((FragmentAddProfileName)visibleFragment).getProfile(), ((FragmentAddProfileName)visibleFragment).isAddingFromMain());
            removeDeeperFragment(false);
            addDeeperFragment(fragmentAddProfileName);
        }

        // Applies the connection state to the no-connection icon that initUI just re-inflated,
        // which starts with its layout's default visibility.
        afterNetworkConnectionStateChanged();

        // visibleFragment still refers to the pre-change instance here, so this acts on the screen
        // shown before the configuration change.
        if (isTabletMode && getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            if (visibleFragment instanceof FragmentRepository) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else {
            if (visibleFragment instanceof FragmentRepository) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // The receiver is registered on every resume and unregistered in onPause, so connectivity
        // broadcasts are handled only while the activity is in the foreground. The direct call
        // afterwards catches any change that happened while paused.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        afterNetworkConnectionStateChanged();

        // Login is opened here rather than in onCreate because setRootFragment commits only while
        // isResumed is true, and that flag was set just above.
        if (!isFinishedInit) {
            navigateToLogin();
            isFinishedInit = true;
        }
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver registered in onResume, before isResumed is cleared.
        unregisterReceiver(networkChangeReceiver);
        isResumed = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The visible fragment builds the menu. With no visible fragment, false is returned and no
        // menu is shown. invalidateOptionsMenu in afterFragmentBecameVisible makes this run again
        // for each new fragment.
        boolean result = false;
        if (visibleFragment != null) {
            MenuInflater menuInflater = getMenuInflater();
            result = visibleFragment.afterInflatingOptionsMenu(menu, menuInflater);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The drawer toggle gets the first chance at the home button, so taps on the drawer icon
        // never reach the fragment.
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (visibleFragment != null) {
            // The visibility toggle item flips the navigation panel between visible and gone. The
            // item is still passed on to the fragment afterwards.
            if (item.getItemId() == R.id.menu_item_toggle_visibility) {
                if (navigationView.getVisibility() == View.VISIBLE) {
                    navigationView.setVisibility(View.GONE);
                }
                else {
                    navigationView.setVisibility(View.VISIBLE);
                }
            }
            // The fragment's answer is the result for every item, the visibility toggle included.
            return visibleFragment.afterOptionsMenuItemSelected(item);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back button through navigateBack with isPressBack true, so the
        // fragment can veto it and root screens get double-press-to-exit.
        navigateBack(true, false);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key toggles the drawer only while it is unlocked, which
            // updateActionBarBackState allows only on repository and dashboard screens; the key is
            // consumed either way.
            if (drawerLayout != null && drawerLayout.getDrawerLockMode(navigationView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                if (!drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.openDrawer(navigationView);
                }
                else {
                    drawerLayout.closeDrawer(navigationView);
                }
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a camera request with exactly one result is handled here; any other request code or
        // result array goes straight to super.
        if (requestCode == ProjectPreferenceUtils.REQUEST_CODE_PERMISSION_CAMERA && grantResults.length == 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only FragmentAddProfileServer and FragmentProfile receive the result; any other
                // visible fragment is ignored.
                if (visibleFragment instanceof FragmentAddProfileServer) {
                    ((FragmentAddProfileServer)visibleFragment).setCameraPermissionGranted();
                } else if (visibleFragment instanceof FragmentProfile) {
                    ((FragmentProfile)visibleFragment).setCameraPermissionGranted();
                }
            } else {
                if (visibleFragment instanceof FragmentAddProfileServer) {
                    ((FragmentAddProfileServer)visibleFragment).setCameraPermissionGranted();
                } else if (visibleFragment instanceof FragmentProfile) {
                    ((FragmentProfile)visibleFragment).setCameraPermissionGranted();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public FragmentSharedData getFragmentSharedData() {
        // Fragments call this to get the shared data and navigation callbacks; it returns null
        // until initData has run in onCreate.
        return fragmentSharedData;
    }

    /**
     * Receives the connectivity broadcast registered in onResume and rechecks the network on each
     * one.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            afterNetworkConnectionStateChanged();
        }
    };

    /**
     * Runs through the requestCameraPermission callback. When the permission is already granted
     * nothing is requested, so onRequestPermissionsResult is not called.
     */
    protected void doRequestCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, ProjectPreferenceUtils.REQUEST_CODE_PERMISSION_CAMERA);
        }
    }

    /**
     * Creates the main-thread handler on first use and reuses it afterwards; if no main looper is
     * returned, the method returns null.
     */
    private Handler getUiHandler(){
        if (uiHandler == null) {
            Looper mainLooper = getMainLooper();
            if (mainLooper != null) {
                uiHandler = new Handler(mainLooper);
            }
        }
        return uiHandler;
    }

    /**
     * Hides the soft keyboard from the focused view before each fragment change so it does not
     * stay open over the next screen; without a focused view nothing happens.
     */
    private void dismissKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            SystemUtils.dismissKeyboard(view);
        }
    }

    /**
     * Runs on each back stack change and whenever a fragment becomes visible, and derives one of
     * three states. Repository and dashboard screens get an unlocked drawer with its indicator.
     * Other screens with a logged-in profile get a locked drawer and an up arrow. Without a
     * profile the drawer is locked, and the login screen also hides the action bar.
     */
    protected void updateActionBarBackState() {
        if (drawerLayout != null) {
            // hasProfile is false on the login screen even while a profile is still current, so
            // login always falls into the third state.
            boolean hasProfile = fragmentSharedData != null && fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile() != null && !(visibleFragment instanceof FragmentLogin);
            boolean isMainFragment = visibleFragment instanceof FragmentRepository || visibleFragment instanceof FragmentDashboard;
            boolean showBack = !isMainFragment && hasProfile;

            // The navigation panel is shown only to a logged-in user, which also overrides any
            // earlier manual toggle from the options menu.
            if (hasProfile) {
                navigationView.setVisibility(View.VISIBLE);
            }
            else {
                navigationView.setVisibility(View.GONE);
            }
            if (isMainFragment) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.show();
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            }
            else if (showBack) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.show();
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
                // With the drawer indicator disabled, the toolbar shows the up arrow, and its taps
                // go to the navigation click listener set in initUI, which calls navigateBack.
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                if (actionBar != null) {
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.show();
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    // Login is shown without an action bar.
                    if (visibleFragment instanceof FragmentLogin) {
                        actionBar.hide();
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                    else {
                        actionBar.show();
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                }

                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            }

            // A tablet in landscape hides the drawer indicator on the repository screen, and a
            // phone in any orientation shows it. A tablet in portrait keeps whatever the branches
            // above set.
            boolean isTabletMode = getResources().getBoolean(R.bool.isTablet);

            if (isTabletMode && getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
                if (visibleFragment instanceof FragmentRepository) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                }
            }
            else if (!isTabletMode) {
                if (visibleFragment instanceof FragmentRepository) {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            }
        }
    }

    /**
     * Replaces the whole screen with a new root. Nothing happens for null, for the fragment
     * already visible, or when the activity is finishing, shutting down or not resumed. The
     * animation is a fade, a move in the back direction, or a forward move, each with its reverse
     * pair for pops.
     */
    private void setRootFragment(FragmentRoot fragmentRoot, boolean isSlideFade, boolean isMoveFadeRight) {
        if (fragmentRoot != null && fragmentRoot != visibleFragment) {
            dismissKeyboard();
            // Skipping the transaction while not resumed avoids a commit after state has been
            // saved, which the fragment manager rejects with an exception; the requested screen is
            // then simply not shown.
            if (!isFinishing() && !isShuttingDown && isResumed) {
                if (visibleFragment != null) {
                    // beforeRemove gets false because replacing a root is never treated as a back
                    // press.
                    visibleFragment.beforeRemove(false);
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
                // entry, so deeper screens such as the add-profile steps do not survive under the
                // new root.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (isSlideFade) {
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                }
                else if (isMoveFadeRight) {
                    transaction.setCustomAnimations(R.anim.move_back_in, R.anim.move_back_out, R.anim.move_in, R.anim.move_out);
                }
                else {
                    transaction.setCustomAnimations(R.anim.move_in, R.anim.move_out, R.anim.move_back_in, R.anim.move_back_out);
                }
                transaction.replace(R.id.main_fragment_container, fragmentRoot);
                // commit schedules the transaction to run later. visibleFragment is not changed
                // here; it is set in afterFragmentBecameVisible.
                transaction.commit();
            }
        }
    }

    /**
     * Pushes a fragment over the current one and records it on the back stack, so back or
     * removeDeeperFragment returns to the previous screen. Returns the identifier from commit, or
     * -1 when nothing was committed because the fragment is null or the activity is finishing,
     * shutting down or paused. Unlike setRootFragment, it does not call beforeRemove on the
     * fragment it covers.
     */
    protected int addDeeperFragment(FragmentBase fragment) {
        int result = -1;

        if (fragment != null) {
            dismissKeyboard();
            if (!isFinishing() && !isShuttingDown && isResumed) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.move_in, R.anim.move_out, R.anim.move_back_in, R.anim.move_back_out);
                transaction.replace(R.id.main_fragment_container, fragment);
                transaction.addToBackStack(null);
                result = transaction.commit();
            }
        }
        return result;
    }

    /**
     * Pops one back stack entry after telling the visible fragment it is being removed and whether
     * a back press caused it. With an empty back stack, or when the activity cannot commit,
     * nothing happens and beforeRemove is not called.
     */
    private void removeDeeperFragment(boolean isPressBack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            dismissKeyboard();
            if (!isFinishing() && !isShuttingDown && isResumed) {
                if (visibleFragment != null) {
                    visibleFragment.beforeRemove(isPressBack);
                }

                // popBackStack runs later; once it completes, backStackChangedListener refreshes
                // the action bar state.
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * isPressBack is true for the system back button and isFromActualBack for the toolbar up
     * arrow; both are false for the afterSelectFragment callback, which therefore skips the veto
     * check. With entries on the back stack one is popped. With an empty stack, a screen other
     * than repository or login returns to the current repository, while a root screen either
     * closes an open drawer or needs a second press within the interval to exit.
     */
    protected void navigateBack(boolean isPressBack, boolean isFromActualBack) {
        if ((isPressBack || isFromActualBack) && visibleFragment != null && visibleFragment.isPreventBackPress()) {
            // The visible fragment does not allow going back right now
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        boolean backStackEmpty = fm.getBackStackEntryCount() == 0;

        if (backStackEmpty) {
            boolean isMainFragment = visibleFragment instanceof FragmentRepository || visibleFragment instanceof FragmentLogin;
            if (!isMainFragment) {
                // Requires currentRepositoryIndex to point at an element of the repository list.
                // For example, with index -1 before any repository was opened, back from settings
                // or about does nothing.
                if (sharedData.getDataManager().getRepositoriesData() != null && currentRepositoryIndex < sharedData.getDataManager().getRepositoriesData().size() && currentRepositoryIndex >= 0 && sharedData.getDataManager().getRepositoriesData().get(currentRepositoryIndex) != null) {
                    // Dashboards not yet loaded for this repository are fetched first, and the
                    // fetch navigates when it succeeds; with cached dashboards the repository
                    // screen opens straight away.
                    if (sharedData.getDataManager().getRepositoriesData().get(currentRepositoryIndex).getDashboardDataList() == null) {
                        requestGetRepositoryDashboards(sharedData.getDataManager().getRepositoriesData().get(currentRepositoryIndex), false);
                    } else {
                        // Collapses the repository group and resets FragmentRepository's static
                        // dashboard index before rebuilding the screen, as a successful fetch also
                        // does.
                        navMenu.collapseGroup(0);
                        FragmentRepository.resetCurrentDashboardIndex();
                        navigateToSelectedRepository(currentRepositoryIndex, false);
                    }
                }
            }
            else if (isPressBack) {
                // On phones, and on tablets in portrait, back first closes an open drawer; that
                // press neither exits nor updates lastBackPressedTime. In tablet landscape the
                // drawer is not checked.
                if (!getResources().getBoolean(R.bool.isTablet) || getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT) {
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(navigationView)) {
                        drawerLayout.closeDrawer(navigationView);
                        return;
                    }
                }
                long time = System.currentTimeMillis();
                // Example with interval I: a press at time 1000 shows the toast and stores 1000,
                // and a second press at 1000 + d exits when 1000 + I > 1000 + d, that is when d <
                // I.
                if (lastBackPressedTime + ProjectPreferenceUtils.DOUBLE_PRESS_BACK_TO_QUIT_INTERVAL_MS > time) {
                    // isShuttingDown is set before super.onBackPressed so that no later navigation
                    // commits a fragment transaction while the activity closes.
                    isShuttingDown = true;
                    super.onBackPressed();
                }
                else {
                    Toast.makeText(this, R.string.toast_press_back_again_to_exit, Toast.LENGTH_SHORT).show();
                }
                // Stored on both branches, so each press starts a new interval; presses spaced
                // further apart than the interval keep showing the toast.
                lastBackPressedTime = time;
            }
        } else {
            removeDeeperFragment(isPressBack);
        }
    }

    /**
     * Shows a repository screen as the new root, but only while a profile is logged in. An
     * out-of-range position such as -1 still shows the screen, without setState, so it has no
     * repository data. The animation is a fade if isSlideFade is true and the back-direction move
     * otherwise.
     */
    private void navigateToSelectedRepository(int position, boolean isSlideFade) {
        if (fragmentSharedData != null && fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile() != null) {
            FragmentRepository fragmentRepository = new FragmentRepository();
            if (sharedData.getDataManager().getRepositoriesData() != null && position >= 0 && sharedData.getDataManager().getRepositoriesData().size() > position) {
                fragmentRepository.setState(sharedData.getDataManager().getRepositoriesData().get(position));
            }
            setRootFragment(fragmentRepository, isSlideFade, true);
        }
    }

    /**
     * Opens login as the root with a fade unless it is already visible. The current profile, or
     * null, is passed to the login screen together with afterLogin as its callback.
     */
    private void navigateToLogin() {
        if (!(visibleFragment instanceof FragmentLogin)) {
            Profile lastUsedProfile = fragmentSharedData != null ? fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile() : null;
            FragmentLogin fragmentLogin = new FragmentLogin();
            fragmentLogin.setState(lastUsedProfile, this::afterLogin);
            setRootFragment(fragmentLogin, true, true);
        }
    }

    /**
     * Maps a navigation group position to an action in the order prepareListData builds: 0
     * repositories, 1 settings, 2 profiles, 3 about, 4 logout. Returns true only when a root
     * fragment was opened, and the group click listener uses that as handled. Returning false for
     * group 0 lets the list expand or collapse the repository group as usual.
     */
    protected boolean afterMenuItemSelected(int index) {
        FragmentRoot fragmentRoot = null;
        if (index == 0) {
            // Nothing to open for the repositories group
        }
        else if (index == 1) {
            drawerLayout.closeDrawers();
            navMenu.collapseGroup(0);
            fragmentRoot = new FragmentSettings();
        }
        else if (index == 2) {
            drawerLayout.closeDrawers();
            navMenu.collapseGroup(0);
            FragmentProfiles fragmentProfiles = new FragmentProfiles();
            // Login and logout on the profiles screen are routed back to this activity's
            // afterLogin and afterLogout.
            fragmentProfiles.setState(new FragmentProfiles.IDelegate() {
                @Override
                public void afterLogout() {
                    MainActivity.this.afterLogout();
                }

                @Override
                public void afterLogin() {
                    MainActivity.this.afterLogin();
                }
            });
            fragmentRoot = fragmentProfiles;
        }
        else if (index == 3) {
            drawerLayout.closeDrawers();
            navMenu.collapseGroup(0);
            fragmentRoot = new FragmentAbout();
        }
        else {
            // Index 4 logs out, which clears the current profile and opens login; any index above
            // 4 only closes the drawers.
            if (index == 4) {
                afterLogout();
            }
            drawerLayout.closeDrawers();
        }
        if (fragmentRoot != null) {
            setRootFragment(fragmentRoot, false, false);
            return true;
        }
        return false;
    }

    /**
     * Called through the afterBecameVisible callback. Dashboard fragments are skipped, so the
     * title, back arrow, options menu and visibleFragment stay with the screen hosting them. For
     * any other fragment it records the fragment, sets its title, recomputes the action bar state
     * and rebuilds the options menu through onCreateOptionsMenu.
     */
    protected void afterFragmentBecameVisible(FragmentBase fragmentBase) {
        if (!(fragmentBase instanceof FragmentDashboard)) {
            visibleFragment = fragmentBase;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // A null fragment clears the title.
                actionBar.setTitle(fragmentBase != null ? fragmentBase.getTitle(this) : "");
            }
            updateActionBarBackState();
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads connectivity and updates the shared state and the visible fragment. The body runs when
     * the state differs from the stored one, when none is stored yet, and whenever the network is
     * up. Each connected broadcast or resume therefore notifies again, while a disconnect is
     * reported only once. The no-connection icon is updated on every call.
     */
    protected void afterNetworkConnectionStateChanged() {
        final boolean isConnected = SystemUtils.isConnectedToNetwork(this);

        // Check if has connection changed
        if (sharedData != null && ((sharedData.getConnected() == null || sharedData.getConnected() != isConnected) || isConnected)) {
            sharedData.setConnected(isConnected);

            if (sharedData.getDataManager() != null) {
                // Neither call receives the new value; sharedData already holds it when they run.
                sharedData.getDataManager().afterNetworkConnectionStateChanged();
            }

            if (visibleFragment != null) {
                visibleFragment.afterConnectedChanged();
            }
        }

        if (imageNoConnection != null) {
            imageNoConnection.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows a modal confirmation in which exactly one callback runs, from the dismiss listener,
     * after the dialog closes. OK sets the flag before dismissing, so afterConfirm runs; Cancel,
     * back and any other dismissal run afterCancel. Either callback may be null.
     */
    protected void showConfirmationDialog(final String text, final Runnable afterConfirm, final Runnable afterCancel) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle("");

        TextView textView = dialog.findViewById(R.id.textView);
        textView.setText(text);

        // Texts longer than 50 characters are left-aligned and shorter ones centred; a null text
        // counts as short.
        boolean alignLeft = text != null && text.length() > 50;
        textView.setGravity(Gravity.CENTER_VERTICAL | (alignLeft ? Gravity.START : Gravity.CENTER_HORIZONTAL));

        Button dialogButtonCancel = dialog.findViewById(R.id.button_cancel);
        dialogButtonCancel.setOnClickListener(view -> dialog.dismiss());

        Button dialogButtonOk = dialog.findViewById(R.id.button_ok);
        // MutableBoolean carries the OK choice into the dismiss listener, because lambdas can only
        // capture effectively final variables.
        MutableBoolean confirmed = new MutableBoolean(false);
        dialogButtonOk.setOnClickListener(view -> {
            confirmed.value = true;
            dialog.dismiss();
        });

        // Back dismisses the dialog without confirming, so afterCancel runs.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog1.dismiss();
                return true;
            }
            return false;
        });

        dialog.setOnDismissListener(dialog12 -> {
            if (confirmed.value) {
                if (afterConfirm != null) {
                    afterConfirm.run();
                }
            }
            else {
                if (afterCancel != null) {
                    afterCancel.run();
                }
            }
        });

        dialog.show();
    }

    private void initUI() {
        // setContentView replaces the whole view tree, so every view field is read again below;
        // this method runs on create and again on each configuration change.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The no-connection indicator sits inside the toolbar, and its tooltip reuses the
        // no-internet message.
        imageNoConnection = toolbar.findViewById(R.id.indicatorNoConnection);
        TooltipCompat.setTooltipText(imageNoConnection, getString(R.string.error_no_internet));
        setSupportActionBar(toolbar);

        navigationView = findViewById(R.id.nav_view);
        // The navigation header is inflated onto the freshly set content view each time initUI
        // runs.
        navigationView.inflateHeaderView(R.layout.inc_navigation_header);
        navMenu = findViewById(R.id.navigation_menu);

        // listDataIcons reaches the adapter empty, since prepareListData adds no icons.
        List<String> listDataHeader = new ArrayList<>();
        List<Integer> listDataIcons = new ArrayList<>();
        LinkedHashMap<String, List<List<RepositoryData>>> listDataChild = new LinkedHashMap<>();

        prepareListData(listDataHeader, listDataChild, listDataIcons);

        // Choosing a repository in the menu closes the drawer at once, but navigation happens only
        // when the dashboard fetch succeeds.
        IDelegate delegate = repositoryData -> {
            requestGetRepositoryDashboards(repositoryData, false);
            drawerLayout.closeDrawers();
        };

        ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(this, delegate, listDataHeader, listDataChild, listDataIcons);

        // Group taps go to afterMenuItemSelected, whose result decides whether the list still
        // expands the tapped group.
        navMenu.setOnGroupClickListener((parent, v, groupPosition, id) -> afterMenuItemSelected(groupPosition));

        navMenu.setAdapter(expandableListAdapter);

        // The footer shows the localized version label followed by the build's version name; the
        // view is null-checked.
        String appVersion = getString(R.string.version) + " " + BuildConfig.VERSION_NAME;
        TextView footerAppVersion = findViewById(R.id.text_version_number);
        if (footerAppVersion != null) {
            footerAppVersion.setText(appVersion);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle links the toolbar's drawer icon to the drawer and, as a drawer listener,
        // animates the icon as the drawer moves.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_opened, R.string.drawer_closed);

        // With the drawer indicator off, toolbar navigation taps (the up arrow) reach this
        // listener and act as a back step that the visible fragment may veto.
        actionBarDrawerToggle.setToolbarNavigationClickListener(v -> navigateBack(false, true));

        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Removing first keeps a single registration even though initUI runs on every
        // configuration change.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

        // The drawer starts locked closed; updateActionBarBackState unlocks it for repository and
        // dashboard screens.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Fills the header list and maps each header to its children. Only the first group,
     * repositories, has children, grouped by organization; the other four map to empty lists.
     * Header strings are the map keys, so two headers with the same text would share one entry.
     */
    private void prepareListData(List<String> listDataHeader, LinkedHashMap<String, List<List<RepositoryData>>> listDataChild, List<Integer> listDataIcons) {
        listDataHeader.add(getString(R.string.repositories));
        listDataHeader.add(getString(R.string.settings));
        listDataHeader.add(getString(R.string.profiles));
        listDataHeader.add(getString(R.string.about));
        listDataHeader.add(getString(R.string.logout));

        // Reads whichever data manager sharedData holds at the time: the initial one on the first
        // build, the per-user one after login.
        List<List<RepositoryData>> dashboards = groupRepositories(sharedData.getDataManager().getRepositoriesData());

        List<List<RepositoryData>> settings = new ArrayList<>();
        List<List<RepositoryData>> profiles = new ArrayList<>();
        List<List<RepositoryData>> about = new ArrayList<>();
        List<List<RepositoryData>> logout = new ArrayList<>();

        listDataChild.put(listDataHeader.get(0), dashboards);
        listDataChild.put(listDataHeader.get(1), settings);
        listDataChild.put(listDataHeader.get(2), profiles);
        listDataChild.put(listDataHeader.get(3), about);
        listDataChild.put(listDataHeader.get(4), logout);
    }

    /**
     * Groups repositories by organization, keeping first-seen order for both the groups and their
     * members. A repository whose isGlobal is true goes to a group named Global; a null or false
     * isGlobal uses the organization name. Example: A (org X), B (global), C (org X) gives [[A,
     * C], [B]], built alongside the names [X, Global]. Null or empty input returns an empty list,
     * and only the groups are returned, not the names.
     */
    private List<List<RepositoryData>> groupRepositories(List<RepositoryData> repositoryDataList) {
        List<List<RepositoryData>> repositories = new ArrayList<>();
        List<String> organizations = new ArrayList<>();
        if (repositoryDataList != null && repositoryDataList.size() > 0) {
            String organizationName = repositoryDataList.get(0).isGlobal() != null && repositoryDataList.get(0).isGlobal() ? "Global" : repositoryDataList.get(0).getOrganizationName();
            organizations.add(organizationName);
            repositories.add(new ArrayList<RepositoryData>());
            repositories.get(0).add(repositoryDataList.get(0));
            if (repositoryDataList.size() > 1) {
                for (int i = 1; i < repositoryDataList.size(); i++) {
                    // Scans the known names: a match appends the repository to that group, and
                    // reaching the last name without a match starts a new group, so each
                    // repository lands in exactly one group.
                    for (int j = 0; j < organizations.size(); j++) {
                        organizationName = repositoryDataList.get(i).isGlobal() != null && repositoryDataList.get(i).isGlobal() ? "Global" : repositoryDataList.get(i).getOrganizationName();
                        if (organizationName.equals(organizations.get(j))) {
                            repositories.get(j).add(repositoryDataList.get(i));
                            break;
                        }
                        else if (!organizationName.equals(organizations.get(j)) && j == organizations.size() - 1) {
                            organizations.add(organizationName);
                            repositories.add(new ArrayList<RepositoryData>());
                            repositories.get(repositories.size() - 1).add(repositoryDataList.get(i));
                            break;
                        }
                    }
                }
            }
        }
        return repositories;
    }

    /**
     * Rebuilds the menu data and adapter from the current data manager without re-inflating the
     * layout, so the repository group shows the new list. It runs through the
     * refreshRepositoriesList callback and after login.
     */
    private void refreshRepositoriesList() {
        List<String> listDataHeader = new ArrayList<>();
        List<Integer> listDataIcons = new ArrayList<>();
        LinkedHashMap<String, List<List<RepositoryData>>> listDataChild = new LinkedHashMap<>();

        prepareListData(listDataHeader, listDataChild, listDataIcons);

        IDelegate delegate = repositoryData -> {
            requestGetRepositoryDashboards(repositoryData, false);
            drawerLayout.closeDrawers();
        };

        ExpandableListAdapter expandableListAdapter = new ExpandableListAdapter(this, delegate, listDataHeader, listDataChild, listDataIcons);

        navMenu.setOnGroupClickListener((parent, v, groupPosition, id) -> afterMenuItemSelected(groupPosition));

        navMenu.setAdapter(expandableListAdapter);
    }

    /**
     * Builds every shared service once per activity creation. Stored connection data is migrated
     * when the stored app version is missing or equals 1.0, and the current version is then
     * recorded so the migration does not repeat. The service client starts at the current
     * profile's server URL when one exists. The callbacks built at the end are how fragments drive
     * navigation.
     */
    private void initData() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Unknown JSON properties are ignored when reading, and null fields are left out when
        // writing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        Context applicationContext = getApplicationContext();

        SequentialIdGenerator sequentialIdGenerator = new SequentialIdGenerator();
        LocalPersistence localPersistence = new LocalPersistence(applicationContext);
        // Each stored URL not already ending in /jKool or /xray, with or without a trailing slash,
        // gets jKool appended. Example: a URL ending in /api/ becomes one ending in /api/jKool,
        // one ending in /api becomes one ending in /api/jKool, and one ending in /xray/ is kept as
        // it is.
        if (localPersistence.getAppVersion() == null || localPersistence.getAppVersion().equals("1.0")) {
            ConnectionData connectionData = localPersistence.getConnectionData();
            List<String> serverUrls = connectionData.getServerUrls();

            // Append the service path to server URLs stored without one
            for (int q = 0; q < serverUrls.size(); q++) {
                if (!(serverUrls.get(q).endsWith("/jKool") || serverUrls.get(q).endsWith("/jKool/")
                        || serverUrls.get(q).endsWith("/xray") || serverUrls.get(q).endsWith("/xray/"))) {
                    if (serverUrls.get(q).endsWith("/")) {
                        serverUrls.set(q, serverUrls.get(q) + "jKool");
                    }
                    else {
                        serverUrls.set(q, serverUrls.get(q) + "/jKool");
                    }
                }
            }
            connectionData.setServerUrls(serverUrls);

            // Each saved profile's server URL gets the same suffix rule; a null profile list is
            // skipped.
            List<Profile> profiles = connectionData.getProfiles();
            if (profiles != null) {
                for (Profile profile : profiles) {
                    if (!(profile.getServerUrl().endsWith("/jKool") || profile.getServerUrl().endsWith("/jKool/")
                            || profile.getServerUrl().endsWith("/xray") || profile.getServerUrl().endsWith("/xray/"))) {
                        if (profile.getServerUrl().endsWith("/")) {
                            profile.setServerUrl(profile.getServerUrl() + "jKool");
                        }
                        else {
                            profile.setServerUrl(profile.getServerUrl() + "/jKool");
                        }
                    }
                }
            }
            connectionData.setProfiles(profiles);

            // The current and last-used profiles are migrated separately and then set back on the
            // connection data; only the last-used one allows a null server URL.
            Profile currentProfile = connectionData.getCurrentProfile();
            if (currentProfile != null) {
                String serverUrl = currentProfile.getServerUrl();
                if (!(serverUrl.endsWith("/jKool") || serverUrl.endsWith("/jKool/")
                        || serverUrl.endsWith("/xray") || serverUrl.endsWith("/xray/"))) {
                    if (serverUrl.endsWith("/")) {
                        serverUrl += "jKool";
                    }
                    else {
                        serverUrl += "/jKool";
                    }
                }
                currentProfile.setServerUrl(serverUrl);
                connectionData.setCurrentProfile(currentProfile);
            }

            Profile lastUsedProfile = connectionData.getLastUsedProfile();
            if (lastUsedProfile != null) {
                String serverUrl = lastUsedProfile.getServerUrl();
                if (serverUrl != null) {
                    if (!(serverUrl.endsWith("/jKool") || serverUrl.endsWith("/jKool/")
                            || serverUrl.endsWith("/xray") || serverUrl.endsWith("/xray/"))) {
                        if (serverUrl.endsWith("/")) {
                            serverUrl += "jKool";
                        }
                        else {
                            serverUrl += "/jKool";
                        }
                    }
                }
                lastUsedProfile.setServerUrl(serverUrl);
                connectionData.setLastUsedProfile(lastUsedProfile);
            }
            localPersistence.setConnectionData(connectionData);
        }
        // Recorded on every launch, so the migration above runs only while the stored version is
        // missing or equals 1.0.
        localPersistence.setAppVersion(BuildConfig.VERSION_NAME);

        String serverUrl = "";
        if (localPersistence.getConnectionData().getCurrentProfile() != null && localPersistence.getConnectionData().getCurrentProfile().getServerUrl() != null) {
            serverUrl = localPersistence.getConnectionData().getCurrentProfile().getServerUrl();
        }
        // Connection and read timeouts come from the project preferences.
        ServiceClient serviceClient = new ServiceClient(serverUrl, ProjectPreferenceUtils.SERVICE_CONNECTION_TIMEOUT_MS, ProjectPreferenceUtils.SERVICE_READ_TIMEOUT_MS, applicationContext);

        Handler uiHandler = getUiHandler();
        // This initial manager is created without SharedData. It supplies repositories to the
        // first menu build, and afterLogin replaces it with one created with SharedData that
        // copies its repository list.
        DataManager dataManager = new DataManager(null, ProjectPreferenceUtils.DATAMANAGER_SYNC_CHECK_INTERVAL_MS, ProjectPreferenceUtils.DATAMANAGER_VALID_CACHE_TIME_MS);
        sharedData = new SharedData(sequentialIdGenerator, serviceClient, dataManager, localPersistence,
                objectMapper, uiHandler, applicationContext);

        // Lets a fragment request a back step; with both flags false, the visible fragment cannot
        // veto it.
        Runnable afterSelectFragment = () -> navigateBack(false, false);

        IRunnableWithFragment afterAddFragment = this::addDeeperFragment;

        // Opens the current profile's default repository if it is in the list, and otherwise the
        // first repository. A trailing &&global marker is removed from the stored default name
        // before it is compared with repository ids; for example, repoA&&global becomes repoA. If
        // several repositories match, the last one wins.
        Runnable afterLandingPage = () -> {
            int position = -1;
            for (RepositoryData repositoryData : sharedData.getDataManager().getRepositoriesData()) {
                String defaultRepositoryName = sharedData.getConnectionData().getCurrentProfile().getDefaultRepositoryName();
                if (defaultRepositoryName != null && defaultRepositoryName.endsWith("&&global")) {
                    defaultRepositoryName = defaultRepositoryName.substring(0, defaultRepositoryName.indexOf("&&global"));
                }
                if (repositoryData.getId().equals(defaultRepositoryName)) {
                    position = sharedData.getDataManager().getRepositoriesData().indexOf(repositoryData);
                }
            }
            if (position >= 0) {
                requestGetRepositoryDashboards(sharedData.getDataManager().getRepositoriesData().get(position), false);
            }
            else {
                requestGetRepositoryDashboards(sharedData.getDataManager().getRepositoriesData().get(0), false);
            }
        };

        Runnable afterLandingLogin = this::navigateToLogin;

        IRunnableWithFragment afterBecameVisible = this::afterFragmentBecameVisible;

        Runnable requestCameraPermission = this::doRequestCameraPermission;
        Runnable refreshRepositoriesList = this::refreshRepositoriesList;

        // Bundles the shared services with every navigation callback; fragments get this object
        // through getFragmentSharedData.
        fragmentSharedData = new FragmentSharedData(sharedData, afterSelectFragment, afterAddFragment, afterLandingPage, afterLandingLogin, afterBecameVisible, requestCameraPermission, refreshRepositoriesList);
    }

    /**
     * Fetches dashboards for one repository and, on success, stores them on that repository sorted
     * by name and opens it. The request is tied to a job id registered on the visible fragment. A
     * response is ignored unless the visible fragment still holds that id, so results for a screen
     * the user has left are dropped. Errors show a dialog that closes itself after the
     * notification timeout.
     */
    private void requestGetRepositoryDashboards(RepositoryData repositoryData, boolean isSlideFade) {
        Call<List<DashboardData>> call;
        String userToken = sharedData.getConnectionData().getCurrentProfile().getToken();
        String selectedRepository = null;
        // With an empty repository list, the repository id sent is null.
        if (sharedData.getDataManager().getRepositoriesData().size() > 0) {
            selectedRepository = repositoryData.getId();
        }

        if (fragmentSharedData != null && fragmentSharedData.getSharedData() != null) {
            ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
            // A fresh id for each request lets the fragment track overlapping loads separately.
            long id = fragmentSharedData.getSharedData().getCommonIdGenerator().getNextID();

            String timezone = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

            // The request carries the profile token, the local time zone id and the device
            // language tag.
            call = serviceClient.getUserService().getDashboards(selectedRepository, userToken, timezone, Locale.getDefault().toLanguageTag());

            if (visibleFragment != null) {
                // The job is registered with the visible fragment before the call is enqueued, so
                // hasJob can match it in the callback; with no visible fragment, the response is
                // dropped in onResponse.
                visibleFragment.messageJobStarted(id, call, getString(R.string.loading), true);
            }

            // Retrofit on Android delivers these callbacks on the main thread, so they can touch
            // views and fragments directly.
            call.enqueue(new Callback<List<DashboardData>>() {
                @Override
                public void onResponse(@NonNull Call<List<DashboardData>> call, @NonNull Response<List<DashboardData>> response) {
                    // A response whose job the visible fragment no longer has, or that arrives
                    // with no visible fragment, is dropped without ending any job.
                    if (visibleFragment != null && visibleFragment.hasJob(id)) {

                        List<DashboardData> dashboardResponse = response.body();
                        if (dashboardResponse != null && response.isSuccessful()) {
                            if (sharedData != null && sharedData.getDataManager() != null && sharedData.getDataManager().getRepositoriesData() != null) {
                                // Sorts by name with nulls first: a null dashboard or name
                                // compares as smaller, so unnamed entries come first.
                                Collections.sort(dashboardResponse, (o1, o2) -> {
                                    if (o1 != null && o1.getName() != null) {
                                        if (o2 == null || o2.getName() == null) {
                                            return 1;
                                        }
                                        else {
                                            return o1.getName().compareTo(o2.getName());
                                        }
                                    }
                                    else {
                                        return -1;
                                    }
                                });

                                // indexOf finds repositoryData in the current list by equals; if
                                // it is no longer there, the dashboards are not stored and no
                                // navigation happens.
                                currentRepositoryIndex = sharedData.getDataManager().getRepositoriesData().indexOf(repositoryData);
                                if (currentRepositoryIndex >= 0) {
                                    // The sorted list is stored on the repository object inside
                                    // the list, so a later back step can reopen it without
                                    // fetching again.
                                    sharedData.getDataManager().getRepositoriesData().get(currentRepositoryIndex).setDashboardDataList(dashboardResponse);
                                    navMenu.collapseGroup(0);
                                    FragmentRepository.resetCurrentDashboardIndex();
                                    navigateToSelectedRepository(currentRepositoryIndex, isSlideFade);
                                }
                            }
                        }
                        else {
                            // Reached for an error status or an empty body; the status code picks
                            // the message.
                            String message = getCommonServerErrorCodeMessage(response.code());

                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_error);
                            dialog.setTitle("");

                            TextView text = dialog.findViewById(R.id.textView);
                            text.setGravity(Gravity.CENTER_VERTICAL | (message.length() > 50 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
                            text.setText(message);

                            Button dialogButtonOk = dialog.findViewById(R.id.button_ok);
                            dialogButtonOk.setOnClickListener(view -> dialog.dismiss());

                            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog1.dismiss();
                                    return true;
                                }
                                return false;
                            });

                            dialog.show();

                            FragmentSharedData fragmentSharedData = getFragmentSharedData();
                            if (fragmentSharedData != null) {
                                // The dialog also closes on its own after the error timeout if the
                                // user has not closed it.
                                fragmentSharedData.getSharedData().getUiHandler().postDelayed(dialog::dismiss, ProjectPreferenceUtils.NOTIFICATION_ERROR_TIMEOUT_MS);
                            }
                        }

                        // Ends the job on the fragment that started it, for success and error
                        // alike.
                        visibleFragment.messageJobEnded(id);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<List<DashboardData>> call, @NonNull Throwable t) {
                    // Cancelled calls are ignored completely; no dialog is shown and the job is
                    // not ended.
                    if (!call.isCanceled()) {
                        String errorMessage = "";

                        if (t instanceof ConnectException || t instanceof UnknownHostException) {
                            // 1001 and 1002 are local codes, not HTTP statuses. With the network up, a
                            // refused connection or unknown host is reported as an invalid URL;
                            // without it, as no internet.
                            int errorCode = SystemUtils.isConnectedToNetwork(MainActivity.this) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET;
                            errorMessage = getCommonServerErrorCodeMessage(errorCode);
                        }
                        else if (t instanceof SocketTimeoutException) {
                            errorMessage = getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT);
                        }

                        if (!errorMessage.isEmpty()) {
                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_error);
                            dialog.setTitle("");

                            TextView text = dialog.findViewById(R.id.textView);
                            text.setGravity(Gravity.CENTER_VERTICAL | (errorMessage.length() > 50 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
                            text.setText(errorMessage);

                            Button dialogButtonOk = dialog.findViewById(R.id.button_ok);
                            dialogButtonOk.setOnClickListener(view -> dialog.dismiss());

                            dialog.setOnKeyListener((dialog1, keyCode, event) -> {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog1.dismiss();
                                    return true;
                                }
                                return false;
                            });

                            dialog.show();

                            FragmentSharedData fragmentSharedData = getFragmentSharedData();
                            if (fragmentSharedData != null) {
                                fragmentSharedData.getSharedData().getUiHandler().postDelayed(dialog::dismiss, ProjectPreferenceUtils.NOTIFICATION_ERROR_TIMEOUT_MS);
                            }
                        }

                        if (visibleFragment != null) {
                            visibleFragment.messageJobEnded(id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps a status or local code to a message; null and any code not listed fall back to the
     * generic server-response error.
     */
    private String getCommonServerErrorCodeMessage(Integer errorCode) {
        if (errorCode != null) {
            if (errorCode == ServiceClient.HTTP_CODE_OK) {
                return getString(R.string.error_incorrect_token);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET) {
                return getString(R.string.error_no_internet);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR) {
                return getString(R.string.error_invalid_url);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_UNAUTHORIZED) {
                return getString(R.string.error_server_authentication);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_NOT_FOUND) {
                return getString(R.string.error_not_found);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR) {
                return getString(R.string.error_internal_server_error);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_REQUEST_TIMEOUT) {
                return getString(R.string.error_server_not_responding);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE) {
                return getString(R.string.error_service_unavailable);
            }
            else if (errorCode == ServiceClient.HTTP_CODE_BAD_REQUEST) {
                return getString(R.string.error_bad_request);
            }
        }
        return getString(R.string.error_in_server_response);
    }

    /**
     * Creates a data manager bound to SharedData that starts with the current manager's repository
     * list, so repositories loaded before login are kept. Returns null when sharedData is null.
     */
    private DataManager createUserDataManager(SharedData sharedData) {
        if (sharedData != null) {
            DataManager dataManager = new DataManager(sharedData, ProjectPreferenceUtils.DATAMANAGER_SYNC_CHECK_INTERVAL_MS, ProjectPreferenceUtils.DATAMANAGER_VALID_CACHE_TIME_MS);
            dataManager.setRepositoriesData(sharedData.getDataManager().getRepositoriesData());
            return dataManager;
        }
        return null;
    }

    /**
     * Runs when login completes. It makes sure user settings exist, swaps in a data manager bound
     * to SharedData, rebuilds the menu, and opens the default repository or else the first one.
     * Nothing is opened when no profile is current or no repositories are loaded. The default
     * repository opens with the move animation, the first one with a fade.
     */
    protected void afterLogin() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData != null) {

            // User settings are created empty the first time a login completes.
            if (fragmentSharedData.getSharedData() != null && fragmentSharedData.getSharedData().getUserSettings() == null) {
                UserSettings userSettings = new UserSettings();
                fragmentSharedData.getSharedData().setUserSettings(userSettings);
            }

            if (sharedData.getConnectionData().getCurrentProfile() != null) {
                DataManager userDataManager = createUserDataManager(sharedData);
                if (userDataManager != null) {
                    sharedData.setDataManager(userDataManager);

                    refreshRepositoriesList();

                    // With no repositories loaded, the user stays on the current screen after the
                    // menu refresh.
                    if (sharedData.getDataManager().getRepositoriesData() != null && sharedData.getDataManager().getRepositoriesData().size() > 0) {
                        int position = -1;
                        for (RepositoryData repositoryData : sharedData.getDataManager().getRepositoriesData()) {
                            // Uses the same &&global stripping and last-match rule as the
                            // landing-page callback in initData.
                            String defaultRepositoryName = sharedData.getConnectionData().getCurrentProfile().getDefaultRepositoryName();
                            if (defaultRepositoryName != null && defaultRepositoryName.endsWith("&&global")) {
                                defaultRepositoryName = defaultRepositoryName.substring(0, defaultRepositoryName.indexOf("&&global"));
                            }

                            if (repositoryData.getId().equals(defaultRepositoryName)) {
                                position = sharedData.getDataManager().getRepositoriesData().indexOf(repositoryData);
                            }
                        }
                        if (position >= 0) {
                            requestGetRepositoryDashboards(sharedData.getDataManager().getRepositoriesData().get(position), false);
                        }
                        else {
                            requestGetRepositoryDashboards(sharedData.getDataManager().getRepositoriesData().get(0), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the current profile into the last-used slot, clears the current profile and the
     * service client's base URL, stores the connection data back, and shows login. navigateToLogin
     * then passes a null profile to the login screen, since the current one has just been cleared.
     */
    protected void afterLogout() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData != null) {
            SharedData sharedData = fragmentSharedData.getSharedData();
            ConnectionData connectionData = sharedData.getConnectionData();
            // The current profile must be copied to last-used before the next line clears it.
            connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
            connectionData.setCurrentProfile(null);
            sharedData.getServiceClient().setBaseUrl(null);
            sharedData.setConnectionData(connectionData);
            navigateToLogin();
        }
    }
}
