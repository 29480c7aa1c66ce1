package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.events2.EventCenter;
import app.upload.UploadStatus;
import app.upload.UploadStatusListener;

import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class JsonLogManagerTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void forcedCollectionGetsATicketAndUploadsTheZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("log_service_url", server.url("/tickets").toString()).commit();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);

        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"ticketId\":\"T-1\",\"createdAt\":\"now\","
                + "\"fileUpload\":{\"scheme\":\"http\",\"url\":\"" + server.url("/upload") + "\",\"maxFileSize\":10000000,"
                + "\"expires\":3600,\"config\":{\"method\":\"PUT\",\"headers\":{\"content-type\":\"application/zip\"}}}}"));
        server.enqueue(new MockResponse().setResponseCode(200));

        EventCenter.getInstance().initialize(context);
        ConnectionLog.createInstance(context);
        ConnectionLog.info("JsonLogManagerTest", "connection log line");
        new JsonLogManager(context);
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        UploadStatusListener listener = new UploadStatusListener() {
            @Override
            public void onUploadStatus(int status, UploadStatus uploadStatus) {
                statuses.add(status);
            }
        };
        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(listener, "connection", "test"));
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest ticket = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(ticket);
        assertEquals("POST", ticket.getMethod());
        assertNotNull(new JSONObject(ticket.getBody().readUtf8()));
        RecordedRequest upload = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertEquals("PUT", upload.getMethod());
        assertTrue(upload.getBody().readUtf8().startsWith("PK"));
        for (int i = 0; i < 100 && !statuses.contains(3); i++)
            Thread.sleep(100);
        assertTrue(statuses.toString(), statuses.contains(3));
    }
}
