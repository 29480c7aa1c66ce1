/*
 * Captures a location fix as text parameters of a scheduler item, so the fix survives being
 * stored. At run time it parses them back and passes them to the core's location update, together
 * with the current network's SSID and BSSID.
 */
package com.ixvirio.hotspot.service;

import android.location.Location;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * Scheduler task that hands a location fix (kept in the item's parameters) to the core.
 */
public class HotspotLatLongTask extends HotspotScheduler.HotspotSchedulableTask {

    public static final String TYPE = HotspotLatLongTask.class.getName();
    private static final String TAG = "HotspotLatLongTask";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ACCURACY = "accuracy";
    private static final String ALTITUDE = "altitude";
    private static final String PROVIDER = "provider";

    /**
     * fix must not be null. String.valueOf turns a null provider into the text "null", which is
     * passed on as is.
     */
    public HotspotLatLongTask(Location fix) {
        super(HotspotService.getInstance());
        mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
        mSchedulerItem.addParameter(LATITUDE, String.valueOf(fix.getLatitude()));
        mSchedulerItem.addParameter(LONGITUDE, String.valueOf(fix.getLongitude()));
        mSchedulerItem.addParameter(ACCURACY, String.valueOf(fix.getAccuracy()));
        mSchedulerItem.addParameter(ALTITUDE, String.valueOf(fix.getAltitude()));
        mSchedulerItem.addParameter(PROVIDER, String.valueOf(fix.getProvider()));
    }

    public HotspotLatLongTask(HotspotScheduler.HotspotSchedulerItem item, HotspotService service) {
        super(item, service);
    }

    @Override
    public long getNextScheduleTime() {
        return getBaseScheduleTime();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute() {
        Hotspot hotspot = mHotspotService == null ? null : mHotspotService.getHotspot();
        if (hotspot == null || mSchedulerItem == null) {
            Hotspot.hotspotLog(TAG, "no core or no fix");
            return;
        }
        // A missing parameter makes the parse throw NullPointerException, and bad text throws
        // NumberFormatException. Both are RuntimeExceptions, so the update is skipped and logged.
        try {
            double latitude = Double.parseDouble(mSchedulerItem.getParameter(LATITUDE));
            double longitude = Double.parseDouble(mSchedulerItem.getParameter(LONGITUDE));
            // Accuracy is stored from a float but read as a double, and altitude goes the other
            // way, so altitude loses precision.
            double accuracy = Double.parseDouble(mSchedulerItem.getParameter(ACCURACY));
            float altitude = Float.parseFloat(mSchedulerItem.getParameter(ALTITUDE));
            SSID current = SSID.getCurrentSSID(mHotspotService.getContext());
            hotspot.hotspotLocationUpdate(latitude, longitude, accuracy, altitude,
                    mSchedulerItem.getParameter(PROVIDER), current, current == null ? null : current.getBssid());
        } catch (RuntimeException e) {
            Hotspot.hotspotLog(TAG, "location update failed: " + e);
        }
    }
}
