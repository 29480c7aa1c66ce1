/*
 * Receives one permission name and its grant result code as results are routed.
 */
package app.permission;

public interface PermissionResponseCallback {

    void onPermissionResponse(String permission, int result);

}
