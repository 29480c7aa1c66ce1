package com.fendaTro.OpenMobile.eventactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;

import app.TestSupport;
import app.autoconnect.selector.ConnectionManager;
import app.connect.model.LifecycleEvent;
import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.NetworksActivity;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class EventActionsTest {

    private static File write(File dir, String name, String xml) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void configuredEventPostsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File profile = new File(ConfigManager.getInstance(app)
                .makeConfigPath(ConfigManager.ConfigRoot.Profile, ConfigManager.ConfigKind.None, ""));
        write(profile, "GlobalNotifications.xml",
                "<NotificationConfig id=\"GlobalNotifications\" delimiter=\"_\" version=\"3\"><Notifications>"
                + "<Notification id=\"WelcomeBack\" priority=\"Normal\">"
                + "<Statusbar titleid=\"welcome_title\" textid=\"welcome_text\"/>"
                + "</Notification></Notifications></NotificationConfig>");
        write(profile, "GlobalNotificationsResources-en-US.xml",
                "<Resources><Resource ID=\"welcome_title\"><Value>Welcome back</Value></Resource>"
                + "<Resource ID=\"welcome_text\"><Value>You are connected again</Value></Resource></Resources>");
        NotificationsManager.getInstance().reinit();

        File actionsFile = write(profile, "CustomEventActions.xml",
                "<CustomEventActions><Events><Event name=\"OnConnected\"><Actions>"
                + "<Action name=\"iPass.WelcomeBack\" synchronous=\"true\"><NotifyAction id=\"WelcomeBack\"/></Action>"
                + "</Actions></Event></Events></CustomEventActions>");
        ActionStore store = new ActionStore(ConfigOrigin.iPass, actionsFile.getPath());
        store.loadFile(actionsFile);
        List<Action> actions = new ArrayList<Action>(store.getActions(LifecycleEvent.OnConnected));
        assertEquals(1, actions.size());

        new ActionExecutor().enqueue(actions);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(50);
            posted = shadowOf(nm).getNotification("OMNotificationsManager", 1);
        }
        assertNotNull(posted);
        assertEquals("Welcome back", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You are connected again", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("&globalnotifications=GlobalNotifications_3", NotificationsManager.getInstance().getVersion());
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMCConnectionManager"))
            if (item.msg != null && item.msg.contains(text))
                return true;
        return false;
    }

    /** The user answers the dialog that the home screen shows with one of its buttons. */
    private static void answer(final int button) throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowAlertDialog.reset();
    }

    @Test
    public void configuredActionsConnectAndTheAnswersDisconnectAndDeactivate() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ApplicationPrefs.getInstance(app).setActivatedState(2);
        File profile = new File(ConfigManager.getInstance(app)
                .makeConfigPath(ConfigManager.ConfigRoot.Profile, ConfigManager.ConfigKind.None, ""));
        write(profile, "GlobalNotifications.xml",
                "<NotificationConfig id=\"GlobalNotifications\" delimiter=\"_\" version=\"3\"><Notifications>"
                + "<Notification id=\"Leave\" priority=\"Normal\"><Dialog titleid=\"t\" textid=\"t\">"
                + "<Button type=\"Accept\" textid=\"t\" onClickAction=\"Disconnect\"/></Dialog></Notification>"
                + "<Notification id=\"Quit\" priority=\"Normal\"><Dialog titleid=\"t\" textid=\"t\">"
                + "<Button type=\"Accept\" textid=\"t\" onClickAction=\"Deactivate\"/>"
                + "<Button type=\"Reject\" textid=\"t\" onClickAction=\"DoNothing\"/></Dialog></Notification>"
                + "</Notifications></NotificationConfig>");
        write(profile, "GlobalNotificationsResources-en-US.xml",
                "<Resources><Resource ID=\"t\"><Value>Leave?</Value></Resource></Resources>");
        NotificationsManager.getInstance().reinit();
        File actionsFile = write(profile, "CustomEventActions.xml",
                "<CustomEventActions><Events><Event name=\"OnConnected\"><Actions>"
                + "<Action name=\"a.Connect\" synchronous=\"true\"><ConnectAction networkname=\"CafeOpen\"/></Action>"
                + "<Action name=\"a.Leave\" synchronous=\"true\"><NotifyAction id=\"Leave\"/></Action>"
                + "<Action name=\"a.Quit\" synchronous=\"true\"><NotifyAction id=\"Quit\"/></Action>"
                + "</Actions></Event></Events></CustomEventActions>");
        // the home screen shows the dialogs; the network is in range
        Robolectric.buildActivity(NetworksActivity.class).setup();
        ScanResult cafe = new ScanResult();
        cafe.SSID = "CafeOpen";
        cafe.BSSID = "00:11:22:33:44:55";
        cafe.capabilities = "[ESS]";
        cafe.level = -50;
        cafe.frequency = 2437;
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(java.util.Collections.singletonList(cafe)));
        TestSupport.waitFor(() -> ConnectionManager.getInstance(app).getNetworks().getNetworkList().size() == 1);

        ActionStore store = new ActionStore(ConfigOrigin.iPass, actionsFile.getPath());
        store.loadFile(actionsFile);
        new ActionExecutor().enqueue(new ArrayList<Action>(store.getActions(LifecycleEvent.OnConnected)));

        // (user-started connections are refused by the connection manager from Android 10 on)
        TestSupport.waitFor(() -> logged("User trigger connection not allowed"));
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> logged("Disconnect called"));
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> ApplicationPrefs.getInstance(app).getAppActivatedState() == 0);
    }
}
