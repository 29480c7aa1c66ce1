/*
 * Each fix is stored on the task before the wait object is notified, so the woken thread finds it.
 * A disabled provider also wakes the thread, but without a new fix.
 */
package com.ixvirio.hotspot.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Hands the fixes of the location provider to a LocationTask: keeps the last one and wakes the
 * task's thread, which waits on mThreadWaitObj.
 */
class LocationTaskListener implements LocationListener {

    final LocationTask task;

    LocationTaskListener(LocationTask task) {
        this.task = task;
    }

    @Override
    public void onLocationChanged(Location location) {
        Hotspot.hotspotLog("LocationTask", "location received from "
                + (location != null ? location.getProvider() : null));
        task.mLastSeenLocation = location;
        // notify wakes one waiting thread. The null check skips a task whose wait object is not
        // set.
        if (task.mThreadWaitObj != null) {
            synchronized (task.mThreadWaitObj) {
                task.mThreadWaitObj.notify();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        if (task.mThreadWaitObj != null) {
            synchronized (task.mThreadWaitObj) {
                task.mThreadWaitObj.notify();
            }
        }
    }
}
