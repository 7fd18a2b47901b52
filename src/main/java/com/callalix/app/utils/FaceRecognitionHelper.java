/*
 * Runs one front-camera capture session from SurfaceHolder callbacks: surfaceCreated opens and
 * sets up the camera, then hands off to a chain of main-thread Handler posts (countdown, then
 * takePhoto), while onFaceDetection keeps faceInView current. The camera field also marks whether
 * the session is live: release() sets it to null and drops every pending post, and each scheduled
 * step and the picture callback check it before touching the camera. surfaceCreated reads
 * countdownDuration once, so changing it later does not affect a countdown already running.
 * maxPhotoCount, photoInterval and the listener are read again after each photo.
 */
package com.callalix.app.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Face step of the identity check. It starts by itself once the SurfaceView's surface exists:
 * the front camera's preview is shown there with the device's face detection running, a countdown
 * runs on the countdown view, then a photo is taken whenever a face is in view, one every photo
 * interval, until the set number is reached. Each photo is handed over as a JPEG file. The camera
 * is released after the last photo, on an error and when the surface goes away.
 */
@SuppressWarnings("deprecation")
public class FaceRecognitionHelper implements SurfaceHolder.Callback, Camera.FaceDetectionListener {

    /**
     * onPhotoTaken fires once per saved photo, and onAllPhotosTaken follows the last one. The
     * camera is already released by then, and also by the time onError is called, since fail
     * releases first.
     */
    public interface OnFaceRecognitionListener {
        void onPhotoTaken(File photoFile);

        void onError(String error);

        void onAllPhotosTaken();
    }

    private static final String HINT_NO_FACE = "请将脸部移入圆框内";
    private static final String HINT_FACE = "请保持不动";

    private final Activity activity;
    private final TextView countdownTextView;
    /**
     * Runs the countdown and the photo retries on the main thread. release() clears all of its
     * messages, so nothing posted here runs after the camera is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView faceHintTextView;
    /**
     * Milliseconds before the first shot. At 0 or less, surfaceCreated's countdown call goes
     * straight to takePhoto.
     */
    private long countdownDuration = 3000;
    /**
     * Photos to take before the camera is released. At 1 or less, the first saved photo is also
     * the last.
     */
    private int maxPhotoCount = 1;
    /**
     * Milliseconds between a saved photo and the next attempt. Any wait for a face comes on top of
     * this.
     */
    private long photoInterval = 1000;
    private OnFaceRecognitionListener listener;

    /**
     * Set by Camera.open in surfaceCreated and set back to null only by release(). Scheduled steps
     * treat null as "stopped".
     */
    private Camera camera;
    /**
     * Starts false, so the first shot waits until a detection callback reports a face.
     */
    private boolean faceInView;
    /**
     * Counts saved photos and is also part of each file name, so two photos saved in the same
     * millisecond still get different names.
     */
    private int photoCount;

    public FaceRecognitionHelper(Activity activity, SurfaceView surfaceView, TextView countdownTextView) {
        this.activity = activity;
        this.countdownTextView = countdownTextView;
        // Registering as the holder's callback is the only wiring. The session starts in
        // surfaceCreated and ends in surfaceDestroyed.
        surfaceView.getHolder().addCallback(this);
    }

    public void setFaceHintTextView(TextView faceHintTextView) {
        this.faceHintTextView = faceHintTextView;
    }

    public void setCountdownDuration(long countdownDuration) {
        this.countdownDuration = countdownDuration;
    }

    public void setMaxPhotoCount(int maxPhotoCount) {
        this.maxPhotoCount = maxPhotoCount;
    }

    public void setPhotoInterval(long photoInterval) {
        this.photoInterval = photoInterval;
    }

    public void setOnFaceRecognitionListener(OnFaceRecognitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        int cameraId = frontCameraId();
        if (cameraId < 0) {
            fail("未找到可用的摄像头");
            return;
        }
        // Camera.open throws a RuntimeException when it cannot connect, and setPreviewDisplay
        // throws an IOException. In either case fail() releases whatever was opened.
        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(displayOrientation(cameraId));
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            fail("摄像头打开失败");
            return;
        }
        // Face detection is required. Without it faceInView would never become true and takePhoto
        // would keep retrying, so the step fails here instead.
        if (camera.getParameters().getMaxNumDetectedFaces() <= 0) {
            fail("当前设备不支持人脸检测，无法认证");
            return;
        }
        camera.setFaceDetectionListener(this);
        camera.startFaceDetection();
        // The hint starts at the no-face text to match faceInView's starting value. After this,
        // onFaceDetection writes the hint only on a change.
        showHint(HINT_NO_FACE);
        countdown(countdownDuration);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // Both a null array and an empty array count as no face.
        boolean inView = faces != null && faces.length > 0;
        // The hint is rewritten only when the state changes, not on every detection callback.
        if (inView != faceInView) {
            faceInView = inView;
            showHint(inView ? HINT_FACE : HINT_NO_FACE);
        }
    }

    private void countdown(long remaining) {
        // Ends the chain once the session has been released.
        if (camera == null) {
            return;
        }
        if (remaining <= 0) {
            countdownTextView.setText("");
            takePhoto();
            return;
        }
        // The seconds are rounded up, so the view never shows 0 while time remains. Example with
        // 2500 ms: it shows 3, then 2 at 1500, then 1 at 500. The last step is 500 ms, and at 0
        // the view is cleared and the photo step starts.
        countdownTextView.setText(String.valueOf((remaining + 999) / 1000));
        // Waits at most a second per step, so the display updates once a second and the final step
        // waits only for what is left.
        long step = Math.min(1000, remaining);
        handler.postDelayed(() -> countdown(remaining - step), step);
    }

    /** Shoots when a face is in view; otherwise looks again shortly. */
    private void takePhoto() {
        if (camera == null) {
            return;
        }
        // While no face is in view, it checks again every 500 ms with no limit, until a face
        // appears or release() clears the queue.
        if (!faceInView) {
            handler.postDelayed(this::takePhoto, 500);
            return;
        }
        // Taking a picture stops the preview and face detection; both start again for the next.
        camera.stopFaceDetection();
        // Only the JPEG callback is given, and its bytes are written to the file unchanged.
        camera.takePicture(null, null, (data, shot) -> {
            // The surface may have been destroyed between the shot and this callback. In that case
            // the camera is already null and the photo is dropped.
            if (camera == null) {
                return;
            }
            // The file goes in the app's cache directory, named by the current time plus the count
            // so far.
            File photo = new File(activity.getCacheDir(), "face_" + System.currentTimeMillis() + "_" + photoCount + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(data);
            } catch (IOException e) {
                // On a write failure fail() releases the camera before photoCount is incremented,
                // so this photo is not counted.
                fail("照片保存失败");
                return;
            }
            photoCount++;
            // Example with maxPhotoCount 3: after the third save photoCount is 3, 3 >= 3 holds,
            // and the camera is released instead of restarting the preview.
            boolean last = photoCount >= maxPhotoCount;
            if (last) {
                // The camera is released before the listener hears about the last photo.
                release();
            } else {
                camera.startPreview();
                camera.startFaceDetection();
                handler.postDelayed(this::takePhoto, photoInterval);
            }
            // Without a listener, photos are still saved and counted. No one is told about them.
            if (listener != null) {
                listener.onPhotoTaken(photo);
                if (last) {
                    listener.onAllPhotosTaken();
                }
            }
        });
    }

    private void showHint(String hint) {
        if (faceHintTextView != null) {
            faceHintTextView.setText(hint);
        }
    }

    private void fail(String error) {
        release();
        if (listener != null) {
            listener.onError(error);
        }
    }

    private void release() {
        // Drops every pending countdown step and takePhoto retry at once, so no scheduled step
        // runs after this.
        handler.removeCallbacksAndMessages(null);
        if (camera != null) {
            // The detection listener is removed before stopping, so onFaceDetection stops getting
            // frames from this camera.
            camera.setFaceDetectionListener(null);
            camera.stopPreview();
            camera.release();
            // Setting camera to null makes repeat calls do nothing, for example fail() followed
            // later by surfaceDestroyed.
            camera = null;
        }
    }

    /** The front camera, else the first one; -1 when the device has none. */
    private static int frontCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front-facing camera, camera 0 is used if any exists. A count of 0 gives -1,
        // which surfaceCreated turns into an error.
        return count > 0 ? 0 : -1;
    }

    /** Rotation that shows the camera's picture upright on the screen as it is turned now. */
    private int displayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        // Converts the display's rotation constant into degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the sum is reversed. Example with sensor
            // orientation 270: at rotation 0 the result is (360 - 270) % 360 = 90, and at 90 it is
            // (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera example with sensor orientation 90: at rotation 0 the result is 90, and at
        // rotation 90 it is (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
