/*
 * Provisions the client from the bundled profile and checks that the heartbeat job and the
 * connectivity check job are pending. With scheduling refused, it checks that initialize sets an
 * alarm to HeartbeatReceiver instead. Firing that alarm must upload one heartbeat to the SQM URL
 * stored in shared preferences, as XML that wraps a JSON record. A second test checks that one run
 * of the heartbeat job finishes without asking for a reschedule.
 */
package com.sollevel.demeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import app.TestSupport;
import app.activation.ProvisionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DemeterManagerTest {
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void provisioningSchedulesTheHeartbeatAndItsAlarmRecordsAndUploads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The upload URL is read from these shared preferences, so pointing it at the local server
        // catches the upload.
        context.getSharedPreferences("service_config_pref", Context.MODE_PRIVATE).edit()
                .putString("sqm_connection_quality_url", server.url("/demeter").toString()).commit();
        // One 200 reply is queued for the single expected upload.
        server.enqueue(new MockResponse().setResponseCode(200));
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final List<String> jobs = new ArrayList<>();

        // the bundled profile activates the client: the heartbeat job is pending beside the
        // connectivity check
        ProvisionManager.getInstance(context).loadFromBundle();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list is rebuilt on every poll, so a failed check does not leave stale names
                // behind.
                jobs.clear();
                for (JobInfo job : scheduler.getAllPendingJobs())
                    jobs.add(job.getService().getClassName());
                return jobs.size() == 2;
            }
        });
        assertTrue(jobs.toString(), jobs.contains(HeartbeatRecordService.class.getName()));
        assertTrue(jobs.toString(), jobs.contains("com.fendatro.smartconnect.controller.ConnectivityCheckService"));

        // where the scheduler refuses the job, the heartbeat comes from the alarm to HeartbeatReceiver
        scheduler.cancelAll();
        // Makes the shadow scheduler refuse the job with this id, which forces the alarm route
        // below.
        shadowOf(scheduler).failOnJob(10342);
        DemeterManager.getInstance(context).initialize(false);
        PendingIntent heartbeatAlarm = null;
        // Looks for the alarm whose saved intent names HeartbeatReceiver; if several match, the
        // last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (HeartbeatReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                heartbeatAlarm = alarm.operation;
        }
        // Sends the pending intent directly instead of waiting for the alarm time. Idling the
        // looper lets the receiver run.
        heartbeatAlarm.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Waits up to 20 s, and gets null if no upload came.
        RecordedRequest upload = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(upload);
        String body = upload.getBody().readUtf8();
        assertTrue(body, body.startsWith("<sqmList><diag version=\"1\">"));
        // The JSON is cut from the first '{' to the last '}' of the XML body.
        String payload = body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1);
        JSONObject heartbeat = new JSONObject(payload);
        assertEquals(Build.MODEL, heartbeat.getJSONObject("deviceRecord").getString("modelName"));
        // Exactly one cell record is expected.
        assertEquals(1, heartbeat.getJSONArray("cellRecords").length());
        assertTrue(heartbeat.getJSONObject("wifiSessionRecord").has("receivedBytes"));
        assertTrue(heartbeat.has("scanRecord"));
    }

    @Test
    public void aHeartbeatJobRunFinishesAsASuccess() {
        // a finished run of the periodic job must not ask for a retry: the scheduler would back
        // it off and the heartbeats drift apart
        HeartbeatRecordService service = Robolectric.setupService(HeartbeatRecordService.class);
        // Null job parameters are passed. The shadow then records whether jobFinished was called
        // and with what reschedule flag.
        service.onStartJob(null);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }
}
