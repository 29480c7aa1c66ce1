/*
 * Gives each offline-area test a started MockWebServer as the finder's URL and a callback that
 * queues every download status. nextFinalStatus then turns that queue into one result for the test
 * to assert.
 */
package com.bramevel.hotspotfinder;

import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCore;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.fendaTro.OpenMobile.hotspot.HotspotFinderLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Set-up of the offline-area tests: the finder against a local server, and the statuses that its
 * downloads report. Each test class runs in its own JVM, since LSCore keeps its first context.
 */
public abstract class OfflineAreaTestBase {
    protected final MockWebServer server = new MockWebServer();
    /**
     * Filled from whatever thread reports download status, and drained by the test thread. A
     * blocking queue lets the test wait for reports.
     */
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
    protected final ILSOfflineDownloadCallback downloadCallback = new ILSOfflineDownloadCallback() {
        @Override
        public void onDownloadStatus(int downloadStatus, LSOfflineLocationEntity entity) {
            statuses.add(downloadStatus);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        // LSCore is initialized before the URL is set, so the server URL replaces any default the
        // initialization sets.
        LSCore.initialize("sdk-key", "company", RuntimeEnvironment.getApplication(), new HotspotFinderLogger(), null);
        LSCore.setHotspotFinderUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Each wait lasts up to ten seconds. For example, reports 111, 111, 112 return 112, and no
     * report within the wait returns -1.
     */
    protected int nextFinalStatus() throws InterruptedException {
        Integer status;
        do {
            status = statuses.poll(10, TimeUnit.SECONDS);
        } while (status != null && status == 111);
        return status == null ? -1 : status;
    }
}
