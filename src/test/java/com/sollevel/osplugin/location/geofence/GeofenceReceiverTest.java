/*
 * Builds the intents that Google Play location services sends for geofence transitions and checks
 * that GeofenceReceiver turns them into OMGeofenceEvents. The first test hands such intents
 * straight to the receiver. The second one routes an intent through the pending intent that
 * GeofenceHelper creates, and then delivers the started-service intent it produces.
 */
package com.sollevel.osplugin.location.geofence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import app.events.OMEventReceiver;
import app.events2.EventCenter;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReceiverTest {

    /** The intent that Google Play location services sends to the geofence pending intent. */
    private static Intent transitionIntent(int transition, String... ids) {
        // Each geofence goes into the extra as a byte array, one per request ID.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            // Every geofence shares the same fixed circle and never expires, and only the request
            // ID and the transition type differ between calls.
            Geofence geofence = new Geofence.Builder().setRequestId(id)
                    .setCircularRegion(51.5007, -0.1246, 50f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(transition).build();
            // Serialized as a SafeParcelable because the geofence list extra holds byte arrays and
            // not Geofence objects.
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) geofence));
        }
        // The transition type, the geofence list and a triggering location with provider "fused"
        // are the three extras put into the intent.
        return new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("fused"));
    }

    @Test
    public void transitionsBecomeGeofenceEvents() {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        final List<OMGeofenceEvent> events = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, new OMEventReceiver<OMGeofenceEvent>() {
            @Override
            public void onEvent(OMGeofenceEvent event) {
                events.add(event);
            }
        });

        // The service is built through Robolectric so it has a context, and onHandleIntent is
        // called on the test thread.
        GeofenceReceiver receiver = Robolectric.buildService(GeofenceReceiver.class).create().get();
        // One ENTER intent with two IDs and then one EXIT intent with one ID should give two
        // events in that order.
        receiver.onHandleIntent(transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "poi-1", "poi-2"));
        receiver.onHandleIntent(transitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "poi-2"));
        // Events are delivered through the main looper, so it is idled before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.size());
        assertEquals(GeofenceTransition.ENTRY, events.get(0).getTransitionType());
        // Both IDs come back in the same order in which they were put into the intent.
        assertArrayEquals(new String[]{"poi-1", "poi-2"}, events.get(0).getGeofenceIds());
        assertEquals(GeofenceTransition.EXIT, events.get(1).getTransitionType());
        assertArrayEquals(new String[]{"poi-2"}, events.get(1).getGeofenceIds());
    }

    @Test
    public void transitionSentToTheHelpersPendingIntentBecomesAnEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        final List<OMGeofenceEvent> events = new ArrayList<>();
        EventCenter.getInstance().subscribe(OMGeofenceEvent.class, new OMEventReceiver<OMGeofenceEvent>() {
            @Override
            public void onEvent(OMGeofenceEvent event) {
                events.add(event);
            }
        });

        // Google Play location services fills the transition into the pending intent it was given
        PendingIntent pendingIntent = ReflectionHelpers.callInstanceMethod(new GeofenceHelper(app), "createGeofencePendingIntent");
        // Sending with a fill-in intent adds its extras to the pending intent's base intent.
        pendingIntent.send(app, 0, transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "poi-1"));
        // The delivered intent is found among the started services, which shows that the helper's
        // pending intent starts a service.
        Intent delivered = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeofenceReceiver.class).create().get().onHandleIntent(delivered);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        // The ID still arrives after passing through the pending intent, so the fill-in extras
        // survived the trip.
        assertArrayEquals(new String[]{"poi-1"}, events.get(0).getGeofenceIds());
    }
}
