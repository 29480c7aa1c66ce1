/*
 * Turns each location-request event from the event center into settings on the shared
 * LocationHelper and then registers it for updates. Intervals are copied as given, a displacement
 * is applied only when positive, and the priority is always set to balanced power accuracy
 * whatever the event asks.
 */
package com.sollevel.osplugin;

import android.content.Context;

import app.connect.model.LocationPriority;
import app.events.OMEventReceiver;

import com.sollevel.events.OMLocationRequestEvent;
import com.sollevel.osplugin.locationservice.LocationHelper;

public class LocationRequestHandler extends OMEventReceiver<OMLocationRequestEvent>
{
    LocationRequestHandler(Context context)
    {
        this.context = context;
    }

    @Override
    public void onEvent(OMLocationRequestEvent evt)
    {
        if (evt != null)
        {
            long fastestInterval = evt.getFastestInterval();
            long interval = evt.getInterval();
            float minDistance = evt.getDisplacement();
            boolean monoUpate = evt.isMonoUpate();
            LocationHelper locationHelper = LocationHelper.getInstance(this.context);
            // A zero or negative displacement leaves the helper's previous smallest displacement
            // in place.
            if (minDistance > 0)
                locationHelper.setSmallestDisplacement(minDistance);
            locationHelper.setFastestInterval(fastestInterval);
            locationHelper.setInterval(interval);
            locationHelper.setPriority(LocationPriority.PRIORITY_BALANCED_POWER_ACCURACY);

            locationHelper.register(monoUpate, evt.isForceUpdate());
        }
    }

    private Context context;
}
