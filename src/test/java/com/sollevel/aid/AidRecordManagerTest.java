/*
 * Checks that AidRecordManager, once initialized, posts a JSON record to the aid feed URL when the
 * app-local broadcast for a received client id arrives. The feed URL is pointed at the mock server
 * through the service-config preferences. The posted body must carry a non-empty adId, the client
 * id stored in ApplicationPrefs and a deviceProperties object.
 */
package com.sollevel.aid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.TestSupport;
import app.profile.ApplicationPrefs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.cnc.config.ServiceConfigManager;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AidRecordManagerTest {
    private Context context;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.start(context, AidRecordManager.class, ServiceConfigManager.class, ApplicationPrefs.class);
        server = new MockWebServer();
        server.start();
        // Storing aid_feed_url here makes the manager post to the mock server at /aid.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("aid_feed_url", server.url("/aid").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void clientIdStartsTheUploadOfTheAdIdRecord() throws Exception {
        // An empty JSON object answers the upload; its contents are not checked.
        server.enqueue(new MockResponse().setBody("{}"));
        AidRecordManager manager = AidRecordManager.getInstance(context);
        // The manager is initialized before the broadcast is sent, so the client id it reacts to
        // arrives after setup.
        manager.initialize();

        // as ApplicationPrefs announces a received client id
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.fendaTro.OpenMobile.ClientIDReceived"));
        // LocalBroadcastManager delivers through a main-thread handler, so the main looper must be
        // idled before the receiver runs.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // takeRequest gives null after 10 s, which assertNotNull reports as no record posted.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no record posted", request);
        assertEquals("/aid", request.getPath());
        JsonObject record = new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject();
        assertTrue(record.get("adId").getAsString().length() > 0);
        // The record's client id must equal what ApplicationPrefs holds, not a value set by the
        // test.
        assertEquals(ApplicationPrefs.getInstance(context).getClientID(), record.get("clientId").getAsString());
        assertTrue(record.get("deviceProperties").isJsonObject());
    }
}
