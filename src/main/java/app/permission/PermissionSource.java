/*
 * Empty marker type; PermissionManager implements it and passes itself as a source.
 */
package app.permission;

public interface PermissionSource {
// Marker
}
