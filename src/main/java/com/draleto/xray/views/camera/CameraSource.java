/*
 * Builder writes the facing, requested preview size and fps, and focus and flash modes into one
 * CameraSource before start reads them. start opens the first camera with that facing, applies the
 * supported values closest to the request, starts the preview on the holder and creates the
 * worker. The preview callback reads worker and flips detecting, so at most one frame is queued or
 * in detection at a time. stop closes the camera and shuts the worker down, after which start may
 * run again; release also releases the detector, after which the source is not meant to be
 * restarted.
 */
package com.draleto.xray.views.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens a device camera, shows its preview on a surface and hands the preview frames to the
 * detector it was built with. Frames are detected in one at a time on a worker thread; frames
 * that arrive meanwhile are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Requested size and fps are targets only: openCamera keeps the nearest values the camera
     * supports.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    /**
     * Non-null exactly while started; start returns early on it and stop clears it.
     */
    private Camera camera;
    /**
     * Read by the preview callback without the lock, so the callback copies it to a local before
     * use.
     */
    private ExecutorService worker;
    /**
     * True from the moment a frame is handed to the worker until its detection finishes,
     * successfully or not.
     */
    private final AtomicBoolean detecting = new AtomicBoolean();

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera and starts its preview on the surface. Does nothing when already started.
     *
     * @throws IOException when no camera faces the requested way or it cannot be opened
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null)
            return;
        Camera opened = openCamera();
        try {
            // On any failure the opened camera is released so it is not left held. A
            // RuntimeException is wrapped so callers handle one checked type.
            opened.setPreviewDisplay(holder);
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // Frames that arrive after startPreview but before this line find worker null and are
        // dropped.
        worker = Executors.newSingleThreadExecutor();
        camera = opened;
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public synchronized void stop() {
        if (camera != null) {
            // The callback is cleared first so no new frames are queued while the camera is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (worker != null) {
            // shutdown does not wait, so a detection already queued may still run afterwards.
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * Stops the camera and releases the detector's processor.
     */
    public void release() {
        // The camera is stopped first so it hands out no more frames before the detector is
        // released.
        stop();
        detector.release();
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // The cameraId < 0 test ends the loop at the first camera with the wanted facing.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                cameraId = i;
        }
        if (cameraId < 0)
            throw new IOException("No camera with facing " + facing);

        Camera opened;
        try {
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }

        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null)
            parameters.setPreviewSize(size.width, size.height);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null)
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        // NV21 matches the format the callback declares when it builds each Frame.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Modes the camera does not list are skipped silently and the camera keeps its default.
        if (focusMode != null && contains(parameters.getSupportedFocusModes(), focusMode))
            parameters.setFocusMode(focusMode);
        if (flashMode != null && contains(parameters.getSupportedFlashModes(), flashMode))
            parameters.setFlashMode(flashMode);
        try {
            // A RuntimeException here passes through unwrapped; start then releases nothing more,
            // since this catch already released the camera, and wraps it.
            opened.setParameters(parameters);
        } catch (RuntimeException e) {
            opened.release();
            throw e;
        }

        opened.setDisplayOrientation(displayOrientation(info));
        // The size is read back from the camera rather than taken from the request, because frames
        // arrive at the size the camera actually uses.
        Camera.Size previewSize = opened.getParameters().getPreviewSize();
        int width = previewSize.width;
        int height = previewSize.height;
        opened.setPreviewCallback((data, cam) -> {
            ExecutorService current = worker;
            // compareAndSet admits a frame only when no detection is running. If frames arrive
            // every 33 ms and detection takes 100 ms, roughly two of every three frames are
            // dropped.
            if (data == null || current == null || !detecting.compareAndSet(false, true))
                return;
            current.execute(() -> {
                try {
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .build());
                } finally {
                    // Reset in finally, or one throwing detection would leave detecting true and
                    // block every later frame.
                    detecting.set(false);
                }
            });
        });
        return opened;
    }

    /**
     * Preview sizes are landscape, so the requested size is compared with its long side first.
     */
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        if (sizes == null)
            return null;
        // A portrait request such as 768 by 1024 is turned into long 1024, short 768. A 1280x720
        // size then scores 256 + 48 = 304, while 1024x768 scores 0. On ties the earlier size
        // stays.
        int longSide = Math.max(requestedWidth, requestedHeight);
        int shortSide = Math.min(requestedWidth, requestedHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null)
            return null;
        // Fps ranges are in thousandths of a frame per second, so 30 becomes 30000. Range {15000,
        // 30000} scores 15000, while {30000, 30000} scores 0.
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static boolean contains(List<String> modes, String mode) {
        return modes != null && modes.contains(mode);
    }

    /**
     * The rotation that shows the camera image upright for the display's current rotation.
     */
    private int displayOrientation(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3, so degrees is 0, 90, 180 or 270.
        int degrees = windowManager != null ? windowManager.getDefaultDisplay().getRotation() * 90 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        // Back camera: orientation 90 at display 0 gives 90; at display 90 it gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Every setter writes into the single CameraSource the Builder holds, and build returns that
     * same object. Setters called after build therefore still change it, and take effect on the
     * next openCamera.
     */
    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            // A value no camera reports makes start throw IOException.
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * Applied when the camera supports it; null keeps the camera's default.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * Applied when the camera supports it; null keeps the camera's default.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
