/*
 * Provides the shared base for the app's fragments: host wiring, visibility tracking, progress
 * overlays for background jobs, and standard dialogs and snackbars. On attach, the fragment takes
 * a FragmentSharedData bundle of navigation callbacks and SharedData from its host activity, if
 * the host implements ISharedDataActivity. Subclasses register jobs through messageJobStarted and
 * messageJobEnded, and each change runs syncJobUI, which shows or hides two overlay views supplied
 * through setProgressContentView. Dialog helpers build Dialogs from layout resources and use the
 * shared UI handler to close them after a delay. Without shared data, request ids, connectivity
 * checks, visibility callbacks and auto-close timers fall back to defaults or are skipped.
 */
package com.draleto.xray.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.MutableBoolean;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.draleto.xray.R;
import com.draleto.xray.data.local.ConnectionData;
import com.draleto.xray.data.local.Profile;
import com.draleto.xray.rest.ServiceClient;
import com.draleto.xray.storage.SharedData;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public abstract class FragmentBase extends Fragment {

	/**
	 * Callback that receives the fragment it acts on, so the host can navigate relative to the
	 * caller or react to it.
	 */
	public interface IRunnableWithFragment {
		void run(FragmentBase fragment);
	}
	public interface ISharedDataActivity {
		FragmentSharedData getFragmentSharedData();
	}
	
	/**
	 * Bundle of host-supplied state and callbacks, built once by the activity and handed to each
	 * attached fragment in onAttach. Any of its callbacks may be null.
	 */
	public static class FragmentSharedData {
		private SharedData sharedData;
		private Runnable doBack;
		private IRunnableWithFragment doForward;
		private Runnable doBackToMain;
		private Runnable doBackToLogin;
		private IRunnableWithFragment afterBecameVisible;
		private Runnable requestCameraPermissionRunnable;
		private Runnable doRefreshRepositoriesList;

		public FragmentSharedData(
			SharedData sharedData,
			Runnable doBack,
			IRunnableWithFragment doForward,
			Runnable doBackToMain,
			Runnable doBackToLogin,
			IRunnableWithFragment afterBecameVisible,
			Runnable requestCameraPermissionRunnable,
			Runnable doRefreshRepositoriesList) {
			this.sharedData = sharedData;
			this.doBack = doBack;
			this.doForward = doForward;
			this.doBackToMain = doBackToMain;
			this.doBackToLogin = doBackToLogin;
			this.afterBecameVisible = afterBecameVisible;
			this.requestCameraPermissionRunnable = requestCameraPermissionRunnable;
			this.doRefreshRepositoriesList = doRefreshRepositoriesList;
		}
		
		public SharedData getSharedData() {
			return sharedData;
		}

		public Runnable getDoBack() {
			return doBack;
		}

		public IRunnableWithFragment getDoForward() {
			return doForward;
		}

		public Runnable getDoBackToMain() {
			return doBackToMain;
		}

		public Runnable getDoBackToLogin() {
			return doBackToLogin;
		}

		/**
		 * Package-private, unlike the other getters; within this class only onBecameVisible reads
		 * it.
		 */
		IRunnableWithFragment getAfterBecameVisible() {
			return afterBecameVisible;
		}

		public Runnable getRequestCameraPermissionRunnable() {
			return requestCameraPermissionRunnable;
		}

		public Runnable getDoRefreshRepositoriesList() {
			return doRefreshRepositoriesList;
		}
	}
	
	/**
	 * Inner (non-static) class, so each instance is bound to an enclosing fragment; subclasses
	 * supply update().
	 */
	public abstract class Observer {
		public abstract void update();
	}
	
	/**
	 * Text of the error dialog now on screen, used by showMessageError to avoid stacking the same
	 * message; null when none is showing.
	 */
	protected String showingErrorMessage;
	
	private FragmentSharedData sharedData;
	/**
	 * Job id to progress message, in insertion order, so the overlay shows the message of the
	 * oldest pending job.
	 */
	private Map<Long, String> pendingJobs;
	/**
	 * Retrofit calls for jobs, kept so that ending a job also cancels its request.
	 */
	private Map<Long, Call> pendingCalls;
	/**
	 * Ids of jobs that need the blocking overlay; a list, so an id added twice must be ended
	 * twice.
	 */
	private List<Long> pendingMajorJobs;
	private View jobsOverlayMajorView;
	private View jobsOverlayView;
	private View nonProgressView;
	/**
	 * Track what syncJobUI last did, so views are toggled only on transitions.
	 */
	private boolean isJobsOverlayVisible;
	private boolean isJobsOverlayMajorVisible;
	private String lastSnackMessage;
	private long lastSnackTime;
	private boolean isBecameInvisible;

	/**
	 * Null-tolerant toString: a null object gives null, not "null".
	 */
	protected String toString(Object obj) {
		return obj != null ? obj.toString() : null;
	}
	
	protected void dismissKeyboard() {
		Activity activity = getActivity();
		View focusedView = activity != null ? activity.getCurrentFocus() : null;
		if (focusedView != null) {
			SystemUtils.dismissKeyboard(focusedView);
		}
	}

	/**
	 * Only requests focus; no input method is opened here.
	 */
	protected void showKeyboard(EditText editText) {
		if (editText != null) {
			editText.requestFocus();
		}
	}
	
	protected void setFragmentSharedData(FragmentSharedData sharedData) {
		this.sharedData = sharedData;
	}

	protected FragmentSharedData getFragmentSharedData() {
		return sharedData;
	}

	public abstract String getTitle(Context context);

	public boolean isPreventBackPress() {
		return false;
	}

	public boolean afterOptionsMenuItemSelected(MenuItem item) {
		return false;
	}

	public boolean afterInflatingOptionsMenu(Menu menu, MenuInflater inflater) {
		return false;
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// A host that does not implement ISharedDataActivity leaves shared data null, which
		// disables everything that depends on it.
		setFragmentSharedData(context instanceof ISharedDataActivity ? ((ISharedDataActivity)context).getFragmentSharedData() : null);
	}

	protected boolean isBecameInvisible() {
		return isBecameInvisible;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Visibility changes made before resume are not reported here; onResume reports them
		// instead, so each became-visible is paired with one became-invisible.
		if (isResumed()) {
			if (isVisibleToUser) {
				onBecameVisible();
			} else {
				onBecameInvisible();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			onBecameVisible();
		}
	}

	@Override
	public void onPause() {
		// Reported before super.onPause so subclasses still see the fragment as resumed.
		if (getUserVisibleHint()) {
			onBecameInvisible();
		}
		super.onPause();
	}

	protected void onBecameVisible() {
		FragmentSharedData sharedData = getFragmentSharedData();
		// Returns before clearing isBecameInvisible, so a fragment without shared data keeps its
		// last flag.
		if (sharedData == null) return;
		isBecameInvisible = false;
		IRunnableWithFragment runnable = sharedData.getAfterBecameVisible();
		if (runnable != null) {
			runnable.run(this);
		}
	}

	protected void onBecameInvisible() {
		isBecameInvisible = true;
	}

	public void beforeRemove(boolean isChanging) {
	}

	public void afterConnectedChanged() {
	}

	protected long getNewRequestId(FragmentSharedData sharedData) {
		// Returns -1 when there is no shared data, so callers must not treat -1 as a real id.
		return sharedData != null ? sharedData.getSharedData().getCommonIdGenerator().getNextID() : -1;
	}

	protected boolean isConnected() {
		// Only an explicit FALSE counts as offline; a null state is treated as connected. Without
		// shared data the result is false.
		return sharedData != null ? !Boolean.FALSE.equals(sharedData.getSharedData().getConnected()) : false;
	}

	/**
	 * Registers a job whose Call will be cancelled when the job ends. Reusing an id replaces its
	 * message and call but keeps its position in the maps.
	 */
	public void messageJobStarted(Long jobId, Call call, String message, boolean isMajor) {
		if (pendingJobs == null) {
			pendingJobs = new LinkedHashMap<>();
		}
		pendingJobs.put(jobId, message);
		if (pendingCalls == null) {
			pendingCalls = new LinkedHashMap<>();
		}
		pendingCalls.put(jobId, call);
		if (isMajor) {
			if (pendingMajorJobs == null) {
				pendingMajorJobs = new ArrayList<>();
			}
			pendingMajorJobs.add(jobId);
		}
		syncJobUI();
	}

	/**
	 * Same as the four-argument form but stores no Call, so ending this job cancels nothing.
	 */
	protected void messageJobStarted(Long jobId, String message, boolean isMajor) {
		if (pendingJobs == null) {
			pendingJobs = new LinkedHashMap<>();
		}
		pendingJobs.put(jobId, message);
		if (isMajor) {
			if (pendingMajorJobs == null) {
				pendingMajorJobs = new ArrayList<>();
			}
			pendingMajorJobs.add(jobId);
		}
		syncJobUI();
	}

	public void messageJobEnded(Long jobId) {
		if (pendingJobs != null) {
			pendingJobs.remove(jobId);
		}
		if (pendingMajorJobs != null) {
			// Removes only the first occurrence of the id, so a major id registered twice keeps
			// the blocking overlay until it is ended twice.
			int index = pendingMajorJobs.indexOf(jobId);
			if (index != -1) {
				pendingMajorJobs.remove(index);
			}
		}
		if (pendingCalls != null) {
			Call call = pendingCalls.get(jobId);
			if (call != null) {
				// Cancels the call even if it has already finished, so a pending response is
				// dropped rather than delivered.
				call.cancel();
			}
			pendingCalls.remove(jobId);
		}
		syncJobUI();
	}

	/**
	 * Ends every job at once and cancels every stored call. The major overlay's cancel button also
	 * calls this.
	 */
	protected void messageJobsEnded() {
		if (pendingJobs != null) {
			pendingJobs.clear();
		}
		if (pendingMajorJobs != null) {
			pendingMajorJobs.clear();
		}
		if (pendingCalls != null) {
			for (Call call: pendingCalls.values()) {
				call.cancel();
			}
			pendingCalls.clear();
		}
		syncJobUI();
	}

	public boolean hasJob(Long jobId) {
		boolean result = false;
		if (pendingJobs != null) {
			// Linear scan of the keys; a null jobId never matches.
			for (Map.Entry<Long, String> entry: pendingJobs.entrySet()) {
				if (entry.getKey().equals(jobId)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	protected boolean hasSomeJobs() {
		return pendingJobs != null && pendingJobs.size() > 0;
	}
	
	protected boolean hasMoreJobs(int count) {
		// True when more than count jobs are pending, e.g. 3 pending with count 2 gives 3 - 2 = 1
		// > 0, so true.
		return pendingJobs != null && pendingJobs.size() - count > 0;
	}
	
	private void syncJobUI() {
		// Reduced to 0/1 flags: any pending job, and any pending major job.
		int jobs = pendingJobs != null && pendingJobs.size() > 0 ? 1 : 0;
		int majorJobs = pendingMajorJobs != null && pendingMajorJobs.size() > 0 ? 1 : 0;
		// The light overlay is used only when there are jobs and none is major. Example: one minor
		// and one major job give jobs 1, majorJobs 1, so 0, and only the major overlay shows.
		int majorJobsOverlay = jobs == 1 && majorJobs == 0 ? 1 : 0;
		if (jobs == 1) {
			// Text comes from the first key in insertion order, i.e. the oldest still-pending job.
			String message = pendingJobs.get(pendingJobs.keySet().iterator().next());
			TextView textView = jobsOverlayMajorView != null ? jobsOverlayMajorView.findViewById(R.id.progress_text) : null;
			if (textView != null) {
				textView.setText(message);
			}
			textView = jobsOverlayView != null ? jobsOverlayView.findViewById(R.id.progress_text) : null;
			if (textView != null) {
				textView.setText(message);
			}
			Button button = jobsOverlayMajorView != null ? jobsOverlayMajorView.findViewById(R.id.button_cancel) : null;
			if (button != null) {
				// Re-set on each sync so the cancel button always ends every pending job, not just
				// the one whose text is shown.
				button.setOnClickListener(view -> messageJobsEnded());
			}
		}
		// Showing needs a view; if the view is still null, the flag stays false and the overlay is
		// shown when setProgressContentView later syncs again.
		if (majorJobsOverlay == 1 && !isJobsOverlayVisible && jobsOverlayView != null) {
			isJobsOverlayVisible = true;
			if (jobsOverlayView != null) {
				jobsOverlayView.setVisibility(View.VISIBLE);
			}
		}
		if (majorJobs == 1 && !isJobsOverlayMajorVisible && jobsOverlayMajorView != null) {
			isJobsOverlayMajorVisible = true;
			jobsOverlayMajorView.setVisibility(View.VISIBLE);
			if (nonProgressView != null) {
				// The content under the blocking overlay is disabled while it shows and re-enabled
				// when the last major job ends.
				nonProgressView.setEnabled(false);
			}
		}
		if (majorJobsOverlay == 0 && isJobsOverlayVisible) {
			isJobsOverlayVisible = false;
			if (jobsOverlayView != null) {
				jobsOverlayView.setVisibility(View.GONE);
			}
		}
		if (majorJobs == 0 && isJobsOverlayMajorVisible) {
			isJobsOverlayMajorVisible = false;
			if (jobsOverlayMajorView != null) {
				jobsOverlayMajorView.setVisibility(View.GONE);
			}
			if (nonProgressView != null) {
				nonProgressView.setEnabled(true);
			}
		}
	}

	/**
	 * Views may be null; pending jobs survive a view change, and the closing sync re-applies their
	 * state to the new views.
	 */
	protected void setProgressContentView(View jobsOverlayMajorView, View jobsOverlayView, View nonProgressView) {
		this.jobsOverlayMajorView = jobsOverlayMajorView;
		this.jobsOverlayView = jobsOverlayView;
		this.nonProgressView = nonProgressView;
		if (jobsOverlayMajorView != null) {// keep touches from reaching the views under the overlay
			jobsOverlayMajorView.setOnTouchListener(captureAllTouchesListener);
		}
		syncJobUI();
	}

	/**
	 * Returns true to consume every touch event it receives.
	 */
	private final View.OnTouchListener captureAllTouchesListener = (v, event) -> true;

	@Override
	public void onDestroyView() {
		// Drops references to the old views. The flags are then forced false because syncJobUI
		// does not clear them while jobs are still pending, and a new view must start hidden.
		setProgressContentView(null, null, null);
		isJobsOverlayVisible = false;
		isJobsOverlayMajorVisible = false;
		super.onDestroyView();
	}

	protected void showMessageErrorSnackbar(String messageError) {
		if (messageError != null) {
			long currentTime = System.currentTimeMillis();
			if (!messageError.equals(lastSnackMessage) || (currentTime - lastSnackTime) > ProjectPreferenceUtils.SNACKBAR_DUPLICATE_ERROR_IGNORE_TIME_LIMIT_MS) {// don't repeat the same message within ten minutes
				if (showSnackBar(messageError)) {
					// Recorded only after a successful show, so a message that could not be
					// displayed is not suppressed on the next attempt.
					lastSnackMessage = messageError;
					lastSnackTime = currentTime;
				}
			}
		}
	}
	
	protected boolean showSnackBar(String messageError) {
		Activity activity = getActivity();
		// Anchored to the activity's content view; returns false when the fragment is detached or
		// the activity has no such view.
		View anchorView = activity != null ? activity.findViewById(android.R.id.content) : null;
		Context context = getContext();
		if (anchorView != null && context != null) {
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.white));
			SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(messageError);
			// Colours the whole text white to override the snackbar's default text colour.
			spannableStringBuilder.setSpan(colorSpan, 0, spannableStringBuilder.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			Snackbar.make(anchorView, spannableStringBuilder, Snackbar.LENGTH_LONG).show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Cancel only dismisses; OK opens the store listing for this app's package.
	 */
	protected void showUpdateAppDialog() {
		Context context = getContext();
		if (context != null) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_confirm);
			((TextView)dialog.findViewById(R.id.textView)).setText(context.getString(R.string.outdated_app));
			((Button)dialog.findViewById(R.id.button_cancel)).setOnClickListener(v -> dialog.dismiss());
			((Button)dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
				// Read at click time; the package name is null if the fragment has detached
				// meanwhile.
				String appPackageName = getContext() != null ? getContext().getPackageName() :
					null;
				// If no activity can handle the link, the exception is ignored and the dialog
				// still closes.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
				}
				dialog.dismiss();
			});
			dialog.setOnKeyListener((dialogI, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialogI.dismiss();
					return true;
				} else {
					return false;
				}
			});
			dialog.show();
		}
	}

	protected void showMessageError(String message) {
		Context context = getContext();
		if (context != null && message != null) {
			// A repeat of the message already on screen is dropped; other messages open a second
			// dialog.
			if (!message.equals(showingErrorMessage)) {
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_error);
				dialog.setTitle("");
				TextView textView = (dialog.findViewById(R.id.textView));
				// Messages longer than 50 characters are left-aligned, shorter ones centred, e.g.
				// a 60-character message gets START.
				textView.setGravity(Gravity.CENTER_VERTICAL | (message.length() > 50 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
				textView.setText(message);
				((Button)dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
					showingErrorMessage = null;
					dialog.dismiss();
				});
				dialog.setOnKeyListener((dialogI, keyCode, event) -> {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						showingErrorMessage = null;
						dialogI.dismiss();
						return true;
					} else {
						return false;
					}
				});
				dialog.show();
				// Set after show() and cleared on OK, back, or the timeout below, so the same
				// message can be shown again afterwards.
				showingErrorMessage = message;
				FragmentSharedData sharedData = getFragmentSharedData();
				if (sharedData != null) {
					// The timer fires even if the user already closed the dialog; clearing the
					// field again then has no visible effect.
					sharedData.getSharedData().getUiHandler().postDelayed(() -> {
						showingErrorMessage = null;
						dialog.dismiss();
					}, ProjectPreferenceUtils.NOTIFICATION_ERROR_TIMEOUT_MS);
				}
			}
		}
	}

	protected void showMessageInfo(String message, boolean autoClose) {
		Context context = getContext();
		if (context != null) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_info);
			dialog.setTitle("");
			TextView textView = (dialog.findViewById(R.id.textView));
			textView.setText(message);
			// Same alignment rule as showMessageError; a null message is centred.
			textView.setGravity(Gravity.CENTER_VERTICAL | (message != null && message.length() > 50 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
			((Button)dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> dialog.dismiss());
			dialog.setOnKeyListener((dialogI, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialogI.dismiss();
					return true;
				} else {
					return false;
				}
			});
			dialog.show();
			FragmentSharedData sharedData = getFragmentSharedData();
			// Auto-close needs the shared UI handler; without shared data the dialog stays until
			// dismissed.
			if (sharedData != null && autoClose) {
				sharedData.getSharedData().getUiHandler().postDelayed(dialog::dismiss, ProjectPreferenceUtils.NOTIFICATION_INFO_TIMEOUT_MS);
			}
		}
	}

	protected void showConfirmationDialog(String message, Runnable doOK) {
		showConfirmationDialog(message, doOK, null);
	}

	protected void showConfirmationDialog(String message, Runnable doOK, Runnable onCancel) {
		Context context = getContext();
		if (context != null) {
			final Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_confirm);
			dialog.setTitle("");
			TextView textView = (dialog.findViewById(R.id.textView));
			textView.setText(message);
			textView.setGravity(Gravity.CENTER_VERTICAL | (message != null && message.length() > 50 ? Gravity.START : Gravity.CENTER_HORIZONTAL));
			((Button)dialog.findViewById(R.id.button_cancel)).setOnClickListener(v -> dialog.dismiss());
			// Records whether OK was pressed, since every way of closing ends in the same dismiss
			// listener.
			final MutableBoolean mb = new MutableBoolean(false);
			((Button)dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
				mb.value = true;
				dialog.dismiss();
			});
			dialog.setOnKeyListener((dialogI, keyCode, event) -> {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialogI.dismiss();
					return true;
				} else {
					return false;
				}
			});
			// Callbacks run after the dialog is gone; back, cancel or any other dismissal runs
			// onCancel, and only OK runs doOK.
			dialog.setOnDismissListener(dialogI -> {
				if (mb.value) {
					if (doOK != null) {
						doOK.run();
					}
				} else {
					if (onCancel != null) {
						onCancel.run();
					}
				}
			});
			dialog.show();
		}
	}

	protected String getCommonServerErrorCodeMessage(Integer errorCode) {
		// With a null code or a detached fragment it falls through to the generic text, or "" when
		// there is no context.
		if (errorCode != null && getContext() != null) {
			switch (errorCode) {
				case ServiceClient.HTTP_CODE_OK:
					return getString(R.string.error_incorrect_token);
				case ServiceClient.HTTP_CODE_LOCAL_NO_INTERNET:
					return getString(R.string.error_no_internet);
				case ServiceClient.HTTP_CODE_LOCAL_REQUEST_SETUP_ERROR:
					return getString(R.string.error_invalid_url);
				case ServiceClient.HTTP_CODE_UNAUTHORIZED:
					return getString(R.string.error_server_authentication);
				case ServiceClient.HTTP_CODE_NOT_FOUND:
					return getString(R.string.error_not_found);
				case ServiceClient.HTTP_CODE_INTERNAL_SERVER_ERROR:
					// Only the token-entry fragment reports this status as an invalid token; every
					// other fragment gets the generic server-error text.
					return this instanceof FragmentAddProfileToken ? getString(R.string.error_invalid_token) : getString(R.string.error_internal_server_error);
				case ServiceClient.HTTP_CODE_REQUEST_TIMEOUT:
					return getString(R.string.error_server_timeout);
				case ServiceClient.HTTP_CODE_SERVICE_UNAVAILABLE:
					return getString(R.string.error_service_unavailable);
				case ServiceClient.HTTP_CODE_BAD_REQUEST:
					return getString(R.string.error_bad_request);
				case ServiceClient.HTTP_CODE_LOCAL_INVALID_URL:
					return getString(R.string.error_not_found);
				default:
					// Any unlisted code falls back to the generic server-response error.
					return getContext() != null ? getString(R.string.error_in_server_response) : "";
			}
		} else {
			return getContext() != null ? getString(R.string.error_in_server_response) : "";
		}
	}

	/**
	 * Returns a new, possibly empty list, never null. Matching is exact, case-sensitive string
	 * equality.
	 */
	protected List<Profile> getProfilesWithUrlInUse(ConnectionData connectionData, String url) {
		List<Profile> result = new ArrayList<>();
		if (connectionData != null && connectionData.getProfiles() != null) {
			for (Profile profile : connectionData.getProfiles()) {
				// url is the receiver, so profiles with a null server URL never match.
				if (url.equals(profile.getServerUrl())) {
					result.add(profile);
				}
			}
		}
		return result;
	}
	
}
