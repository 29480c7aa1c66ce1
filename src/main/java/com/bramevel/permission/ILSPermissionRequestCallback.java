package com.bramevel.permission;

/**
 * The SDK calls this with the permissions an API call needs, and waits for the reply through
 * responseCallback.
 */
public interface ILSPermissionRequestCallback {

    /**
     * Called to notify the caller of the locationservices
     * sdk with an array of permissions required for a given api call
     *
     * @param permissions statement specifying the Permissions
     *              that are required for the api call.
     * @param responseCallback callback for the client app to notify if the SDK can use fine location api
     */
    void onPermissionRequest(String[] permissions, ILSPermissionResponseCallback responseCallback);

}
