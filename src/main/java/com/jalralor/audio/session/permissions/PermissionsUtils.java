/*
 * Helpers that check one permission for the app and ask the user for one or more permissions
 * through a React Native PermissionAwareActivity. The answer reaches a PermissionsRequestCallback
 * as a single all-or-nothing flag.
 */
package com.jalralor.audio.session.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class PermissionsUtils {
    public static boolean isPermissionGranted(ReactApplicationContext context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The activity must implement PermissionAwareActivity or the cast throws. The request code is
     * always 1. With a null activity the callback gets false at once, before this method returns.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionsRequestCallback callback) {
        if (activity != null) {
            ((PermissionAwareActivity) activity).requestPermissions(permissions, 1, new PermissionListener() {
                @Override
                public boolean onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
                    // An interrupted request gives empty arrays, which count as not granted.
                    boolean allPermissionsGranted = grantResults.length > 0;
                    // Pairs each requested permission with the grant result at the same index, so
                    // one denial makes the whole answer false. For example, [GRANTED, DENIED]
                    // gives true && true, then true && false, which is false.
                    for (int i = 0; i < permissions.length; i++) {
                        boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        allPermissionsGranted = allPermissionsGranted && permissionGranted;
                    }
                    callback.granted(allPermissionsGranted);
                    return allPermissionsGranted;
                }
            });
        } else {
            callback.granted(false);
        }
    }
}
