/*
 * Checks whether a runtime permission is held, and asks the user for permissions through the React
 * Native activity, turning the outcome into one boolean for a PermissionsRequestCallback.
 */
package com.jalralor.speechrecognition.keenasr.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class PermissionsUtils {

  /**
   * Checks against the calling process or this app itself, so the result is true only when the
   * permission is already held.
   */
  public static boolean isPermissionGranted(
      final ReactApplicationContext reactApplicationContext,
      final String permission) {
    return reactApplicationContext.checkCallingOrSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Trigger the permission request, with the support for the answer callback.
   */
  public static void requestPermissions(
      final Activity activity,
      final String[] permissions,
      final PermissionsRequestCallback finalCallback) {
    // With no activity nothing is asked, and the callback is told false right away.
    if(activity != null) {
      // Request for permission, if activity is present
      ((PermissionAwareActivity) activity).requestPermissions(
          permissions,
          1,
          new PermissionListener() {
            @Override
            public boolean onRequestPermissionsResult(
                final int requestCode,
                final String[] permissions,
                final int[] grantResults) {
              // An interrupted request gives empty arrays, which report not granted.
              boolean isAllPermissionsGranted = grantResults.length > 0;
              // The result is true only if every entry is granted; one denied entry makes the
              // whole request false.
              for(int i = 0; i < permissions.length; i++) {
                final boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                isAllPermissionsGranted
                    = isAllPermissionsGranted && isGranted;
              }
              // The same boolean goes to the caller's callback and is also returned to React
              // Native's listener.
              finalCallback.granted(isAllPermissionsGranted);
              return isAllPermissionsGranted;
            }
          }
      );
    } else {
      finalCallback.granted(false);
    }
  }
}
