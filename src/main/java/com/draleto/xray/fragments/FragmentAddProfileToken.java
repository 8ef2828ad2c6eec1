/*
 * Lets the user enter or scan an access token for a profile being created, checks it against the
 * profile's server, and then moves on to the naming step. Each edit to the token field runs
 * validateTokenValue, which enables or disables both buttons. The check button or a QR scan calls
 * actionCheckToken, which asks the server for its version and, if that version is supported,
 * requests repositories with the token. A non-empty repository list marks the token valid, and a
 * scan then forwards through actionAddProfileName. setState must be called before the view is
 * created, because onCreateView reads the profile's server URL.
 */
package com.draleto.xray.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.draleto.xray.R;
import com.draleto.xray.data.RepositoryData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.VersionUtils;
import com.draleto.xray.views.TextViewValidator;
import com.draleto.xray.views.camera.CameraSource;
import com.draleto.xray.views.camera.CameraSourcePreview;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAddProfileToken extends FragmentBase {

    /**
     * Built fresh in each onCreateView from the profile's server URL and used only for the checks
     * on this screen; the version response is stored on it.
     */
    private ServiceClient tempServiceClient;

    private CameraSourcePreview cameraPreview;
    private CameraSource cameraSource;
    /**
     * Null until the first scan is accepted; after that it holds the time of the last accepted
     * scan.
     */
    private Long lastScannedTime;

    private Button buttonNext;
    private Button buttonCheckToken;

    private EditText editToken;

    private Profile profile;
    /**
     * Both fields are only passed through unchanged to FragmentAddProfileName.
     */
    private boolean isAddingFromMain;

    public FragmentAddProfileToken() {
    }

    /**
     * Must run before onCreateView, which dereferences profile without a null check.
     */
    public void setState(Profile profile, boolean isAddingFromMain) {
        this.profile = profile;
        this.isAddingFromMain = isAddingFromMain;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isAddingFromMain() {
        return isAddingFromMain;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.new_profile);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Without shared data an empty layout is returned and no fields are set; the action
        // methods below return early in the same case.
        if (getFragmentSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_add_profile_token, container, false);

        setProgressContentView(root.findViewById(R.id.progress_major), root.findViewById(R.id.progress_minor), root.findViewById(R.id.properContent));

        // The connection and read timeouts come from project preferences.
        tempServiceClient = new ServiceClient(profile.getServerUrl(), ProjectPreferenceUtils.SERVICE_CONNECTION_TIMEOUT_MS, ProjectPreferenceUtils.SERVICE_READ_TIMEOUT_MS, getContext());

        cameraPreview = root.findViewById(R.id.camera_preview);

        editToken = root.findViewById(R.id.edit_token);
        // Every text change revalidates the token, so the button states always follow the current
        // text.
        editToken.addTextChangedListener(new TextViewValidator(editToken) {
            @Override
            public void validate(TextView textView, String text) {
                onChangingTokenValue(text);
            }
        });

        buttonNext = root.findViewById(R.id.button_next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(view -> actionAddProfileName());

            // Starts disabled; onChangingTokenValue enables it once the text passes validation.
            buttonNext.setEnabled(false);
        }

        buttonCheckToken = root.findViewById(R.id.button_check_token);
        if (buttonCheckToken != null) {
            // Passes false, so a successful manual check only shows a toast and does not move
            // forward.
            buttonCheckToken.setOnClickListener(view -> actionCheckToken(false));

            buttonCheckToken.setEnabled(false);
        }

        return root;
    }

    /**
     * The camera starts only if CAMERA permission is already granted; nothing here requests it. If
     * Play Services is unavailable, its error dialog is shown instead.
     */
    @Override
    protected void onBecameVisible() {
        super.onBecameVisible();

        Activity activity = getActivity();

        if (activity != null) {
            int rc = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            boolean success = (rc == PackageManager.PERMISSION_GRANTED);

            if (success) {
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                if (code != ConnectionResult.SUCCESS) {
                    Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, ProjectPreferenceUtils.REQUEST_CODE_UPDATE_PLAY_SERVICES);
                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlg.show();
                } else {
                    // The source is created once and reused across visibility changes.
                    if (cameraSource == null) {
                        cameraSource = createCameraSource();
                    }

                    if (cameraSource != null) {
                        try {
                            cameraPreview.start(cameraSource);
                        } catch (Exception e) {
                            // If the start fails, the source is released and cleared, so the next
                            // onBecameVisible builds a new one.
                            cameraSource.release();
                            cameraSource = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        cameraSource = null;
        if(cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }

        super.onDestroyView();
    }

    @Override
    protected void onBecameInvisible() {
        // Only the preview is stopped; cameraSource is kept, so becoming visible again restarts
        // the same source.
        if (cameraPreview != null) {
            cameraPreview.stop();
        }

        super.onBecameInvisible();
    }

    @Override
    public boolean afterInflatingOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_new_profile, menu);
        return true;
    }

    @Override
    public boolean afterOptionsMenuItemSelected(MenuItem item) {
        // The result comes from the superclass; showing help does not change it.
        boolean wasHandled = super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_item_help) {
            String text = getString(R.string.help_token);

            showMessageInfo(text, false);
        }

        return wasHandled;
    }

    /**
     * Builds a barcode detector for all formats, attaches a processor that fills in the token, and
     * wraps the detector in a camera source. Returns null when the fragment has no activity.
     */
    private CameraSource createCameraSource() {
        CameraSource cameraSource = null;

        Activity activity = getActivity();

        if (activity != null) {
            BarcodeDetector barcodeDetector =
                    new BarcodeDetector.Builder(activity)
                            .setBarcodeFormats(Barcode.ALL_FORMATS)
                            .build();

            class BarcodeListener implements Detector.Processor<Barcode> {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                    // Frames with no detections are ignored and do not touch the scan timer.
                    if (barcodes.size() != 0) {
                        // ignore repeated scans within 5 seconds
                        if (null == lastScannedTime
                                || ((System.currentTimeMillis() - lastScannedTime) > ProjectPreferenceUtils.TIME_BETWEEN_QR_CODE_SCANS)) {
                            // The timer resets only on an accepted scan, and the comparison is
                            // strict. With interval T and an accepted scan at 0, scans at T and
                            // earlier are ignored and a scan at T+1 is accepted.
                            lastScannedTime = System.currentTimeMillis();

                            // post runs the update on the view's thread. Only the first detected
                            // barcode is used. Setting the text triggers the validator, and the
                            // check runs with proceedIfSuccess true, so a valid scanned token
                            // advances automatically.
                            editToken.post(() -> {
                                editToken.setText(barcodes.valueAt(0).displayValue);
                                actionCheckToken(true);
                            });
                        }
                    }
                }
            }

            barcodeDetector.setProcessor(new BarcodeListener());

            if (!barcodeDetector.isOperational()) {
                IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            }

            // The display metrics give the requested preview size in pixels.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // back camera, preview sized to the screen
            CameraSource.Builder builder = new CameraSource.Builder(activity, barcodeDetector)
                    .setFacing(0)
                    .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                    .setRequestedFps(24.0f);

            // Continuous-picture focus keeps the image sharp while the camera is pointed at a
            // code.
            builder = builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            cameraSource = builder
                    .setFlashMode(null)
                    .build();
        }

        return cameraSource;
    }

    /**
     * Reached from the Next button and from a successful scan check. It validates the token again,
     * stores it on the shared profile, and forwards the same profile and flag to the name step
     * through the shared data's forward action.
     */
    private void actionAddProfileName() {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null)
            return;

        if (editToken != null && editToken.getText() != null) {
            int validationTokenId = validateTokenValue(editToken.getText().toString());
            // A non-zero value is an error string id; it returns silently because the field
            // already shows the error.
            if (validationTokenId != 0)
                return;

            FragmentAddProfileName fragment = new FragmentAddProfileName();
            profile.setToken(editToken.getText().toString());

            fragment.setState(profile, isAddingFromMain);
            fragmentSharedData.getDoForward().run(fragment);
        }
    }

    private void actionCheckToken(boolean proceedIfSuccess) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null || getContext() == null)
            return;

        // The token is read once here and captured by the request callbacks, so later edits do not
        // change what is sent.
        String tempToken = editToken != null ? editToken.getText().toString() : null;
        requestGetVersionAndMaybeRepositories(tempServiceClient, tempToken, proceedIfSuccess);
    }

    /**
     * Makes two requests in order. Repositories are requested only when the server version is not
     * newer than the supported one and its major number parses.
     */
    private void requestGetVersionAndMaybeRepositories(ServiceClient serviceClient, final String token, boolean proceedIfSuccess) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null || getContext() == null)
            return;

        // The request id links this call to a job; messageJobEnded runs on every callback path so
        // the job is always closed.
        long requestId = getNewRequestId(fragmentSharedData);

        Call<String> call = serviceClient.getUserService().getVersion();
        messageJobStarted(requestId, call, getString(R.string.checking_connection), true);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // HTTP errors are reported even if the job was dropped or the fragment is hidden,
                // while success handling needs both an active job and a visible fragment.
                if (!response.isSuccessful()) {
                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                } else if (hasJob(requestId) && !isBecameInvisible()) {
                    String versionString = response.body();

                    if (versionString != null) {
                        // The version is recorded on the client before it is compared.
                        serviceClient.setServiceVersion(versionString);

                        // A server newer than supported leads to the app-update dialog, but only
                        // on a 200 code; other success codes show the common error.
                        if (VersionUtils.isNewerVersion(versionString, ProjectPreferenceUtils.SUPPORTED_SERVICE_VERSION)) {
                            if (response.code() == ServiceClient.HTTP_CODE_OK) {
                                showUpdateAppDialog();
                            } else {
                                showMessageError(getCommonServerErrorCodeMessage(response.code()));
                            }
                        } else {
                            // If the major number cannot be parsed, nothing further happens and no
                            // message is shown.
                            Integer versionMajor = VersionUtils.getMajorVersionNumber(versionString);
                            if (versionMajor != null)
                                requestGetRepositories(serviceClient, token, proceedIfSuccess);
                        }

                    } else {
                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                }
                messageJobEnded(requestId);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Canceled calls are silent, and so is any failure other than these three
                // exception types.
                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        // A connection or host-lookup failure is reported as a local setup error
                        // when the device has a network, or as no internet when it does not.
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                    }
                }
                messageJobEnded(requestId);
            }
        });
    }

    private void requestGetRepositories(ServiceClient serviceClient, final String token, boolean proceedIfSuccess) {
        FragmentSharedData fragmentSharedData = getFragmentSharedData();
        if (fragmentSharedData == null)
            return;

        long requestId = getNewRequestId(fragmentSharedData);
        // The time zone ID and default locale tag, for example "en-US", are sent along with the
        // token.
        String timeZoneId = fragmentSharedData.getSharedData().getLocalData().getTimeZone().getID();

        Call<List<RepositoryData>> call = serviceClient.getUserService().getRepositories(token, timeZoneId, Locale.getDefault().toLanguageTag());
        messageJobStarted(requestId, call, getString(R.string.checking_token), true);
        call.enqueue(new Callback<List<RepositoryData>>() {
            @Override
            public void onResponse(Call<List<RepositoryData>> call, Response<List<RepositoryData>> response) {
                if (!response.isSuccessful()) {
                    // The field is reset to the token captured at request time, which replaces any
                    // edits made in the meantime and reruns validation.
                    editToken.setText(token);

                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                } else if (hasJob(requestId) && !isBecameInvisible()) {
                    List<RepositoryData> repositories = response.body();

                    // A token counts as valid only with a 200 code and a non-empty list. An empty
                    // or null list is reported as an error using the response code.
                    if (repositories != null && !repositories.isEmpty() && response.code() == ServiceClient.HTTP_CODE_OK) {
                        Toast.makeText(getContext(), R.string.toast_token_valid, Toast.LENGTH_SHORT).show();

                        if (proceedIfSuccess)
                            actionAddProfileName();
                    } else {
                        editToken.setText(token);

                        showMessageError(getCommonServerErrorCodeMessage(response.code()));
                    }
                }
                messageJobEnded(requestId);
            }

            @Override
            public void onFailure(Call<List<RepositoryData>> call, Throwable t) {
                // The token is written back on every failure, including a canceled call.
                editToken.setText(token);

                if (!call.isCanceled()) {
                    if (t instanceof ConnectException || t instanceof UnknownHostException) {
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else if (t instanceof SocketTimeoutException) {
                        showMessageError(getCommonServerErrorCodeMessage(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                    }
                }
                messageJobEnded(requestId);
            }
        });
    }

    private void onChangingTokenValue(String tokenText) {
        if (editToken == null)
            return;

        int errorTextId = validateTokenValue(tokenText);
        // The field error and both buttons are switched together, so the buttons are enabled only
        // while the text is valid.
        if (errorTextId != 0) {
            editToken.setError(getString(errorTextId));
            buttonNext.setEnabled(false);
            buttonCheckToken.setEnabled(false);
        } else {
            editToken.setError(null);
            buttonNext.setEnabled(true);
            buttonCheckToken.setEnabled(true);
        }
    }

    /**
     * Returns the string resource id of the first failed rule, or 0 if the token is valid. Null or
     * "" gives the empty-token message, and text longer than the maximum length gives the too-long
     * message.
     */
    private int validateTokenValue(String tokenStr) {
        if (TextUtils.isEmpty(tokenStr)) {
            return R.string.validation_empty_token;
        }
        if (tokenStr.length() > ProjectPreferenceUtils.TEXT_FIELD_TOKEN_MAX_LENGTH) {
            return R.string.validation_too_long;
        }

        return 0;
    }
}
