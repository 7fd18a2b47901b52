package com.callalix.app.ui.scan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** The camera permission that scanning needs. */
public class ScanUtils {

    public static final int REQUEST_CAMERA_PERMISSION = 2001;

    public static boolean checkCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA},
                REQUEST_CAMERA_PERMISSION);
    }

    /** Whether this is the answer to the camera request, and it was granted. */
    public static boolean handlePermissionResult(int requestCode, int[] grantResults) {
        return requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
