/*
 * Event carrying either a WifiNetwork or a WifiPoiItem, never both. The constructor used decides
 * which one is set and what the update flag holds.
 */
package com.sollevel.events;

import app.wifi.WifiNetwork;

import com.sollevel.osplugin.location.geofence.WifiPoiItem;

/**
 * Event for POI updates to the application.
 */

public class OMPoiUpdateEvent extends OMEvent {
    /**
     * True when the event is built from a WifiNetwork and false when built from a WifiPoiItem.
     * Check it before reading a getter, since the other field stays null.
     */
    private final boolean update;
    private WifiNetwork wiFiNetwork;
    private WifiPoiItem wifiPoiItem;

    public OMPoiUpdateEvent(WifiNetwork wiFiNetwork) {
        this.wiFiNetwork = wiFiNetwork;
        update = true;
    }

    public OMPoiUpdateEvent(WifiPoiItem wifiPoiItem) {
        this.wifiPoiItem = wifiPoiItem;
        update = false;
    }

    public WifiNetwork getWiFiNetwork() {
        return wiFiNetwork;
    }

    public WifiPoiItem getWifiPoiItem() {
        return wifiPoiItem;
    }

    public boolean isUpdate() {
        return update;
    }
}
