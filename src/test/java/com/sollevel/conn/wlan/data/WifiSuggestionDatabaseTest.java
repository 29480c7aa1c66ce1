/*
 * Writes Wi-Fi suggestions, updates them, closes the Room database and reopens the same file. It
 * then checks what the DAO returns for all rows, for a row by SSID, for non-EAP rows and after
 * clear.
 */
package com.sollevel.conn.wlan.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSuggestionDatabaseTest {

    /**
     * Every call opens the same file name, so a reopened instance sees the earlier writes.
     * Main-thread queries are allowed because the test calls the DAO directly.
     */
    private static WifiSuggestionDatabase open(Application app) {
        return Room.databaseBuilder(app, WifiSuggestionDatabase.class, "wifisuggestion.db")
                .allowMainThreadQueries().build();
    }

    @Test
    public void suggestionsAreKeptAcrossReopening() {
        Application app = RuntimeEnvironment.getApplication();
        WifiSuggestionDatabase db = open(app);
        WifiSuggestionDao dao = db.getWifiSuggestionDao();
        dao.insertSSID(new WifiSuggestion("Lobby", "Open", 1000L, 1, false, false, false, false, 300L));
        dao.insertSSID(new WifiSuggestion("Cafe", "Open", 1000L, 1, true, false, false, false, 200L));
        dao.insertSSID(new WifiSuggestion("Corp", "EAP", 1000L, 2, false, false, false, true, 100L));
        // Each update must report exactly one changed row, so an unknown SSID would fail here.
        assertEquals(1, dao.updateConnected("Cafe", 500L));
        assertEquals(1, dao.setRemoved("Lobby", true));
        db.close();

        db = open(app);
        dao = db.getWifiSuggestionDao();
        // getAll returns two of the three rows, even though Lobby can still be read by SSID below
        // with removed set.
        assertEquals(2, dao.getAll().size());
        WifiSuggestion cafe = dao.getWifiSuggestion("Cafe");
        assertEquals(500L, cafe.getLastConnectedAt());
        assertEquals(true, cafe.isMetered());
        List<WifiSuggestion> nonEap = dao.getNonEAPNetworks();
        // Only Cafe: Corp is inserted with the "EAP" method and Lobby is marked removed.
        assertEquals(1, nonEap.size());
        assertEquals("Cafe", nonEap.get(0).getSSID());
        assertEquals(true, dao.getWifiSuggestion("Lobby").isRemoved());
        assertNull(dao.getWifiSuggestion("Nowhere"));

        // clear reports 3 rows and getAll is then empty, yet Corp can still be found by SSID.
        assertEquals(3, dao.clear());
        assertEquals(0, dao.getAll().size());
        assertFalse(dao.getWifiSuggestion("Corp") == null);
        db.close();
    }
}
