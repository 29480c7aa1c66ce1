/*
 * Writes one log line per network known to ConnectivityManager, with that network's capabilities;
 * no binding is changed.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network binding helpers of the core.
 */
public class HotspotNetworkBind {

    private static final String TAG = "HotspotNetworkBind";

    /** Logs the capabilities of every network the system knows. */
    public static void logAllNetworkCapabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // getNetworkCapabilities returns null for a network the system no longer knows, and
            // that is logged as "null".
            Hotspot.hotspotLog(TAG, "network " + network + ": " + caps);
        }
    }
}
