/*
 * Callback through which a location source hands each new fix to its owner.
 */
package com.bramevel.location;

import android.location.Location;

interface ILocationUpdater {
    void onLocationChanged(Location location);
}
