/*
 * Six tunnel state constants, with UNKNOWN declared first.
 */
package app.connect.model;

public enum TunnelState {
    UNKNOWN,
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    SUSPENDED
}
