/*
 * Request object handed to a PermissionRequestListener; PermissionManager calls its three setters
 * before passing it on.
 */
package app.permission;

public class PermissionRequest {

    public void setPermissions(String[] permissions) {
        // Empty
    }

    public void setRequestCode(int requestCode) {
        // Empty
    }

    public void setResponseCallback(PermissionResponseCallback callback) {
        // Empty
    }

}
