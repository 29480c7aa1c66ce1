package com.sollevel.events;

import com.sollevel.osplugin.location.geofence.GeofenceTransition;
import com.sollevel.osplugin.location.geofence.WifiPoiItem;

import java.util.List;

/**
 * Event class used to alert POI(WifiPoiItem) Geofence transition in the application.
 * <p/>
 * Contains:
 * a. List of POIs whose GeoFence status has been changed.
 * b. Type of transition used to POI GeoFence.
 */

public class OMPoiGeofenceEvent extends OMEvent {

    /**
     * Both fields are final, but the list is stored and returned by reference without a copy.
     */
    private final GeofenceTransition transitionType;
    private final List<WifiPoiItem> poiItems;

    /**
     * The poiItems list is not copied, so later changes by the caller show through this event.
     */
    public OMPoiGeofenceEvent(GeofenceTransition transitionType, List<WifiPoiItem> poiItems) {
        this.transitionType = transitionType;
        this.poiItems = poiItems;
    }

    public List<WifiPoiItem> getPoiItems() {
        return poiItems;
    }

    public GeofenceTransition getTransitionType() {
        return transitionType;
    }
}
