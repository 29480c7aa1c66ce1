/*
 * Handles WIFI_STATE_CHANGED_ACTION by reading the current and previous Wi-Fi state codes from the
 * intent. It broadcasts both in an OMWiFiStateChangeEvent.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.util.Logger;

import com.sollevel.events.wifi.OMWiFiStateChangeEvent;

public class WifiSupplicantReceiver extends OsEventReceiver {

    /* Extracts and broadcast current and previous wifi states */
    private void handleWifiStateChange(Context c, Intent i) {
        PluginInitializer pInit = PluginInitializer.getInstance(c);
        // No event is sent when the intent is null or PluginInitializer.getInstance yields null.
        if (i == null || pInit == null)
            return;

        // A partial intent still yields an event. Whichever extra is missing reads as
        // WIFI_STATE_UNKNOWN.
        int curWifiState = i.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        int prevWifiState = i.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        Logger.i("OM.OSWifiStateChangeReceiver", "Current State:", curWifiState, "Previous state:", prevWifiState);
        
        OMWiFiStateChangeEvent event = new OMWiFiStateChangeEvent(curWifiState, prevWifiState);

        broadcastEvent(event);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);

        if (i == null)
            return;

        String action = i.getAction();

        if (action == null)
            return;

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            handleWifiStateChange(c, i);
    }
}
