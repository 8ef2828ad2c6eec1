/*
 * Shows the app build version and the service API version, plus buttons that open a support email
 * chooser and a privacy policy page. Building the view starts an asynchronous version fetch
 * through the shared service client, registered as a job so progress is shown while it runs. The
 * response is applied only if the job is still registered and the fragment has not become
 * invisible. A supported version is stored in apiVersion and shown, while an unusable one leads to
 * an update dialog or an error message. setState can preset the version so it shows as soon as the
 * view is built.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draleto.xray.BuildConfig;
import com.draleto.xray.R;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.utils.VersionUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAbout extends FragmentRoot {

    /**
     * Last known API version, set by setState or by a successful fetch; null until one of those
     * happens.
     */
    private String apiVersion;
    private TextView textViewApiVersion;

    /**
     * Only stores the value; the text view picks it up when the view is built or when refreshUI
     * runs.
     */
    public void setState(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Leaves the text untouched while no version is known, so whatever was shown before stays
     * visible.
     */
    private void refreshUI() {
        if(apiVersion != null && textViewApiVersion != null) {
            textViewApiVersion.setText(apiVersion);
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data there is no service client, so an empty layout is returned and no
        // fetch is started.
        if(getFragmentSharedData() == null)
            return inflater.inflate(R.layout.frag_empty, container, false);

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.frag_about, container, false);

        setProgressContentView(root.findViewById(R.id.progress_major), root.findViewById(R.id.progress_minor), root.findViewById(R.id.properContent));

        TextView textViewAppVersion = (TextView) root.findViewById(R.id.app_version);
        if(textViewAppVersion != null) {
            textViewAppVersion.setText(BuildConfig.VERSION_NAME);
        }

        // Kept as a field so refreshUI can update it when the asynchronous response arrives after
        // this method returns.
        textViewApiVersion = (TextView) root.findViewById(R.id.api_version);
        if(textViewApiVersion != null && apiVersion != null) {
            textViewApiVersion.setText(apiVersion);
        }

        Button buttonSupport = (Button) root.findViewById(R.id.button_support);
        if(buttonSupport != null){
            buttonSupport.setOnClickListener(v -> {
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.putExtra(Intent.EXTRA_SUBJECT, "XRay mobile (Android)");
                email.putExtra(Intent.EXTRA_TEXT, "");
                email.setData(Uri.parse("mailto:" + ProjectPreferenceUtils.SERVICE_SUPPORT_EMAIL));
                // NEW_TASK lets the mail app start in its own task rather than inside this
                // activity's task.
                email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(Intent.createChooser(email, "Send mail..."));
                }
                catch(android.content.ActivityNotFoundException e) {
                    // The click can arrive after the fragment is detached, when getContext returns
                    // null and no toast can be shown.
                    if(getContext() != null)
                        Toast.makeText(getContext(), getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
                }
            });
        }
        Button buttonPrivacyPolicy = (Button) root.findViewById(R.id.button_privacy_policy);
        if(buttonPrivacyPolicy  != null){
            buttonPrivacyPolicy .setOnClickListener(v -> {
                Intent privacyPolicyLink = new Intent(Intent.ACTION_VIEW);
                privacyPolicyLink.setData(Uri.parse(ProjectPreferenceUtils.SERVICE_PRIVACY_POLICY_URL));
                startActivity(privacyPolicyLink);
            });
        }

        // Started after textViewApiVersion is assigned, so the callback always has a view to
        // update.
        requestGetVersion();

        return root;
    }

    private void requestGetVersion() {
        FragmentSharedData fragmentShared = getFragmentSharedData();
        if(fragmentShared == null)
            return;

        ServiceClient apiClientService = fragmentShared.getSharedData().getServiceClient();

        // A fresh id per fetch; messageJobStarted ties it to the call, and the callback checks it
        // with hasJob before using the result.
        long jobId = getNewRequestId(fragmentShared);

        final Call<String> call = apiClientService.getUserService().getVersion();

        messageJobStarted(jobId, call, getString(R.string.getting_api_version), true);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.isSuccessful()) {
                    if (hasJob(jobId) && !isBecameInvisible()) {
                        String version = response.body();

                        if(version != null) {
                            // The service client records any non-null version, even one this
                            // screen then rejects as too new.
                            getFragmentSharedData().getSharedData().getServiceClient().setServiceVersion(version);
                        }

                        // Versions newer than 1.6 are not supported by this app
                        if (version != null && !version.isEmpty() && !VersionUtils.isNewerVersion(version, ProjectPreferenceUtils.SUPPORTED_SERVICE_VERSION)) {
                            apiVersion = version;
                            refreshUI();
                        } else {
                            // Reached for a null, empty or too-new version; with HTTP_CODE_OK the
                            // server answered normally but the version is unusable, so the user is
                            // asked to update, while any other success code shows a server error
                            // message.
                            if (response.code() == ServiceClient.HTTP_CODE_OK)
                                showUpdateAppDialog();
                            else
                                showMessageError(getCommonServerErrorCodeMessage(response.code()));
                        }
                    }
                }
                else {
                    showMessageError(getCommonServerErrorCodeMessage(response.code()));
                }

                // Ends the job in every branch, including when the result is dropped, so the
                // progress state is cleared.
                messageJobEnded(jobId);
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {
                // A cancelled call shows no error, but the job is still ended below.
                if (!call.isCanceled()) {
                    if (e instanceof ConnectException || e instanceof UnknownHostException) {
                        // Connection and DNS failures are told apart by device state: with a
                        // network the request setup is blamed, without one the user is told there
                        // is no internet.
                        showMessageError(getCommonServerErrorCodeMessage(SystemUtils.isConnectedToNetwork(getContext()) ? ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR : ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET));
                    } else {
                        // Failures other than these types end the job without showing any message.
                        if (e instanceof SocketTimeoutException)
                            showMessageError(getCommonServerErrorCodeMessage(ServiceClient.HTTP_CODE_REQUEST_TIMEOUT));
                    }
                }

                messageJobEnded(jobId);
            }
        });
    }
}
