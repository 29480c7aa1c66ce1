package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bramevel.ILSOfflineDownloadCallback;
import com.bramevel.LSCore;
import com.bramevel.db.entity.LSOfflineLocationEntity;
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
public class OfflineAreaLimitTest {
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
    public void noMoreThanTwentyFiveAreasAreSaved() throws Exception {
        DatabaseCreator creator = new DatabaseCreator(RuntimeEnvironment.getApplication());
        creator.createDb();
        AppDatabase database = creator.getDatabase();
        for (int i = 0; i < 25; i++) {
            LSOfflineLocationEntity area = new LSOfflineLocationEntity();
            area.setKey("area" + i);
            area.setName("area" + i);
            database.LSOfflineLocationDao().insert(area);
        }

        LSCore.getHotspotFinder().downloadOfflineLocations(51.52, -0.10, 51.48, -0.14, "Harbour", downloadCallback);

        assertEquals(114, nextFinalStatus());
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
