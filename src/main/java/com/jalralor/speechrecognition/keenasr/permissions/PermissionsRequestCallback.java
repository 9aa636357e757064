package com.jalralor.speechrecognition.keenasr.permissions;

/**
 * A callback converting the permission granting result into a boolean.
 */
public interface PermissionsRequestCallback {

  /**
   * Called once per request; true only if every requested permission was granted.
   */
  void granted(boolean isGranted);
}
