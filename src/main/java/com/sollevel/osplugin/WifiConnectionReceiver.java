package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.util.Logger;

import com.sollevel.events.wifi.OMWiFiRssiEvent;

/**
 * Class is a intent receiver which returns broadcast when passed-in action is matches
 */
class WifiConnectionReceiver extends OsEventReceiver {

    /**
     * Do nothing if intent is null, else extract RSSI(WifiManager.EXTRA_NEW_RSSI) from bundle
     * information of intent received
     * 
     * @param intent
     *            information received through a broadcast
     */
    private void handleRssiChange(Intent intent) {
        if (intent == null)
            return;

        // -65 is used when the intent lacks the RSSI extra, so an event is still sent with a
        // value.
        int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -65);

        Logger.d("OM.OSEventReceiver", "onRssiChange: " + rssi);

        OMWiFiRssiEvent event = new OMWiFiRssiEvent(rssi);

        broadcastEvent(event);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);

        if (i == null)
            return;

        String action = i.getAction();
        
        // Only RSSI changes are forwarded; other actions produce no event.
        if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            handleRssiChange(i);
        }
    }
}
