/*
 * Relays location callbacks to a WifiEnablerTask. A fix is stored on the task, updates are
 * stopped, and the thread waiting on the task's wait object is woken. A provider being disabled
 * also wakes it, with no fix stored.
 */
package com.ixvirio.hotspot.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotConnectionHistory.WifiEnablerTask;

class WifiEnablerLocationListener implements LocationListener {

    final WifiEnablerTask task;

    WifiEnablerLocationListener(WifiEnablerTask wt) {
        this.task = wt;
    }

    @Override
    public void onLocationChanged(Location location) {
        Hotspot.hotspotLog("WifiEnablerTask",
                         String.format("X-Radio Location Trigger: Location change event received: provider = %s",
                                       location != null ? location.getProvider() : null));
        // The flag and fix are written before notify, so the woken thread sees both once it
        // regains the monitor.
        this.task.mLocationUpdateReceived = true;
        this.task.mLastLocation = location;
        // Unregisters after the first fix so later updates cannot replace the stored location.
        this.task.mHotspotService.getLocationManager().removeUpdates(this);
        // notify must be called while holding the monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (this.task.mThreadWaitObj) {
            this.task.mThreadWaitObj.notify();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        Hotspot.hotspotLog("WifiEnablerTask", "X-Radio Location Trigger: Location provider disabled: " + provider);
        // Wakes the waiter early without touching the received flag or the stored location.
        synchronized (this.task.mThreadWaitObj) {
            this.task.mThreadWaitObj.notify();
        }
    }
}
