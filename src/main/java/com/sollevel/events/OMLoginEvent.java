/*
 * Event carrying the WifiNetwork passed to its constructor. The field is not final, but there is
 * no setter, so it stays as given.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

public class OMLoginEvent extends OMEvent {

    private WifiNetwork wifiNetwork;

    public OMLoginEvent(WifiNetwork wifiNetwork) {
        this.wifiNetwork = wifiNetwork;
    }


    /*
      * @return the wifiNetwork
      */
    public WifiNetwork getWifiNetwork() {
        return wifiNetwork;
    }
}
