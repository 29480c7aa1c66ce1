package com.sollevel.cnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;

import app.events2.EventCenter;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;

import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.cnc.job.DeviceActivateJob;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.cnc.prefs.JobPreferences;
import com.sollevel.cnc.update.CncUpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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

@RunWith(RobolectricTestRunner.class)
public class CncMediatorTest {
    private static final String HELLO = "{\"version\":1,\"messageId\":\"m1\",\"nextPoll\":3600,\"cncToken\":\"tok1\",\"jobs\":["
            + "{\"id\":\"j1\",\"command\":\"service-config\",\"data\":{\"url.sqm\":\"http://127.0.0.1:1/sqm\","
            + "\"url.logService\":\"http://127.0.0.1:1/{version}/logs\"}},"
            + "{\"id\":\"j2\",\"command\":\"profile-update\",\"data\":{\"updateUrl\":\"http://127.0.0.1:1/u/{company_id}\"}},"
            + "{\"id\":\"j3\",\"command\":\"device-activate\",\"data\":{\"url.activationLogin\":\"http://127.0.0.1:1/login\"}}]}";

    private Context context;
    private MockWebServer server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    static void clearInstance(Class<?> claz) throws Exception {
        Field field = claz.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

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
        EventCenter.getInstance().initialize(context);
        for (Class<?> claz : new Class<?>[] { CncMediator.class, ServiceConfigManager.class, CncPreferences.class,
                JobPreferences.class, ApplicationPrefs.class }) {
            clearInstance(claz);
        }
        ConfigManager.uninitialize();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = request.getBody().readUtf8();
                requests.add(request.getPath() + " " + body);
                if (request.getPath().equals("/cnc/hello")) {
                    return new MockResponse().setBody(HELLO);
                }
                if (body.contains("\"type\":\"job\"")) {
                    return new MockResponse().setBody("{\"status\":\"success\",\"jobIds\":[\"j1\"]}");
                }
                return new MockResponse().setBody("{\"status\":\"success\",\"messageId\":\"m1\"}");
            }
        });
        server.start();
        writeServerConfig(context, server.url("/cnc/hello").toString(), server.url("/cnc/ack").toString());
        ApplicationPrefs.getInstance(context).setFirstLaunchDone();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private boolean hasRequest(String part) {
        for (String request : requests) {
            if (request.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void helloDispatchesTheJobsAndAcknowledgesThem() throws Exception {
        final CncUpdateManager updateManager = new CncUpdateManager(context);
        CncMediator.getInstance(context).initialize(false);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hasRequest("\"type\":\"job\"");
            }
        });
        assertTrue(requests.get(0).startsWith("/cnc/hello "));
        assertTrue(requests.get(1), requests.get(1).contains("\"type\":\"message\""));
        assertTrue(requests.get(1), requests.get(1).contains("\"cncToken\":\"tok1\""));
        assertTrue(hasRequest("\"jobId\":\"j1\",\"status\":\"COMPLETED\",\"success\":true"));

        // the service-config job's URLs are what the configuration now gives
        ConfigManager config = ConfigManager.getInstance(context);
        assertEquals("http://127.0.0.1:1/sqm", config.getSqmFhisUrl());
        assertEquals("http://127.0.0.1:1/v1/logs", config.getLogServiceUrl());
        assertEquals("tok1", CncPreferences.getInstance(context).getCncToken());

        // the profile update reached the update path, and the activation job can be looked up
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return updateManager.getUpdateJob() != null;
            }
        });
        assertEquals("j2", updateManager.getUpdateJob().getJobId());
        CncJob job = CncMediator.getInstance(context).performJobLookUp("device-activate", false).getLookUpJob();
        assertTrue(job instanceof DeviceActivateJob);
        assertEquals("http://127.0.0.1:1/login", ((DeviceActivateJob) job).getActivationLoginUrl());
    }
}
