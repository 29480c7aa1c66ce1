/*
 * Fourteen link state constants, UNKNOWN first and the rest largely LINK_-prefixed, with no fields
 * or methods.
 */
package app.connect.model;

public enum LinkState {
    UNKNOWN,
    LINK_AUTHENTICATING,
    LINK_BLOCKED,
    LINK_CAPTIVE_PORTAL_CHECK,
    LINK_CONNECTED,
    LINK_CONNECTING,
    LINK_DISCONNECTED,
    LINK_DISCONNECTING,
    LINK_FAILED,
    LINK_IDLE,
    LINK_OBTAINING_IPADDR,
    LINK_SCANNING,
    LINK_SUSPENDED,
    VERIFYING_POOR_LINK
}
