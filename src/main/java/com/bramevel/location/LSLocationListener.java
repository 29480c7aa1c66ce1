/*
 * Callback for app code that receives fixes from LSLocationHelper on its handler thread.
 */
package com.bramevel.location;

import android.location.Location;

public interface LSLocationListener {
    void onLocationChanged(Location newLocation);
}
