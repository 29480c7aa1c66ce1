/*
 * Checks offline hotspot areas through LSCore's hotspot finder against the MockWebServer and
 * download callback that OfflineAreaTestBase supplies. Each test enqueues a one-hotspot JSON body,
 * downloads a bounding box under a name and waits for final status 112 before it reads the saved
 * areas. One test then searches the offline store by that name; the other renames the newest area
 * and deletes it.
 */
package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;

import com.bramevel.ILSHotspotResponseCallback;
import com.bramevel.LSCore;
import com.bramevel.LSHotspotResponse;
import com.bramevel.db.entity.LSOfflineLocationEntity;
import com.bramevel.hotspotfinder.constants.EnumSearchStatus;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest extends OfflineAreaTestBase {
    @Test
    public void savedAreaKeepsItsHotspotsForTheOfflineSearch() throws Exception {
        // One hotspot as the server's JSON array, placed inside the box downloaded next.
        server.enqueue(new MockResponse().setBody("[{\"UID\":\"hs-1\",\"SiteName\":\"Harbour Cafe\",\"SiteType\":\"Cafe\","
                + "\"Latitude\":51.5,\"Longitude\":-0.12}]"));

        // Box corners 51.52,-0.10 and 51.48,-0.14; the hotspot at 51.5,-0.12 lies between them in
        // both latitude and longitude.
        LSCore.getHotspotFinder().downloadOfflineLocations(51.52, -0.10, 51.48, -0.14, "Harbour", downloadCallback);

        assertEquals(112, nextFinalStatus());
        assertEquals(1, LSCore.getHotspotFinder().getSavedOfflineLocations().size());
        final BlockingQueue<LSHotspotResponse> found = new LinkedBlockingQueue<LSHotspotResponse>();
        // Only the offline success status queues a response; with any other status the queue stays
        // empty, the poll returns null after 10 seconds and the next line fails.
        LSCore.getHotspotFinder().searchOfflineDb("Harbour", new ILSHotspotResponseCallback() {
            @Override
            public void onHotspotResponse(EnumSearchStatus status, LSHotspotResponse response, int errorCode) {
                if (status == EnumSearchStatus.OFFLINE_SEARCH_SUCCESS) {
                    found.add(response);
                }
            }
        });
        LSHotspotResponse response = found.poll(10, TimeUnit.SECONDS);
        assertEquals("Harbour Cafe", response.getHotspots().get(0).getSiteName());
    }

    @Test
    public void renamedAreaTakesTheNewName() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"UID\":\"hs-2\",\"SiteName\":\"Quay Bar\",\"SiteType\":\"Bar\","
                + "\"Latitude\":40.0,\"Longitude\":-4.0}]"));
        LSCore.getHotspotFinder().downloadOfflineLocations(40.5, -3.5, 39.5, -4.5, "Quay", downloadCallback);
        assertEquals(112, nextFinalStatus());
        List<LSOfflineLocationEntity> saved = LSCore.getHotspotFinder().getSavedOfflineLocations();
        // The newest area is the last in the saved list; its key addresses both the rename and the
        // delete.
        String key = saved.get(saved.size() - 1).getKey();

        LSCore.getHotspotFinder().updateOfflineLocationName(key, "Old Town");

        saved = LSCore.getHotspotFinder().getSavedOfflineLocations();
        // Deleted before the assertion, which uses the list read just after the rename, so the
        // area is removed whether or not the name check passes.
        LSCore.getHotspotFinder().deleteOfflineLocationEntity(key);
        assertEquals("Old Town", saved.get(saved.size() - 1).getName());
    }
}
