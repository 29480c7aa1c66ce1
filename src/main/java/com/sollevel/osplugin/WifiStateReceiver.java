/*
 * Turns Wi-Fi NETWORK_STATE_CHANGED_ACTION broadcasts into OMWiFiNetworkChangedEvent. onReceive
 * chooses where the BSSID comes from by SDK level. From Android P on, it reads
 * WifiManager.getConnectionInfo() and puts that WifiInfo into the event. On older releases it uses
 * the intent's BSSID extra and NetworkInfo. In both paths the tunnel and link states are converted
 * by OsUtil from the intent's NetworkInfo.
 */
package com.sollevel.osplugin;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.connect.model.LinkState;
import app.connect.model.TunnelState;
import app.util.DeviceIdentifier;
import app.util.Logger;

import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;

public class WifiStateReceiver extends OsEventReceiver {

    private static String TAG = "OM.OSWifiNetworkChangeReceiver";

    /**
     * Do nothing if intent is null, else extract NetworkInfo(WifiManager.EXTRA_NETWORK_INFO)
     * bundle from intent and determine state of passed-in network type and generate an event
     * 
     * @param intent
     *            information received through a broadcast
     */
    private void handleNetworkStateChange(Intent intent) {
        if (intent == null)
            return;

        // Both state conversions below read from this NetworkInfo, so the intent is expected to
        // carry EXTRA_NETWORK_INFO.
        NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
        
        Logger.i(TAG, "onNetworkStateChange: ", netInfo.toString(), "BSSID: ", bssid);

        TunnelState connectionState = OsUtil.toConnectionState(netInfo.getState());
        LinkState networkState = OsUtil.toLinkState(netInfo.getDetailedState());
        
        OMWiFiNetworkChangedEvent event = new OMWiFiNetworkChangedEvent(bssid, connectionState, networkState, netInfo);

        broadcastEvent(event);
    }

    private void handleNetworkStateChangeWithInfo(Intent intent, WifiInfo wifiInfo) {
      if (intent == null)
          return;

      NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      
      // Without a WifiInfo, the event carries an empty BSSID rather than null.
      String bssid = "";
      if (wifiInfo != null) {
          bssid = wifiInfo.getBSSID();
          Logger.i(TAG, "onNetworkStateChange: ", wifiInfo.toString(), "BSSID: ", bssid);
      }

      TunnelState connectionState = OsUtil.toConnectionState(netInfo.getState());
      LinkState networkState = OsUtil.toLinkState(netInfo.getDetailedState());
      
      // Unlike the older path, this event receives the WifiInfo rather than the NetworkInfo.
      OMWiFiNetworkChangedEvent event = new OMWiFiNetworkChangedEvent(bssid, connectionState, networkState, wifiInfo);

      broadcastEvent(event);
   }
    
    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);

        if (i == null)
            return;

        String action = i.getAction();
        // Only NETWORK_STATE_CHANGED_ACTION is handled. Any other action returns after
        // super.onReceive has already run.
        if (!action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            return;
        
        if (DeviceIdentifier.getAndroidSdkVersion() >= Build.VERSION_CODES.P) {
            // On Android 9+ the BSSID is taken from the current connection info
            WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // If the Wi-Fi service is unavailable, the broadcast is dropped without an event.
            if (wifiManager != null) {
                handleNetworkStateChangeWithInfo(i,  wifiManager.getConnectionInfo());
            }
        } else {
            handleNetworkStateChange(i);
        }
    }
}
