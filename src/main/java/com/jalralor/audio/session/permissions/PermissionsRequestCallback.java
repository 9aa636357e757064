package com.jalralor.audio.session.permissions;

/**
 * Receives the single outcome of one permission request.
 */
public interface PermissionsRequestCallback {

    /**
     * Called once a permission request has been handled.
     *
     * @param granted {@code true} if all requested permissions were granted,
     *                {@code false} otherwise or if no activity was available to ask.
     */
    void granted(boolean granted);
}
