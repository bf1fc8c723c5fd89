/*
 * From Android 6.0 (API 23) on, asks once, at construction, for those permissions of
 * ICC_SDKBase.usePermissions that are in the dangerous list and not yet granted. Below that level
 * it returns at once, because permissions there are granted at install.
 */
package com.melrodor.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks at run time for the dangerous permissions of ICC_SDKBase.usePermissions that are not
 * granted yet.
 */
abstract class ICC_SDKPermissions {
    public static final int REQUEST_CODE = 9527;

    protected static final List<String> dangerousPermissions = Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    ICC_SDKPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        List<String> requests = new ArrayList<>();
        for (String permission : ICC_SDKBase.usePermissions) {
            // Permissions outside the dangerous list are skipped even when they appear in
            // usePermissions.
            if (dangerousPermissions.contains(permission)
                    && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requests.add(permission);
            }
        }
        if (!requests.isEmpty()) {
            // The answer arrives in the activity's onRequestPermissionsResult under REQUEST_CODE,
            // and nothing here waits for it. When every permission is already granted, no request
            // is made.
            activity.requestPermissions(requests.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
