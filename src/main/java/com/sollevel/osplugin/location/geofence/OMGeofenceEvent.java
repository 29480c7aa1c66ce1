/*
 * Carries geofence ids and their transition from GeofenceReceiver to GeofenceHelper through
 * EventCenter; the array is kept as passed, so the sender and receivers share it.
 */
package com.sollevel.osplugin.location.geofence;

import com.sollevel.events.OMEvent;

public class OMGeofenceEvent extends OMEvent {

    private final String[] geofenceIds;
    private final GeofenceTransition transitionType;

    public OMGeofenceEvent(String[] geofenceIds, GeofenceTransition transitionType) {
        this.geofenceIds = geofenceIds;
        this.transitionType = transitionType;
    }

    public String[] getGeofenceIds() {
        return this.geofenceIds;
    }

    public GeofenceTransition getTransitionType() {
        return this.transitionType;
    }
}
