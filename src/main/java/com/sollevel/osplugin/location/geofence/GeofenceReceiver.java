/*
 * Runs as the service targeted by GeofenceHelper's PendingIntent. It rebroadcasts entered and
 * exited geofence ids as OMGeofenceEvent, which GeofenceHelper's GeofenceListener consumes; null
 * arrays and errors produce no event.
 */
package com.sollevel.osplugin.location.geofence;

import app.events2.EventCenter;

public class GeofenceReceiver extends GeofenceTransitionService {
    public GeofenceReceiver() {
        super("GeofenceReceiver");
    }

    private void broadcastGeofenceEvent(String[] geofenceIds, GeofenceTransition transitionType) {
        OMGeofenceEvent event = new OMGeofenceEvent(geofenceIds, transitionType);
        EventCenter.getInstance().broadcast(event);
    }

    @Override
    protected void onEnteredGeofences(String[] strings) {
        if(strings != null) {
            broadcastGeofenceEvent(strings, GeofenceTransition.ENTRY);
        }
    }

    @Override
    protected void onError(int i) {
    }

    @Override
    protected void onExitedGeofences(String[] strings) {
        if(strings != null) {
            broadcastGeofenceEvent(strings, GeofenceTransition.EXIT);
        }
    }
}
