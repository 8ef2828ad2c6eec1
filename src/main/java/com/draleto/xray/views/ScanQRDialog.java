/*
 * Shows a camera preview that scans barcodes of every format with the Play Services vision
 * detector. The first detected value is written into the supplied EditText and the dialog closes.
 * The camera starts only if the CAMERA permission is already granted and Play Services is
 * available; when Play Services is not available, its error dialog is shown instead. The preview
 * is released when the dialog leaves the window.
 */
package com.draleto.xray.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.draleto.xray.R;
import com.draleto.xray.utils.ProjectPreferenceUtils;
import com.draleto.xray.utils.SystemUtils;
import com.draleto.xray.views.camera.CameraSource;
import com.draleto.xray.views.camera.CameraSourcePreview;

import java.io.IOException;

public class ScanQRDialog extends Dialog {

	private EditText editToken;
	private CameraSourcePreview cameraPreview;
	private CameraSource cameraSource;

	/**
	 * editToken receives the scanned text; the context is cast to Activity when Play Services
	 * reports a problem, so it must be one in that case.
	 */
	public ScanQRDialog(Context context, EditText editToken) {
		super(context);
		this.editToken = editToken;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_scan_qr);

		setOnKeyListener((dialog, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
				return true;
			} else {
				return false;
			}
		});

		Button buttonCancel = findViewById(R.id.button_cancel);
		if (buttonCancel != null) {
			buttonCancel.setOnClickListener(v -> dismiss());
		}

		//Show cancel button only in portrait mode
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (buttonCancel != null) {
				buttonCancel.setVisibility(View.VISIBLE);
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (buttonCancel != null) {
				buttonCancel.setVisibility(View.GONE);
			}
		}

		cameraPreview = findViewById(R.id.camera_preview);

		// The permission is only checked, never requested; without it the preview is never
		// started.
		boolean cameraGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

		if (cameraGranted) {
			int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
			if (rc != ConnectionResult.SUCCESS) {
				Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, rc, ProjectPreferenceUtils.REQUEST_CODE_UPDATE_PLAY_SERVICES);
				errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				errorDialog.show();
			} else {
				if (cameraSource == null) {
					cameraSource = createCameraSource();
				}

				if (cameraSource != null) {
					try {
						cameraPreview.start(cameraSource);
					} catch (IOException e) {
						// If the preview fails to start, the source is released and cleared so no
						// half-started camera is kept.
						cameraSource.release();
						cameraSource = null;
					}
				}
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		cameraPreview.release();
		cameraPreview = null;
		super.onDetachedFromWindow();
	}

	private CameraSource createCameraSource() {
		BarcodeDetector detector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(Barcode.ALL_FORMATS).build();

		Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
			@Override
			public void release() {

			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> detectedItems = detections.getDetectedItems();
				if (detectedItems.size() != 0) {
					// The text is set through post so it runs on the view's thread; only the first
					// detected item is used, and the dialog is then dismissed.
					editToken.post(() -> editToken.setText(detectedItems.valueAt(0).displayValue));
					dismiss();
				}
			}
		};

		detector.setProcessor(processor);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Requests a preview size equal to the hosting activity's display size in pixels.
		SystemUtils.scanForActivity(getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		return new CameraSource.Builder(getContext(), detector)
				.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
				.setRequestedPreviewSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
				.setRequestedFps(24.0f)
				.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
				.setFlashMode(null)
				.build();
	}
}
