/*
 * Runs CncMediator against a MockWebServer that serves the CNC hello and takes its
 * acknowledgements, with ServerConfig.xml pointing both URLs at it. The hello reply drives
 * everything that follows. Its jobs go to the service-config, profile-update and device-activate
 * handlers, its token and poll interval are stored, and acknowledgements go back as further posts.
 * The dispatcher records every request in order, and the volatile switches let a test make the
 * hello fail or unreadable before initialize. Job look-ups are watched through OMCncJobEvent, and
 * log uploads after a failure through OMForceCollectLogsEvent.
 */
package com.sollevel.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.TestSupport;
import app.connect.model.ConnectTrigger;
import app.connect.model.ConnectionState;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.net.transport.NetworkTransport;
import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.wifi.WifiNetwork;
import app.wifi.WifiUtil;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.cnc.job.DeviceActivateJob;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.cnc.prefs.JobPreferences;
import com.sollevel.cnc.update.CncUpdateManager;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMForceCollectLogsEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class CncMediatorTest {
    /**
     * The hello reply carries message m1, a poll again in 3600 s, token tok1 and three jobs. The
     * {version} and {company_id} placeholders are still in the URLs here. The first test checks
     * {version} after the job has run, when the log service URL reads v1.
     */
    private static final String HELLO = "{\"version\":1,\"messageId\":\"m1\",\"nextPoll\":3600,\"cncToken\":\"tok1\",\"jobs\":["
            + "{\"id\":\"j1\",\"command\":\"service-config\",\"data\":{\"url.sqm\":\"http://127.0.0.1:1/sqm\","
            + "\"url.logService\":\"http://127.0.0.1:1/{version}/logs\"}},"
            + "{\"id\":\"j2\",\"command\":\"profile-update\",\"data\":{\"updateUrl\":\"http://127.0.0.1:1/u/{company_id}\"}},"
            + "{\"id\":\"j3\",\"command\":\"device-activate\",\"data\":{\"url.activationLogin\":\"http://127.0.0.1:1/login\"}}]}";

    private Context context;
    private MockWebServer server;
    /**
     * Each entry is the path, a space and the body. Entries are appended on the server's thread in
     * arrival order and read from the test thread, hence the copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Both switches are written by the test and read on the server's thread, so they are volatile.
     * They must be set before initialize to affect the first hello.
     */
    private volatile boolean helloFails;
    private volatile String helloBody = HELLO;

    /**
     * Writes Profile/Custom/ServerConfig.xml in the app's private storage with the hello and ack
     * URLs. The Custom directory is created first because it may not exist.
     */
    static void writeServerConfig(Context context, String helloUrl, String ackUrl) throws Exception {
        File custom = new File(context.getDir("Profile", Context.MODE_PRIVATE), "Custom");
        custom.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(custom, "ServerConfig.xml"));
        out.write(("<ServerConfig><CncHelloURL>" + helloUrl + "</CncHelloURL><CncAckURL>" + ackUrl
                + "</CncAckURL></ServerConfig>").getBytes("UTF-8"));
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestSupport.start(context, CncMediator.class, ServiceConfigManager.class, CncPreferences.class,
                JobPreferences.class, ApplicationPrefs.class, ConnectionManager.class);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read once, before the path checks, so it can be both recorded and
                // tested.
                String body = request.getBody().readUtf8();
                requests.add(request.getPath() + " " + body);
                if (request.getPath().equals("/cnc/hello")) {
                    if (helloFails) {
                        return new MockResponse().setResponseCode(503).setBody("maintenance");
                    }
                    return new MockResponse().setBody(helloBody);
                }
                // A non-hello post whose body is a job acknowledgement gets a success naming j1.
                // Every other post is answered as a message acknowledgement for m1.
                if (body.contains("\"type\":\"job\"")) {
                    return new MockResponse().setBody("{\"status\":\"success\",\"jobIds\":[\"j1\"]}");
                }
                return new MockResponse().setBody("{\"status\":\"success\",\"messageId\":\"m1\"}");
            }
        });
        server.start();
        // The server must be started before its URLs exist, and the config must be written before
        // any test calls initialize.
        writeServerConfig(context, server.url("/cnc/hello").toString(), server.url("/cnc/ack").toString());
        ApplicationPrefs.getInstance(context).setFirstLaunchDone();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void helloDispatchesTheJobsAndAcknowledgesThem() throws Exception {
        // The update manager is created before initialize, so the profile-update job from the
        // hello can reach it.
        final CncUpdateManager updateManager = new CncUpdateManager(context);
        CncMediator.getInstance(context).initialize(false);

        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.anyContains(requests, "\"type\":\"job\"");
            }
        });
        // The order is fixed: first the hello, then the message acknowledgement carrying the
        // reply's token, and later a job acknowledgement reporting j1 as completed.
        assertTrue(requests.get(0).startsWith("/cnc/hello "));
        assertTrue(requests.get(1), requests.get(1).contains("\"type\":\"message\""));
        assertTrue(requests.get(1), requests.get(1).contains("\"cncToken\":\"tok1\""));
        assertTrue(TestSupport.anyContains(requests, "\"jobId\":\"j1\",\"status\":\"COMPLETED\",\"success\":true"));

        // the service-config job's URLs are what the configuration now gives
        ConfigManager config = ConfigManager.getInstance(context);
        assertEquals("http://127.0.0.1:1/sqm", config.getSqmFhisUrl());
        assertEquals("http://127.0.0.1:1/v1/logs", config.getLogServiceUrl());
        assertEquals("tok1", CncPreferences.getInstance(context).getCncToken());

        // the profile update reached the update path, and the activation job can be looked up
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return updateManager.getUpdateJob() != null;
            }
        });
        assertEquals("j2", updateManager.getUpdateJob().getJobId());
        // The device-activate job from the hello is found by look-up and keeps its activation
        // login URL.
        CncJob job = CncMediator.getInstance(context).performJobLookUp("device-activate", false).getLookUpJob();
        assertTrue(job instanceof DeviceActivateJob);
        assertEquals("http://127.0.0.1:1/login", ((DeviceActivateJob) job).getActivationLoginUrl());
    }

    @Test
    public void activatedClientHellosOnConnectionAndSchedulesTheNextPoll() throws Exception {
        // With activated state 2, initialize sends no hello. The 200 ms sleep gives a hello sent
        // in error time to show up in the request count.
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        CncMediator.getInstance(context).initialize(false);
        Thread.sleep(200);
        // an activated client waits for the scheduled poll or a connection
        assertEquals(0, server.getRequestCount());

        // A CONNECTED progress event for a Wi-Fi network is what triggers the hello here.
        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(ConnectionState.CONNECTED,
                new WifiNetwork("Cafe", "00:11:22:33:44:01", "[WPA2]", -50, 2412, "WPA2"), ConnectTrigger.AUTO_CONN,
                0, null, "", "", null));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.anyContains(requests, "\"type\":\"message\"");
            }
        });
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // nextPoll of 3600 s from the hello becomes a repeating alarm of 3600 × 1000 = 3,600,000
        // ms, whose first trigger is the stored next poll time. The 3500 s bound leaves room for
        // time spent in the test.
        assertEquals(3600 * 1000L, alarm.getIntervalMs());
        long due = CncPreferences.getInstance(context).getNextCncHelloPollTimeInMs();
        assertEquals(due, alarm.getTriggerAtMs());
        assertTrue(due > System.currentTimeMillis() + 3500 * 1000L);
        // The alarm's PendingIntent targets CncHelloScheduler.
        Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CncHelloScheduler.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void failedHelloUploadsTheCncLogsAndBacksOff() throws Exception {
        // The hello gets a 503 with the body maintenance, and the client is never activated in
        // this test.
        helloFails = true;
        final List<OMForceCollectLogsEvent> uploads = new CopyOnWriteArrayList<OMForceCollectLogsEvent>();
        EventCenter.getInstance().subscribe(OMForceCollectLogsEvent.class, new OMEventReceiver<OMForceCollectLogsEvent>() {
            @Override
            public void onEvent(OMForceCollectLogsEvent event) {
                uploads.add(event);
            }
        });
        CncMediator mediator = (CncMediator) CncMediator.getInstance(context);
        mediator.initialize(false);

        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !uploads.isEmpty();
            }
        });
        // The upload event carries the failure as text: the status code "503", the response body
        // as the reason, and the client status unactive.
        OMForceCollectLogsEvent upload = uploads.get(0);
        assertEquals("cnc", upload.getLogType());
        assertEquals("REQUEST_FAILED", upload.getFailureType());
        assertEquals("503", upload.getHttpStatusCode());
        assertEquals("maintenance", upload.getReason());
        assertEquals("unactive", upload.getClientStatus());
        // Only the hello was sent, with no acknowledgement and no immediate retry, and the stored
        // back-off time lies in the future.
        assertEquals(1, requests.size());
        assertTrue(CncPreferences.getInstance(context).getLastCncBackOffTime() > System.currentTimeMillis());
    }

    /**
     * Subscribes before the mediator starts and returns the live list of look-up commands reported
     * as job_not_available, so a test can wait on it.
     */
    private List<String> jobsNotAvailable() {
        final List<String> notAvailable = new CopyOnWriteArrayList<String>();
        EventCenter.getInstance().subscribe(OMCncJobEvent.class, new OMEventReceiver<OMCncJobEvent>() {
            @Override
            public void onEvent(OMCncJobEvent event) {
                if (event.getType() == OMCncJobEvent.CncJobEventType.job_not_available) {
                    notAvailable.add(event.getLookUpCommand());
                }
            }
        });
        return notAvailable;
    }

    @Test
    public void unreadableHelloStillAnswersTheLookUp() throws Exception {
        // An HTML body that the mediator cannot read as a hello.
        helloBody = "<html>maintenance</html>";
        // an activated client: no hello at start, the look-up starts one
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        final List<String> notAvailable = jobsNotAvailable();
        CncController mediator = CncMediator.getInstance(context);
        mediator.initialize(false);

        // The look-up with true reports at once that it is looking. Even though the hello reply is
        // unreadable, the look-up must still end with job_not_available for the command instead of
        // staying open.
        assertTrue(mediator.performJobLookUp("update-on-sw-upgrade", true).isLooking());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notAvailable.contains("update-on-sw-upgrade");
            }
        });
    }

    @Test
    public void mobileDataThatNeverComesStillAnswersTheLookUp() throws Exception {
        // an activated client (no hello at start); Wi-Fi is associated while mobile data
        // (Robolectric's default network) carries the traffic
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        // The WifiUtil and NetworkTransport singletons are cleared so that they are rebuilt
        // against the Wi-Fi state set below.
        TestSupport.setStatic(WifiUtil.class, "instance", null);
        TestSupport.setStatic(NetworkTransport.class, "instance", null);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("Cafe");
        Shadows.shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.1"));
        Shadows.shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setConnectionInfo(info);
        final List<String> notAvailable = jobsNotAvailable();
        try {
            CncController mediator = CncMediator.getInstance(context);
            mediator.initialize(false);

            assertTrue(mediator.performJobLookUp("update-on-sw-upgrade", true).isLooking());
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return notAvailable.contains("update-on-sw-upgrade");
                }
            });
            // The look-up is answered without any request reaching the server.
            assertEquals(0, server.getRequestCount());
        } finally {
            // Restores an empty Wi-Fi info and clears the singletons again, so later tests do not
            // inherit this Wi-Fi state.
            Shadows.shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            TestSupport.setStatic(WifiUtil.class, "instance", null);
            TestSupport.setStatic(NetworkTransport.class, "instance", null);
        }
    }
}
