package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlarmManager;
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
import com.sollevel.events.OMConnectionProgressEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * A GIS login on a profile with a session limit sets the warning and end alarms, which the app's
 * NotificationReceiver takes.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLimitTest {
    @Test
    public void sessionLimitAlarmsGoToTheNotificationReceiver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.write(context.getDir("Profile", Context.MODE_PRIVATE), "CMPolicy.xml",
                "<CMPolicy><Policy><ActionList><Method Name=\"WarnSessionTimeout\">"
                + "<Parameter Name=\"SessionTimeout\">01:00:00</Parameter>"
                + "<Parameter Name=\"WarnBefore\">00:05:00</Parameter></Method></ActionList></Policy></CMPolicy>");
        ConfigManager.uninitialize();
        // the start of an app with a profile: its client parts start
        ProvisionManager.getInstance(context).sendProvisionIntent(ProvisionManager.ProvisionState.PROVISION_COMPLETED,
                ProvisionManager.ProvisionResult.SUCCESS, true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        WifiNetwork hotel = new WifiNetwork("Hotel", "00:11:22:33:44:02", "[ESS]", -50, 2412, "");
        hotel.applyPolicyAuthMethod("GIS");
        hotel.setPolicyAuthApplied(true);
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
