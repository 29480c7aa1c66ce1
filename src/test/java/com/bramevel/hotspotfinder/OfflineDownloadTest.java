package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;
import com.fendaTro.OpenMobile.hotspot.HotspotFinderLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();
    private final ILSOfflineDownloadCallback downloadCallback = new ILSOfflineDownloadCallback() {
        @Override
        public void onDownloadStatus(int downloadStatus, LSOfflineLocationEntity entity) {
            statuses.add(downloadStatus);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        LSCore.initialize("sdk-key", "company", RuntimeEnvironment.getApplication(), new HotspotFinderLogger(), null);
        LSCore.setHotspotFinderUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private int nextFinalStatus() throws InterruptedException {
        Integer status;
        do {
            status = statuses.poll(10, TimeUnit.SECONDS);
        } while (status != null && status == 111);
        return status == null ? -1 : status;
    }

    @Test
    public void savedAreaKeepsItsHotspotsForTheOfflineSearch() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"UID\":\"hs-1\",\"SiteName\":\"Harbour Cafe\",\"SiteType\":\"Cafe\","
                + "\"Latitude\":51.5,\"Longitude\":-0.12}]"));

        LSCore.getHotspotFinder().downloadOfflineLocations(51.52, -0.10, 51.48, -0.14, "Harbour", downloadCallback);

        assertEquals(112, nextFinalStatus());
        assertEquals(1, LSCore.getHotspotFinder().getSavedOfflineLocations().size());
        final BlockingQueue<LSHotspotResponse> found = new LinkedBlockingQueue<LSHotspotResponse>();
        LSCore.getHotspotFinder().searchOfflineDb("Harbour", new ILSHotspotResponseCallback() {
            @Override
            public void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse response, int seqNum) {
                if (status == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                    found.add(response);
                }
            }
        });
        LSHotspotResponse response = found.poll(10, TimeUnit.SECONDS);
        assertEquals("Harbour Cafe", response.getHotspots().get(0).getSiteName());
    }
}
