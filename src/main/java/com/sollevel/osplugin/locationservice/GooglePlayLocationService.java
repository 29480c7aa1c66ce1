/*
 * Obtains device locations from the fused location provider of Google Play services and
 * republishes each fix both as a diagnostic accumulator and as an OMLocationEvent on the event
 * center. When the shared client connects, onConnected starts updates, choosing a single update if
 * no update type was set. After a fix arrives, updates are removed unless continuous updates were
 * requested. registerUpdates and unregisterUpdates set the updatesRemoved flag, which stops a
 * later connection callback from restarting updates the caller has stopped. Requests, removals and
 * last-location reads first check the connection and location permission, and a missing connection
 * triggers a reconnect.
 */
package com.sollevel.osplugin.locationservice;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import app.permission.PermissionManager;
import app.util.CoreUtil;
import app.util.Logger;
import app.events2.EventCenter;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.AccumulatorManager;
import app.diagnostic.LeafAccumulator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.sollevel.events.OMLocationConnFailedEvent;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.osplugin.location.geofence.GeofenceHelper;

/**
 * This class contains methods which facilitate the connecting with Google Play Services.
 *
 */
class GooglePlayLocationService extends BaseLocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Interface used to access all the Google Apis.
     */
    private static GoogleApiClient apiClient;

    private PermissionManager permissionHelper;

    /**
     * The log tag used by every message from this class.
     */
    private String tag = "OM.GooglePlayLocationService";
    private GeofenceHelper geofenceManager;
    /**
     * Set by unregisterUpdates and cleared by registerUpdates; onConnected reads it to decide
     * whether to start updates.
     */
    private boolean updatesRemoved;

    GooglePlayLocationService(Context context) {
        super(context);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        // apiClient is static, so each new instance replaces the client for all instances. The
        // client is only built here; connect() must run before any request succeeds.
        apiClient = builder.build();
        geofenceManager = new GeofenceHelper(context);
        permissionHelper = PermissionManager.getInstance(context);
    }

    /**
     * Creates a request with the values set using this implementation.
     *
     * @return {@link LocationRequest}
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locRequest = LocationRequest.create();
        // smallestDisplacement starts at 0, so it is only applied after setSmallDisplacement,
        // which maps values of 0 or less to 100 meters.
        if (smallestDisplacement > 0) {
            locRequest.setSmallestDisplacement(smallestDisplacement);
        }
        // The intervals default to 30 minutes and 1 minute from the base constructor, and the
        // setters map values of 0 or less back to those defaults.
        locRequest.setInterval(intervalMs);
        locRequest.setFastestInterval(fastestIntervalMs);
        locRequest.setPriority(priority);
        return locRequest;
    }

    /**
     * Publish the location service as an accumulator.
     */
    private void publishLocationInfo() {
        AccumulatorGroup group = new AccumulatorGroup("locationInfo");
        group.addLeafAccumulator(new LeafAccumulator("latitude", latitude));
        group.addLeafAccumulator(new LeafAccumulator("longitude", longitude));
        group.addLeafAccumulator(new LeafAccumulator("locationSource", provider));
        // Replacing the group under a fixed name keeps only the latest fix; latitude and longitude
        // are the strings already rounded to five decimals.
        AccumulatorManager.getInstance().replaceAccumulator("locationInfo", group);
    }

    /**
     * Requests for location Updates. The method that is called depends on the update type requested.
     */
    private void startLocationUpdates() {
        try {
            if (isConnected()) {
                if (permissionHelper != null && permissionHelper.hasLocationPermission()) {
                    Logger.info(tag, "registerUpdates.");
                    LocationRequest request = createLocationRequest();
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
                } else {
                    Logger.info(tag, "Location permission is not available");
                }
            } else {
                Logger.error(tag, "LocationClient is NOT connected, registration failed. Try to re-connect it!");
                // Once the reconnect succeeds, onConnected calls this method again unless
                // updatesRemoved is set.
                connect();
            }
        } catch (SecurityException se) {
            Logger.error(tag, se.getMessage());
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    @Override
    void checkLocationSettings(ResultCallback<? super LocationSettingsResult> callback) {
        try {
            // When the client is not connected nothing is requested, and the callback is never
            // invoked.
            if (apiClient.isConnected()) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                //  add all the location Request specified to build check on
                builder.addLocationRequest(createLocationRequest());
                builder.setAlwaysShow(true);
                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
                result.setResultCallback(callback);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    @Override
    public void connect() {
        try {
            apiClient.connect();
            Logger.info(tag, "connect");
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    @Override
    public Location getLastLocation() {
        try {
            if (isConnected()) {
                if (permissionHelper != null && permissionHelper.hasLocationPermission()) {
                    // May return null from the fused API itself, besides the null returned below
                    // for no connection, no permission or an error.
                    return LocationServices.FusedLocationApi.getLastLocation(apiClient);
                } else {
                    Logger.info(tag, "Location permission is not available");
                }
            } else {
                Logger.error(tag, "LocationClient is NOT connected, getLastLocation failed. Try to re-connect it!");
                // The reconnect helps only later calls; this call still returns null.
                connect();
            }
        } catch (SecurityException se) {
            Logger.error(tag, se.getMessage());
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }

        return null;
    }

    /**
     * Check if the location client is connected to the google api
     *
     * @return true if connected
     */
    public boolean isConnected() {
        try {
            return apiClient.isConnected();
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug(tag, "onConnected()");
        // Keeps a connection that completes after unregisterUpdates from starting updates again.
        if (updatesRemoved) {
            return;
        }

        // If updateType is not specified, default to a single update
        switch (updateType) {
            case ALWAYS:
            case MONO:
                break;

            case NONE:
            default:
                // A connection with no prior registerUpdates therefore gets one fix, after which
                // onLocationChanged removes updates.
                updateType = UpdateType.MONO;
        }

        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure is only reported by event; no retry is made here.
        EventCenter.getInstance().broadcast((new OMLocationConnFailedEvent(connectionResult)));
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.error(tag, "onConnectionSuspended() " + i);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The helpers below each copy one property into the shared fields. A null location gives
        // "0" coordinates and provider "unknown", while altitude, bearing and speed keep their
        // previous values when the fix lacks them. For example, latitude 37.4219983 rounds to
        // 3742200 / 100000.0, giving "37.422".
        locationRetrievalTime = System.currentTimeMillis();

        getLat(location);
        getLong(location);
        getProvider(location);
        setAccuracy(location);

        getElapsedRealTimeNanos(location);
        getAltitude(location);
        getBearing(location);
        getSpeed(location);

        publishLocationInfo();
        EventCenter.getInstance().broadcast((new OMLocationEvent(latitude, longitude,
                provider, locationRetrievalTime, accuracy,
                fixTimeNanos, altitude, bearing, speed)));
        Logger.infoFiltered(1, tag, "onLocationChanged, Latitude:", CoreUtil.addEncDelimiter(latitude), ", Longitude: ", CoreUtil.addEncDelimiter(longitude), ", mProvider: ", provider);
        // MONO (and NONE, though onConnected replaces NONE) stops after this first fix.
        if (updateType != UpdateType.ALWAYS) {
            //We have got our location and we only need one - remove it.
            unregisterUpdates();
        }
    }

    @Override
    public void registerUpdates(boolean monoOnly) {
        // Once ALWAYS is set, a later single-update request does not downgrade it; only the base
        // setUpdateType call can.
        if (updateType != UpdateType.ALWAYS) {
            setUpdateType(monoOnly);
        }
        // Cleared before requesting, so a connection that completes during this call will start
        // updates.
        updatesRemoved = false;
        startLocationUpdates();

        // Start monitoring geofence locations.
        geofenceManager.initGeofencing();
    }

    @Override
    public void unregisterUpdates() {
        // Set before anything else, so even when removal fails or the client is disconnected, the
        // reconnect below does not restart updates in onConnected.
        updatesRemoved = true;
        try {
            if (isConnected()) {
                if (permissionHelper != null && permissionHelper.hasLocationPermission()) {
                    Logger.info(tag, "removeUpdates.");
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                } else {
                    Logger.info(tag, "Location permission is not available");
                }
            } else {
                Logger.error(tag, "LocationClient is NOT connected, removeUpdates failed. Try to re-connect it!");
                connect();
            }
        } catch (SecurityException se) {
            Logger.error(tag, se.getMessage());
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }
}
