/*
 * Checks how OsUtil turns NetworkInfo objects into connectivity states and turns type constants
 * into type names.
 */
package com.sollevel.osplugin;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.connect.model.ConnectivityState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OsUtilTest {

    /**
     * Builds a NetworkInfo with Robolectric's shadow factory, with the given detailed state, type
     * and state, subtype 0, and marked available.
     */
    private static NetworkInfo info(int type, NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
    }

    @Test
    public void connectivityIsClassifiedByNetworkTypeAndState() {
        // A connected mobile network is reported as ONLINE, while a connected Wi-Fi network below
        // is only CONNECTED.
        assertEquals(ConnectivityState.ONLINE, OsUtil.isNetworkConnected(info(ConnectivityManager.TYPE_MOBILE,
                NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED)));
        assertEquals(ConnectivityState.CONNECTED, OsUtil.isNetworkConnected(info(ConnectivityManager.TYPE_WIFI,
                NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED)));
        // A Wi-Fi network that is still connecting counts as DISCONNECTED, and so does a null
        // NetworkInfo.
        assertEquals(ConnectivityState.DISCONNECTED, OsUtil.isNetworkConnected(info(ConnectivityManager.TYPE_WIFI,
                NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING)));
        assertEquals(ConnectivityState.DISCONNECTED, OsUtil.isNetworkConnected(null));
        assertEquals("wifi", OsUtil.getNetworkType(ConnectivityManager.TYPE_WIFI));
        // Ethernet is named "mobile" too, so "mobile" is returned for more than TYPE_MOBILE.
        assertEquals("mobile", OsUtil.getNetworkType(ConnectivityManager.TYPE_ETHERNET));
    }
}
