/*
 * Shows the stored connection profiles in a swipeable list and lets the user open, add, delete or
 * switch to one. Switching is a chain of two requests: a version check against the chosen
 * profile's server, then, if the version is accepted, a repositories request. Before the calls,
 * the shared connection data and the service client are pointed at the new profile. When any step
 * fails, resetValues puts back the snapshot held in the previous* fields. On success the
 * repositories are sorted and stored, the snapshot moves forward, and the delegate's afterLogin
 * runs; a SharedDataObserver refreshes the list whenever shared data notifies its observers.
 */
package com.draleto.xray.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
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
import com.draleto.xray.views.CustomSnackbar;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentProfiles extends FragmentRoot {

    /**
     * List the adapter shows, re-read from the connection data in updateProfilesUI; deleteProfile
     * and its undo change it together with connectionData.getProfiles().
     */
    private List<Profile> profiles;
    private ProfilesAdapter profilesAdapter;

    private RecyclerView profilesRecyclerView;

    /**
     * Together with the next two fields, the last known-good state that resetValues writes back;
     * each is advanced only after a repositories response that is accepted in full.
     */
    private String previousServiceVersion;
    private Profile previousProfile;
    private List<RepositoryData> previousRepositories;

    /**
     * Only the most recent confirm dialog is kept here, and it is dismissed when the fragment
     * becomes invisible.
     */
    private Dialog visibleDialog;

    /**
     * Receives afterLogout from the logout menu action and afterLogin after a successful switch;
     * when it is null, a successful repositories response stores nothing and notifies no one.
     */
    protected IDelegate delegate;

    public interface IDelegate {
        void afterLogout();
        void afterLogin();
    }

    /**
     * Must be called before a profile switch if the switch is to complete, because
     * requestGetRepositories only applies the repositories when a delegate is set.
     */
    public void setState(IDelegate delegate) {
        this.delegate = delegate;
    }

    public IDelegate getDelegate() {
        return delegate;
    }

    /**
     * Runs the base handling and then restores the snapshot; after a successful switch the
     * snapshot already holds the new profile, so this restore keeps the new state.
     */
    @Override
    public void messageJobsEnded() {
        super.messageJobsEnded();
        resetValues();
    }

    /**
     * Writes previousProfile back as both the current and the last-used profile, saves the
     * connection data and repoints the base URL, then restores the version and repositories. Each
     * restore is skipped while its snapshot is null, so before any switch has been attempted the
     * profile is left untouched.
     */
    private void resetValues() {
        FragmentBase.FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData != null && fragmentSharedData.getSharedData() != null) {
            SharedData sharedData = fragmentSharedData.getSharedData();
            ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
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
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        // Without shared data only an empty layout is returned; the adapter stays null, so later
        // updateProfilesUI calls skip setData.
        if (fragmentSharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_profiles, container, false);
        setProgressContentView(layout.findViewById(R.id.progress_major), layout.findViewById(R.id.progress_minor), layout.findViewById(R.id.properContent));

        View emptyText = layout.findViewById(R.id.empty_text);
        // Captured at view creation and updated after each successful switch, as the fallback
        // resetValues restores after a failed profile switch.
        previousRepositories = fragmentSharedData.getSharedData().getDataManager().getRepositoriesData();
        previousServiceVersion = fragmentSharedData.getSharedData().getServiceClient().getServiceVersion();
        this.profiles = fragmentSharedData.getSharedData().getConnectionData().getProfiles();

        // Constructing the observer registers it and drops any earlier SharedDataObserver, so
        // recreating the view leaves one observer rather than piling them up.
        new SharedDataObserver(fragmentSharedData.getSharedData());

        Button buttonAdd = layout.findViewById(R.id.button_add);
        buttonAdd.setOnClickListener(view -> actionBeginAddProfile());

        profilesAdapter = new ProfilesAdapter(emptyText);

        profilesRecyclerView = layout.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        profilesRecyclerView.setLayoutManager(layoutManager);
        profilesRecyclerView.setAdapter(profilesAdapter);

        // First fill of the list; it also sets the empty-text visibility through setData.
        updateProfilesUI();

        return layout;
    }

    @Override
    protected void onBecameVisible() {
        // Refreshes on return so the list and the current-profile highlight match the connection
        // data as it is now.
        super.onBecameVisible();
        updateProfilesUI();
    }

    @Override
    protected void onBecameInvisible() {
        super.onBecameInvisible();
        // Dismisses a pending delete confirmation so it does not stay over another screen.
        if (visibleDialog != null) {
            visibleDialog.dismiss();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.profiles);
    }

    private void updateProfilesUI() {
        // No-op while the fragment is invisible; the next onBecameVisible refreshes instead.
        if (isBecameInvisible()) {
            return;
        }

        if (getFragmentSharedData() != null && getFragmentSharedData().getSharedData() != null && getFragmentSharedData().getSharedData().getConnectionData() != null) {
            // Re-reads the list reference each time, since the connection data may hold a new list
            // object.
            this.profiles = getFragmentSharedData().getSharedData().getConnectionData().getProfiles();
        }

        if (profiles != null && profilesAdapter != null) {
            profilesAdapter.setData(profiles);
        }

    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profiles, menu);
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        // The super result is returned whether or not the item was logout.
        boolean result = super.onOptionsItemSelected(item);
        int itemId1 = item.getItemId();
        if (itemId1 == R.id.menu_action_logout) {
            actionLogout();
        }
        return result;
    }

    /**
     * The list is redrawn after the delegate runs, but only while the fragment is visible.
     */
    protected void actionLogout() {
        if (delegate != null) {
            delegate.afterLogout();
        }
        if (!isBecameInvisible()) {
            updateProfilesUI();
        }
    }

    private void actionBeginAddProfile() {
        FragmentBase.FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }

        FragmentAddProfileServer fragmentAddProfileServer = new FragmentAddProfileServer();
        // Opens the add-server screen through the shared forward navigation; nothing here waits
        // for its result.
        fragmentAddProfileServer.setState(false);
        fragmentSharedData.getDoForward().run(fragmentAddProfileServer);
    }

    protected void actionGoToProfile(Profile clickedProfile) {
        if (clickedProfile == null) {
            return;
        }

        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }

        FragmentProfile fragmentProfile = new FragmentProfile();
        // The detail screen gets the same delegate, so a login or logout from there reaches the
        // same listener.
        fragmentProfile.setState(delegate, clickedProfile, false);
        fragmentSharedData.getDoForward().run(fragmentProfile);
    }

    private void actionSwitchProfile(Profile profile) {
        if (profile != null) {
            // Only a profile different by equals from the current one starts the switch; the
            // switch button is also hidden for the current profile in onBindViewHolder.
            if (!profile.equals(getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile())) {
                requestCheckVersionAndGetRepositories(profile);
            } else {
                Toast.makeText(getContext(), R.string.already_logged_in, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestCheckVersionAndGetRepositories(Profile profile) {
        FragmentBase.FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if(fragmentSharedData == null) {
            return;
        }

        //remember current values
        previousProfile = fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile();
        //call with new value
        ConnectionData connectionData = fragmentSharedData.getSharedData().getConnectionData();
        // The outgoing profile becomes last-used and the target becomes current before the
        // request, so the service client talks to the target's server.
        connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
        connectionData.setCurrentProfile(profile);

        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        serviceClient.setBaseUrl(profile.getServerUrl());

        // The request id ties the callback to its job; when hasJob(requestId) is false the job was
        // dropped, the body is ignored, and messageJobEnded still runs.
        long requestId = getNewRequestId(fragmentSharedData);
        Call<String> call = serviceClient.getUserService().getVersion();

        Callback<String> callback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An unsuccessful HTTP status shows the mapped error and reverts to the snapshot.
                if (!response.isSuccessful()) {
                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    resetValues();
                } else {
                    if (hasJob(requestId) && !isBecameInvisible()) {
                        String serviceVersion = response.body();
                        if (serviceVersion != null) {
                            getFragmentSharedData().getSharedData().getServiceClient().setServiceVersion(serviceVersion);
                        }
                        // a missing version or one newer than 1.6 requires an app update
                        if (serviceVersion == null || serviceVersion.length() < 1 || VersionUtils.isNewerVersion(serviceVersion, ProjectPreferenceUtils.SUPPORTED_SERVICE_VERSION)) {
                            if (response.code() == ServiceClient.HTTP_CODE_OK) {
                                showUpdateAppDialog();
                            } else {
                                showMessageError(getCommonServerErrorCodeMessage(response.code()));
                            }
                            resetValues();
                        } else {
                            // Only an accepted version moves on to the second request, using the
                            // profile's own token.
                            requestGetRepositories(profile.getToken(), profile);
                        }
                    }
                }
                // Reached on every response path, so the job is always closed.
                messageJobEnded(requestId);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Reverts before checking for cancellation, so a cancelled switch also restores
                // the previous profile.
                resetValues();
                if (!call.isCanceled()) {
                    // A refused connection or unknown host becomes a setup error while the device
                    // reports a network, and a no-internet error otherwise; timeouts get their own
                    // message, and other throwables show nothing.
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }
                }
                messageJobEnded(requestId);
            }
        };

        // The job is registered before enqueueing so the callback's hasJob check can find it.
        messageJobStarted(requestId, call, getString(R.string.logging_in), true);
        call.enqueue(callback);
    }

    private void requestGetRepositories(String userToken, Profile profile) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null) {
            return;
        }

        //remember current values
        previousProfile = fragmentSharedData.getSharedData().getConnectionData().getCurrentProfile();

        //call with new value
        ConnectionData connectionData = fragmentSharedData.getSharedData().getConnectionData();
        connectionData.setLastUsedProfile(profile);
        connectionData.setCurrentProfile(profile);

        ServiceClient serviceClient = fragmentSharedData.getSharedData().getServiceClient();
        serviceClient.setBaseUrl(profile.getServerUrl());

        long requestId = getNewRequestId(fragmentSharedData);
        // The request carries the local time zone ID and the device locale's language tag
        // alongside the token.
        String timezone = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();
        Call<List<RepositoryData>> repositoriesCall = serviceClient.getUserService().getRepositories(userToken, timezone, Locale.getDefault().toLanguageTag());

        messageJobStarted(requestId, repositoriesCall, getString(R.string.logging_in), true);
        repositoriesCall.enqueue(new Callback<List<RepositoryData>>() {
            @Override
            public void onResponse(Call<List<RepositoryData>> call, Response<List<RepositoryData>> response) {
                if (!response.isSuccessful()) {
                    resetValues();
                    // A 401 shows the login-failed text; any other failing status shows the
                    // generic mapped message.
                    showMessageError(response.code() == ServiceClient.HTTP_CODE_UNAUTHORIZED ? getString(R.string.logging_in_failed) : getCommonServerErrorCodeMessage(response.code()));
                } else {
                    if (hasJob(requestId) && !isBecameInvisible()) {
                        List<RepositoryData> repositories = response.body();
                        // A null or empty list, or a success code other than OK, is handled as a
                        // failure and reverts the snapshot.
                        if (repositories == null || repositories.isEmpty() || response.code() != ServiceClient.HTTP_CODE_OK) {
                            resetValues();
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        } else {
                            // Advances the snapshot to the new profile and version, so later
                            // resetValues calls, including the one from messageJobsEnded, keep
                            // this login.
                            connectionData.setLastUsedProfile(connectionData.getCurrentProfile());
                            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                            previousProfile = connectionData.getCurrentProfile();
                            previousServiceVersion = serviceClient.getServiceVersion();

                            if (delegate != null) {

                                // non-global repositories first, then by name
                                Collections.sort(repositories, (repo1, repo2) -> {
                                    // The default of -1 covers the remaining case where repo1 is
                                    // non-global and repo2 is global.
                                    int result = -1;
                                    if (repo1 == null || repo1.isGlobal() == null || repo1.getName() == null) {
                                        return repo2 == null || repo2.isGlobal() == null || repo2.getName() == null ? 0 : -1;
                                    } else if (repo2 == null || repo2.isGlobal() == null || repo2.getName() == null) {
                                        result = 1;
                                    } else if (repo1.isGlobal() == repo2.isGlobal()) {
                                        result = 0;
                                    } else if (repo1.isGlobal()) {
                                        result = 1;
                                    }
                                    if (result == 0) {
                                        result = repo1.getName().compareTo(repo2.getName());
                                    }
                                    return result;
                                });

                                // move the repository of the profile's own organization to the front
                                for (RepositoryData repo : repositories) {
                                    if (repositories.indexOf(repo) > 0 &&
                                            repo.getOrganizationName().contains("O_" + connectionData.getCurrentProfile().getToken())) {
                                        Collections.swap(repositories, repositories.indexOf(repo), 0);
                                        break;
                                    }
                                }

                                // The sorted list is stored and becomes the repositories snapshot
                                // before afterLogin is called.
                                getFragmentSharedData().getSharedData().getDataManager().setRepositoriesData(repositories);
                                previousRepositories = repositories;
                                delegate.afterLogin();
                            }
                        }
                    }
                }
                // Ends the job on every response path, including ignored ones.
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

    private void showConfirmDeleteProfileDialog(Profile profile) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // The dialog is built from the shared confirm layout, with no window title.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setTitle(context.getString(R.string.confirm_delete_title));

        TextView textView = dialog.findViewById(R.id.textView);
        textView.setText(context.getString(R.string.confirm_delete_profile_prompt));

        Button buttonCancel = dialog.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(view -> dialog.dismiss());

        Button buttonOk = dialog.findViewById(R.id.button_ok);
        // OK deletes first and then dismisses; Cancel and the back key only dismiss.
        buttonOk.setOnClickListener(view -> {
            deleteProfile(profile);
            dialog.dismiss();
        });

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogInterface.dismiss();
                        return true;
                    }
                    return false;
                }
        );
        dialog.show();
        // Stored after show so onBecameInvisible can dismiss it.
        visibleDialog = dialog;
    }

    private void deleteProfile(Profile profile) {
        ConnectionData connectionData = getFragmentSharedData().getSharedData().getConnectionData();
        // Removes the profile from both the connection data's list and the displayed list; the
        // position is taken from the displayed list for the undo reinsert.
        connectionData.getProfiles().remove(profile);

        int position = profiles.indexOf(profile);
        profiles.remove(profile);

        // Deleting the current profile clears it and the base URL, offers an undo and then returns
        // to the login screen; deleting any other profile only saves and redraws.
        if (profile.equals(connectionData.getCurrentProfile())) {
            connectionData.setCurrentProfile(null);
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            getFragmentSharedData().getSharedData().getServiceClient().setBaseUrl(null);

            if (getContext() != null) {
                // The context is cast to Activity to reach the content root that anchors the
                // snackbar.
                ViewGroup view = ((Activity) getContext()).findViewById(android.R.id.content);
                CustomSnackbar customSnackbar = CustomSnackbar.make(view, Snackbar.LENGTH_SHORT);
                customSnackbar.setText(getString(R.string.profile_deleted));
                customSnackbar.setAction(getString(R.string.undo), (undoView) -> {
                    // Undo reinserts at the saved index in both lists and saves again; a negative
                    // index skips the undo, and the cleared current profile is not restored.
                    if (position >= 0) {
                        connectionData.getProfiles().add(position, profile);
                        profiles.add(position, profile);
                        getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                        if (getContext() != null) {
                            String actionReverted = getString(R.string.action_reverted);
                            Toast.makeText(getContext(), actionReverted, Toast.LENGTH_SHORT).show();
                        }
                        profilesAdapter.notifyDataSetChanged();
                    }
                });
                customSnackbar.show();
            }

            // Navigation back to login runs right after the snackbar is shown, without waiting for
            // undo.
            getFragmentSharedData().getDoBackToLogin().run();

        } else {

            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            if (getContext() != null) {
                ViewGroup view = ((Activity) getContext()).findViewById(android.R.id.content);
                CustomSnackbar customSnackbar = CustomSnackbar.make(view, Snackbar.LENGTH_SHORT);
                customSnackbar.setText(getString(R.string.profile_deleted));
                customSnackbar.setAction(getString(R.string.undo), (undoView) -> {
                    if (position >= 0) {
                        connectionData.getProfiles().add(position, profile);
                        profiles.add(position, profile);
                        getFragmentSharedData().getSharedData().setConnectionData(connectionData);
                        if (getContext() != null) {
                            String actionReverted = getString(R.string.action_reverted);
                            Toast.makeText(getContext(), actionReverted, Toast.LENGTH_SHORT).show();
                        }
                        profilesAdapter.notifyDataSetChanged();
                    }
                });
                customSnackbar.show();
            }

            // The list is redrawn only when the profile had been found in the displayed list.
            if (position >= 0) {
                profilesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds each profile to a swipeable row; the helper, set to open only one row at a time,
     * tracks open rows by profile name.
     */
    class ProfilesAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

        protected List<Profile> data;
        private View emptyText;

        ProfilesAdapter(View emptyText) {
            this.emptyText = emptyText;
            viewBinderHelper.setOpenOnlyOne(true);
        }

        /**
         * Shows the empty text for a null or zero-size list and hides it otherwise.
         */
        public void setData(List<Profile> data) {
            this.data = data;
            notifyDataSetChanged();

            if (emptyText != null) {
                emptyText.setVisibility(data == null || data.size() <= 0 ? View.VISIBLE : View.GONE);
            }
        }

        @NonNull
        @Override
        public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_profile_swipe, parent, false);
            TextView profileName = view.findViewById(R.id.text_profile_name);
            LinearLayout profileLayout = view.findViewById(R.id.profile_layout);
            ImageButton buttonDetails =  view.findViewById(R.id.button_details);
            ImageButton buttonDelete = view.findViewById(R.id.button_delete);
            ImageButton buttonSwitch = view.findViewById(R.id.button_switch);
            SwipeRevealLayout swipeLayout = view.findViewById(R.id.swipe_layout);
            ProfileViewHolder profileViewHolder = new ProfileViewHolder(view, profileName, buttonDetails, buttonSwitch, buttonDelete, profileLayout, swipeLayout);
            if (profileLayout != null) {
                // The listener is set once per holder and reads the position at click time, so it
                // follows recycled or moved rows; an invalid position passes null, which
                // actionGoToProfile ignores.
                profileLayout.setOnClickListener((clickedView) -> {
                    int pos = profileViewHolder.getBindingAdapterPosition();
                    Profile clickedProfile = data != null && pos >= 0 && pos < data.size() ? data.get(pos) : null;
                    actionGoToProfile(clickedProfile);
                });
            }
            return profileViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ProfileViewHolder holder, int position) {
            // Uses the holder's binding position rather than the parameter; an out-of-range
            // position leaves the holder unchanged.
            Profile currentProfile = data != null && holder.getBindingAdapterPosition() >= 0 && holder.getBindingAdapterPosition() < data.size() ? data.get(holder.getBindingAdapterPosition()) : null;
            if (currentProfile == null) {
                return;
            }

            // The swipe state is keyed by name, so two profiles with the same name share one open
            // or closed state.
            viewBinderHelper.bind(holder.swipeLayout, currentProfile.getName());

            holder.profileName.setText(currentProfile.getName());

            holder.buttonDetails.setOnClickListener((view) -> actionGoToProfile(currentProfile));

            holder.buttonDelete.setOnClickListener((view) -> {
                // Closes the row before asking for confirmation, so it is not left open behind the
                // dialog.
                viewBinderHelper.closeLayout(currentProfile.getName());
                showConfirmDeleteProfileDialog(currentProfile);
            });

            holder.buttonSwitch.setOnClickListener((view) -> actionSwitchProfile(currentProfile));

            // Both branches of these checks set a value, because a recycled holder may still carry
            // the current-profile styling from another row.
            if (currentProfile.equals(getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile())) {
                holder.buttonSwitch.setVisibility(View.GONE);
            } else {
                holder.buttonSwitch.setVisibility(View.VISIBLE);
            }

            if (currentProfile.equals(getFragmentSharedData().getSharedData().getConnectionData().getCurrentProfile())) {
                holder.profileName.setTypeface(null, Typeface.BOLD);
                holder.profileLayout.setBackground(new ColorDrawable(getResources().getColor(R.color.selected_profile_color)));
            } else {
                holder.profileName.setTypeface(null, Typeface.NORMAL);
                holder.profileLayout.setBackground(new ColorDrawable(getResources().getColor(R.color.black2)));
            }
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }
    }

    /**
     * Holds the row views found once in onCreateViewHolder, so binding does no further lookups.
     */
    static class ProfileViewHolder extends RecyclerView.ViewHolder {
        TextView profileName;
        SwipeRevealLayout swipeLayout;
        ImageButton buttonDetails;
        ImageButton buttonDelete;
        ImageButton buttonSwitch;
        LinearLayout profileLayout;

        ProfileViewHolder(View itemView, TextView profileName, ImageButton buttonDetails, ImageButton buttonSwitch, ImageButton buttonDelete, LinearLayout profileLayout, SwipeRevealLayout swipeLayout) {
            super(itemView);
            this.profileName = profileName;
            this.buttonDetails = buttonDetails;
            this.buttonDelete = buttonDelete;
            this.buttonSwitch = buttonSwitch;
            this.profileLayout = profileLayout;
            this.swipeLayout = swipeLayout;
        }
    }

    /**
     * The constructor removes every SharedDataObserver already registered on the shared data,
     * including ones left by other instances of this fragment, then registers itself; update
     * simply refreshes the list.
     */
    class SharedDataObserver extends Observer {

        SharedDataObserver(SharedData sharedData) {
            super();
            if (sharedData != null) {
                List<Observer> observers = sharedData.getObservers();
                for (final Iterator iter = observers.iterator(); iter.hasNext(); ) {
                    final Observer observer = (Observer) iter.next();
                    if (observer instanceof SharedDataObserver) {
                        iter.remove();
                    }
                }
                sharedData.addObserver(this);
            }
        }

        @Override
        public void update() {
            updateProfilesUI();
        }
    }
}
