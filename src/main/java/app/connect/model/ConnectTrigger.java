/*
 * Five constants naming what started a connection, UNINITIALIZED among them.
 */
package app.connect.model;

public enum ConnectTrigger {
    UNINITIALIZED, OS_CONN, USER_CONN, AUTO_CONN, THEMIS_PROBE
}
