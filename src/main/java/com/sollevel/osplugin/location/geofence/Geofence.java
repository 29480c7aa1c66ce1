package com.sollevel.osplugin.location.geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing the Geofence.
 */
class Geofence {

    /**
     * The list is owned by this geofence; the getter hands out this same list, not a copy.
     */
    private List<WifiPoiItem> wifiPoiItems;
    private final double latitude, longitude;
    private final String id;

    /**
     * Constructs a geofence {@link Geofence}.
     */
    public Geofence(String id, double latitude, double longitude) {
        wifiPoiItems = new ArrayList<>();
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Adds a new WiFi POI to the geofence.
     *
     * @param item the WiFi POI
     */
    public void addWifiPoiItem(WifiPoiItem item) {
        wifiPoiItems.add(item);
    }

    /**
     * @return the geofence ID.
     */
    public String getId() {
        return id;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * {@return a list of WiFi items in this geofence}.
     */
    public List<WifiPoiItem> getWiFiPoiItems() {
        // The live list is returned, so callers that change it change this geofence.
        return wifiPoiItems;
    }
}
