/*
 * Thirteen supplicant status constants in alphabetical order, ordinal 0 being ASSOCIATED and
 * ending with UNINITIALIZED.
 */
package app.connect.model;

public enum SupplicantStatus {
    ASSOCIATED,
    ASSOCIATING,
    AUTHENTICATING,
    COMPLETED,
    DISCONNECTED,
    DORMANT,
    FOUR_WAY_HANDSHAKE,
    GROUP_HANDSHAKE,
    INACTIVE,
    INTERFACE_DISABLED,
    INVALID,
    SCANNING,
    UNINITIALIZED
}
