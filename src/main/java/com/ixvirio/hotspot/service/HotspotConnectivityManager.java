/*
 * Exposes the device's active network status through one shared instance, each query fetching
 * fresh NetworkInfo from the system ConnectivityManager reached via the running HotspotService.
 * When the service, the manager or an active network is missing, getInfo yields null and the
 * public getters turn the resulting NullPointerException into a fixed default instead of throwing.
 * A separate Wi-Fi state integer is kept here only as pushed in through setWiFiState; it is not
 * read from the system.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotConnectivityManager {
    private static final String TAG = "HotspotConnectivityManager";

    // Singleton
    private static final HotspotConnectivityManager _instance = new HotspotConnectivityManager();

    /**
     * Last value passed to setWiFiState; stays 0 until that is first called.
     */
    private int mWiFiStateExtra = 0;

    /**
     * Set to true by setWiFiState; nothing in this class resets it.
     */
    AtomicBoolean wifiStateChanged = new AtomicBoolean(false);

    /**
     * Looks the manager up again on every call, so results reflect the moment of the query;
     * returns null after logging when there is no HotspotService instance or no
     * ConnectivityManager, and also when no network is active.
     */
    private final NetworkInfo getInfo() {
        NetworkInfo in = null;
        HotspotService service = HotspotService.getInstance();
        if (service != null) {
            ConnectivityManager mConnMgr = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnMgr == null) {
                Hotspot.hotspotLog(TAG, "Connectivity Manager Missing");
            } else {
                in = mConnMgr.getActiveNetworkInfo();
            }
        } else {
            Hotspot.hotspotLog(TAG, "Context Missing");
        }
        return in;
    }

    private HotspotConnectivityManager() {
    }

    public static final HotspotConnectivityManager getInstance() {
        return _instance;
    }

    /**
     * A null getInfo() makes toString() throw, which leaves the fallback text in place.
     */
    public String getInfoAsString() {
        String ret = "No Connectivity Manager";
        try {
            ret = getInfo().toString();
        } catch (NullPointerException npe) {
        }
        return ret;
    }

    public NetworkInfo.State getState() {
        NetworkInfo.State ret = NetworkInfo.State.UNKNOWN;
        try {
            ret = getInfo().getState();
        } catch (NullPointerException npe) {
        }
        return ret;
    }

    public int getType() {
        // Yields -1 when there is no active network, because the getType() call on null throws and
        // the initial value is kept.
        int ret = -1;
        try {
            ret = getInfo().getType();
        } catch (NullPointerException npe) {
        }
        return ret;
    }

    public int getWifiState() {
        return mWiFiStateExtra;
    }

    public boolean isAvailable() {
        boolean ret = false;
        try {
            ret = getInfo().isAvailable();
        } catch (NullPointerException npe) {
        }
        return ret;
    }

    public boolean isConnected() {
        boolean ret = false;
        try {
            ret = getInfo().isConnected();
        } catch (NullPointerException npe) {
        }
        return ret;
    }

    /**
     * True only in the in-between phase, connected-or-connecting but not yet connected; a null
     * check replaces the exception catch used elsewhere, with the same false result.
     */
    public boolean isConnecting() {
        boolean ret = false;
        NetworkInfo nInfo = getInfo();
        if (nInfo != null && nInfo.isConnectedOrConnecting() && !nInfo.isConnected()) {
            ret = true;
        }
        return ret;
    }

    public boolean isFailover() {
        boolean ret = false;
        try {
            ret = getInfo().isFailover();
        } catch (NullPointerException npe) {
        }
        return ret;
    }

    /**
     * Stores the value later returned by getWifiState and raises wifiStateChanged.
     */
    public void setWiFiState(int state) {
        mWiFiStateExtra = state;
        wifiStateChanged.set(true);
    }
}
