package com.callalix.app.ui.scan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/** The camera permission that scanning needs. */
public class ScanUtils {

    public static final int REQUEST_CAMERA_PERMISSION = 2001;

    public static boolean checkCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Asked through the fragment, so that its onRequestPermissionsResult gets the answer. */
    public static void requestCameraPermission(Fragment fragment) {
        fragment.requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /** Whether this is the answer to the camera request, and it was granted. */
    public static boolean handlePermissionResult(int requestCode, int[] grantResults) {
        return requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }
}
