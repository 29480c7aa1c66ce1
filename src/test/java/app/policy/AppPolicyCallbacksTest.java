package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.TestSupport;
import app.activation.ProvisionManager;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.wifi.WifiNetwork;

import com.fendaTro.OpenMobile.Ui.NotificationReceiver;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMPreConnectEvent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The policies call back into the app: a partner network's roaming alert is posted as the partner
 * notification it names, and a GIS login on a profile with a session limit sets the warning and end
 * alarms, which the app's NotificationReceiver takes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPolicyCallbacksTest {
    @Test
    public void roamingAlertAndSessionLimitReachTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File profile = context.getDir("Profile", Context.MODE_PRIVATE);
        TestSupport.write(profile, "CMPolicy.xml", "<CMPolicy><Policy><ActionList><Method Name=\"WarnSessionTimeout\">"
                + "<Parameter Name=\"SessionTimeout\">01:00:00</Parameter>"
                + "<Parameter Name=\"WarnBefore\">00:05:00</Parameter></Method></ActionList></Policy></CMPolicy>");
        TestSupport.write(profile, "PartnerCMPolicy.XML", "<CMPolicy><CannedPolicy><RoamingAlert>"
                + "<AuthMethod Name=\"GIS-PARTNER\" NotificationID=\"Roaming\"/></RoamingAlert></CannedPolicy></CMPolicy>");
        TestSupport.write(profile, "PartnerNotifications.XML", "<NotificationConfig id=\"PartnerNotifications\" delimiter=\"_\" "
                + "version=\"1\"><Notifications><Notification id=\"Roaming\" priority=\"Normal\">"
                + "<Statusbar titleid=\"roam_title\" textid=\"roam_text\"/></Notification></Notifications></NotificationConfig>");
        TestSupport.write(profile, "PartnerNotificationsResources-en-US.xml", "<Resources><Resource ID=\"roam_title\">"
                + "<Value>Partner network</Value></Resource><Resource ID=\"roam_text\"><Value>Roaming charges apply</Value>"
                + "</Resource></Resources>");
        ConfigManager.uninitialize();
        NotificationsManager.getInstance().reinit();
        // the start of an app with a profile: its client parts start
        ProvisionManager.getInstance(context).sendProvisionIntent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        WifiNetwork hotel = new WifiNetwork("Hotel", "00:11:22:33:44:02", "[ESS]", -50, 2412, "");
        hotel.applyPolicyAuthMethod("GIS-PARTNER");
        hotel.setPolicyAuthApplied(true);
        EventCenter.getInstance().broadcast(new OMPreConnectEvent(hotel, ConnectTrigger.AUTO_CONN));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification roaming = null;
        for (int i = 0; i < 100 && roaming == null; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            roaming = Shadows.shadowOf(notifications).getNotification("OMNotificationsManager", 1);
        }
        assertEquals("Roaming charges apply", roaming.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED, hotel,
                ConnectTrigger.AUTO_CONN, 17050, null, "", "", null));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        int sessionAlarms = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if ("com.fendaTro.OpenMobile.util.Warning".equals(intent.getAction())) {
                sessionAlarms++;
                assertEquals(NotificationReceiver.class.getName(), intent.getComponent().getClassName());
                assertFalse(context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty());
            }
        }
        assertEquals(2, sessionAlarms);
    }
}
