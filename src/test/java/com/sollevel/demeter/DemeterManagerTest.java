package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import app.events2.EventCenter;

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

@RunWith(RobolectricTestRunner.class)
public class DemeterManagerTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void heartbeatRecordsDeviceCellAndWifiUseAndUploadsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("sqm_connection_quality_url", server.url("/demeter").toString()).commit();
        server.enqueue(new MockResponse().setResponseCode(200));
        EventCenter.getInstance().initialize(context);

        DemeterManager manager = DemeterManager.getInstance(context);
        manager.initialize(false);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean scheduled = false;
        for (JobInfo job : scheduler.getAllPendingJobs())
            scheduled |= HeartbeatRecordService.class.getName().equals(job.getService().getClassName());
        assertTrue("heartbeat job scheduled", scheduled);

        new HeartbeatReceiver().onReceive(context, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest upload = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        String body = upload.getBody().readUtf8();
        assertTrue(body, body.startsWith("<sqmList><diag version=\"1\">"));
        String payload = body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1);
        JSONObject heartbeat = new JSONObject(payload);
        assertEquals(Build.MODEL, heartbeat.getJSONObject("deviceRecord").getString("modelName"));
        assertEquals(1, heartbeat.getJSONArray("cellRecords").length());
        assertTrue(heartbeat.getJSONObject("wifiSessionRecord").has("receivedBytes"));
        assertTrue(heartbeat.has("scanRecord"));
    }
}
