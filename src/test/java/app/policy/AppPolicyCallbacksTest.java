/*
 * Runs a full activation against a mock server that returns an update response and then a zipped
 * profile. It then feeds the app a pre-connect event and a connected progress event for a partner
 * network. The first event must post the roaming notification named by the partner policy. The
 * second must schedule the two session-limit alarms aimed at NotificationReceiver. Each wait is a
 * bounded loop that sleeps and idles the main looper, since the results appear only after queued
 * looper work runs.
 */
package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.activation.ProvisionManager;
import app.connect.model.ActivationMethod;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreConnectEvent;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The policies of a profile that an activation in the running app brings call back into the app: a
 * partner network's roaming alert is posted as the partner notification it names, and a GIS login on
 * a profile with a session limit sets the warning and end alarms, which the app's NotificationReceiver
 * takes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPolicyCallbacksTest {
    @Test
    public void roamingAlertAndSessionLimitReachTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the activation server's profile: session limit, partner roaming alert and its notification
        String[] files = { "Profile.xml", "<Profile id=\"5000\"><AccountID>42</AccountID><Version>1</Version><Status>production"
                + "</Status><TargetBundle><Platform>Android</Platform></TargetBundle></Profile>",
                "CMPolicy.xml", "<CMPolicy><Policy><ActionList><Method Name=\"WarnSessionTimeout\">"
                + "<Parameter Name=\"SessionTimeout\">01:00:00</Parameter>"
                + "<Parameter Name=\"WarnBefore\">00:05:00</Parameter></Method></ActionList></Policy></CMPolicy>",
                "PartnerCMPolicy.XML", "<CMPolicy><CannedPolicy><RoamingAlert>"
                + "<AuthMethod Name=\"GIS-PARTNER\" NotificationID=\"Roaming\"/></RoamingAlert></CannedPolicy></CMPolicy>",
                "PartnerNotifications.XML", "<NotificationConfig id=\"PartnerNotifications\" delimiter=\"_\" "
                + "version=\"1\"><Notifications><Notification id=\"Roaming\" priority=\"Normal\">"
                + "<Statusbar titleid=\"roam_title\" textid=\"roam_text\"/></Notification></Notifications></NotificationConfig>",
                "PartnerNotificationsResources-en-US.xml", "<Resources><Resource ID=\"roam_title\">"
                + "<Value>Partner network</Value></Resource><Resource ID=\"roam_text\"><Value>Roaming charges apply</Value>"
                + "</Resource></Resources>" };
        // The files array alternates entry name and content, so the loop steps by two and zips
        // each pair as one entry.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipped);
        for (int i = 0; i < files.length; i += 2) {
            zip.putNextEntry(new ZipEntry(files[i]));
            zip.write(files[i + 1].getBytes("UTF-8"));
        }
        // Closing the stream finishes the archive; its bytes are read only after this.
        zip.close();
        MockWebServer server = new MockWebServer();
        // The first queued response answers the activation call and points the profile resource at
        // the server's own Profile.zip URL. The second response serves the zipped bytes for that
        // URL.
        server.enqueue(new MockResponse().setBody("<UpdateResponse><Job><Resource Name=\"Profile\" Compressed=\"true\"><URL>"
                + server.url("/Profile.zip") + "</URL></Resource></Job></UpdateResponse>"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zipped.toByteArray())));
        // Activation posts to the URL stored in service_config_pref, so the mock server's URL is
        // written there before doProvision runs.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("activation_login_url", server.url("/activate").toString()).commit();
        // activation in the running app, as the activation screen starts it
        ProvisionManager.getInstance(context).doProvision("5000", "1234", "", false, null, false, ActivationMethod.PIN_PROFILEID);
        // Waits up to 200 rounds of 50 ms, about ten seconds, for activated state 2. The loop
        // simply ends at the limit, and later assertions then show the failure.
        for (int i = 0; i < 200 && ApplicationPrefs.getInstance(context).getAppActivatedState() != 2; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // Later steps need only the unpacked profile, so the server is shut down once activation
        // is done.
        server.shutdown();

        // The network takes GIS-PARTNER, the method the partner policy's roaming alert names, and
        // is marked as having its policy auth applied.
        WifiNetwork hotel = new WifiNetwork("Hotel", "00:11:22:33:44:02", "[ESS]", -50, 2412, "");
        hotel.applyPolicyAuthMethod("GIS-PARTNER");
        hotel.setPolicyAuthApplied(true);
        EventCenter.getInstance().broadcast(new OMPreConnectEvent(hotel, ConnectTrigger.AUTO_CONN));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification roaming = null;
        // Polls for the notification with tag OMNotificationsManager and id 1. Its text must be
        // the partner resource for roam_text.
        for (int i = 0; i < 100 && roaming == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            roaming = Shadows.shadowOf(notifications).getNotification("OMNotificationsManager", 1);
        }
        assertEquals("Roaming charges apply", roaming.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A CONNECTED progress event on the same network triggers session control; one idle runs
        // the queued alarm setup.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED, hotel,
                ConnectTrigger.AUTO_CONN, 17050, null, "", "", null));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        int sessionAlarms = 0;
        // Only alarms whose saved intent has the Warning action count. Each must name
        // NotificationReceiver and resolve to a registered receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if ("com.fendaTro.OpenMobile.util.Warning".equals(intent.getAction())) {
                sessionAlarms++;
                assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
                assertFalse(context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty());
            }
        }
        // Two alarms are expected: the warning and the session end.
        assertEquals(2, sessionAlarms);
    }
}
