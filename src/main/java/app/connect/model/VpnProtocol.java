/*
 * Single-constant enum; OPENVPN is its only value.
 */
package app.connect.model;

public enum VpnProtocol {
    OPENVPN;
}
