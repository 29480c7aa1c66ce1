package com.sollevel.osplugin.locationservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;

/**
 * LocationService base class for OS specific implementation.
 */
abstract class BaseLocationService {

    /**
     * The fastest app can accommodate / handle location updates
     * In milliseconds.
     */
    protected long fastestIntervalMs;

    /**
     * Desired interval (in milliseconds) for active location requests
     * In milliseconds.
     */
    protected long intervalMs;

    /**
     * The location system registers for location updates when the location change exceeds this value
     * In meters.
     */
    protected float smallestDisplacement;

    /**
     * Request priority for location engine
     */
    protected int priority;

    /**
     * System Location Manager object
     */
    protected LocationManager locationManager;

    /**
     * Timestamp when the location information was retrieved.
     */
    protected long locationRetrievalTime;

    /**
     * Latitude of the last known location
     */
    protected String latitude;

    /**
     * Longitude of the last known location
     */
    protected String longitude;

    /**
     * Accuracy of the location in meters
     */
    protected float accuracy;

    /**
     * Name of the location provider used
     */
    protected String provider;

    /**
     * Defines listen types.
     * <ul>
     * <li>NONE: Don't listen to any types of updates.</li>
     * <li>MONO: Listen to a one off location update.</li>
     * <li>ALWAYS: Keep listening and return constant updates.</li>
     * </ul>
     */
    protected enum UpdateType {
        NONE, MONO, ALWAYS
    }

    /**
     * Elapsed realtime in nanoseconds (fix time on older platforms) when this position was determined.
     */
    protected long fixTimeNanos;

    /**
     * Altitude of the last location in meters.
     */
    protected double altitude;

    /**
     * Bearing of the last location in degrees.
     */
    protected float bearing;

    /**
     * Speed of the device to be measure in meters/sec
     */
    protected float speed;

    /**
     * Property that indicates which update type is set
     */
    protected UpdateType updateType;

    public BaseLocationService(Context context) {
        // These defaults match the fallbacks used by the setters below.
        fastestIntervalMs = 60000; // 1 Min
        intervalMs = 1800000; // 30 Mins
        // Zero means no minimum displacement, and createLocationRequest then leaves it unset. The
        // setter never restores zero: it maps zero or less to 100 meters.
        smallestDisplacement = 0.0f;
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        locationRetrievalTime = 0;
        // An accuracy of -1 means no fix has been received yet.
        accuracy = -1.0F;
        updateType = UpdateType.NONE;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This method can be used to do operations / checks which would
     * allow the location engine to operate.
     *
     * @param resultCallback method to be called for the result.
     */
    abstract void checkLocationSettings(ResultCallback<? super LocationSettingsResult> resultCallback);

    /**
     * Used to establish a connection between the Location client and the Google location service.
     */
    protected void connect() {

    }

    /**
     * Set the altitude of the location target.
     */
    protected void getAltitude(Location location) {
        if (location != null && location.hasAltitude()) {
            altitude = location.getAltitude();
        }
    }

    /**
     * Set the bearing of the location target.
     */
    protected void getBearing(Location location) {
        if (location != null && location.hasBearing()) {
            bearing = location.getBearing();
        }
    }

    /**
     * Sets the amount of time in nanoseconds after which this position fix was created.
     */
    protected void getElapsedRealTimeNanos(Location location) {
        if (location != null) {
            // On API 17 and below the value comes from getTime(), which is wall-clock milliseconds
            // rather than elapsed nanoseconds, so consumers must not mix the two.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fixTimeNanos = location.getElapsedRealtimeNanos();
            } else {
                fixTimeNanos = location.getTime();
            }
        }
    }

    /**
     * Calls the underlying location client object to get the last known location.
     *
     * @return the lastLocation
     */
    public abstract Location getLastLocation();

    /**
     * Set the latitude of the location target.
     */
    protected void getLat(Location location) {
        // The value is rounded to 5 decimals, about a meter; 12.3456789 becomes "12.34568". A null
        // location gives "0".
        latitude = location != null ? String.valueOf(Math.round(location.getLatitude() * 100000) / 100000.0) : String.valueOf(0);
    }

    /**
     * Returns the location retrieval time
     */
    public long getLocationRetrievalTime() {
        return locationRetrievalTime;
    }

    /**
     * Set the longitude of the location target.
     */
    protected void getLong(Location location) {
        longitude = location != null ? String.valueOf(Math.round(location.getLongitude() * 100000) / 100000.0) : String.valueOf(0);
    }

    /**
     * Set the location provider.
     */
    protected void getProvider(Location location) {
        provider = location != null ? location.getProvider() : "unknown";
    }

    /**
     * Set the speed of the location target.
     */
    protected void getSpeed(Location location) {
        if (location != null && location.hasSpeed()) {
            speed = location.getSpeed();
        }
    }

    /**
     * Requests location updates from the location engine.
     *
     * @param monoOnly true to request a single update, false for continuous updates
     */
    public abstract void registerUpdates(boolean monoOnly);

    /**
     * Set the accuracy of the location target.
     */
    protected void setAccuracy(Location location) {
        if (location != null) {
            accuracy = location.getAccuracy();
        }
    }

    public void setFastestInterval(long fastestInterval) {
        // Any value of zero or less falls back to one minute.
        fastestIntervalMs = fastestInterval <= 0 ? 60000 : fastestInterval;
    }

    public void setInterval(long interval) {
        intervalMs = interval <= 0 ? 1800000 : interval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSmallDisplacement(float smallDisplacement) {
        // Zero or less falls back to 100 meters instead of disabling the filter.
        smallestDisplacement = smallDisplacement <= 0 ? 100.0f : smallDisplacement;
    }

    public void setUpdateType(boolean monoOnly) {
        updateType = monoOnly ? UpdateType.MONO : UpdateType.ALWAYS;
    }

    /**
     * Removes location update request from the engine.
     */
    public abstract void unregisterUpdates();
}
