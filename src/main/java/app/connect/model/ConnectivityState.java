/*
 * Three connectivity state constants: CONNECTED, ONLINE and DISCONNECTED.
 */
package app.connect.model;

public enum ConnectivityState {
    CONNECTED, ONLINE, DISCONNECTED
}
