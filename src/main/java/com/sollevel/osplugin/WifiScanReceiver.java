package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.events2.EventCenter;
import app.connect.model.LinkState;
import app.connect.model.TunnelState;
import app.util.DeviceIdentifier;
import app.util.Logger;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;
import com.sollevel.osplugin.locationservice.LocationUtil;

import java.util.List;

/**
 * Forwards every non-null scan list as an OMWiFiScanResultEvent. On releases flagged by
 * isFaultyMarshmallowReleaseVersion, it also switches the wifi intent registration off and on
 * depending on the scan list and the location providers.
 */
class WifiScanReceiver extends OsEventReceiver {

    private static String TAG = "SMC.OSWifiScanResultReceiver";

    /**
     * Read the scan result list (WifiManager.getScanResults()) and broadcast it
     * 
     * @param context used to obtain the wifi manager
     */
    private void handleScanResults(Context context) {

        WifiManager wifiManager = PluginInitializer.getInstance(context).getWifiManagerInstance();
        List<ScanResult> osScanList = wifiManager.getScanResults();

        if (osScanList != null) {
            if (DeviceIdentifier.isFaultyMarshmallowReleaseVersion()) {
                boolean isIntentReceiverRegistered = PluginInitializer.getInstance(context).areWifiIntentsRegistered();
                // If the scan list is empty, no location provider is enabled
                // and the intent receiver is still active, unregister the intent receiver.
                if (osScanList.size() == 0 && !LocationUtil.isAnyProviderEnabled(context) && isIntentReceiverRegistered) {
                    PluginInitializer.getInstance(context).unregisterWifiIntents();

                    // No real access point is involved here, so a fixed all-zero BSSID and a null
                    // NetworkInfo mark this disconnect.
                    String bssid = "00:00:00:00:00:00";
                    OMWiFiNetworkChangedEvent event = new OMWiFiNetworkChangedEvent(bssid, TunnelState.DISCONNECTED, LinkState.LINK_DISCONNECTED, (NetworkInfo) null);
                    // Sent on the main thread through EventCenter directly, not through
                    // broadcastEvent like the other events.
                    EventCenter.getInstance().broadcastOnMainThread(event);
                } else {
                    // If scan list comes up with at least one wifi network and the intents are not
                    // registered, register the intents back
                    if (osScanList.size() != 0 && !isIntentReceiverRegistered) {
                        PluginInitializer.getInstance(context).registerWifiIntents();
                    }
                }
            }
            // Sent even when the list is empty and even right after the intents were unregistered.
            OMWiFiScanResultEvent event = new OMWiFiScanResultEvent(osScanList);
            broadcastEvent(event);
        } else {
            // A null list produces no event; it is only logged.
            Logger.e(TAG, "received null scan list");
        }
    }

    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);

        if (i == null)
            return;

        String action = i.getAction();
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            Logger.i(TAG, "sending scan result");
            handleScanResults(c);
        }
    }
}
