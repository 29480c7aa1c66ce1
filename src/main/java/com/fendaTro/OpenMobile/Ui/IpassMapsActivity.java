/*
 * Adapts the library map screen to this app's connection state. It starts the hotspot finder
 * before the base screen is created and answers the base class's connectivity query from Wi-Fi or
 * mobile state. While the screen is in the foreground, it forwards connect and disconnect events
 * from the connection manager.
 */
package com.fendaTro.OpenMobile.Ui;

import android.os.Bundle;

import app.autoconnect.selector.ConnectionManager;
import app.autoconnect.selector.Network2;

import com.fendaTro.OpenMobile.connection.ConnectionUtil2;
import com.fendaTro.OpenMobile.database.HotspotUtils2;
import com.bramevel.ui.activity.MapsActivity;

public class IpassMapsActivity extends MapsActivity implements ConnectionManager.ConnectionStatusListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The finder starts with the screen that first uses it.
        HotspotUtils2.initHotspotFinder(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isConnected() {
        // Connected means that either a Wi-Fi or a mobile data connection is up.
        return ConnectionUtil2.isWiFiConnected() || ConnectionUtil2.isMobileConnected();
    }

    /*
     * Notification from ConnectionManager - if we're connected or not connected...
     * 111 means connected, 112 means disconnected.
     */
    @Override
    public void onConnectionStatusChanged(int status, int detailCode, Network2 network, int reasonCode, int extraCode,
            Object extra) {
        boolean connected = false;
        if (status == 111) {
            connected = true;
        } else if (status == 112) {
            connected = false;
        } else {
            // Any other status code is ignored, so the base class only hears clear connect or
            // disconnect changes.
            return;
        }
        super.onConnectivityChanged(connected);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionUtil2.unregisterConnectionProgressListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause keep the listener attached only while the
        // screen is resumed.
        ConnectionUtil2.registerConnectionProgressListener(this);
    }
}
