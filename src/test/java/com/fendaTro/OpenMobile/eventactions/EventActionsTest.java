/*
 * Drives a connection through the connection test rig and checks that the profile's event actions
 * run at the right points. The profile helper writes the notification, resource and event-action
 * files and reloads both managers. The tests then observe results through the executor and
 * connection-manager logs, the posted notification and dialogs shown on the home screen. One test
 * checks that a Once action stays out of a second connect. The other checks that a configured
 * connect is attempted and that dialog answers disconnect and then deactivate.
 */
package com.fendaTro.OpenMobile.eventactions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;

import app.TestSupport;
import app.autoconnect.selector.ConnectionManager;
import app.events2.EventCenter;
import app.network.ConnectionManager.SwitchAction;
import app.network.ConnectionTestRig;
import app.profile.ApplicationPrefs;

import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;

/**
 * The profile's CustomEventActions run when the app's connection reaches their milestones.
 */
@RunWith(RobolectricTestRunner.class)
public class EventActionsTest extends ConnectionTestRig {

    /** The profile carries the notifications and the event actions; the app reads them as after an install. */
    private void profile(String notifications, String events) throws Exception {
        // The same private Profile directory that the app reads its profile files from.
        File profile = app.getDir("Profile", Context.MODE_PRIVATE);
        TestSupport.write(profile, "GlobalNotifications.xml",
                "<NotificationConfig id=\"GlobalNotifications\" delimiter=\"_\" version=\"3\"><Notifications>"
                + notifications + "</Notifications></NotificationConfig>");
        // Resource "hi" supplies the Welcome title checked below, and "t" supplies every text in
        // the dialogs.
        TestSupport.write(profile, "GlobalNotificationsResources-en-US.xml",
                "<Resources><Resource ID=\"hi\"><Value>Welcome back</Value></Resource>"
                + "<Resource ID=\"t\"><Value>Leave?</Value></Resource></Resources>");
        TestSupport.write(profile, "CustomEventActions.xml",
                "<CustomEventActions><Events>" + events + "</Events></CustomEventActions>");
        // Both managers reread the files written above; without this they would keep what they
        // loaded before.
        NotificationsManager.getInstance().reinit();
        EventActionsManager.getInstance().reinit();
    }

    /**
     * Counts executor log lines that name the action in brackets. The brackets keep "a.Odd2" from
     * counting as a run of "a.Odd".
     */
    private static int executed(String action) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OM.EventActionsMgr.Executor"))
            if (item.msg != null && item.msg.contains("[" + action + "]"))
                n++;
        return n;
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMCConnectionManager"))
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    /**
     * The notification the notifications manager posted under its tag and id 1, or null if there
     * is none.
     */
    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("OMNotificationsManager", 1);
    }

    @Test
    public void connectionPostsTheNotificationAndOnceActionsRunOnce() throws Exception {
        profile("<Notification id=\"Welcome\" priority=\"Normal\"><Statusbar titleid=\"hi\" textid=\"hi\"/></Notification>"
                + "<Notification id=\"Tip\" priority=\"Normal\"><Statusbar titleid=\"t\" textid=\"t\"/></Notification>",
                "<Event name=\"OnPreConnect\"><Actions>"
                + "<Action name=\"a.Tip\" scope=\"Once\"><NotifyAction id=\"Tip\"/></Action>"
                + "<Action name=\"a.Odd\"><RebootAction/></Action></Actions></Event>"
                + "<Event name=\"OnConnected\"><Actions>"
                + "<Action name=\"a.Odd2\"><RebootAction/></Action>"
                + "<Action name=\"a.Welcome\"><NotifyAction id=\"Welcome\"/></Action></Actions></Event>");

        connect();
        // Checking the title tells the Welcome notification apart from the Tip notification.
        await("welcome posted", () -> posted() != null
                && "Welcome back".equals(posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString()));

        // the next connect request: the Once tip stays out, the rest runs again
        manager.disconnect(SwitchAction.NONE, false, true, null);
        // Reports the platform link as down, so the manager can finish disconnecting.
        platformLink(NetworkInfo.DetailedState.DISCONNECTED);
        await("disconnected", () -> !manager.isWifiConnected() && !manager.isWifiDisconnecting());
        startConnecting();
        // A second run of a.Odd marks the end of the second OnPreConnect; by then a Once action
        // would already have run again.
        await("second pre-connect", () -> executed("a.Odd") == 2);
        assertEquals(1, executed("a.Tip"));
    }

    /** The user answers the dialog that the home screen shows with one of its buttons. */
    private static void answer(final int button) throws Exception {
        // Waits for a showing dialog, because the notification is posted from other threads.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Clears the recorded dialog so the next call waits for the next dialog rather than this
        // one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void configuredActionsConnectAndTheAnswersDisconnectAndDeactivate() throws Exception {
        // State 2 is activated, so the Deactivate answer below has a state to reset to 0.
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        profile("<Notification id=\"Leave\" priority=\"Normal\"><Dialog titleid=\"t\" textid=\"t\">"
                + "<Button type=\"Accept\" textid=\"t\" onClickAction=\"Disconnect\"/></Dialog></Notification>"
                + "<Notification id=\"Quit\" priority=\"Normal\"><Dialog titleid=\"t\" textid=\"t\">"
                + "<Button type=\"Accept\" textid=\"t\" onClickAction=\"Deactivate\"/>"
                + "<Button type=\"Reject\" textid=\"t\" onClickAction=\"DoNothing\"/></Dialog></Notification>",
                "<Event name=\"OnConnected\"><Actions>"
                + "<Action name=\"a.Connect\" synchronous=\"true\"><ConnectAction networkname=\"CafeOpen\"/></Action>"
                + "<Action name=\"a.Leave\" synchronous=\"true\"><NotifyAction id=\"Leave\"/></Action>"
                + "<Action name=\"a.Quit\" synchronous=\"true\"><NotifyAction id=\"Quit\"/></Action>"
                + "</Actions></Event>");
        // the home screen shows the dialogs; the network is in range
        Robolectric.buildActivity(NetworksActivity.class).setup();
        // An open network ([ESS] with no security flags) at -50 dBm, so it appears in the
        // selector's network list.
        ScanResult cafe = new ScanResult();
        cafe.SSID = "CafeOpen";
        cafe.BSSID = "00:11:22:33:44:66";
        cafe.capabilities = "[ESS]";
        cafe.level = -50;
        cafe.frequency = 2437;
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Collections.singletonList(cafe)));
        // The selector must know CafeOpen before connecting, or the ConnectAction would find no
        // such network.
        TestSupport.waitFor(() -> ConnectionManager.getInstance(app).getNetworks().getNetworkList().stream()
                .anyMatch(n -> "CafeOpen".equals(n.getSsid())));

        connect();
        // (user-started connections are refused by the connection manager from Android 10 on)
        TestSupport.waitFor(() -> logged("User trigger connection not allowed"));
        // The first dialog is Leave, whose Accept runs Disconnect.
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> logged("Disconnect called"));
        // The second dialog is Quit, whose Accept runs Deactivate.
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 0);
    }
}
