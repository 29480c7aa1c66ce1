/*
 * Shared state and defaults for a location source: subclasses supply last-location lookup and
 * update registration, while this class holds the latest fix, its retrieval time, the update mode
 * and the request tuning values. Setters replace non-positive values with the defaults, and
 * provider checks go straight to the system LocationManager. Here connect and disconnect do
 * nothing and isConnected reports false until a subclass overrides them.
 */
package com.bramevel.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;

abstract class BaseLocationService {
    /**
     * Defaults: at least 100 m of movement between updates, a fastest interval of 60000 ms (one
     * minute) and a normal interval of 1800000 ms (30 minutes).
     */
    static final int DEFAULT_DISPLACEMENT_IN_METRES = 100;
    private static final int DEFAULT_FASTEST_INTERVAL = 60000;
    private static final int DEFAULT_INTERVAL = 1800000;

    /**
     * NONE means no subscription is wanted, MONO means one fix and then stop, and ALWAYS means
     * keep receiving; the Play-services subclass reads this when its client connects.
     */
    enum EnumUpdateType {
        NONE, MONO, ALWAYS
    }

    Location mLocation;
    EnumUpdateType mUpdateType = EnumUpdateType.NONE;
    ILocationUpdater mLocationUpdater;
    float mSmallDisplacement = DEFAULT_DISPLACEMENT_IN_METRES;
    protected long mFastestInterval = DEFAULT_FASTEST_INTERVAL;
    protected long mInterval = DEFAULT_INTERVAL;
    /**
     * Wall-clock time in ms of the last delivered fix; it stays 0 until one arrives.
     */
    long mLastLocationRetrievalMs = 0;

    private Context mContext;
    private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    private LocationManager mLocationManager;
    private String mProvider;

    BaseLocationService(Context context, ILocationUpdater updater) {
        mContext = context;
        mLocationUpdater = updater;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    abstract boolean requestLocationEnableDialog(ResultCallback<? super LocationSettingsResult> callback);

    protected void connect() {}

    protected void disconnect() {}

    public abstract Location getLastLocation();

    long getLocationRetrievalTime() {
        return mLastLocationRetrievalMs;
    }

    /**
     * Stores the fix's provider name, or "unknown" when the location is null.
     */
    protected void getProvider(Location location) {
        mProvider = (location != null) ? location.getProvider() : "unknown";
    }

    private boolean isGPSProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    protected boolean isConnected() {
        return false;
    }

    public boolean isAnyProviderEnabled() {
        return (isGPSProviderEnabled() || isNetworkProviderEnabled());
    }

    public abstract void registerUpdates(boolean mono);

    public void setFastestInterval(long mls) {
        mFastestInterval = mls <= 0 ? DEFAULT_FASTEST_INTERVAL : mls;
    }

    public void setInterval(long mls) {
        mInterval = mls <= 0 ? DEFAULT_INTERVAL : mls;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void setSmallDisplacement(float displacementInMetres) {
        mSmallDisplacement = displacementInMetres <= 0 ? DEFAULT_DISPLACEMENT_IN_METRES :
                displacementInMetres;
    }

    void setUpdateType(boolean mono) {
        mUpdateType = mono ? EnumUpdateType.MONO : EnumUpdateType.ALWAYS;
    }

    public abstract void unregisterUpdates();
}
