/*
 * Drives the login screen: it lists the saved server profiles in a spinner, lets the user pick,
 * add or edit one, and logs in with two chained calls. The first call checks the server's version,
 * the second fetches the user's repositories, and on success the list goes to the data manager and
 * IDelegate.afterLogin is called. The shared state is the ConnectionData held in SharedData, where
 * a profile is "current" while a login is in progress. Every failure path moves the current
 * profile into "last used" and clears current. setState is meant to run before the fragment is
 * shown, since it supplies the delegate and re-arms the one-time autologin that onBecameVisible
 * performs.
 */
package com.draleto.xray.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleto.xray.R;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.data.local.UserSettings;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.storage.SharedData;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.VersionUtils;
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

/**
 * A login fragment whose screen has two modes, chosen in refreshUI by whether any profiles exist,
 * and which re-renders whenever SharedData notifies its observer.
 */
public class FragmentLogin extends FragmentRoot {

    /**
     * Receives afterLogin only once repositories have been fetched and stored. While it is null, a
     * successful login stores nothing and signals nobody.
     */
    private IDelegate delegate;
    /**
     * The profile that actionLogin uses and whose token requestGetRepositories sends. It is set by
     * setState, by the spinner, and by refreshProfilesList, where it becomes the current profile
     * and may be null.
     */
    private Profile selectedProfile;
    private TextView textWelcome;
    private Spinner spinnerProfiles;
    /**
     * A cached reference to SharedData's connection data. It is mutated in place and written back
     * with setConnectionData, and refreshProfilesList re-reads it.
     */
    private ConnectionData connectionData;
    private Button buttonBegin;
    private ImageButton buttonEdit;
    private ImageButton buttonNewProfile;
    private SpinnerArrayAdapter spinnerAdapter;
    /**
     * Limits autologin to the first time the fragment becomes visible after setState.
     */
    private boolean isTriedLastProfile;
    private SharedDataObserver sharedDataObserver;

    /**
     * Resetting the flag here means that each new setState allows one more autologin attempt.
     */
    public void setState(Profile selectedProfile, IDelegate delegate) {
        this.selectedProfile = selectedProfile;
        this.delegate = delegate;
        this.isTriedLastProfile = false;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.welcome_short);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data the fragment shows an empty layout and leaves its view fields unset,
        // so refreshUI and the listeners never run for this view.
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            View emptyView = inflater.inflate(R.layout.frag_empty, container, false);
            return emptyView;
        }
        connectionData = fragmentSharedData.getSharedData().getConnectionData();
        UserSettings userSettings = fragmentSharedData.getSharedData().getUserSettings();
        // A missing date filter is replaced by the project default and written back, so later
        // screens always find a value.
        if (userSettings != null && userSettings.getDateFilter() == null) {
            userSettings.setDateFilter(ProjectPreferenceUtils.SETTINGS_DEFAULT_DATE_FILTER);
            fragmentSharedData.getSharedData().setUserSettings(userSettings);
        }

        // The observer registers itself in its constructor. The reference is kept so it can be
        // removed when the view is destroyed.
        sharedDataObserver = new SharedDataObserver(fragmentSharedData.getSharedData());

        View vResult = inflater.inflate(R.layout.frag_login, container, false);
        // Hands the base class the major and minor progress views and the content container, which
        // the job messages below presumably toggle.
        setProgressContentView(vResult.findViewById(R.id.progress_major), vResult.findViewById(R.id.progress_minor), vResult.findViewById(R.id.properContent));
        buttonBegin = vResult.findViewById(R.id.button_begin);

        buttonNewProfile = vResult.findViewById(R.id.button_new_profile);
        buttonNewProfile.setOnClickListener(v -> actionBeginAddProfile());

        textWelcome = vResult.findViewById(R.id.text_welcome);
        spinnerProfiles = vResult.findViewById(R.id.spinner_profiles);
        spinnerProfiles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int i, long l) {
                // The position maps straight into getProfiles() because refreshUI builds the
                // adapter's names from that same list in the same order.
                selectedProfile = connectionData.getProfiles().get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        buttonEdit = vResult.findViewById(R.id.button_edit);
        if (connectionData.getProfiles() == null || connectionData.getProfiles().isEmpty()) {
            buttonEdit.setVisibility(View.GONE);
        }
        // The lambda reads the field when clicked, not when created, so it edits whatever the
        // spinner currently has selected.
        buttonEdit.setOnClickListener(v -> actionEditProfile(selectedProfile));

        TextView textVersion = vResult.findViewById(R.id.text_version_number);
        // The version label is the localized word followed by a fixed version string.
        textVersion.setText(getString(R.string.version) + " 1.5.1");

        TextView textPrivacyPolicy = vResult.findViewById(R.id.text_privacy_policy);
        if (textPrivacyPolicy != null) {
            textPrivacyPolicy.setOnClickListener((View.OnClickListener) v -> {
                // If no installed app can open the policy URL, the exception is swallowed and the
                // tap does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ProjectPreferenceUtils.SERVICE_PRIVACY_POLICY_URL));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            });
        }

        // Picks the screen mode and fills the spinner before the view is returned.
        refreshUI();

        return vResult;
    }

    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();
        // Autologin needs the flag unset and every link up to a Boolean autologin setting that is
        // true. The flag is set even when actionLogin sends nothing because no profile is
        // selected.
        if (!isTriedLastProfile && getFragmentSharedData() != null &&
                getFragmentSharedData().getSharedData() != null &&
                getFragmentSharedData().getSharedData().getUserSettings() != null &&
                getFragmentSharedData().getSharedData().getUserSettings().getAutologin() != null &&
                        getFragmentSharedData().getSharedData().getUserSettings().getAutologin()) {
            actionLogin();
            isTriedLastProfile = true;
        } else {
            // On any other visibility, a session left from earlier is torn down. The current
            // profile becomes last used, current is cleared, the base URL is cleared, and the
            // result is stored.
            if (getFragmentSharedData() != null && getFragmentSharedData().getSharedData() != null && getFragmentSharedData().getSharedData().getConnectionData() != null &&
                    getFragmentSharedData().getSharedData().getServiceClient() != null) {
                if (connectionData != null) {
                    if (connectionData.getCurrentProfile() != null) {
                        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                    }
                    connectionData.setCurrentProfile(null);
                    getFragmentSharedData().getSharedData().getServiceClient().setBaseUrl(null);
                    getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (sharedDataObserver != null && fragmentSharedData != null && fragmentSharedData.getSharedData() != null) {
            fragmentSharedData.getSharedData().getObservers().remove(sharedDataObserver);
        }
        sharedDataObserver = null;
    }

    @Override
    public void messageJobsEnded() {
        super.messageJobsEnded();
        // When the jobs end, the current profile is saved as last used and then cleared. If no
        // profile was current, last used becomes null too.
        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
        connectionData.setCurrentProfile(null);
        getFragmentSharedData().getSharedData().setConnectionData(connectionData);
    }

    private void actionBeginAddProfile() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData != null) {
            // The true flag is passed as the new fragment's state before it is pushed with the
            // forward action.
            FragmentAddProfileServer fragment = new FragmentAddProfileServer();
            fragment.setState(true);
            fragmentSharedData.getDoForward().run(fragment);
        }
    }

    private void actionEditProfile(Profile selectedProfile) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData != null) {
            FragmentProfile fragment = new FragmentProfile();
            // Opens the profile screen for the given profile, which may be null if nothing has
            // been selected.
            fragment.setState(null, selectedProfile, true);
            fragmentSharedData.getDoForward().run(fragment);
        }
    }

    /**
     * Rebuilds the screen from connectionData. With names present it shows "welcome back", a login
     * button and the spinner. With none it shows only a begin button that opens profile creation.
     */
    private void refreshUI() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        List<String> profilesNames = new ArrayList<>();
        if (connectionData != null && connectionData.getProfiles() != null) {
            for (Profile profile : connectionData.getProfiles()) {
                profilesNames.add(profile.getName());
            }
        }

        if (fragmentSharedData != null) {
            if (profilesNames.size() > 0) {
                textWelcome.setText(R.string.welcome_back);
                buttonBegin.setText(R.string.login);
                buttonBegin.setOnClickListener(v -> {
                    // A click fixes the selected profile as both current and last used, stores it,
                    // and points the service client at that profile's server before sending any
                    // request.
                    connectionData.setCurrentProfile(selectedProfile);
                    connectionData.setLastUsedProfile(selectedProfile);
                    getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                    getFragmentSharedData().getSharedData().getServiceClient().setBaseUrl(connectionData.getLastUsedProfile().getServerUrl());
                    actionLogin();
                });

                buttonNewProfile.setVisibility(View.VISIBLE);
                spinnerProfiles.setVisibility(View.VISIBLE);
                spinnerAdapter = new SpinnerArrayAdapter(getContext(), R.layout.spinner_item, profilesNames);
                spinnerProfiles.setAdapter(spinnerAdapter);
                if (connectionData != null && connectionData.getProfiles() != null && connectionData.getLastUsedProfile() != null) {
                    // Selection is by list position of the last-used profile. For example, with
                    // profiles [A, B] and last used B, position 1 is shown, and onItemSelected
                    // then sets selectedProfile to B.
                    spinnerProfiles.setSelection(connectionData.getProfiles().indexOf(connectionData.getLastUsedProfile()));
                }

                buttonEdit.setVisibility(View.VISIBLE);
            } else {
                textWelcome.setText(R.string.welcome);
                buttonBegin.setText(R.string.begin);
                buttonBegin.setOnClickListener(v -> actionBeginAddProfile());
                buttonNewProfile.setVisibility(View.GONE);
                spinnerProfiles.setVisibility(View.GONE);
                buttonEdit.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs from the observer when shared data changes. It re-reads connectionData, re-renders,
     * then refills the adapter with the fresh names.
     */
    private void refreshProfilesList() {
        List<String> profilesNames = new ArrayList<>();
        if (getFragmentSharedData() != null && getFragmentSharedData().getSharedData() != null) {
            connectionData = getFragmentSharedData().getSharedData().getConnectionData();
        }

        if (connectionData != null && connectionData.getProfiles() != null) {
            for (Profile profile : connectionData.getProfiles()) {
                profilesNames.add(profile.getName());
            }
        }
        // refreshUI inflates nothing but builds an adapter from getContext(), so it is skipped
        // when the fragment is detached.
        if (getContext() != null) {
            refreshUI();
        }
        if (spinnerAdapter != null) {
            spinnerAdapter.clear();
            spinnerAdapter.addAll(profilesNames);
            spinnerAdapter.notifyDataSetChanged();
            // After the list is refilled, the selection used for login follows the profile marked
            // current.
            selectedProfile = connectionData.getCurrentProfile();
        }
    }

    private void actionLogin() {
        // With no selected profile there is nothing to log in with, so the call is silently
        // dropped.
        if (selectedProfile != null) {
            requestGetVersion();
        }
    }

    /**
     * The first step of login: fetches the server version under a new job id, with a "logging in"
     * message shown while it runs.
     */
    private void requestGetVersion() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }
        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        long requestId = getNewRequestId(fragmentSharedData);
        Call<String> call = serviceClient.getUserService().getVersion();
        messageJobStarted(requestId, call, getString(R.string.logging_in), true);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // On an HTTP error the message is shown and the current profile is rolled back
                // into last used. The change is written through the local data object.
                if (!response.isSuccessful()) {
                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                    connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                    connectionData.setCurrentProfile(null);
                    getFragmentSharedData().getSharedData().getLocalData().setConnectionData(connectionData);
                } else if (!hasJob(requestId) || isBecameInvisible()) {
                } else {
                    String version = response.body();
                    if (version != null) {
                        getFragmentSharedData().getSharedData().getServiceClient().setServiceVersion(version);
                    }
                    // servers newer than 1.6 are not supported by this app version
                    if (version == null || version.length() < 1 || VersionUtils.isNewerVersion(version, ProjectPreferenceUtils.SUPPORTED_SERVICE_VERSION)) {
                        if (response.code() == ServiceClient.HTTP_CODE_OK) {
                            showUpdateAppDialog();
                        } else {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                        ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                        connectionData.setCurrentProfile(null);
                        getFragmentSharedData().getSharedData().getLocalData().setConnectionData(connectionData);
                    } else {
                        // A supported version continues the chain with the selected profile's
                        // token.
                        requestGetRepositories(selectedProfile.getToken());
                    }
                }
                messageJobEnded(requestId);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // The rollback runs first, even for a cancelled call, so a stopped login never
                // leaves a profile current.
                ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                connectionData.setCurrentProfile(null);
                getFragmentSharedData().getSharedData().getLocalData().setConnectionData(connectionData);
                if (!call.isCanceled()) {
                    // A refused connection or unresolved host is reported as no internet when the
                    // device is offline, and as a request setup error otherwise. A timeout has its
                    // own message, and other throwables show nothing.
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
     * The second step of login: requests the repositories for the token, passing the time zone ID
     * from local data and the default locale as a language tag such as "en-US".
     */
    private void requestGetRepositories(String userToken) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }
        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        long requestId = getNewRequestId(fragmentSharedData);
        String timeZoneId = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();
        Call<List<RepositoryData>> call = serviceClient.getUserService().getRepositories(userToken, timeZoneId, Locale.getDefault().toLanguageTag());
        messageJobStarted(requestId, call, getString(R.string.logging_in), true);
        call.enqueue(new Callback<List<RepositoryData>>() {
            @Override
            public void onResponse(Call<List<RepositoryData>> call, Response<List<RepositoryData>> response) {
                if (!response.isSuccessful()) {
                    // An unauthorized response gets the specific login-failed text, while every
                    // other code gets the common server message.
                    showMessageError(response.code() == ServiceClient.HTTP_CODE_UNAUTHORIZED ? getString(R.string.logging_in_failed) : getCommonServerErrorCodeMessage(response.code()));
                    ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                    connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                    connectionData.setCurrentProfile(null);
                    getFragmentSharedData().getSharedData().getLocalData().setConnectionData(connectionData);
                } else if (!hasJob(requestId) || isBecameInvisible()) {
                } else {
                    List<RepositoryData> repositories = response.body();
                    // An empty or missing list counts as a failed login and is reported with the
                    // response's own success code.
                    if (repositories == null || repositories.isEmpty()) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                        connectionData.setCurrentProfile(null);
                        getFragmentSharedData().getSharedData().getLocalData().setConnectionData(connectionData);
                    } else {
                        if (delegate != null) {
                            // non-global repositories first, then by name
                            Collections.sort(repositories, (o1, o2) -> {
                                int result;
                                // Entries that are null, or that have a null global flag or name,
                                // sort before all valid ones and tie with each other. For example,
                                // [global "a", local "c", local "b"] becomes [local "b", local
                                // "c", global "a"].
                                if (o1 == null || o1.isGlobal() == null || o1.getName() == null) {
                                    return o2 == null || o2.isGlobal() == null || o2.getName() == null ? 0 : -1;
                                } else if (o2 == null || o2.isGlobal() == null || o2.getName() == null) {
                                    result = 1;
                                } else if (o1.isGlobal().equals(o2.isGlobal())) {
                                    result = 0;
                                } else if (o1.isGlobal()) {
                                    result = +1;
                                } else {
                                    result = -1;
                                }
                                if (result == 0) {
                                    result = o1.getName().compareTo(o2.getName());
                                }
                                return result;
                            });
                            // move the current profile's organization repository to the front
                            for (RepositoryData repositoryData : repositories) {
                                // Index 0 is skipped because it is already in front. Only the
                                // first match is swapped, and whatever held position 0 moves to
                                // the match's old slot. This uses the fragment's cached
                                // connectionData, not the callback's local copy.
                                if (repositories.indexOf(repositoryData) > 0 && connectionData != null &&
                                        connectionData.getCurrentProfile() != null && repositoryData.getOrganizationName().contains("O_" + connectionData.getCurrentProfile().getName())) {
                                    Collections.swap(repositories, repositories.indexOf(repositoryData), 0);
                                    break;
                                }
                            }
                            // The repositories are stored before afterLogin, so the delegate can
                            // read them at once.
                            getFragmentSharedData().getSharedData().getDataManager().setRepositoriesData(repositories);
                            delegate.afterLogin();
                        }
                    }
                }
                // The job is ended on every path of this callback, including the ignored one.
                messageJobEnded(requestId);
            }

            @Override
            public void onFailure(Call<List<RepositoryData>> call, Throwable t) {
                ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
                connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                connectionData.setCurrentProfile(null);
                getFragmentSharedData().getSharedData().getLocalData().setConnectionData(connectionData);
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
     * Implemented by the host to continue once login has finished and the repositories are
     * available.
     */
    public interface IDelegate {

        void afterLogin();
    }

    /**
     * An inner observer, so it keeps a reference to this fragment and calls its
     * refreshProfilesList.
     */
    class SharedDataObserver extends Observer {

        SharedDataObserver(SharedData sharedData) {
            super();
            if (sharedData != null) {
                // Any SharedDataObserver left by an earlier view is removed first, so only one
                // re-renders the screen. The iterator's own remove avoids a
                // ConcurrentModificationException while looping.
                Iterator<Observer> iterator = sharedData.getObservers().iterator();
                while (iterator.hasNext()) {
                    Observer obs = iterator.next();
                    if (obs instanceof SharedDataObserver) {
                        iterator.remove();
                    }
                }
                sharedData.addObserver(this);
            }
        }

        @Override
        public void update() {
            // Each shared-data change rebuilds the profile list and the screen mode.
            refreshProfilesList();
        }

    }
}
