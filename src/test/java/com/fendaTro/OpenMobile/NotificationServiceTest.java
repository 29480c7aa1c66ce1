/*
 * Exercises NotificationService under Robolectric with App as the application. A boot broadcast
 * schedules the service as a job, and start intents or connection events broadcast through
 * EventCenter decide which status notification it posts, keeps or removes. The services are driven
 * through ServiceController, and the tests poll the shadows with short sleeps for a bounded time
 * instead of asserting at once. One test follows a captcha notification's content intent into
 * BrowserActivity and checks the page it loads.
 */
package com.fendaTro.OpenMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.TestSupport;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.Ui.BrowserActivity;
import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.sollevel.events.OMConnectionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class NotificationServiceTest {

    @Test
    public void bootEnqueuesTheServiceWhichPostsOnTheNetworkChannel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // the system's boot broadcast; App's BootCompletedHandler takes the event it raises
        new NotificationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the work the receiver posted to the main looper, so the job is scheduled before the
        // scheduler is queried.
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is looked up by its id 10340 and must name NotificationService as its service.
        JobInfo job = scheduler.getPendingJob(10340);
        assertNotNull(job);
        assertEquals(NotificationService.class.getName(), job.getService().getClassName());

        // the job runs the service as started from the alarm (no service_type)
        ServiceController<NotificationService> controller =
                Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class));
        // Start flags 0 and start id 1, as for the service's first start.
        NotificationService service = controller.create().startCommand(0, 1).get();

        Notification posted = null;
        // Up to 100 tries 50 ms apart, about 5 seconds, for the foreground notification the
        // service posts.
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(50);
            posted = shadowOf(service).getLastForegroundNotification();
        }
        assertNotNull(posted);
        assertEquals("network_notification", posted.getChannelId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist on the manager, not only be named by the notification.
        assertNotNull(nm.getNotificationChannel("network_notification"));
        assertEquals(app.getString(R.string.checking_for_wifi),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alarmWhileConnectingLeavesTheConnectingStatusUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // service_type 2 with an SSID starts the service in its connecting status.
        Intent connecting = new Intent(app, NotificationService.class)
                .putExtra("service_type", 2).putExtra("network_ssid", "HotelNet");
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class, connecting);
        controller.create().startCommand(0, 1);
        // Polls up to about 5 seconds for notification id 1, which carries the status.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(1) == null; i++) {
            Thread.sleep(50);
        }
        // The expected text is the connecting string with the SSID appended directly in
        // parentheses, ending in "(HotelNet)".
        String status = app.getString(R.string.connecting_to_wifi) + "(HotelNet)";
        assertEquals(status, shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the periodic alarm starts the service again while the connection runs
        controller.withIntent(new Intent(app, NotificationService.class)).startCommand(0, 2);
        // A fixed second for the second start to act before checking that notification 1 is still
        // there with unchanged text.
        Thread.sleep(1000);

        assertNotNull(shadowOf(nm).getNotification(1));
        assertEquals(status, shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aServiceCreatedAgainTakesTheStatusUpdates() throws Exception {
        // the system destroys the service and creates it again in the same process
        Robolectric.buildService(NotificationService.class).create().destroy();
        // The second instance is the live one, and it is the one whose stop is checked.
        final NotificationService service = Robolectric.buildService(NotificationService.class).create().get();

        // a login fails: the new instance takes its notification down and stops
        WifiNetwork network = new WifiNetwork("HotelNet", "00:11:22:33:44:77", "[ESS]", -55, 2437, "Open");
        EventCenter.getInstance().broadcast(new OMConnectionEvent(ConnectionState.LOGIN_FAILED, network,
                ConnectTrigger.OS_CONN, 0, null, "", "", null));
        // Passes once the new instance has stopped itself.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void captchaNotificationOpensTheCaptchaPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the login of a network asks for a captcha while the app is in the background
        WifiNetwork network = new WifiNetwork("HotelNet", "00:11:22:33:44:77", "[ESS]", -55, 2437, "Open");
        // The captcha URL rides on the network in the event; tapping the notification must lead
        // back to it.
        network.setCaptchaURL("http://localhost/captcha?room=12");
        EventCenter.getInstance().broadcast(new OMConnectionEvent(ConnectionState.CAPTCHA_PENDING, network,
                ConnectTrigger.OS_CONN, 0, null, "", "", null));
        // Waits until any notification is posted, then takes the first one.
        TestSupport.waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.smc_captcha_notification),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the user taps it: the captcha page opens on the network's captcha
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        // Building BrowserActivity from the tap's saved intent shows which URL its web view loads.
        BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, tapped).create().get();
        WebView web = (WebView) page.findViewById(R.id.help_webview);
        assertEquals("http://localhost/captcha?room=12", shadowOf(web).getLastLoadedUrl());
        // The SSID travels as an extra keyed by the package-qualified name.
        assertEquals("HotelNet", tapped.getStringExtra("com.fendaTro.OpenMobile.SSID"));
    }
}
