/*
 * Receives each PermissionRequest together with the PermissionSource that issued it.
 */
package app.permission;

public interface PermissionRequestListener {

    void onPermissionRequest(PermissionRequest request, PermissionSource source);

}
