/*
 * Feeds Google Play services activity results and start/stop calls to the activity detection code.
 * The first test hands a recognition result straight to the detection service and expects one
 * DeviceMovingEvent marked as moving. The second test swaps in a fresh ActivityDetection singleton
 * with a forced activation state, and afterwards restores both.
 */
package com.sollevel.osplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.util.ActivityDetectionUtil;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sollevel.events.DeviceMovingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest {

    @Test
    public void detectedRunningMakesTheDeviceMoving() {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        // ActivityDetectionUtil is initialized so that its isMoving flag can be checked after the
        // event.
        ActivityDetectionUtil.init(app);
        final List<DeviceMovingEvent> events = new ArrayList<>();
        EventCenter.getInstance().subscribe(DeviceMovingEvent.class, new OMEventReceiver<DeviceMovingEvent>() {
            @Override
            public void onEvent(DeviceMovingEvent event) {
                events.add(event);
            }
        });

        // the result that Google Play services hands to the activity updates' pending intent
        ActivityRecognitionResult result = new ActivityRecognitionResult(
                Arrays.asList(new DetectedActivity(DetectedActivity.RUNNING, 80),
                        new DetectedActivity(DetectedActivity.STILL, 20)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        // The result goes under the extra key from which the recognition result is read back out
        // of the intent.
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        // Calls onHandleIntent directly on the test thread instead of queuing it on the service's
        // worker.
        Robolectric.buildService(ActivityDetection.ActivityDetectionService.class).create().get().onHandleIntent(intent);
        // Events sent through the main looper are delivered only when it is idled, so the
        // assertions come after this.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event shows that the single result produced a single broadcast.
        assertEquals(1, events.size());
        assertTrue(events.get(0).isMoving());
        assertTrue(ActivityDetectionUtil.isMoving());
    }

    @Test
    public void stopBeforePlayServicesConnectLetsDetectionStartAgain() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs prefs = ApplicationPrefs.getInstance(app);
        // The current activated state is saved so the finally block can put it back for later
        // tests.
        int state = prefs.getAppActivatedState();
        prefs.setActivatedState(2);
        // The existing singleton is kept and then cleared, so getInstance makes a new detector
        // that reads the state set above.
        Object saved = ReflectionHelpers.getStaticField(ActivityDetection.class, "instance");
        ReflectionHelpers.setStaticField(ActivityDetection.class, "instance", null);
        ActivityDetection detection = ActivityDetection.getInstance(app);
        try {
            assertTrue(detection.startDetection());
            // Stopping happens before Play services can connect in Robolectric, and the start that
            // follows must still return true instead of being blocked by state left over from the
            // first start.
            assertTrue(detection.stopDetection());
            assertTrue(detection.startDetection());
        } finally {
            // The finally block stops detection and restores the preference and the singleton even
            // when an assertion fails.
            detection.stopDetection();
            prefs.setActivatedState(state);
            ReflectionHelpers.setStaticField(ActivityDetection.class, "instance", saved);
        }
    }
}
