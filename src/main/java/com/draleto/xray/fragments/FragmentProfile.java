/*
 * Edits one stored connection profile (name, token, server URL and default repository), checks the
 * fields as they change, and writes accepted edits back into the shared connection data. It can
 * also delete the profile, or a server URL together with the profiles using it, with an undo
 * snackbar. It can switch the app to this profile by asking the server for its version and then
 * loading repositories. setState must run before onCreateView: it supplies the profile and builds
 * currentProfile, a field-by-field snapshot that later shows whether the profile has unsaved
 * edits. The spinner listeners store their choices in serverUrlToSet and defaultRepoToSet, and
 * updateProfile copies those choices into the profile only after validation passes. onCreateView
 * saves the repository list and service version, and a switch attempt saves previousProfile, so
 * resetValues can put the shared state back after a failed switch.
 */
package com.draleto.xray.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.storage.SharedData;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.AddServerUrlDialog;
import com.draleto.xray.views.CustomSnackbar;
import com.draleto.xray.views.EditServerUrlDialog;
import com.draleto.xray.views.ScanQRDialog;
import com.draleto.xray.views.TextViewValidator;
import com.draleto.xray.views.adapters.SpinnerArrayAdapter;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentProfile extends FragmentBase {

    private EditText editProfileName;
    private EditText editToken;
    /**
     * View handed to AddServerUrlDialog along with the URL list, spinner and adapter, so the
     * dialog can update all of them.
     */
    private TextView emptySpinner;

    private Spinner serverUrlsSpinner;
    private Spinner defaultRepoSpinner;
    private ImageButton buttonEditUrl;

    private ArrayAdapter serverUrlsSpinnerAdapter;
    private ArrayAdapter defaultRepoSpinnerAdapter;

    /**
     * Position of profile in connectionData's profile list, found with indexOf (and so with
     * Profile.equals) in onCreateView; it is -1 when the profile is not in the list. Saving writes
     * to this slot, undo of a single delete reinserts here, and isNameInUse skips this entry.
     */
    private int profileIndex;
    /**
     * Decides which menu items are shown, and whether saving a profile that is not the current one
     * returns to the login screen or goes back normally.
     */
    private boolean isFromLogin;
    /**
     * Set when camera permission arrives while the fragment is hidden, so onBecameVisible opens
     * the scan dialog later.
     */
    private boolean toScanOnVisible;

    /**
     * The profile being edited; updateProfile changes this object in place.
     */
    private Profile profile;
    /**
     * Current profile as it was before a switch attempt; resetValues makes it current again.
     */
    private Profile previousProfile;
    /**
     * Snapshot of profile's fields taken in setState; comparing it with profile tells whether
     * there are unsaved edits.
     */
    private Profile currentProfile;
    private ConnectionData connectionData;

    /**
     * Display strings for the default repository spinner, in the same order as the repository
     * list, so a spinner position is also an index into that list. An entry is null when a
     * repository id has no "$".
     */
    private List<String> repositoriesIds = new ArrayList<>();
    /**
     * Saved in onCreateView so resetValues can restore the data manager's repositories after a
     * failed switch.
     */
    private List<RepositoryData> previousRepositories;
    private String previousServiceVersion;
    /**
     * URL chosen in the server spinner; validateProfileChanges fails while it is null or empty.
     */
    private String serverUrlToSet;
    /**
     * Id of the selected repository, with "&&global" appended when the repository is global, which
     * is the form formatRepositoryId(String) reads back.
     */
    private String defaultRepoToSet;

    protected FragmentProfiles.IDelegate delegate;

    /**
     * Captured when the menu is inflated; until then it is null and the enable and disable calls
     * skip it.
     */
    private MenuItem buttonSave;
    /**
     * Last dialog shown, dismissed in onBecameInvisible so it does not stay open over another
     * page.
     */
    private Dialog visibleDialog;
    /**
     * Only one of these snackbars is kept at a time; each is dismissed before a new one is made.
     */
    private CustomSnackbar snackbar;

    /**
     * Builds currentProfile as a new object with the fields set one by one, so edits made later to
     * profile do not change the snapshot that isPreventBackPress and actionUpdateAndSaveProfile
     * compare against.
     */
    public void setState(FragmentProfiles.IDelegate delegate, Profile profile, boolean isFromLogin) {
        this.delegate = delegate;
        this.profile = profile;
        this.currentProfile = new Profile();
        this.currentProfile.setName(profile.getName());
        this.currentProfile.setServerUrl(profile.getServerUrl());
        this.currentProfile.setToken(profile.getToken());
        this.currentProfile.setDefaultRepositoryName(profile.getDefaultRepositoryName());

        this.currentProfile.setDefaultDashboards(profile.getDefaultDashboards());
        this.currentProfile.setAutoRefreshFrequencies(profile.getAutoRefreshFrequencies());

        this.isFromLogin = isFromLogin;
    }

    /**
     * After the base class reports that jobs have ended, resetValues puts back the state saved
     * before a profile switch.
     */
    @Override
    public void messageJobsEnded() {
        super.messageJobsEnded();
        resetValues();
    }

    /**
     * Puts the shared state back: the saved previousProfile becomes current and last used, and its
     * URL becomes the client's base URL. The service version and repository list saved in
     * onCreateView are also restored. Each part is guarded on its own, so a part that was never
     * saved is left alone. Without shared data the method does nothing.
     */
    private void resetValues() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null || fragmentSharedData.getSharedData() == null) {
            return;
        }
        SharedData sharedData = fragmentSharedData.getSharedData();

        if (previousProfile != null) {
            connectionData.setCurrentProfile(previousProfile);
            connectionData.setLastUsedProfile(previousProfile);
            sharedData.setConnectionData(connectionData);
            sharedData.getServiceClient().setBaseUrl(previousProfile.getServerUrl());
        }

        if (previousServiceVersion != null && sharedData.getServiceClient() != null) {
            sharedData.getServiceClient().setServiceVersion(previousServiceVersion);
        }

        if (previousRepositories != null && sharedData.getDataManager() != null) {
            sharedData.getDataManager().setRepositoriesData(previousRepositories);
        }
    }

    /**
     * Opens the scan dialog at once if the fragment is visible, passing false so permission is not
     * requested again. Otherwise the flag stays set and onBecameVisible opens the dialog.
     */
    public void setCameraPermissionGranted() {
        toScanOnVisible = true;
        if (!isBecameInvisible()) {
            if (editToken != null) {
                showScanQRDialog(editToken, false);
            }
            toScanOnVisible = false;
        }
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isFromLogin() {
        return isFromLogin;
    }

    public FragmentProfiles.IDelegate getDelegate() {
        return delegate;
    }

    /**
     * Returns true to hold back navigation when the edits are valid and differ from the snapshot,
     * and shows a save prompt instead. updateProfile copies the edits into profile before the
     * comparison. If validation fails, back navigation goes ahead and profile is left unchanged.
     */
    @Override
    public boolean isPreventBackPress() {
        dismissKeyboard();
        if (updateProfile() && !currentProfile.equals(profile)) {
            showConfirmSaveSnackbar();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            // Without shared data only an empty layout is shown, and none of the fields below are
            // set up.
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        // Saved before any switch can replace them, so resetValues has the original repositories
        // and version to restore.
        previousRepositories = fragmentSharedData.getSharedData().getDataManager().getRepositoriesData();
        previousServiceVersion = fragmentSharedData.getSharedData().getServiceClient().getServiceVersion();

        List<RepositoryData> repositories = null;
        if (fragmentSharedData.getSharedData() != null && fragmentSharedData.getSharedData().getDataManager() != null) {
            repositories = fragmentSharedData.getSharedData().getDataManager().getRepositoriesData();
        }
        // Builds the display list in the same order as repositories, which the repository spinner
        // listener relies on to map a position to a RepositoryData.
        if (repositories != null) {
            for (RepositoryData data : repositories) {
                repositoriesIds.add(formatRepositoryId(data));
            }
        }

        if (fragmentSharedData.getSharedData() != null) {
            connectionData = fragmentSharedData.getSharedData().getConnectionData();
        }
        // Resolved once here. Saving and undo both use this index, so it reflects the list as it
        // stood when the view was created.
        profileIndex = connectionData.getProfiles().indexOf(profile);

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_profile, container, false);
        setProgressContentView(rootView.findViewById(R.id.progress_major), rootView.findViewById(R.id.progress_minor), rootView.findViewById(R.id.properContent));

        if (getActivity() != null) {
            // Asks for the menu to be rebuilt, so afterInflatingOptionsMenu runs again and picks
            // the items for this profile.
            getActivity().invalidateOptionsMenu();
        }

        editProfileName = rootView.findViewById(R.id.profile_name);
        editToken = rootView.findViewById(R.id.text_token);
        emptySpinner = rootView.findViewById(R.id.empty_spinner);

        // Each validator passes both current field values, so the Save button state always
        // reflects the name and the token together.
        if (editProfileName != null && editToken != null) {
            // Live validation
            editProfileName.addTextChangedListener(new TextViewValidator(editProfileName) {
                @Override
                public void validate(TextView textView, String text) {
                    onChangingValue(text, editToken.getText().toString());
                }
            });
            editToken.addTextChangedListener(new TextViewValidator(editToken) {
                @Override
                public void validate(TextView textView, String text) {
                    onChangingValue(editProfileName.getText().toString(), text);
                }
            });
        }

        ImageButton scanQRButton = rootView.findViewById(R.id.button_scan_qr);
        // A tap may request camera permission (true), unlike the deferred scan paths, which only
        // open the dialog once permission is already granted.
        scanQRButton.setOnClickListener(view -> {
            showScanQRDialog(editToken, true);
        });

        serverUrlsSpinner = rootView.findViewById(R.id.server_urls);
        serverUrlsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reads the position as an index into connectionData.getServerUrls(), the list the
                // spinner adapter is built from in refreshUI.
                serverUrlToSet = connectionData.getServerUrls().get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });
        // indexOf gives -1 when the profile's URL is not in the list, so the position is
        // range-checked below before it is used as an index.
        serverUrlsSpinner.setSelection(connectionData.getServerUrls().indexOf(profile.getServerUrl()));

        if (serverUrlsSpinner.getSelectedItemPosition() >= 0 && serverUrlsSpinner.getSelectedItemPosition() < connectionData.getServerUrls().size()) {
            serverUrlToSet = connectionData.getServerUrls().get(serverUrlsSpinner.getSelectedItemPosition());
        }

        ImageButton buttonDeleteUrl = rootView.findViewById(R.id.button_delete_url);
        // A URL is removed only when no profile uses it. Otherwise a snackbar offers to delete the
        // URL together with the profiles that use it.
        buttonDeleteUrl.setOnClickListener(view -> {
            if (serverUrlsSpinner.getSelectedItem() != null) {
                List<Profile> profilesChecked = getProfilesWithUrlInUse(connectionData, serverUrlToSet);
                if (profilesChecked.isEmpty()) {

                    // Removes by spinner position, the same position-to-index mapping the server
                    // URL listener uses.
                    connectionData.getServerUrls().remove(serverUrlsSpinner.getSelectedItemPosition());
                    serverUrlsSpinnerAdapter.notifyDataSetChanged();
                    // The adapter is set again and a selection is made. When no URLs remain there
                    // is no valid position, and Save is disabled because validation needs a URL.
                    serverUrlsSpinner.setAdapter(serverUrlsSpinnerAdapter);
                    if (serverUrlsSpinner.getAdapter().getCount() > 0) {
                        serverUrlsSpinner.setSelection(0);
                    } else {
                        serverUrlsSpinner.setSelection(Integer.MIN_VALUE);
                        if (serverUrlsSpinner.getAdapter().getCount() < 1 && buttonSave != null) {
                            buttonSave.setEnabled(false);
                        }
                    }

                } else if (getContext() != null) {
                    ViewGroup parentView = ((Activity) getContext()).findViewById(android.R.id.content);

                    if (snackbar != null) {
                        snackbar.dismiss();
                    }
                    snackbar = CustomSnackbar.make(parentView, Snackbar.LENGTH_LONG);
                    snackbar.setText(getString(R.string.cannot_delete_url_in_use));
                    // The snackbar action reads serverUrlToSet when it is tapped, together with
                    // the profile list gathered when the delete button was pressed.
                    snackbar.setAction(getString(R.string.delete), view13 -> {
                        if (getContext() != null) {
                            showConfirmDeleteUrlAndProfilesDialog(profilesChecked, serverUrlToSet);
                        }
                    });
                    snackbar.show();
                }
            }
        });

        // Default repository
        LinearLayout defaultRepoLayout = rootView.findViewById(R.id.default_repo_layout);
        // The default repository section is shown only when this profile equals the current
        // profile.
        if (connectionData.getCurrentProfile() != null && connectionData.getCurrentProfile().equals(profile)) {
            defaultRepoLayout.setVisibility(View.VISIBLE);
        } else {
            defaultRepoLayout.setVisibility(View.GONE);
        }

        defaultRepoSpinner = rootView.findViewById(R.id.repositories);
        // Tints the spinner's background drawable white over its existing colours.
        defaultRepoSpinner.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        if (repositories != null) {
            // Copied into a final local so the anonymous listener can capture it.
            List<RepositoryData> finalRepositories = repositories;
            defaultRepoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The position indexes the same list repositoriesIds was built from. For
                    // example, a non-global repository with id "sales$eu" stores "sales$eu", while
                    // a global one stores "sales$eu&&global".
                    if (profile != null && connectionData != null && pos < finalRepositories.size() && finalRepositories.get(pos) != null) {
                        defaultRepoToSet = finalRepositories.get(pos).getId();
                        if (defaultRepoToSet != null && finalRepositories.get(pos).isGlobal() != null && finalRepositories.get(pos).isGlobal()) {
                            defaultRepoToSet = defaultRepoToSet + "&&global";
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    //do nothing
                }
            });

            // Selects the stored default when one exists, otherwise the first repository. This is
            // done only while the section is visible.
            if (defaultRepoLayout.getVisibility() == View.VISIBLE) {
                if (profile != null && profile.getDefaultRepositoryName() != null && profile.getDefaultRepositoryName().length() > 0) {
                    defaultRepoSpinner.setSelection(repositoriesIds.indexOf(profile.getDefaultRepositoryName()));
                } else {
                    defaultRepoSpinner.setSelection(0);
                }
            }

            // Sets defaultRepoToSet right away so a value exists even if the listener has not
            // fired. The assignment inside the condition sets the raw id as soon as the clauses
            // before it hold; the "&&global" suffix is added only when all the later clauses also
            // hold.
            if (defaultRepoSpinner.getSelectedItemPosition() >= 0 && defaultRepoSpinner.getSelectedItemPosition() < repositoriesIds.size()
                    && profile != null && connectionData != null
                    && defaultRepoSpinner.getSelectedItemPosition() < repositories.size()
                    && repositories.get(defaultRepoSpinner.getSelectedItemPosition()) != null
                    && (defaultRepoToSet = repositories.get(defaultRepoSpinner.getSelectedItemPosition()).getId()) != null
                    && repositories.get(defaultRepoSpinner.getSelectedItemPosition()).isGlobal() != null
                    && repositories.get(defaultRepoSpinner.getSelectedItemPosition()).isGlobal()) {
                defaultRepoToSet = defaultRepoToSet + "&&global";
            }
        }

        ImageButton buttonAddUrl = rootView.findViewById(R.id.button_add_server_url);
        if (buttonAddUrl != null) {
            buttonAddUrl.setOnClickListener(v -> {
                SystemUtils.dismissKeyboard(v);
                // Hides the keyboard before the dialog opens. The dialog gets the shared URL list,
                // the spinner, the adapter and the empty view so it can add to and refresh them.
                showAddServerUrlDialog(connectionData, serverUrlsSpinner, serverUrlsSpinnerAdapter, emptySpinner);
            });
        }

        buttonEditUrl = rootView.findViewById(R.id.button_edit_url);
        if (buttonEditUrl != null) {
            buttonEditUrl.setOnClickListener(v -> {
                SystemUtils.dismissKeyboard(v);
                // The edit dialog receives the URL currently selected in the spinner.
                showEditServerUrlDialog(connectionData, serverUrlsSpinner, serverUrlsSpinnerAdapter, (String) serverUrlsSpinner.getSelectedItem());
            });
        }

        TextView textInform = rootView.findViewById(R.id.text_inform);
        // The informational text is shown only when editing the current profile.
        if (profile.equals(connectionData.getCurrentProfile())) {
            textInform.setVisibility(View.VISIBLE);
        }

        // Fills the text fields and attaches the spinner adapters; it needs the spinners found
        // above.
        refreshUI();

        // When the profile has no default repository and the repository spinner itself is visible,
        // it saves without navigating (false), so the repository picked above becomes the stored
        // default.
        if (profile.getDefaultRepositoryName() == null && defaultRepoSpinner.getVisibility() == View.VISIBLE) {
            actionUpdateAndSaveProfile(false);
        }

        return rootView;
    }

    /**
     * Opens a scan that was deferred while the fragment was hidden, then locks the screen to its
     * current orientation. onBecameInvisible releases the lock. An undefined orientation leaves
     * the request unchanged.
     */
    @Override
    public void onBecameVisible() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }

        if (toScanOnVisible) {
            if (editToken != null) {
                showScanQRDialog(editToken, false);
            }
            toScanOnVisible = false;
        }

        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onBecameVisible();
    }

    /**
     * Dismisses the snackbar and any dialog this fragment opened, and hands orientation back to
     * the sensor.
     */
    @Override
    public void onBecameInvisible() {
        super.onBecameInvisible();
        if (snackbar != null) {
            snackbar.dismiss();
        }
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * When opened from login, neither switch nor logout is shown. For the current profile only
     * logout is shown, and for any other profile only switch. The Save item is kept so validation
     * can enable or disable it.
     */
    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile, menu);
        buttonSave = menu.findItem(R.id.menu_item_save);
        MenuItem logoutMenuItem = menu.findItem(R.id.menu_item_logout);
        logoutMenuItem.setVisible(false);
        MenuItem switchProfileMenuItem = menu.findItem(R.id.menu_item_switch_profile);

        if (isFromLogin) {
            switchProfileMenuItem.setVisible(false);
            logoutMenuItem.setVisible(false);
        } else {
            if (connectionData.getCurrentProfile() != null && connectionData.getCurrentProfile().equals(profile)) {
                switchProfileMenuItem.setVisible(false);
                logoutMenuItem.setVisible(true);
            } else {
                switchProfileMenuItem.setVisible(true);
                logoutMenuItem.setVisible(false);
            }
        }

        return true;
    }

    /**
     * The result from the superclass is returned, while the matching action below runs in every
     * case.
     */
    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        boolean isItemHandled = super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == R.id.menu_item_switch_profile) {
            actionSwitchProfile();
        } else if (id == R.id.menu_item_save) {
            actionUpdateAndSaveProfile(true);
        } else if (id == R.id.menu_item_delete) {
            showConfirmDeleteProfileDialog();
        } else if (id == R.id.menu_item_logout) {
            actionLogout();
        }

        return isItemHandled;
    }

    /**
     * Clears the text field references so the null checks in setCameraPermissionGranted,
     * onChangingValue and refreshUI skip work once the view is gone.
     */
    @Override
    public void onDestroyView() {
        editProfileName = null;
        editToken = null;
        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.profile);
    }

    /**
     * The snackbar stays until the user acts on it: "Don't save" runs the normal back action, and
     * "Save" saves and then navigates.
     */
    private void showConfirmSaveSnackbar() {
        if (getContext() != null) {
            ViewGroup parentView = ((Activity) getContext()).findViewById(android.R.id.content);

            if (snackbar != null) {
                snackbar.dismiss();
            }
            snackbar = CustomSnackbar.make(parentView, Snackbar.LENGTH_INDEFINITE);
            snackbar.setText(getString(R.string.confirm_settings_save));
            snackbar.setDismissAction(getString(R.string.dont_save), view -> getFragmentSharedData().getDoBack().run());
            snackbar.setAction(getString(R.string.save), view -> actionUpdateAndSaveProfile(true));
            snackbar.show();
        }
    }

    /**
     * Reloads the text fields from profile and rebuilds both spinner adapters, so the server URL
     * list and repository ids on screen come from the latest shared data.
     */
    private void refreshUI() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }

        if (editProfileName != null) {
            String profileNameText = "";
            if (profile != null) {
                profileNameText = profile.getName();
            }
            editProfileName.setText(profileNameText);
        }

        if (editToken != null) {
            String tokenText = "";
            if (profile != null) {
                tokenText = profile.getToken();
            }
            editToken.setText(tokenText);
        }

        serverUrlsSpinnerAdapter = new SpinnerArrayAdapter(getContext(), R.layout.spinner_item, connectionData.getServerUrls());
        serverUrlsSpinner.setAdapter(serverUrlsSpinnerAdapter);
        // indexOf returns -1 when the profile's URL is missing from the list.
        serverUrlsSpinner.setSelection(connectionData.getServerUrls().indexOf(profile.getServerUrl()));

        if (fragmentSharedData.getSharedData() != null && fragmentSharedData.getSharedData().getDataManager() != null &&
                fragmentSharedData.getSharedData().getDataManager().getRepositoriesData() != null) {
            // The repository adapter is rebuilt only when the data manager holds a repository
            // list.
            defaultRepoSpinnerAdapter = new SpinnerArrayAdapter(getContext(), R.layout.spinner_item, repositoriesIds);
            defaultRepoSpinner.setAdapter(defaultRepoSpinnerAdapter);
            if (repositoriesIds != null) {
                // The stored default is a raw id, possibly with "&&global", so it is formatted
                // into display form before the lookup. For example, "sales$eu" becomes "sales
                // (eu)".
                defaultRepoSpinner.setSelection(repositoriesIds.indexOf(formatRepositoryId(profile.getDefaultRepositoryName())));
            }
        }
    }

    /**
     * Requires a chosen server URL plus a name and a token that pass the same checks used for live
     * validation. Any missing field counts as a failure.
     */
    private boolean validateProfileChanges() {
        if (serverUrlToSet == null || serverUrlToSet.isEmpty()) {
            return false;
        }
        if (editProfileName != null && editProfileName.getText() != null && validateName(editProfileName.getText().toString()) == 0) {
            if (editToken != null && editToken.getText() != null && validateToken(editToken.getText().toString()) == 0) {
                return true; // Validation succeeded
            }
        }
        return false; // Validation failed
    }

    /**
     * Copies the edits into profile in place, and only after validation passes. The default
     * repository is overwritten only when a non-empty choice exists, so with no choice the stored
     * default is kept.
     */
    private boolean updateProfile() {
        if (!validateProfileChanges()) {
            return false;
        }
        profile.setServerUrl(serverUrlToSet);
        if (defaultRepoToSet != null && !defaultRepoToSet.isEmpty()) {
            profile.setDefaultRepositoryName(defaultRepoToSet);
        }
        profile.setName(editProfileName.getText().toString());
        profile.setToken(editToken.getText().toString());
        return true;
    }

    private void actionUpdateAndSaveProfile(boolean doBackAfterSave) {
        if (!updateProfile()) {
            return;
        }

        // Compare the snapshot rather than profile, because updateProfile has just copied the
        // edits into profile (and into connectionData's current profile once a save made them one
        // object), so the current profile is read as stored.
        boolean isSameProfile = currentProfile.equals(getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile());

        // Puts the edited profile back in its original slot. List.set throws when profileIndex is
        // -1.
        connectionData.getProfiles().set(profileIndex, profile);
        // Saving the current profile keeps it current and last used. If its server URL or token
        // differs from the snapshot, saving logs out instead of going back. For example, changing
        // the token from "a" to "b" makes isToAfterLogin true.
        if (isSameProfile) {
            connectionData.setCurrentProfile(profile);
            connectionData.setLastUsedProfile(profile);

            boolean isToAfterLogin = !(profile.getServerUrl().equals(currentProfile.getServerUrl())
                    && profile.getToken().equals(currentProfile.getToken()));
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            if (doBackAfterSave) {
                if (isToAfterLogin) {
                    actionLogout();
                } else {
                    getFragmentSharedData().getDoBack().run();
                }
                // This confirmation toast is shown only when the saved profile is the current one
                // and navigation follows.
                Toast.makeText(getContext(), R.string.toast_changes_saved, Toast.LENGTH_SHORT).show();
            }
        } else {
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            if (doBackAfterSave) {
                // Any other profile returns to login if the page was opened from login, and
                // otherwise goes back normally.
                if (isFromLogin) {
                    getFragmentSharedData().getDoBackToLogin().run();
                } else {
                    getFragmentSharedData().getDoBack().run();
                }
            }
        }

        // After a save without navigation the page stays open, so the snapshot takes the saved
        // default repository, dashboards and refresh frequencies. Without this, isPreventBackPress
        // would report the automatic save as an unsaved edit.
        if (!doBackAfterSave && currentProfile != null && profile != null) {
            currentProfile.setDefaultRepositoryName(profile.getDefaultRepositoryName());

            currentProfile.setDefaultDashboards(profile.getDefaultDashboards());
            currentProfile.setAutoRefreshFrequencies(profile.getAutoRefreshFrequencies());
        }
    }

    /**
     * When the dialog is dismissed, the window's soft input mode is set to always hidden so the
     * keyboard does not reappear. visibleDialog records the dialog so it can be closed when the
     * page is hidden.
     */
    private void showAddServerUrlDialog(ConnectionData connectionData, Spinner serverUrlsSpinner, ArrayAdapter arrayAdapter, TextView emptyView) {
        Context context = getContext();
        if (context != null) {
            AddServerUrlDialog dialog = new AddServerUrlDialog(context, connectionData, serverUrlsSpinner, arrayAdapter, emptyView);
            dialog.setOnDismissListener(dialogInterface -> {
                if (getActivity() != null && getActivity().getWindow() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            visibleDialog = dialog;
        }
    }

    /**
     * Same dismissal handling as the add dialog, but it edits the URL passed in.
     */
    private void showEditServerUrlDialog(ConnectionData connectionData, Spinner serverUrlsSpinner, ArrayAdapter arrayAdapter, String url) {
        Context context = getContext();
        if (context != null) {
            EditServerUrlDialog dialog = new EditServerUrlDialog(context, connectionData, serverUrlsSpinner, arrayAdapter, url);
            dialog.setOnDismissListener(dialogInterface -> {
                if (getActivity() != null && getActivity().getWindow() != null) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            visibleDialog = dialog;
        }
    }

    /**
     * There are three outcomes. With a camera but no permission, and requesting allowed, the
     * shared permission request runs. With a camera and permission, a scan dialog opens that fills
     * editTextToSet. Otherwise nothing happens, which covers having no camera and the deferred
     * paths that pass false.
     */
    private void showScanQRDialog(EditText editTextToSet, boolean allowRequestCameraPermission) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        Context context = getContext();
        if (fragmentSharedData == null || context == null) {
            return;
        }
        boolean isCameraAccessible = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        boolean isCameraPermissionGranted = isCameraAccessible
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (isCameraAccessible && !isCameraPermissionGranted && allowRequestCameraPermission) {
            fragmentSharedData.getRequestCameraPermissionRunnable().run();
        } else if (isCameraAccessible && isCameraPermissionGranted) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                ScanQRDialog dialog = new ScanQRDialog(fragmentActivity, editTextToSet);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                visibleDialog = dialog;
            }
        }
    }

    /**
     * Deletes the profile only when OK is pressed. The back key closes the dialog and consumes the
     * event.
     */
    private void showConfirmDeleteProfileDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle(context.getString(R.string.confirm_delete_title));

        TextView text = dialog.findViewById(R.id.textView);
        text.setText(context.getString(R.string.confirm_delete_profile_prompt));

        Button dialogButtonCancel = dialog.findViewById(R.id.button_cancel);
        dialogButtonCancel.setOnClickListener(view -> dialog.dismiss());

        Button dialogButtonOk = dialog.findViewById(R.id.button_ok);
        dialogButtonOk.setOnClickListener(view -> {
            deleteProfile();
            dialog.dismiss();
        });

        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss();
                return true;
            } else {
                return false;
            }
        });

        dialog.show();
        visibleDialog = dialog;
    }

    /**
     * The prompt is followed by each affected profile's name on its own line.
     */
    private void showConfirmDeleteUrlAndProfilesDialog(List<Profile> profiles, String serverUrl) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle(context.getString(R.string.confirm_delete_title));

        TextView text = dialog.findViewById(R.id.textView);
        StringBuilder feedbackBlocks = new StringBuilder();
        for (Profile profile : profiles) {
            feedbackBlocks.append("\n").append(profile.getName());
        }
        text.setText(context.getString(R.string.confirm_delete_profiles_prompt) + feedbackBlocks);

        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
        dialogButtonCancel.setOnClickListener(view -> dialog.dismiss());
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        dialogButtonOk.setOnClickListener(view -> {
            deleteProfiles(profiles, serverUrl);
            dialog.dismiss();
        });

        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
            if (i == KeyEvent.KEYCODE_BACK) {
                dialogInterface.dismiss();
                return true;
            } else {
                return false;
            }
        });

        dialog.show();
        visibleDialog = dialog;
    }

    /**
     * Removes each profile. indexOfCurrent is an index into the argument list and is used only to
     * learn whether the current profile was among those removed.
     */
    private void deleteProfiles(List<Profile> profiles, String serverUrl) {
        int indexOfCurrent = -1;
        for (Profile profile : profiles) {
            connectionData.getProfiles().remove(profile);
            if (profile.equals(connectionData.getCurrentProfile())) {
                indexOfCurrent = profiles.indexOf(profile);
            }
        }
        // Removes every copy of the URL. Going through the iterator allows removal during the loop
        // without a ConcurrentModificationException.
        for (Iterator<String> iterator = connectionData.getServerUrls().iterator(); iterator.hasNext(); ) {
            String url = iterator.next();
            if (url.equals(serverUrl)) {
                iterator.remove();
            }
        }

        // When the current profile was deleted, there is no current profile and the client has no
        // base URL, so control returns to the login screen.
        if (indexOfCurrent >= 0) {
            connectionData.setCurrentProfile(null);
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            getFragmentSharedData().getSharedData().getServiceClient().setBaseUrl(null);

            if (getContext() != null) {
                ViewGroup parentView = ((Activity) getContext()).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(parentView, Snackbar.LENGTH_SHORT);
                snackbar.setText(getString(R.string.profiles_deleted));
                // Undo appends the profiles and the URL at the end of their lists, not at their
                // old positions. A profile equal to the current one is skipped.
                snackbar.setAction(getString(R.string.undo), view -> {
                    for (Profile profile : profiles) {
                        if (!profile.equals(connectionData.getCurrentProfile())) {
                            connectionData.getProfiles().add(profile);
                        }
                    }
                    connectionData.getServerUrls().add(serverUrl);
                    getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.action_reverted), Toast.LENGTH_SHORT).show();
                    }
                });
                snackbar.show();
            }
            // This snackbar is held in a local variable, not in the snackbar field, so
            // onBecameInvisible does not dismiss it when navigation follows.
            getFragmentSharedData().getDoBackToLogin().run();
        } else {
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);

            if (getContext() != null) {
                ViewGroup parentView = ((Activity) getContext()).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(parentView, Snackbar.LENGTH_SHORT);
                snackbar.setText(getString(R.string.profiles_deleted));
                snackbar.setAction(getString(R.string.undo), view -> {
                    for (Profile profile : profiles) {
                        if (!profile.equals(connectionData.getCurrentProfile())) {
                            connectionData.getProfiles().add(profile);
                        }
                    }
                    connectionData.getServerUrls().add(serverUrl);
                    getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.action_reverted), Toast.LENGTH_SHORT).show();
                    }
                });
                snackbar.show();
            }
            // Only the URL list and profile list changed here, so the current connection stays and
            // the page simply goes back.
            getFragmentSharedData().getDoBack().run();
        }
    }

    /**
     * Deletes only this profile. Undo reinserts it at profileIndex, its original position, and
     * does nothing when that index is -1.
     */
    private void deleteProfile() {
        connectionData.getProfiles().remove(profile);

        // Deleting the current profile clears the current connection and the base URL, then
        // returns to login, the same way as the multi-profile delete.
        if (profile.equals(connectionData.getCurrentProfile())) {
            connectionData.setCurrentProfile(null);
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            getFragmentSharedData().getSharedData().getServiceClient().setBaseUrl(null);

            if (getContext() != null) {
                ViewGroup parentView = ((Activity) getContext()).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(parentView, Snackbar.LENGTH_SHORT);
                snackbar.setText(getString(R.string.profile_deleted));
                snackbar.setAction(getString(R.string.undo), view -> {
                    if (profileIndex >= 0) {
                        connectionData.getProfiles().add(profileIndex, profile);
                        getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getString(R.string.action_reverted), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                snackbar.show();
            }
            getFragmentSharedData().getDoBackToLogin().run();
        } else {
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);

            if (getContext() != null) {
                ViewGroup parentView = ((Activity) getContext()).findViewById(android.R.id.content);
                CustomSnackbar snackbar = CustomSnackbar.make(parentView, Snackbar.LENGTH_SHORT);
                snackbar.setText(getString(R.string.profile_deleted));
                snackbar.setAction(getString(R.string.undo), view -> {
                    if (profileIndex >= 0) {
                        connectionData.getProfiles().add(profileIndex, profile);
                        getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getString(R.string.action_reverted), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                snackbar.show();
            }
            getFragmentSharedData().getDoBack().run();
        }
    }

    /**
     * The delegate performs the logout. The fields are refilled only while the page is visible.
     */
    protected void actionLogout() {
        if (delegate != null) {
            delegate.afterLogout();
        }
        if (!isBecameInvisible()) {
            refreshUI();
        }
    }

    /**
     * A switch is requested only when this profile is not already current. Otherwise a toast says
     * so.
     */
    private void actionSwitchProfile() {
        if (profile != null) {
            if (!profile.equals(connectionData.getCurrentProfile())) {
                requestCheckVersionAndGetRepositories();
            } else {
                Toast.makeText(getContext(), R.string.already_logged_in, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Makes this profile current and points the client at its URL before the call, so the version
     * request reaches the new server. previousProfile keeps the old current profile for
     * resetValues if the switch fails.
     */
    private void requestCheckVersionAndGetRepositories() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }
        previousProfile = fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile();

        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
        connectionData.setCurrentProfile(profile);
        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        serviceClient.setBaseUrl(profile.getServerUrl());

        // A fresh request id ties the call to a job. A successful response is acted on only while
        // that job exists and the page is visible.
        final long requestId = getNewRequestId(fragmentSharedData);
        Call<String> versionCall = serviceClient.getUserService().getVersion();

        messageJobStarted(requestId, versionCall, getString(R.string.logging_in), true);

        versionCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, final Response<String> response) {
                // A non-success status restores the previous state and shows the error, whether or
                // not the job still exists.
                if (!response.isSuccessful()) {
                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    resetValues();
                } else if (hasJob(requestId) && !isBecameInvisible()) {
                    String versionText = response.body();
                    if (versionText != null) {
                        getFragmentSharedData().getSharedData().getServiceClient().setServiceVersion(versionText);
                    }
                    // The switch goes on to load repositories only when the version text is
                    // non-empty and isNewerVersion(versionText, SUPPORTED_SERVICE_VERSION) is
                    // false. A 200 response that fails this check shows the update dialog, and any
                    // other code shows an error; both restore the previous state.
                    if (versionText != null && versionText.length() >= 1 && !VersionUtils.isNewerVersion(versionText, ProjectPreferenceUtils.SUPPORTED_SERVICE_VERSION)) {
                        requestGetRepositories(profile.getToken());
                    } else {
                        if (response.code() == ServiceClient.HTTP_CODE_OK) {
                            showUpdateAppDialog();
                        } else {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                        resetValues();
                    }
                }
                messageJobEnded(requestId);
            }

            // Every failure restores the previous state. A message is shown only for calls that
            // were not cancelled, and only for connection, unknown-host and timeout errors; other
            // errors end the job without a message.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                resetValues();

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        // A connection or unknown-host error counts as a setup error when the
                        // device has a network, and as no internet otherwise.
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }
                }
                messageJobEnded(requestId);
            }
        });
    }

    /**
     * Repeats the switch setup, because this request goes to the profile's server with the given
     * key, time zone id and language tag.
     */
    private void requestGetRepositories(String apikey) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }
        previousProfile = fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile();

        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
        connectionData.setCurrentProfile(profile);
        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        serviceClient.setBaseUrl(profile.getServerUrl());

        final long requestId = getNewRequestId(fragmentSharedData);
        String timeZoneId = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();
        String language = Locale.getDefault().toLanguageTag();

        Call<List<RepositoryData>> reposCall = serviceClient.getUserService().getRepositories(apikey, timeZoneId, language);

        messageJobStarted(requestId, reposCall, getString(R.string.logging_in), true);

        reposCall.enqueue(new Callback<List<RepositoryData>>() {
            @Override
            public void onResponse(Call<List<RepositoryData>> call, final Response<List<RepositoryData>> response) {
                if (!response.isSuccessful()) {
                    resetValues();
                    // A 401 response is reported as a failed login; other codes use the common
                    // server message.
                    showMessageError(response.code() == ServiceClient.HTTP_CODE_UNAUTHORIZED ? getString(R.string.logging_in_failed) : getCommonServerErrorCodeMessage(response.code()));
                } else if (hasJob(requestId) && !isBecameInvisible()) {
                    List<RepositoryData> list = response.body();
                    // Login completes only with a non-empty list and status 200. An empty list
                    // restores the previous state like an error.
                    if (list != null && !list.isEmpty() && response.code() == ServiceClient.HTTP_CODE_OK) {
                        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                        getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                        if (delegate != null) {
                            // Entries with a null repository, null global flag or null name sort
                            // first. Among the rest, non-global repositories come before global
                            // ones, with name order inside each group. For example, [global "b",
                            // "z", "a"] becomes ["a", "z", global "b"].
                            Collections.sort(list, (o1, o2) -> {
                                int isSameGlobal = -1;
                                if (o1 == null || o1.isGlobal() == null || o1.getName() == null) {
                                    return o2 == null || o2.isGlobal() == null || o2.getName() == null ? 0 : -1;
                                } else if (o2 == null || o2.isGlobal() == null || o2.getName() == null) {
                                    return 1;
                                } else if (o1.isGlobal() == o2.isGlobal()) {
                                    isSameGlobal = 0;
                                } else if (o1.isGlobal()) {
                                    isSameGlobal = 1;
                                }
                                return isSameGlobal == 0 ? o1.getName().compareTo(o2.getName()) : isSameGlobal;
                            });
                            // Moves the first repository after index 0 whose organization name
                            // contains "O_" plus the current token to the front. It swaps places,
                            // so the former first entry takes the moved entry's old position.
                            for (RepositoryData rd : list) {
                                if (list.indexOf(rd) > 0 && rd.getOrganizationName().contains("O_" + connectionData.getCurrentProfile().getToken())) {
                                    Collections.swap(list, list.indexOf(rd), 0);
                                    break;
                                }
                            }
                            // The sorted list is stored and afterLogin runs only when a delegate
                            // is set.
                            getFragmentSharedData().getSharedData().getDataManager().setRepositoriesData(list);

                            delegate.afterLogin();
                        }
                    } else {
                        resetValues();
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                }
                messageJobEnded(requestId);
            }

            @Override
            public void onFailure(Call<List<RepositoryData>> call, Throwable t) {
                resetValues();

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }
                }
                messageJobEnded(requestId);
            }
        });
    }

    /**
     * Sets or clears each field's error, and enables Save only when both the name and the token
     * pass.
     */
    private void onChangingValue(String name, String token) {
        boolean isToActivate = true;
        if (editProfileName != null) {
            int errorResId = validateName(name);
            isToActivate = errorResId == 0;
            if (errorResId != 0) {
                editProfileName.setError(getString(errorResId));
            } else {
                editProfileName.setError(null);
            }
        }

        if (editToken != null) {
            int errorResId = validateToken(token);

            isToActivate = isToActivate && errorResId == 0;
            if (errorResId != 0) {
                editToken.setError(getString(errorResId));
            } else {
                editToken.setError(null);
            }
        }

        if (buttonSave != null) {
            buttonSave.setEnabled(isToActivate);
        }
    }

    /**
     * Names are compared exactly, including case. The entry at profileIndex and any profile equal
     * to the snapshot are skipped, so keeping the profile's own name is not reported as a
     * duplicate.
     */
    private boolean isNameInUse(String name) {
        for (Profile profile : connectionData.getProfiles()) {
            if (connectionData.getProfiles().indexOf(profile) != profileIndex && !profile.equals(currentProfile)
                    && name.equals(profile.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the string resource of the first rule that fails, checked in order: empty, too
     * short, too long, then in use. It returns 0 when the name is valid.
     */
    private int validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return R.string.validation_empty_name;
        } else if (name.length() < ProjectPreferenceUtils.TEXT_FIELD_NAME_MIN_LENGTH) {
            return R.string.validation_too_short;
        } else if (name.length() > ProjectPreferenceUtils.TEXT_FIELD_NAME_MAX_LENGTH) {
            return R.string.validation_too_long;
        } else if (isNameInUse(name)) {
            return R.string.toast_name_in_use;
        }
        return 0;
    }

    /**
     * Splits at the last "$". A "&&global" ending gives the part before "$" plus the global label;
     * otherwise the text after "$" is shown in parentheses. For example, "sales$eu" gives "sales
     * (eu)" and "sales$eu&&global" gives "sales" plus the label. Null input, or an id without "$",
     * returns null.
     */
    private String formatRepositoryId(String id) {
        String repositoryId = null;

        if (id == null) {
            return null;
        }
        int indexBar = id.lastIndexOf("$");

        if (indexBar >= 0) {
            if (id.endsWith("&&global")) {
                repositoryId = id.substring(0, indexBar) + " " + getResources().getString(R.string.repository_global);
            } else {
                repositoryId = id.substring(0, indexBar) + " (" + id.substring(indexBar + 1) + ")";
            }
        }

        return repositoryId;
    }

    /**
     * Uses the same format as the string version, but reads the global flag from the repository
     * rather than from a suffix. Both therefore produce the same text for one repository, which
     * lets refreshUI match a stored default against the spinner list.
     */
    private String formatRepositoryId(RepositoryData repo) {
        String repositoryId = null;

        if (repo == null) {
            return null;
        }
        String id = repo.getId();
        if (id == null) {
            return null;
        }
        int indexBar = id.lastIndexOf("$");

        if (indexBar >= 0) {
            if (repo.isGlobal() != null && repo.isGlobal()) {
                repositoryId = id.substring(0, indexBar) + " " + getResources().getString(R.string.repository_global);
            } else {
                repositoryId = id.substring(0, indexBar) + " (" + id.substring(indexBar + 1) + ")";
            }
        }

        return repositoryId;
    }

    /**
     * Tokens have no minimum length. They fail only when empty or longer than the maximum, and 0
     * means valid.
     */
    private int validateToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return R.string.validation_empty_token;
        } else if (token.length() > ProjectPreferenceUtils.TEXT_FIELD_TOKEN_MAX_LENGTH) {
            return R.string.validation_too_long;
        }
        return 0;
    }
}
