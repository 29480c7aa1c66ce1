/*
 * Checks the hotspot agent and its alarms without a licence. Two named alarms must both be
 * scheduled. A boot broadcast must start the service with the boot action and the app's package,
 * and that service must then fail its licence check. A terms broadcast must start no activity when
 * none is configured.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HotspotAgentTest {

    @Test
    public void alarmsOfTwoTasksAreBothScheduled() {
        Application app = RuntimeEnvironment.getApplication();
        // The two alarms differ only in name and delay; both must remain scheduled, so one task's
        // alarm does not replace the other's.
        new Alarm(app, "usageSummary.Day").oneshotAlarm(86400L);
        new Alarm(app, "usageSummary.Week").oneshotAlarm(604800L);

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(2, Shadows.shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void bootBroadcastStartsTheServiceWhichStopsAtItsLicenceCheck() {
        Application app = RuntimeEnvironment.getApplication();
        new HotspotAgent().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The agent starts the service rather than running it, so the started intent is read from
        // the shadow application.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(HotspotService.SERVICE_BOOT_COMPLETED, started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());

        try {
            // Creating the service from the intent the agent sent must fail with a message about
            // the licence.
            Robolectric.buildService(HotspotService.class, started).create();
            fail("the service started without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("license"));
        }
    }

    @Test
    public void displayTcBroadcastWithNoTcActivityConfiguredStartsNone() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an activity that no component resolves would throw,
        // so a null result means the agent started none.
        Shadows.shadowOf(app).checkActivities(true);
        new HotspotAgent().onReceive(app, new Intent("com.ixvirio.hotspot.DO_DISPLAY_TC"));

        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }
}
