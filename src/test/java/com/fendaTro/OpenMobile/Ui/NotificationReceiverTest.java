/*
 * Calls NotificationReceiver.onReceive directly with intents built from action strings, then
 * checks the side effects. These are preferences and scheduled alarms for the scan-notification
 * snooze, wake-up and do-not actions; events published through EventCenter plus a posted
 * notification for the usage alert and the validating action; and an activity start for wrong
 * credentials. No broadcast goes through the system, and the helper makes a new receiver for every
 * intent.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.events2.EventCenter;
import app.profile.UserPref;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.R;
import com.fendaTro.OpenMobile.support.NotificationSettings;
import com.sollevel.events.OMAlarmReceivedEvent;
import com.sollevel.events.OMUsageLimitReachedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NotificationReceiverTest {

    private static void send(Context app, String action) {
        new NotificationReceiver().onReceive(app, new Intent(action));
    }

    @Test
    public void scanNotificationButtonsSnoozeWakeUpAndSilence() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        UserPref prefs = UserPref.getInstance(app);

        // Snoozing stores the snooze flag and schedules exactly one alarm. That alarm's
        // PendingIntent carries the wake-up action, which is then sent by hand below to clear the
        // flag.
        send(app, "com.fendaTro.OpenMobile.intent.NotifySnoozeResult");
        assertTrue(prefs.getNotificationSnoozeState());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("com.sollevel.util.Util.wakeupScanNotification",
                shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent().getAction());

        send(app, "com.sollevel.util.Util.wakeupScanNotification");
        assertFalse(prefs.getNotificationSnoozeState());

        // All notifications are switched on first, so the check after the do-not action shows that
        // the action turned them off and not leftover state.
        NotificationSettings.getInstance(app).setAllNotificationsEnableState(true);
        send(app, "com.fendaTro.OpenMobile.intent.NotifyDontResult");
        assertFalse(NotificationSettings.getInstance(app).isAllNotificationsEnabled());
    }

    @Test
    public void usageAlertPostsItsNotificationAndValidatingIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<String>();
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        };
        // One recorder subscribes to both event types, so the list keeps their arrival order. The
        // usage-limit event from the alert must come before the alarm event from the validating
        // action.
        EventCenter.getInstance().subscribe(OMUsageLimitReachedEvent.class, recorder);
        EventCenter.getInstance().subscribe(OMAlarmReceivedEvent.class, recorder);

        new NotificationReceiver().onReceive(app,
                new Intent("com.fendaTro.OpenMobile.Usage.Alert").putExtra("threshold", 80));
        send(app, "com.fendaTro.OpenMobile.Util.validating");
        // The events are asserted only after the main looper is idled, so deliveries posted to it
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(OMUsageLimitReachedEvent.class.getName(), OMAlarmReceivedEvent.class.getName()), events);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        // Notification id 0 is polled up to 100 times at 50 ms each, about five seconds in all,
        // before the null check fails.
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(50);
            posted = shadowOf(nm).getNotification(0);
        }
        assertNotNull(posted);
        assertEquals(String.format(app.getString(R.string.exceeded_threshold), 80),
                posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The target of the notification is read from the component of its content PendingIntent
        // and must be UsageDashboard.
        assertEquals(UsageDashboard.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void wrongCredentialsOpenTheNetworksScreen() {
        Application app = RuntimeEnvironment.getApplication();

        send(app, "com.fendaTro.OpenMobile.ui.uiadapter.updatewrongcredentials");

        // The start is recorded on the application context, and the intent must carry the
        // wrong-credentials extra set to true.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(NetworksActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.fendaTro.OpenMobile.ui.uiadapter.extrawrongcredentials", false));
    }
}
