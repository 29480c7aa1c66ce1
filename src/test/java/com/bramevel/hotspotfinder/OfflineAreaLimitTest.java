/*
 * Fills the area table with 25 entries, then asks for one more download. The test expects final
 * status 114, and expects that no request reaches the server.
 */
package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bramevel.LSCore;
import com.bramevel.db.entity.LSOfflineLocationEntity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineAreaLimitTest extends OfflineAreaTestBase {
    @Test
    public void noMoreThanTwentyFiveAreasAreSaved() throws Exception {
        DatabaseCreator creator = new DatabaseCreator(RuntimeEnvironment.getApplication());
        creator.createDb();
        AppDatabase database = creator.getDatabase();
        // Keys area0 to area24 make 25 distinct saved areas.
        for (int i = 0; i < 25; i++) {
            LSOfflineLocationEntity area = new LSOfflineLocationEntity();
            area.setKey("area" + i);
            area.setName("area" + i);
            database.LSOfflineLocationDao().insert(area);
        }

        LSCore.getHotspotFinder().downloadOfflineLocations(51.52, -0.10, 51.48, -0.14, "Harbour", downloadCallback);

        // The final status is the first report other than 111, within the wait used by
        // nextFinalStatus.
        assertEquals(114, nextFinalStatus());
        // Waiting one second with no request shows the download was refused without any network
        // call.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
