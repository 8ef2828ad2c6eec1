/*
 * Lets the user choose, add, edit or delete the server URL for a new profile, and then moves on to
 * the token step. The server URL list in the shared ConnectionData backs a spinner, and each
 * selection writes the chosen URL into a fresh Profile. The add and edit dialogs receive that same
 * list, spinner and adapter, so they change them directly. Deleting a URL that profiles still use
 * goes through a snackbar and a confirmation dialog, then saves the data, offers an undo and
 * navigates back. The Next button forwards to FragmentAddProfileToken, first asking for camera
 * permission when the device has a camera and the permission is missing;
 * setCameraPermissionGranted then resumes that forward, either at once or when the fragment next
 * becomes visible.
 */
package com.draleto.xray.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.AddServerUrlDialog;
import com.draleto.xray.views.CustomSnackbar;
import com.draleto.xray.views.EditServerUrlDialog;
import com.draleto.xray.views.adapters.SpinnerArrayAdapter;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAddProfileServer extends FragmentBase {

    /**
     * Created anew in each onCreateView, so its server URL stays null until the spinner reports a
     * selection; this object is handed to the token fragment.
     */
    private Profile profile;
    /**
     * Taken from the shared data; its server URL list is the adapter's backing list, so removing
     * entries here changes what the spinner shows once the adapter is notified.
     */
    private ConnectionData connectionData;

    /**
     * Stored only so it can be passed unchanged to FragmentAddProfileToken; set it through
     * setState before the user can press Next.
     */
    private boolean isAddingFromMain;

    /**
     * Records a permission grant that arrived while the fragment was invisible, so the forward can
     * run in onBecameVisible.
     */
    private boolean toScanOnVisible;
    private ArrayAdapter spinnerAdapter;
    private TextView emptySpinner;
    private Button buttonCheckConnection;
    private Button buttonNext;
    private ImageButton buttonDeleteUrl;
    private ImageButton buttonEditUrl;
    private Spinner serverUrlsSpinner;

    /**
     * Holds only the "URL in use" snackbar, so onBecameInvisible can dismiss it; the undo
     * snackbars in deleteProfiles are kept in locals and are not dismissed there.
     */
    private CustomSnackbar snackbar;

    /**
     * Keeps just the most recently shown dialog; showing another dialog overwrites the reference,
     * so only the last one is dismissed on invisibility.
     */
    private Dialog visibleDialog;

    public void setState(boolean isAddingFromMain) {
        this.isAddingFromMain = isAddingFromMain;
    }

    /**
     * Called after a camera permission grant; it forwards with the permission check turned off, so
     * the permission request cannot run a second time.
     */
    public void setCameraPermissionGranted() {
        this.toScanOnVisible = true;

        // When the fragment is visible it forwards now and clears the flag; otherwise the flag
        // stays set for onBecameVisible.
        if(!isBecameInvisible()) {
            actionAddProfileToken(false);
            this.toScanOnVisible = false;
        }
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isAddingFromMain() {
        return isAddingFromMain;
    }

    @Override
    protected void onBecameVisible() {
        // Without shared data it returns early, and that skips the super call as well as the
        // deferred forward.
        if (getFragmentSharedData() == null) {
            return;
        }

        if (this.toScanOnVisible) {
            actionAddProfileToken(false);
            this.toScanOnVisible = false;
        }

        super.onBecameVisible();
    }

    @Override
    public void onBecameInvisible() {
        super.onBecameInvisible();

        // Closes any pending snackbar and dialog so neither stays on screen once the user has left
        // this page.
        if(snackbar != null) {
            snackbar.dismiss();
        }

        if(visibleDialog != null) {
            visibleDialog.dismiss();
        }
    }

    @Override
    public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_new_profile, menu);
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        // The result comes from the base onOptionsItemSelected and is returned unchanged; the help
        // item only adds an info message that shows the help URL string.
        boolean result = super.onOptionsItemSelected(item);

        if(item.getItemId() == R.id.menu_item_help) {
            showMessageInfo(getString(R.string.help_url), false);
        }

        return result;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.new_profile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();

        // With no shared data it inflates a placeholder layout and returns at once, leaving
        // connectionData, profile and all the view fields unset.
        if (fragmentSharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        connectionData = fragmentSharedData.getSharedData().getConnectionData();
        profile = new Profile();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_add_profile_server, container, false);

        setProgressContentView(
                rootView.findViewById(R.id.progress_major),
                rootView.findViewById(R.id.progress_minor),
                rootView.findViewById(R.id.properContent)
        );

        buttonCheckConnection = rootView.findViewById(R.id.button_check_connection);

        if(buttonCheckConnection != null) {
            buttonCheckConnection.setOnClickListener((View view) -> actionCheckConnection());
        }

        buttonNext = rootView.findViewById(R.id.button_next);

        if(buttonNext != null) {
            buttonNext.setOnClickListener((View view) -> {
                // Writes connectionData back to the shared data before moving on, then forwards
                // with the camera permission check turned on.
                fragmentSharedData.getSharedData().setConnectionData(connectionData);
                actionAddProfileToken(true);
            });
        }

        emptySpinner = rootView.findViewById(R.id.empty_spinner);

        if(emptySpinner != null) {
            emptySpinner.setOnClickListener((View view) -> {
                SystemUtils.dismissKeyboard(view);
                showAddServerUrlDialog(connectionData, serverUrlsSpinner, spinnerAdapter, emptySpinner);
            });
        }

        serverUrlsSpinner = rootView.findViewById(R.id.server_urls);
        // The position i indexes straight into connectionData's URL list; this works because
        // refreshUI builds the adapter over that same list.
        serverUrlsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every selection overwrites the profile's server URL, so the profile always
                // follows the spinner.
                profile.setServerUrl(connectionData.getServerUrls().get(i));

                if(buttonNext != null) {
                    // Next and connection check are enabled only while an item is selected; delete
                    // and edit buttons are hidden in the same case below.
                    buttonNext.setEnabled(serverUrlsSpinner.getSelectedItem() != null);
                }

                if(buttonCheckConnection != null) {
                    buttonCheckConnection.setEnabled(serverUrlsSpinner.getSelectedItem() != null);
                }

                if (buttonDeleteUrl != null) {
                    if (serverUrlsSpinner.getSelectedItem() == null) {
                        buttonDeleteUrl.setVisibility(View.GONE);
                    } else {
                        buttonDeleteUrl.setVisibility(View.VISIBLE);
                    }
                }

                if (buttonEditUrl != null) {
                    if (serverUrlsSpinner.getSelectedItem() == null) {
                        buttonEditUrl.setVisibility(View.GONE);
                    } else {
                        buttonEditUrl.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



        buttonDeleteUrl = rootView.findViewById(R.id.button_delete_url);
        buttonDeleteUrl.setOnClickListener((View view) -> {
            if (serverUrlsSpinner.getSelectedItem() != null) {
                // Looks up the profiles that getProfilesWithUrlInUse returns for the selected URL;
                // the URL is deleted right away only when that list is empty.
                List<Profile> profilesInUse = getProfilesWithUrlInUse(connectionData, connectionData.getServerUrls().get(serverUrlsSpinner.getSelectedItemPosition()));

                if (profilesInUse.isEmpty()) {
                    // Removes by position from the shared list, then notifies and reattaches the
                    // adapter so the spinner redraws from the shortened list.
                    connectionData.getServerUrls().remove(serverUrlsSpinner.getSelectedItemPosition());
                    spinnerAdapter.notifyDataSetChanged();
                    serverUrlsSpinner.setAdapter(spinnerAdapter);

                    // If URLs remain the first one is selected; for example, deleting index 1 from
                    // [a, b] leaves [a] with index 0 selected.
                    if (serverUrlsSpinner.getAdapter().getCount() > 0) {
                        serverUrlsSpinner.setSelection(0);
                    } else {
                        // On an empty list the selection is pushed out of range and the profile
                        // URL is cleared, so no stale URL is forwarded.
                        serverUrlsSpinner.setSelection(Integer.MIN_VALUE);
                        profile.setServerUrl(null);

                        // With no URLs left it hides the spinner and the URL controls and shows
                        // the placeholder text, whose click opens the add dialog.
                        if (serverUrlsSpinner.getAdapter().getCount() < 1) {
                            buttonDeleteUrl.setVisibility(View.GONE);
                            buttonEditUrl.setVisibility(View.GONE);
                            buttonNext.setEnabled(false);
                            buttonCheckConnection.setEnabled(false);

                            serverUrlsSpinner.setVisibility(View.GONE);
                            emptySpinner.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // When the URL is in use, the snackbar's Delete action opens the confirmation
                    // dialog; the URL is read again from the current selection when the action is
                    // tapped.
                    if (getContext() != null) {
                        snackbar = CustomSnackbar.make((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content), Snackbar.LENGTH_SHORT);
                        snackbar.setText(getString(R.string.cannot_delete_url_in_use));
                        snackbar.setAction(getString(R.string.delete), (View v2) -> {
                            if (getContext() != null) {
                                showConfirmDeleteUrlAndProfilesDialog(profilesInUse, connectionData.getServerUrls().get(serverUrlsSpinner.getSelectedItemPosition()));
                            }
                        });

                        snackbar.show();
                    }
                }
            }
        });

        buttonEditUrl = rootView.findViewById(R.id.button_edit_url);

        if(buttonEditUrl != null) {
            buttonEditUrl.setOnClickListener((View view) -> {
                SystemUtils.dismissKeyboard(view);
                showEditServerUrlDialog(connectionData, serverUrlsSpinner, spinnerAdapter, (String) serverUrlsSpinner.getSelectedItem());
            });
        }

        ImageButton buttonAddServerUrl = rootView.findViewById(R.id.button_add_server_url);

        if(buttonAddServerUrl != null) {
            buttonAddServerUrl.setOnClickListener((View view) -> {
                SystemUtils.dismissKeyboard(view);
                showAddServerUrlDialog(connectionData, serverUrlsSpinner, spinnerAdapter, emptySpinner);
            });
        }

        // No adapter is attached yet, so getSelectedItem returns null here; these controls start
        // disabled or hidden until the selection listener updates them.
        if(buttonNext != null) {
            buttonNext.setEnabled(serverUrlsSpinner.getSelectedItem() != null);
        }

        if (buttonDeleteUrl != null) {
            if (serverUrlsSpinner.getSelectedItem() == null) {
                buttonDeleteUrl.setVisibility(View.GONE);
            } else {
                buttonDeleteUrl.setVisibility(View.VISIBLE);
            }
        }

        if (buttonEditUrl != null) {
            if (serverUrlsSpinner.getSelectedItem() == null) {
                buttonEditUrl.setVisibility(View.GONE);
            } else {
                buttonEditUrl.setVisibility(View.VISIBLE);
            }
        }

        // Attaches the adapter and the initial selection only after all listeners and buttons are
        // set up, so the selection listener can find them.
        refreshUI();

        return rootView;
    }

    private void refreshUI() {
        if(getFragmentSharedData() != null) {
            // The adapter wraps the shared URL list itself, which keeps spinner positions and list
            // indexes aligned for the listener and the delete button.
            spinnerAdapter = new SpinnerArrayAdapter(getContext(), R.layout.spinner_item, connectionData.getServerUrls());
            serverUrlsSpinner.setAdapter(spinnerAdapter);
            serverUrlsSpinner.setSelection(connectionData.getServerUrls().indexOf(profile.getServerUrl()));

            // An empty URL list swaps the spinner for the placeholder text at startup, as deleting
            // the last URL does.
            if(spinnerAdapter.getCount() < 1) {
                serverUrlsSpinner.setVisibility(View.GONE);
                emptySpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The permission is requested only when the flag is set, the device has a camera and
     * permission is missing; devices without a camera, or calls with the flag off, go straight to
     * the token fragment.
     */
    private void actionAddProfileToken(boolean doTestCameraPermission) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        Context context = getContext();

        if (fragmentSharedData != null && context != null) {
            boolean hasSystemCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            boolean hasCameraPermission = hasSystemCamera && (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

            if(hasSystemCamera && !hasCameraPermission && doTestCameraPermission) {
                fragmentSharedData.getRequestCameraPermissionRunnable().run();
            } else {
                FragmentAddProfileToken fragmentAddProfileToken = new FragmentAddProfileToken();
                // The profile object, with the URL chosen in the spinner, is passed on together
                // with isAddingFromMain.
                fragmentAddProfileToken.setState(profile, isAddingFromMain);

                fragmentSharedData.getDoForward().run(fragmentAddProfileToken);
            }
        }
    }

    /**
     * Builds a separate ServiceClient aimed at the selected URL with the preference timeouts, so
     * the shared client's base URL is left alone.
     */
    private void actionCheckConnection() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        Context context = getContext();

        if (fragmentSharedData != null && context != null) {
            final ServiceClient serviceClient = new ServiceClient(profile.getServerUrl(), ProjectPreferenceUtils.SERVICE_CONNECTION_TIMEOUT_MS, ProjectPreferenceUtils.SERVICE_READ_TIMEOUT_MS, context);

            // The request id ties this call to the job tracking: messageJobStarted registers it,
            // hasJob checks it is still current, and messageJobEnded closes it on every path.
            long requestId = getNewRequestId(fragmentSharedData);

            Call<String> version = serviceClient.getUserService().getVersion();

            messageJobStarted(requestId, version,  getString(R.string.checking_connection), true);

            version.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    // An unsuccessful HTTP status is reported even when the job is no longer
                    // current; a successful one is acted on only while the job is active and the
                    // fragment is visible.
                    if(!response.isSuccessful()) {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    } else if (hasJob(requestId) && !isBecameInvisible()) {
                        String version = response.body();

                        if(version != null) {
                            // Server version is newer than this app supports
                            if(VersionUtils.isNewerVersion(version, ProjectPreferenceUtils.SUPPORTED_SERVICE_VERSION)) {
                                // A newer server version shows the update dialog only on HTTP 200;
                                // any other successful status such as 204 is reported as an error
                                // for that code.
                                if(response.code() == HttpURLConnection.HTTP_OK) {
                                    showUpdateAppDialog();
                                } else {
                                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                                }
                            } else {
                                // The success toast appears only when a major version number can
                                // be parsed from the body; otherwise nothing is shown.
                                if (VersionUtils.getMajorVersionNumber(version) != null) {
                                    Toast.makeText(getContext(), R.string.toast_connection_success, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }

                    messageJobEnded(requestId);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Cancelled calls show nothing. Connect and unknown-host errors map to a setup
                    // error when a network exists and to a no-internet code when none does;
                    // timeouts map to the timeout code.
                    if(!call.isCanceled()) {
                        if(t instanceof ConnectException || t instanceof UnknownHostException) {
                            showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                        } else if(t instanceof SocketTimeoutException) {
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                        }
                    }
                    // Any other exception type shows no message, but the job is still ended here,
                    // as it is after a response.
                    messageJobEnded(requestId);
                }
            });
        }
    }

    /**
     * The dialog receives the list, spinner, adapter and placeholder so it can update them itself;
     * when it is dismissed the soft keyboard is set to hidden for the activity window.
     */
    private void showAddServerUrlDialog(ConnectionData connectionData, Spinner serverUrlsSpinner, ArrayAdapter spinnerAdapter, TextView emptySpinner) {
        Context context = getContext();

        if(context != null) {
            AddServerUrlDialog addServerUrlDialog = new AddServerUrlDialog(context, connectionData, serverUrlsSpinner, spinnerAdapter, emptySpinner);
            addServerUrlDialog.setOnDismissListener((DialogInterface dialogInterface) -> {
                if(FragmentAddProfileServer.this.getActivity() != null && FragmentAddProfileServer.this.getActivity().getWindow() != null) {
                    FragmentAddProfileServer.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            addServerUrlDialog.setCanceledOnTouchOutside(true);
            addServerUrlDialog.show();

            // Stored so onBecameInvisible can close it if the user leaves while it is open.
            visibleDialog = addServerUrlDialog;
        }
    }

    /**
     * Shows the prompt followed by each profile name on its own line. OK deletes the profiles and
     * the URL, while Cancel or the back key only closes the dialog.
     */
    private void showConfirmDeleteUrlAndProfilesDialog(List<Profile> profilesToDelete, String urlToDelete) {
        Context context = this.getContext();

        if (context != null) {
            Dialog deleteProfilesConfirmDialog = new Dialog(context);
            deleteProfilesConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteProfilesConfirmDialog.setContentView(R.layout.dialog_confirm);
            deleteProfilesConfirmDialog.setTitle(context.getString(R.string.confirm_delete_title));
            TextView textView = deleteProfilesConfirmDialog.findViewById(R.id.textView);

            StringBuilder stringBuilder = new StringBuilder();

            for (Profile profile : profilesToDelete) {
                stringBuilder.append("\n").append(profile.getName());
            }

            textView.setText(context.getString(R.string.confirm_delete_profiles_prompt) + stringBuilder);
            Button buttonCancel = deleteProfilesConfirmDialog.findViewById(R.id.button_cancel);
            buttonCancel.setOnClickListener((View view) -> deleteProfilesConfirmDialog.dismiss());
            Button buttonOk = deleteProfilesConfirmDialog.findViewById(R.id.button_ok);
            buttonOk.setOnClickListener((View view) -> {
                deleteProfiles(profilesToDelete, urlToDelete);
                deleteProfilesConfirmDialog.dismiss();
            });
            deleteProfilesConfirmDialog.setOnKeyListener((DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    return true;
                }

                return false;
            });

            deleteProfilesConfirmDialog.show();
            visibleDialog = deleteProfilesConfirmDialog;
        }
    }

    /**
     * The index is used only as a flag that tells whether the current profile was among the
     * deleted ones; its value is not used otherwise.
     */
    private void deleteProfiles(List<Profile> profilesToDelete, String urlToDelete) {
        int indexOfCurrentProfile = -1;

        for (Profile profile : profilesToDelete) {
            connectionData.getProfiles().remove(profile);

            if (profile.equals(connectionData.getCurrentProfile())) {
                indexOfCurrentProfile = profilesToDelete.indexOf(profile);
            }
        }

        // Removes every copy of the URL through the iterator, which allows removal during
        // iteration without a ConcurrentModificationException.
        Iterator<String> iterator = connectionData.getServerUrls().iterator();

        while (iterator.hasNext()) {
            if (iterator.next().equals(urlToDelete)) {
                iterator.remove();
            }
        }

        // If the current profile was deleted, it clears the current profile, saves, clears the
        // shared service client's base URL and returns to login instead of going back.
        if (indexOfCurrentProfile >= 0) {
            connectionData.setCurrentProfile(null);
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);
            getFragmentSharedData().getSharedData().getServiceClient().setBaseUrl(null);

            if (getContext() != null) {
                CustomSnackbar snackbar = CustomSnackbar.make((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content), Snackbar.LENGTH_SHORT);
                snackbar.setText(getString(R.string.profiles_deleted));
                snackbar.setAction(getString(R.string.undo), (View v) -> {
                    // Undo re-adds each deleted profile that is not equal to the current profile,
                    // appends one copy of the URL at the end of the list (not at its old position)
                    // and saves again.
                    for (Profile profile : profilesToDelete) {
                        if (!profile.equals(connectionData.getCurrentProfile())) {
                            connectionData.getProfiles().add(profile);
                        }
                    }

                    connectionData.getServerUrls().add(urlToDelete);
                    getFragmentSharedData().getSharedData().setConnectionData(connectionData);

                    if (getContext() != null) {
                        String message = getString(R.string.action_reverted);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });

                snackbar.show();
            }

            getFragmentSharedData().getDoBackToLogin().run();
        } else {
            // When the current profile survives, only the changed data is saved before an undo
            // snackbar is offered and the screen goes back.
            getFragmentSharedData().getSharedData().setConnectionData(connectionData);

            if (getContext() != null) {
                CustomSnackbar snackbar = CustomSnackbar.make((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content), Snackbar.LENGTH_SHORT);
                snackbar.setText(getString(R.string.profiles_deleted));
                snackbar.setAction(getString(R.string.undo), (View v) -> {
                    for (Profile profile : profilesToDelete) {
                        if (!profile.equals(connectionData.getCurrentProfile())) {
                            connectionData.getProfiles().add(profile);
                        }
                    }

                    connectionData.getServerUrls().add(urlToDelete);
                    getFragmentSharedData().getSharedData().setConnectionData(connectionData);

                    if (getContext() != null) {
                        String message = getString(R.string.action_reverted);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });

                snackbar.show();
            }

            getFragmentSharedData().getDoBack().run();
        }
    }

    /**
     * Works like the add dialog, but also passes the currently selected URL as the one being
     * edited; the keyboard is hidden on dismiss and the dialog is kept for onBecameInvisible.
     */
    private void showEditServerUrlDialog(ConnectionData connectionData, Spinner serverUrlsSpinner, ArrayAdapter spinnerAdapter, String editedUrl) {
        Context context = getContext();

        if(context != null) {
            EditServerUrlDialog editServerUrlDialog = new EditServerUrlDialog(context, connectionData, serverUrlsSpinner, spinnerAdapter, editedUrl);
            editServerUrlDialog.setOnDismissListener((DialogInterface dialogInterface) -> {
                if(FragmentAddProfileServer.this.getActivity() != null && FragmentAddProfileServer.this.getActivity().getWindow() != null) {
                    FragmentAddProfileServer.this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            editServerUrlDialog.setCanceledOnTouchOutside(true);
            editServerUrlDialog.show();

            visibleDialog = editServerUrlDialog;
        }
    }
}
