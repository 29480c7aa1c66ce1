/*
 * Follows a push message from the receiver to the acknowledgement. The service config points the
 * ack URL at a mock server, and GcmBroadcastReceiver gets a push carrying a message and a job id.
 * It must post a notification titled with the message whose tap opens GcmActivity. Opening that
 * activity must POST the job id to the ack URL, after which the stored transaction id is cleared.
 * The server is created and started in setUp and shut down in tearDown around each test.
 */
package com.fendaTro.OpenMobile.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.gcm.GcmBroadcastReceiver;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.data.GcmDataStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GcmActivityTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Only the acknowledgement is expected, so a single 200 response is queued.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void pushMessageOpensGcmActivityWhichAcknowledgesTheJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the service config names the acknowledgement URL
        app.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("push_registration_ack_url", server.url("/gcm/ack").toString()).commit();
        // The manager is obtained only after the URL is committed, so it reads the ack URL from
        // the stored preferences.
        ServiceConfigManager.getInstance(app);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Maintenance tonight")
                .putExtra("job", "job-42");
        // onReceive is called directly; the notification is posted asynchronously, so it is polled
        // for below.
        new GcmBroadcastReceiver().onReceive(app, push);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        // Polls for about five seconds and takes the first notification posted.
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(50);
            if (!shadowOf(nm).getAllNotifications().isEmpty()) {
                posted = shadowOf(nm).getAllNotifications().get(0);
            }
        }
        assertNotNull(posted);
        assertEquals("Maintenance tonight", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GcmActivity.class.getName(), open.getComponent().getClassName());
        // Setting up the activity is what sends the acknowledgement.
        Robolectric.buildActivity(GcmActivity.class, open).setup();

        // takeRequest returns null after ten seconds without a request, which the next assertion
        // reports.
        RecordedRequest ack = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(ack);
        assertEquals("/gcm/ack", ack.getPath());
        assertEquals("POST", ack.getMethod());
        assertTrue(ack.getBody().readUtf8().contains("job-42"));
        // The transaction id is cleared asynchronously after the ack, so it is polled for up to
        // about five seconds.
        for (int i = 0; i < 100 && GcmDataStore.getInstance(app).getGcmTransId() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(GcmDataStore.getInstance(app).getGcmTransId());
    }
}
