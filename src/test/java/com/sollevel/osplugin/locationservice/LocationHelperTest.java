/*
 * Registers LocationHelper with location permissions granted and no Google Play services present,
 * then feeds a GPS fix through the shadow LocationManager. It checks that the fix comes out as an
 * OMLocationEvent with rounded coordinates and the GPS provider, and that the helper keeps it as
 * its last location.
 */
package com.sollevel.osplugin.locationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.permission.PermissionManager;

import com.sollevel.events.OMLocationEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void registeredHelperBroadcastsTheFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the singletons are made, so their
        // permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both singletons are cleared so they are rebuilt and see the permissions just granted,
        // not the state from an earlier test.
        ReflectionHelpers.setStaticField(PermissionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationHelper.class, "instance", null);
        EventCenter.getInstance().initialize(app);
        final List<OMLocationEvent> fixes = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, new OMEventReceiver<OMLocationEvent>() {
            @Override
            public void onEvent(OMLocationEvent event) {
                fixes.add(event);
            }
        });

        // without Google Play services on the device, the helper falls back to the platform's providers
        LocationHelper.getInstance(app).register(true, false);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8583701);
        fix.setLongitude(2.2944813);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Keeps simulating the fix, up to 250 times 20 ms apart, because the listener may be
        // registered later than this loop starts. Idling the main looper delivers whatever updates
        // are pending.
        for (int i = 0; i < 250 && fixes.isEmpty(); i++) {
            shadowOf(locationManager).simulateLocation(fix);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(false, fixes.isEmpty());
        OMLocationEvent event = fixes.get(0);
        // The coordinates come back as strings with five decimal places: 48.8583701 gives
        // "48.85837" and 2.2944813 gives "2.29448".
        assertEquals("48.85837", event.getLat());
        assertEquals("2.29448", event.getLong());
        assertEquals(LocationManager.GPS_PROVIDER, event.getProvider());
        // The helper also keeps the fix, so getLastLocation is no longer null after an update.
        assertNotNull(LocationHelper.getInstance(app).getLastLocation());
    }
}
