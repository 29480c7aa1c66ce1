/*
 * Gives the screens static calls for connection state, the preferred-network list, connectivity
 * tests and listener registration, each of which fetches the ConnectionManager singleton from the
 * application context and forwards to it. State questions are answered by reading the manager's
 * current ConnectionStatus and comparing its numeric code, so each answer reflects the moment of
 * the call and nothing is cached here. Mobile data state is the exception: it is read from
 * MdsUtil, not from the manager. Listeners added here are removed through the matching unregister
 * call, which forwards to the manager's remove method.
 */
package com.fendaTro.OpenMobile.connection;

import android.content.Context;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.ConnectionStatus;
import app.autoconnect.selector.Network2;
import app.autoconnect.selector.NetworkState;
import app.autoconnect.selector.WifiNetwork;
import app.net.mds.MdsUtil;

import com.fendaTro.OpenMobile.App;

import java.util.List;

/**
 * Static facade over the connection layer's ConnectionManager for the screens and helpers of the
 * app. Status codes are the numeric ones that ConnectionManager reports (111 connected, 129 login
 * failed, 101 to 108, 124 and 128 the phases of a connection attempt).
 */
public class ConnectionUtil2 {

    /**
     * Looked up on every call rather than kept, so this class holds no reference to the manager.
     */
    private static ConnectionManager manager() {
        Context context = App.getContext();
        return ConnectionManager.getInstance(context);
    }

    private static int statusCode() {
        ConnectionStatus status = manager().getConnectionState();
        // Gives -1 when the manager has no status; -1 matches none of the codes tested here, so
        // the checks below all answer false then.
        return status == null ? -1 : status.getConnectionStatusCode();
    }

    public static Network2 getActiveNetwork() {
        return manager().getActiveNetwork();
    }

    public static NetworkState getNetworkList() {
        return manager().getNetworks();
    }

    public static boolean isWiFiConnected() {
        ConnectionStatus status = manager().getConnectionState();
        // Both parts are needed: a connected status whose active network is null or another
        // Network2 type answers false.
        return status != null && status.getConnectionStatusCode() == 111
                && status.getActiveNetwork() instanceof WifiNetwork;
    }

    public static boolean isWiFiConnecting() {
        // Reads the current code; with no status this passes -1 and gives false.
        return isWiFiConnecting(statusCode());
    }

    /**
     * Whether the status code is one of the phases of a connection attempt.
     */
    public static boolean isWiFiConnecting(int statusCode) {
        switch (statusCode) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 108:
            case 124:
            case 128:
                return true;
            default:
                return false;
        }
    }

    public static boolean isMobileConnected() {
        // Answered from MdsUtil, not from ConnectionManager's status code.
        return MdsUtil.isMdsConnected(App.getContext());
    }

    public static boolean isWaitingInLoginFailedState() {
        // True only while the current code is exactly 129; a connecting phase or 111 gives false.
        return statusCode() == 129;
    }

    public static boolean isAutoConnectEnabled() {
        return manager().isAutoConnectEnabled();
    }

    public static void testConnectivity() {
        manager().testConnectivity();
    }

    public static void addPreferredNetwork(String ssid) {
        manager().addPreferredNetwork(ssid);
    }

    public static void removePreferredNetwork(String ssid) {
        manager().removePreferredNetwork(ssid);
    }

    public static List<String> getPreferredNetworks() {
        return manager().getPreferredNetworks();
    }

    /**
     * Pair each call with unregisterConnectionProgressListener, which forwards to the manager's
     * removeConnectionListener.
     */
    public static void registerConnectionProgressListener(ConnectionManager.ConnectionStatusListener listener) {
        manager().registerConnectionStatusListener(listener);
    }

    public static void unregisterConnectionProgressListener(ConnectionManager.ConnectionStatusListener listener) {
        manager().removeConnectionListener(listener);
    }

    public static void registerNetworksListener(ConnectionManager.NetworksListener listener) {
        manager().registerNetworksListener(listener);
    }

    public static void unregisterNetworksListener(ConnectionManager.NetworksListener listener) {
        manager().removeNetworksListener(listener);
    }

    public static void registerWifiStateListener(ConnectionManager.WifiStateListener listener) {
        manager().registerWifiStateListener(listener);
    }

    public static void unregisterWifiStateListener(ConnectionManager.WifiStateListener listener) {
        manager().removeWifiStateListener(listener);
    }
}
