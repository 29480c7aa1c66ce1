/*
 * Three transport network constants; the trailing comma is legal Java.
 */
package app.connect.model;

public enum TransportNetwork {
    NONE,
    TRANSPORT_NETWORK_WIFI,
    TRANSPORT_NETWORK_CELLULAR,
}
