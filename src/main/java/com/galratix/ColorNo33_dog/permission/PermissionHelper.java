/*
 * Reports whether write storage permission is granted as a three-way code, and lists both storage
 * permissions in a shared array for callers to request.
 */
package com.galratix.ColorNo33_dog.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {
    public static String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Returns 1 when write storage is granted, 0 when it is not and a rationale should be shown,
     * and -1 when it is not and no rationale is due. Read storage is not checked here.
     */
    public static int checkStoragePermission(Activity activity) {
        // If write permission not granted
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown for the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return 0;
            }
            // No rationale to show
            else {
                return -1;
            }
        }
        // Permission granted
        else {
            return 1;
        }
    }
}
