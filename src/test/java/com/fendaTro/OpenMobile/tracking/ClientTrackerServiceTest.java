/*
 * Checks that an app event broadcast through the event center reaches the analytics log by way of
 * the client tracker service. The test resets the service's singleton, initializes it with a new
 * tracker, then polls until the event name and its value appear in the log.
 */
package com.fendaTro.OpenMobile.tracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.analytics.ClientTracker;
import app.events2.EventCenter;

import com.sollevel.events.OMUsageLimitSetEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ClientTrackerServiceTest {

    /**
     * True when any message logged under the analytics tag contains the text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMC.AnalyticsLogger")) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void appEventIsRecordedThroughTheClientTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventCenter.getInstance().initialize(app);
        // Clearing the static instance makes getInstance build a new service, so no earlier test's
        // initialization carries over.
        Field instance = ClientTrackerService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ClientTrackerService.getInstance().initialize(app, new ClientTracker(app, false));

        EventCenter.getInstance().broadcast(new OMUsageLimitSetEvent(2.5f));

        // Delivery may pass through the main looper, so the loop idles it and sleeps for up to 10
        // s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!logged("Usage_Limit_Set") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(logged("Usage_Limit_Set"));
        assertTrue(logged("2.5"));
    }
}
