/*
 * No-op NetworkTransport that NetworkTransportHelper selects below API 21. It never reports a
 * network or capabilities, returns false from evaluate and returns NOT_REQUESTED from every
 * request.
 */
package app.network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.connect.model.TransportNetwork;

/**
 * Network transport for SDK versions below 21,
 * basically a dummy
 */
@SuppressLint("NewApi")
public class LegacyNetworkTransport implements NetworkTransportHelper.NetworkTransport {

    /**
     * The manager is not stored.
     */
    LegacyNetworkTransport(ConnectivityManager connectivityManager) {

    }

    @Override
    public boolean evaluate(boolean withSuspect) {
        return false;
    }

    @Override
    public NetworkCapabilities getNetworkCapabilities() {
        return null;
    }

    @Override
    public Network getTransportNetwork() {
        return null;
    }

    @Override
    public NetworkTransportHelper.RequestStatus requestNetwork(TransportNetwork networkType) {
        // Callers therefore never see REQUESTED or AVAILABLE on these devices.
        return NetworkTransportHelper.RequestStatus.NOT_REQUESTED;
    }

}
