/*
 * Base IntentService for geofence callbacks. Each intent is parsed into a GeofencingEvent on the
 * service's worker thread. An error goes to onError, and an enter or exit transition goes to the
 * matching abstract hook with the request ids of the triggering geofences. A subclass supplies the
 * three hooks and the worker name passed to the constructor.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.IntentService;
import android.content.Intent;

import app.util.Logger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

/**
 * Receives the geofence transitions that Google Play location services sends to the pending intent,
 * and hands the ids of the geofences entered or exited, or the error code, to the subclass.
 */
public abstract class GeofenceTransitionService extends IntentService {
    private static final String TAG = "OM.GeofenceTransition";

    public GeofenceTransitionService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one that does not parse into an event, is dropped without calling any
        // hook.
        GeofencingEvent event = intent == null ? null : GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            Logger.e(TAG, "geofence error: ", event.getErrorCode());
            onError(event.getErrorCode());
            return;
        }

        // The ids keep the order of the triggering list. A null list reaches the hook as null, and
        // an empty list as an empty array.
        String[] ids = getGeofenceIds(event.getTriggeringGeofences());
        int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            onEnteredGeofences(ids);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            onExitedGeofences(ids);
        }
    }

    private static String[] getGeofenceIds(List<Geofence> geofences) {
        if (geofences == null) {
            return null;
        }
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        return ids;
    }

    protected abstract void onEnteredGeofences(String[] geofenceIds);

    protected abstract void onExitedGeofences(String[] geofenceIds);

    protected abstract void onError(int errorCode);
}
