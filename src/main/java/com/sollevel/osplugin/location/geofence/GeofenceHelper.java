/*
 * Maintains Play-services geofences around stored Wi-Fi points of interest and turns geofence
 * transitions into POI events. Once location permission is held, initGeofencing connects the
 * client, and onConnected then subscribes three EventCenter listeners and asks for a forced
 * location fix. Whenever a fix lands more than 5 km from the last one, the registered geofences
 * are replaced by the stored ones near the new point. A Wi-Fi update either reweights the POI in
 * the geofences the device is already inside, or waits in pendingWifiPoi for the next fix to
 * anchor a new geofence; a 30-second timer discards it if no fix arrives. Transitions update
 * activeGeofenceIds and broadcast the matching POIs.
 */
package com.sollevel.osplugin.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.permission.PermissionManager;
import app.wifi.WifiNetwork;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.events.OMPoiGeofenceEvent;
import com.sollevel.events.OMPoiUpdateEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeofenceHelper implements GoogleApiClient.ConnectionCallbacks, ResultCallback<Status> {
    private static final String TAG = "OM.GeoFenceHelper";
    /**
     * Radius in metres of every geofence built here, for stored POIs and newly created ones alike.
     */
    private static final float GEOFENCE_RADIUS = 50.0F;
    /**
     * Distance in metres a new fix must be from lastLocation before the nearby geofence set is
     * rebuilt; it is compared against Location.distanceTo, which returns metres.
     */
    private static final float GEOFENCE_DISTANCE_THRESHOLD = 5000.0F;
    /**
     * Passed to queryGeofencesNear as the search range around the new location.
     */
    private static final int GEOFENCE_QUERY_RANGE = 10000;
    /**
     * Milliseconds a pending Wi-Fi POI waits for a location fix before it is dropped.
     */
    private static final long GEOFENCE_TIMER_TIMEOUT = 30000L;

    private final Context context;

    private GeofenceDatabase geofenceStore;
    private GoogleApiClient apiClient;
    /**
     * Centre around which the current geofence set was built; it is replaced only when a fix
     * exceeds the distance threshold, not on every update.
     */
    private Location lastLocation;
    /**
     * Geofences currently registered with location services; their ids are removed before the next
     * set is registered, and newly created POI geofences are appended here.
     */
    private List<Geofence> geofences;
    /**
     * Wi-Fi POI waiting for a location fix to anchor a new geofence. It is written from listener
     * callbacks and cleared by the timeout task, which runs on the Timer's own thread.
     */
    private WifiPoiItem pendingWifiPoi;
    private boolean started;
    private GeofenceListener geofenceListener;
    private PoiUpdateListener poiListener;
    private LocationListener locationListener;
    /**
     * Guarded by timerLock because location events cancel it while Wi-Fi handling replaces it.
     */
    private Timer timer;
    private final Object timerLock = new Object();

    /**
     * Ids of geofences the device is inside, kept up to date from entry and exit transitions; a
     * non-empty set lets a Wi-Fi update reuse those geofences instead of creating one.
     */
    private HashSet<String> activeGeofenceIds;

    public GeofenceHelper(Context context) {
        activeGeofenceIds = new HashSet<>();
        geofences = new ArrayList<>();
        started = false;

        this.context = context;
        geofenceStore = new GeofenceDatabase(context);
        // No task is scheduled on this Timer; it is cancelled and replaced the first time
        // cancelTimer or startPendingWifiTimeout runs.
        timer = new Timer();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addApi(LocationServices.API);
        // The client is only built here; initGeofencing connects it.
        apiClient = builder.build();
    }

    public void initGeofencing() {
        if(PermissionManager.getInstance(context).hasLocationPermission()) {
            // started prevents repeated connects. Without permission nothing happens, and the call
            // can be made again later.
            if (!started) {
                apiClient.connect();
                this.started = true;
            }
        }
        
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Listeners are subscribed before the location request, so the fix answering that request
        // is not missed.
        registerGeofenceListener();
        registerPoiListener();
        registerLocationListener();
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        ConnectionLog.i(TAG, "Connection suspended. Error Code : ", i);
    }

    @Override
    public void onResult(Status status) {
        // Receives the outcome of addGeofences; the status is only logged, so a failed
        // registration is not retried.
        try {
            ConnectionLog.i(TAG, "Status : ", status.isSuccess(),
                    " ,StatusCode : ", status.getStatusCode());
        } catch (Exception e) {
            ConnectionLog.e(TAG,e.getMessage());
        }
    }

    private void registerGeofenceListener() {
        //Only one geofence listener is needed to be created
        unregisterGeofenceListener();
        geofenceListener = new GeofenceListener();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, geofenceListener);
    }

    private void registerPoiListener() {
        // Unsubscribing first keeps a repeated onConnected from leaving two subscribers that would
        // each handle every event; the geofence and location registrations follow the same
        // pattern.
        unregisterPoiListener();
        poiListener = new PoiUpdateListener();
        EventCenter.getInstance().subscribe(OMPoiUpdateEvent.class, poiListener);
    }

    private void registerLocationListener() {
        unregisterLocationListener();
        locationListener = new LocationListener();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationListener);
    }

    /**
     * Builds one Play-services geofence per stored entry, all with the fixed radius, and sends
     * them in a single request; a null or empty list sends nothing.
     */
    private void registerGeofences(List<Geofence> storedGeofences) {

        if(storedGeofences != null) {

            List<com.google.android.gms.location.Geofence> requestGeofences = new ArrayList<>();

            for (Geofence storedGeofence : storedGeofences) {
                com.google.android.gms.location.Geofence geofence = buildGeofence(storedGeofence.getId(),
                        storedGeofence.getLatitude(), storedGeofence.getLongitude(), GEOFENCE_RADIUS);
                requestGeofences.add(geofence);
            }

            if(requestGeofences.size() > 0) {
                GeofencingRequest request = buildGeofencingRequests(requestGeofences);
                addGeofences(request);
            }
        }
    }

    private void unregisterGeofenceListener() {
        if(geofenceListener != null) {
            EventCenter.getInstance().unsubscribe(geofenceListener);
        }
        geofenceListener = null;
    }

    private void unregisterPoiListener() {
        if(poiListener != null) {
            EventCenter.getInstance().unsubscribe(poiListener);
        }
        poiListener = null;
    }

    private void unregisterLocationListener() {
        if(locationListener != null) {
            EventCenter.getInstance().unsubscribe(locationListener);
        }
        locationListener = null;
    }

    private void requestLocationUpdate() {
        // Forcing the update asks for a fresh OMLocationEvent, which LocationListener then
        // handles.
        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0 , true);
        event.setForceUpdate(true);
        EventCenter.getInstance().broadcast(event);
    }

    /**
     * Wraps a single geofence, used for a newly created POI geofence; it uses the same
     * initial-trigger setting as the list variant below.
     */
    private GeofencingRequest buildGeofencingRequest(com.google.android.gms.location.Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        //To enable the geofences to be triggered when the geofencing is activated
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(geofence);
        return builder.build();
    }

    private GeofencingRequest buildGeofencingRequests(List<com.google.android.gms.location.Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        //To enable the geofences to be triggered when the geofencing is activated
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    /**
     * Every geofence never expires and reports enter, dwell and exit. A loitering delay of 0 means
     * dwell is reported as soon as the device is inside.
     */
    private com.google.android.gms.location.Geofence buildGeofence(String requestId, double latitude, double longitude, float radius) {
        com.google.android.gms.location.Geofence.Builder builder =  new com.google.android.gms.location.Geofence.Builder();
        builder.setRequestId(requestId);
        builder.setCircularRegion(latitude, longitude, radius);
        builder.setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER |
                com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL | com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setLoiteringDelay(0);
        return builder.build();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time, so all
     * geofences report to the one GeofenceReceiver service. From API 31 a mutability flag is
     * mandatory, and mutable lets location services add the transition data.
     */
    private PendingIntent createGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceReceiver.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        } else{
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Does nothing without location permission or a connected client. Permission can still be
     * revoked after the check, which the SecurityException catch covers.
     */
    private void addGeofences(GeofencingRequest geofencingRequest) {
        if(PermissionManager.getInstance(context).hasLocationPermission()) {
            if (apiClient.isConnected()) {
                try {
                    LocationServices.GeofencingApi.addGeofences(apiClient,
                            geofencingRequest,
                            createGeofencePendingIntent()
                    ).setResultCallback(this);
                } catch (SecurityException se) {
                    ConnectionLog.e(TAG, "Security Exception!");
                    ConnectionLog.e(TAG, se.getMessage());
                } catch (Exception e) {
                    ConnectionLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Uses the same guards as addGeofences; no result callback is set, so the outcome is not
     * observed.
     */
    private void removeGeofences(List<String> requestIds) {
        if(PermissionManager.getInstance(context).hasLocationPermission()) {
            if (apiClient.isConnected()) {
                try {
                    LocationServices.GeofencingApi.removeGeofences(apiClient, requestIds);
                } catch (SecurityException se) {
                    ConnectionLog.e(TAG, "Security Exception!");
                    ConnectionLog.e(TAG, se.getMessage());
                } catch (Exception e) {
                    ConnectionLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Collects the ids and skips the call for an empty list, as on the first fix when no geofences
     * are registered yet.
     */
    private void removeStoredGeofences(List<Geofence> geofenceList) {
        List<String> geofenceIds = new ArrayList<>();
        for(Geofence geofence : geofenceList) {
            geofenceIds.add(geofence.getId());
        }

        if(geofenceIds.size() > 0) {
            removeGeofences(geofenceIds);
        }
    }

    private class GeofenceListener extends OMEventReceiver<OMGeofenceEvent> {
        @Override
        public void onEvent(OMGeofenceEvent omGeofenceEvent) {
            String[] geofenceIds = omGeofenceEvent.getGeofenceIds();
            GeofenceTransition transitionType = omGeofenceEvent.getTransitionType();

            if(geofenceIds != null) {

                if (transitionType == GeofenceTransition.ENTRY) {
                    ConnectionLog.i(TAG, "Entered geofences : ", Arrays.toString(geofenceIds));
                    // Because activeGeofenceIds is a set, entering the same geofence twice leaves
                    // a single entry.
                    activeGeofenceIds.addAll(Arrays.asList(geofenceIds));
                    ConnectionLog.i(TAG, "Current geofences : ", activeGeofenceIds);
                    broadcastPoiGeofences(geofenceIds, GeofenceTransition.ENTRY);
                } else if(transitionType == GeofenceTransition.EXIT) {
                    ConnectionLog.i(TAG, "Exited geofences : ", Arrays.toString(geofenceIds));
                    activeGeofenceIds.removeAll(Arrays.asList(geofenceIds));
                    ConnectionLog.i(TAG, "Current geofences : ", activeGeofenceIds);
                    broadcastPoiGeofences(geofenceIds, GeofenceTransition.EXIT);
                }

            }
        }
    }

    private class PoiUpdateListener extends OMEventReceiver<OMPoiUpdateEvent> {
        @Override
        public void onEvent(OMPoiUpdateEvent event) {
            // An update may start the geofence flow for the network. A removal deletes the POI
            // from the store, which returns the ids of geofences left without POIs, and those ids
            // are dropped from the active set and from location services.
            if(event.isUpdate()) {
                //A WiFi network was updated
                WifiNetwork network = event.getWiFiNetwork();
                handleWifiNetwork(network);
            } else {
                //Remove wifi from geofence
                WifiPoiItem poiItem = event.getWifiPoiItem();
                List<String> emptyConfigs = geofenceStore.removeWifiPoiItem(poiItem);
                activeGeofenceIds.removeAll(emptyConfigs);
                removeGeofences(emptyConfigs);
            }
        }
    }

    private class LocationListener extends OMEventReceiver<OMLocationEvent> {
        @Override
        public void onEvent(OMLocationEvent event) {
            try {
                // Every location fix cancels the pending-Wi-Fi timeout, whether or not a POI is
                // pending.
                cancelTimer();
                // Coordinates arrive as strings; a parse failure falls through to the catch below
                // and the event is skipped.
                double latitude = Double.parseDouble(event.getLat());
                double longitude = Double.parseDouble(event.getLong());
                // The nearby set is refreshed before the pending POI is handled, so the new
                // geofence is added on top of the freshly registered ones and appended to
                // geofences for removal on the next refresh.
                onLocationChanged(latitude, longitude);
                if(pendingWifiPoi != null) {
                    long currentTime = System.currentTimeMillis();
                    // The current time in milliseconds becomes the geofence id, so a reading of
                    // 123456789 gives the id "123456789".
                    String geofenceId = Long.toString(currentTime);
                    //Create a geofence for the pending wifi poi
                    com.google.android.gms.location.Geofence geofence = buildGeofence(geofenceId, latitude, longitude, GEOFENCE_RADIUS);
                    ConnectionLog.i(TAG, "Creating a geofence for ",
                            pendingWifiPoi.getSsid(), " with id : ", geofenceId);
                    GeofencingRequest request = buildGeofencingRequest(geofence);
                    addGeofences(request);

                    // Storing the POI with its geofence lets later proximity queries and
                    // transition lookups map this id back to the network.
                    Geofence geofenceStored = new Geofence(geofenceId, latitude, longitude);
                    geofenceStored.addWifiPoiItem(pendingWifiPoi);
                    if (geofenceStore != null) {
                        geofenceStore.insertGeofence(geofenceStored);

                        geofences.add(geofenceStored);

                        // Cleared only after storing, so the next fix does not anchor the same POI
                        // again.
                        pendingWifiPoi = null;
                    }
                }
            } catch (Exception e) {
                ConnectionLog.e(TAG, e.getMessage());
            }
        }

        private void onLocationChanged(double latitude, double longitude) {
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // The set is rebuilt only on the first fix or after moving more than 5000 m. For
            // example, a fix 3 km from lastLocation changes nothing, while one 6 km away removes
            // the old geofences and registers the stored ones near the new point.
            if(lastLocation == null ||
                    (lastLocation.distanceTo(location) > GEOFENCE_DISTANCE_THRESHOLD)) {
                // lastLocation moves to the new point before the query and becomes the centre for
                // the next distance check.
                lastLocation = location;
                logGeofenceChange(geofences, false);
                removeStoredGeofences(geofences);
                if(geofenceStore != null) {
                    List<Geofence> newGeofences = geofenceStore.queryGeofencesNear(latitude, longitude,
                            GEOFENCE_QUERY_RANGE);
                    logGeofenceChange(newGeofences, true);
                    registerGeofences(newGeofences);
                    geofences = newGeofences;
                }
            }
        }

        private void logGeofenceChange(List<Geofence> geofenceList, boolean add) {
            // An empty list logs nothing.
            if(geofenceList.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for(Geofence geofence : geofenceList) {
                    builder.append(geofence.getId());
                    builder.append(" ");
                }

                String action = add ? "Creating" : "Removing";
                ConnectionLog.i(TAG, String.format("%s geofences : %s", action, builder.toString()));

            }
        }
    }

    /**
     * timer.cancel stops any scheduled timeout and purge drops the cancelled tasks. Setting the
     * field to null makes startPendingWifiTimeout create a fresh Timer, since a cancelled Timer
     * cannot schedule again.
     */
    private void cancelTimer() {
        synchronized (timerLock) {
            if(timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Restarting replaces any earlier timeout, so only the latest Wi-Fi update gets the 30 s
     * window; if no location arrives within it, run drops the pending POI.
     */
    private void startPendingWifiTimeout() {
        cancelTimer();
        synchronized (timerLock) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pendingWifiPoi = null;
                }
            }, GEOFENCE_TIMER_TIMEOUT);
        }
    }

    /**
     * Looks up the POIs for the ids, removes duplicates with a HashSet, and broadcasts only when
     * at least one POI remains; the order in the event follows the set, not the lookup.
     */
    private void broadcastPoiGeofences(String[] geofenceIds, GeofenceTransition transitionType) {
        if(geofenceStore != null) {
            List<WifiPoiItem> poiList = geofenceStore.getWifiPoiItemsByIds(geofenceIds);
            if(poiList != null) {
                //Remove possible duplicates in the list
                HashSet<WifiPoiItem> uniqItems = new HashSet<>();
                uniqItems.addAll(poiList);
                if(uniqItems.size() > 0) {
                    OMPoiGeofenceEvent event = new OMPoiGeofenceEvent(transitionType,
                            new ArrayList<>(uniqItems));

                    EventCenter.getInstance().broadcast(event);
                }
            }
        }
    }

    /**
     * Needs a connected client, a non-null network and location permission; otherwise the update
     * is ignored.
     */
    private void handleWifiNetwork(WifiNetwork network) {
        if(apiClient.isConnected()) {
            if (network != null) {
                if(PermissionManager.getInstance(context).hasLocationPermission()) {
                    pendingWifiPoi = new WifiPoiItem();
                    pendingWifiPoi.setSsid(network.getSSID());
                    pendingWifiPoi.setSecure(network.requiresPsk());
                    // The POI's starting weight comes from PoiUtils.securityWeight, based on
                    // whether the network requires a PSK.
                    pendingWifiPoi.incrementWeight(PoiUtils.securityWeight(network.requiresPsk()));
                    // If the device is already inside geofences, the POI is reweighted there and
                    // reported as an entry at once; otherwise it waits for a fix to anchor a new
                    // geofence.
                    if (activeGeofenceIds.size() > 0) {
                        String[] matchedGeofences = activeGeofenceIds.toArray(new String[activeGeofenceIds.size()]);
                        if (geofenceStore != null) {
                            geofenceStore.updateWifiPoiWeight(pendingWifiPoi, matchedGeofences);
                            broadcastPoiGeofences(matchedGeofences, GeofenceTransition.ENTRY);
                            //Because we already know the poi is in an existing geofence,
                            //we don't need to create a geofence for it.
                            pendingWifiPoi = null;
                        }
                    } else {
                        // The timeout starts before the location request, so even a fix that
                        // arrives quickly still cancels it.
                        startPendingWifiTimeout();
                        requestLocationUpdate();
                    }
                }
            }
        }
    }
}
