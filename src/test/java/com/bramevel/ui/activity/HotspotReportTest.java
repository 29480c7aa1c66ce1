/*
 * Points the finder at a MockWebServer through Engine.xml, and places one pending hotspot report
 * in the hsf_feedback.json queue file. It then opens IpassMapsActivity. The first request must
 * submit that report, and the queue file must then shrink to an empty JSON array.
 */
package com.bramevel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import app.profile.ConfigManager;

import com.fendaTro.OpenMobile.Ui.IpassMapsActivity;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotReportTest {
    @Test
    public void reportSavedOfflineIsSentOnceTheFinderIsOnline() throws Exception {
        MockWebServer server = new MockWebServer();
        // Responses are served in order: the first answers the report, and the second answers any
        // later request with an empty array.
        server.enqueue(new MockResponse().setBody("Report Received"));
        server.enqueue(new MockResponse().setBody("[]"));
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        FileWriter engine = new FileWriter(new File(app.getDir("Profile", Context.MODE_PRIVATE), "Engine.xml"));
        engine.write("<Engine><HotspotFinderURL>" + server.url("/") + "</HotspotFinderURL></Engine>");
        engine.close();
        // Uninitializing after rewriting Engine.xml makes ConfigManager read the new finder URL
        // when it is next used.
        ConfigManager.uninitialize();
        File queue = new File(app.getDir("MEM_TEMP_DIR", Context.MODE_PRIVATE), "hsf_feedback.json");
        FileWriter writer = new FileWriter(queue);
        // The queue holds one report, with UUID r-1, for hotspot hs-1.
        writer.write("[{\"UUID\":\"r-1\",\"UID\":\"hs-1\",\"Comment\":\"no signal\"}]");
        writer.close();

        Robolectric.buildActivity(IpassMapsActivity.class).setup();

        // The report must be the first request the server receives within ten seconds.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/submituserhotspotreport", request.getPath());
        // The body is URL-decoded before the check, so the JSON can be matched as plain text.
        String body = URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("\"Comment\":\"no signal\""));
        long end = System.currentTimeMillis() + 10000;
        // The queue file is rewritten asynchronously, so the test polls for up to ten seconds,
        // idling the main looper, until r-1 is gone.
        while (new String(Files.readAllBytes(queue.toPath())).contains("r-1") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Once its report is accepted, the file must be an empty array, not merely missing r-1.
        assertEquals("[]", new String(Files.readAllBytes(queue.toPath())).trim());
        server.shutdown();
    }
}
