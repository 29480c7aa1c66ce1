/*
 * Keeps one updating flag under the instance lock so at most one caller holds the claim: tryUpdate
 * checks and claims it in one synchronized step, finished clears it, update sets it
 * unconditionally, and updating reads it.
 */
package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

public class UpdateDbMonitor {
    /**
     * The tag to use when logging.
     */
    private static String TAG = "UpdateDbMonitor";
    private boolean updating = false;

    public synchronized void finished() {
        Hotspot.hotspotLog(TAG, "finished() " + updating);

        this.updating = false;

        Hotspot.hotspotLog(TAG, "finished() " + updating);
    }

    /**
     * Returns true only to the caller that flipped the flag from false to true; finished must
     * follow, or later attempts keep getting false.
     */
    public synchronized boolean tryUpdate() {
        boolean ret = true;
        Hotspot.hotspotLog(TAG, "tryUpdate() " + updating);

        if (this.updating) {
            ret = false;

            Hotspot.hotspotLog(TAG, "tryUpdate() return false - updating is " + updating);

        } else {
            this.updating = true;
            Hotspot.hotspotLog(TAG, "tryUpdate() return true - updating is " + updating);

        }

        return ret;
    }

    public synchronized void update() {
        Hotspot.hotspotLog(TAG, "before update() " + updating);

        this.updating = true;

        Hotspot.hotspotLog(TAG, "after update() " + updating);

    }

    public synchronized boolean updating() {
        Hotspot.hotspotLog(TAG, "updating() " + updating);

        return this.updating;
    }

}
