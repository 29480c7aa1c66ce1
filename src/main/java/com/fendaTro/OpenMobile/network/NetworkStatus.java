/*
 * Passes both questions straight to ConnectionUtil2 with no logic or caching, so answers follow
 * the connection manager's state at the moment of the call.
 */
package com.fendaTro.OpenMobile.network;

import app.autoconnect.selector.Network2;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;

/**
 * Connection state as the notification receiver reads it: the active network and whether Wi-Fi is
 * connected, both from the connection layer.
 */
public class NetworkStatus {

    public static Network2 getActiveNetwork() {
        return ConnectionUtil2.getActiveNetwork();
    }

    public static boolean isWiFiConnected() {
        return ConnectionUtil2.isWiFiConnected();
    }
}
