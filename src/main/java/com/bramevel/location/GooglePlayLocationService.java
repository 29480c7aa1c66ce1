/*
 * Delivers fused location fixes from a Google Play services client. The helper calls connect, and
 * when onConnected fires, updates are registered if an update type is pending. Each fix arrives in
 * onLocationChanged, which records the time and location, forwards the fix to the ILocationUpdater
 * and, unless the mode is ALWAYS, unsubscribes. Every client call first checks isConnected; while
 * disconnected it only logs, starts a reconnect and returns, and onConnected finishes any pending
 * registration later.
 */
package com.bramevel.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.bramevel.util.Log;

/**
 * Fused-location implementation. Each instance builds and uses its own client.
 */
class GooglePlayLocationService extends BaseLocationService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "GooglePlayLocationService";
    private GoogleApiClient mLocationClient;

    GooglePlayLocationService(Context context, ILocationUpdater updater) {
        super(context, updater);
        GoogleApiClient.Builder builder = new
                GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        mLocationClient = builder.build();
    }

    /**
     * Always asks for high accuracy and takes its intervals from the base class; the 100 m
     * fallback applies if the package-visible displacement field holds a non-positive value.
     */
    private LocationRequest getLocationRequest() {
        LocationRequest result = LocationRequest.create();

        result.setSmallestDisplacement(mSmallDisplacement > 0 ? mSmallDisplacement : DEFAULT_DISPLACEMENT_IN_METRES);
        result.setInterval(mInterval);
        result.setFastestInterval(mFastestInterval);
        result.setPriority(EnumLocationPriority.PRIORITY_HIGH_ACCURACY.priority());

        return result;
    }

    /**
     * While disconnected, no request is made; the reconnect leads to onConnected, which registers
     * again because mUpdateType is already set.
     */
    private void registerLocationUpdate() {
        try {
            if (isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, getLocationRequest(), this);
            } else {
                Log.e(TAG, "LocationClient is NOT connected, registration failed." +
                        " Try to re-connect it!");
                this.connect();
            }
        } catch (SecurityException se) {
            Log.e(TAG, se.getMessage());
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Failures here are only logged; the connection outcome arrives later through onConnected,
     * onConnectionFailed or onConnectionSuspended.
     */
    @Override
    public void connect() {
        try {
            mLocationClient.connect();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    @Override
    public void disconnect() {
        try {
            mLocationClient.disconnect();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Returns null while disconnected or on error, after starting a reconnect, so a later call may
     * succeed.
     */
    @Override
    public Location getLastLocation() {
        try {
            if (isConnected()) {
                return LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
            } else {
                Log.e(TAG, "LocationClient is NOT connected, getLastLocation failed." +
                        " Try to re-connect it!");
                this.connect();
            }
        } catch (SecurityException se) {
            Log.e(TAG, se.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return null;
    }

    @Override
    public boolean isConnected() {
        try {
            return mLocationClient.isConnected();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Resumes a subscription that was requested before the client connected; with NONE nothing
        // is registered.
        switch (mUpdateType) {
            case MONO:
            case ALWAYS:
                registerLocationUpdate();
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended() " + i);
    }

    /**
     * The time is recorded before forwarding so getLocationRetrievalTime reflects this fix; in
     * MONO mode the first fix ends the subscription.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocationRetrievalMs = System.currentTimeMillis();
        mLocation = location;
        mLocationUpdater.onLocationChanged(location);
        if (mUpdateType != EnumUpdateType.ALWAYS) {
            unregisterUpdates();
        }
    }

    /**
     * ALWAYS is sticky: a mono request made during a continuous subscription does not downgrade
     * it. Example: registerUpdates(false) then registerUpdates(true) leaves the mode at ALWAYS,
     * and fixes keep coming.
     */
    @Override
    public void registerUpdates(boolean mono) {
        if (mUpdateType != EnumUpdateType.ALWAYS) {
            setUpdateType(mono);
        }

        registerLocationUpdate();
    }

    /**
     * Returns true once the settings check has been sent, not when location is turned on; the
     * outcome reaches the callback asynchronously. It returns false when disconnected or on error,
     * without starting a reconnect.
     */
    @Override
    boolean requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback) {
        try {
            if (mLocationClient.isConnected()) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(getLocationRequest());
                builder.setAlwaysShow(true);
                LocationServices.SettingsApi.checkLocationSettings(mLocationClient, builder.build())
                        .setResultCallback(callback);

                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * The mode is cleared first so that, if the client is disconnected and reconnects, onConnected
     * does not register again.
     */
    @Override
    public void unregisterUpdates() {
        mUpdateType = EnumUpdateType.NONE;
        try {
            if (isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
            } else {
                Log.e(TAG, "LocationClient is NOT connected, removeUpdates failed." +
                        " Try to re-connect it!");
                this.connect();
            }
        } catch (SecurityException se) {
            Log.e(TAG, se.getMessage());
        } catch(Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }
}
