package com.fendaTro.OpenMobile.eventactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.connect.model.LifecycleEvent;
import app.profile.ConfigManager;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
}
