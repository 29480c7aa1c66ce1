/*
 * Drives a forced log collection end to end against a local MockWebServer: the manager asks for a
 * ticket, is told where to upload, then sends the zip there. The shared preference redirects the
 * ticket request to the mock server, and the first queued response points the upload back at it
 * too. The test then reads both recorded requests in order and waits for the listener to report
 * status 3.
 */
package com.sollevel.jsonlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.events2.EventCenter;
import app.network.ConnectionManager;
import app.upload.UploadStatus;
import app.upload.UploadStatusListener;
import app.util.AppConfig;
import app.util.Logger;

import com.sollevel.events.OMForceCollectLogsEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class JsonLogManagerTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void forcedCollectionGetsATicketAndUploadsTheZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Putting the mock server's "/tickets" URL into the service config preference makes the
        // ticket POST go to the local server instead of a real service.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("log_service_url", server.url("/tickets").toString()).commit();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);

        // MockWebServer answers requests in the order they were queued: this 201 ticket reply
        // comes first and names the server's own "/upload" path with method PUT, and the plain 200
        // below answers that upload.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"ticketId\":\"T-1\",\"createdAt\":\"now\","
                + "\"fileUpload\":{\"scheme\":\"http\",\"url\":\"" + server.url("/upload") + "\",\"maxFileSize\":10000000,"
                + "\"expires\":3600,\"config\":{\"method\":\"PUT\",\"headers\":{\"content-type\":\"application/zip\"}}}}"));
        server.enqueue(new MockResponse().setResponseCode(200));

        EventCenter.getInstance().initialize(context);
        Logger.createInstance(context, false);
        AppConfig.setcontext(context);
        // the app's start creates the connection manager on the main thread
        ConnectionManager.getInstance(context);
        // Writes one line so the connection log has content to put into the zip.
        ConnectionLog.info("JsonLogManagerTest", "connection log line");
        // The manager is built before the event is broadcast so that it exists to receive the
        // force-collect event.
        new JsonLogManager(context);
        // A copy-on-write list, because the listener may be called from a worker thread while the
        // test thread reads the list in its wait loop.
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        UploadStatusListener listener = new UploadStatusListener() {
            @Override
            public void onUploadStatus(int status, UploadStatus uploadStatus) {
                statuses.add(status);
            }
        };
        EventCenter.getInstance().broadcast(new OMForceCollectLogsEvent(listener, "connection", "test"));
        // Runs any work that was posted to the main looper, which Robolectric otherwise holds back
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest ticket = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(ticket);
        assertEquals("POST", ticket.getMethod());
        JSONObject request = new JSONObject(ticket.getBody().readUtf8());
        // The ticket body is JSON whose "issue.flow" carries the "connection" argument given to
        // the force-collect event.
        assertEquals("connection", request.getJSONObject("issue").getString("flow"));
        RecordedRequest upload = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        assertEquals("PUT", upload.getMethod());
        // Every zip starts with the bytes "PK", so this shows that the uploaded body is a zip
        // archive.
        assertTrue(upload.getBody().readUtf8().startsWith("PK"));
        // Polls for status 3 up to 100 times, 100 ms apart, which is at most about 10 seconds,
        // because the status can arrive after the upload request has been recorded.
        for (int i = 0; i < 100 && !statuses.contains(3); i++)
            Thread.sleep(100);
        assertTrue(statuses.toString(), statuses.contains(3));
    }
}
