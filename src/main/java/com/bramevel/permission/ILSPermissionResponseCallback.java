package com.bramevel.permission;

/**
 * Carries back a single granted-or-denied result for the requested permissions.
 */
public interface ILSPermissionResponseCallback {

    /**
     * loc sdk expects permission status result in this call
     *
     * @param isPermissionGranted statement if permission status is granted or denied
     */
    void onPermissionResponse(boolean isPermissionGranted);

}
