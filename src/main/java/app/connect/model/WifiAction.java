/*
 * Two Wi-Fi action constants: DISCONNECT and ASSOCIATE.
 */
package app.connect.model;

public enum WifiAction {
    DISCONNECT,
    ASSOCIATE
}
