/*
 * Sends an entitlement-update CnC job as an event and checks the request the store makes to the
 * subscriptions URL. The store must keep both entitlements it gets back. A Wi-Fi scan event must
 * then make the store count only the entitlement whose time window contains now when deciding
 * which auth methods are entitled.
 */
package com.sollevel.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Looper;

import app.TestSupport;
import app.connect.model.AuthMethod;
import app.events2.EventCenter;

import com.sollevel.cnc.job.CncJob;
import com.sollevel.cnc.job.JobFactory;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.cnc.response.JobInfo2;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.wifi.OMWiFiScanResultEvent;

import java.util.Collections;
import java.util.HashMap;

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
public class EntitlementStoreTest {
    private Context context;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The static "initialized" flag is cleared so that store.initialize() in the test runs
        // again.
        TestSupport.start(context, EntitlementStore.class, EntitlementDatabaseHolder.class, CncPreferences.class);
        TestSupport.setStatic(EntitlementStore.class, "initialized", false);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the job through JobFactory from an inline JobInfo2 that has the update command, job
     * id "e1" and the URL and API key data.
     */
    private static CncJob updateJob(final String url) {
        return JobFactory.getJob(new JobInfo2() {
            public String getCommand() {
                return "entitlement-update";
            }

            public String getJobId() {
                return "e1";
            }

            public HashMap<String, String> getJobData() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("subscriptionsUrl", url);
                data.put("apiKeyName", "X-Api-Key");
                data.put("apiKeyValue", "k1");
                return data;
            }
        });
    }

    /**
     * Builds one entitlement object. For example, item("u1", "Terrestrial", 0x0002, ...) yields
     * "networkPacksValue":2 with the given start and expiry strings.
     */
    private static String item(String id, String title, long pack, String start, String expire) {
        return "{\"userEntitlementId\":\"" + id + "\",\"title\":\"" + title + "\",\"networkPacksValue\":" + pack
                + ",\"startedAt\":\"" + start + "\",\"expireOn\":\"" + expire + "\"}";
    }

    @Test
    public void updateJobStoresTheListAndTiersFollowTheTimeWindow() throws Exception {
        // u1 runs until 2999, so its window contains now. u2 ended in 2001 and is outside its
        // window.
        server.enqueue(new MockResponse().setBody("{\"companyId\":\"c\",\"entitlements\":["
                + item("u1", "Terrestrial", 0x0002, "2000-01-01T00:00:00+0000", "2999-01-01T00:00:00+0000") + ","
                + item("u2", "Inflight", 0x0100, "2000-01-01T00:00:00+0000", "2001-01-01T00:00:00+0000") + "]}"));
        EntitlementStore store = EntitlementStore.getInstance(context);
        store.initialize();

        // The URL carries a {version} placeholder, and the request path checked below shows it
        // replaced by v1.
        EventCenter.getInstance().broadcast(new OMCncJobEvent(updateJob("http://" + server.getHostName() + ":" + server.getPort() + "/{version}/subs"),
                OMCncJobEvent.CncJobEventType.job_available));
        // The job event is handled on the main looper, so it is idled before the request is taken.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/subs", request.getPath());
        assertEquals("k1", request.getHeader("X-Api-Key"));
        // Polls every 20 ms and fails after 10 s if fewer than two entitlements are stored.
        long end = System.currentTimeMillis() + 10000;
        while (store.getAllEntitlementList().size() < 2) {
            if (System.currentTimeMillis() > end) {
                fail("entitlements not stored");
            }
            Thread.sleep(20);
        }

        // a scan refreshes the packs: only the entitlement inside its time window counts
        EventCenter.getInstance().broadcast(new OMWiFiScanResultEvent(Collections.singletonList(new ScanResult())));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Only u1 is inside its window, so GIS is entitled while FLT1 and FHIS are not.
        assertTrue(store.isAuthMethodEntitled(AuthMethod.GIS));
        assertFalse(store.isAuthMethodEntitled(AuthMethod.FLT1));
        assertFalse(store.isAuthMethodEntitled(AuthMethod.FHIS));
        // The valid list holds only u1, while the full list above holds both.
        assertEquals(1, store.getValidEntitlementList().size());
        assertEquals("Terrestrial", store.getValidEntitlementList().get(0).getTitle());
    }
}
