/*
 * Checks three storage classes of the hotspot service against the Robolectric application. The
 * tests cover a profile database round trip, the policy reader falling back when its config file
 * is cut short, and the oft-seen and connectivity-state stores. Each store is opened, used and
 * closed within one test, so no database handle carries over to the next test. Every test relies
 * on the @Before step having run first.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HotspotStoresTest {

    /**
     * The Robolectric application; the database and the app-files paths in these tests resolve
     * against it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadCoreLogging() {
        // as HotspotAgent does first: loads the core library, whose log the stores write to
        Hotspot.hotspotSetLogFileName(context, HotspotService.appLogFileName);
    }

    @Test
    public void profileDatabaseKeepsEachProfileWithItsProviderAndPriority() {
        // dbOpen must succeed before any profile call, which the assertTrue enforces; the second
        // constructor argument is passed as true.
        HotspotDB db = new HotspotDB(context, true);
        assertTrue(db.dbOpen(SQLiteDatabase.OPEN_READWRITE));
        try {
            // Profiles are stored and looked up by the hex form of the name, so the same hex
            // string goes to addProfile and to the SSID given to getProfile.
            String hex = CoreUtils.hexString("CafeNet");
            // The 7 and the 3 passed here are the values checked below as cpid and priority, and
            // "secret" as the psk.
            assertTrue(db.addProfile(hex, 7, false, "secret", null, 3));
            HotspotProfile p = db.getProfile(new SSID(hex), true);
            assertNotNull(p);
            assertEquals(7, p.cpid);
            assertEquals(3, p.priority);
            assertEquals("secret", p.psk);
            // an open-network lookup does not match a profile that carries a key
            assertNull(db.getProfile(new SSID(hex), false));
        } finally {
            // Closing in finally releases the database even when an assertion above fails.
            db.dbClose();
        }
    }

    @Test
    public void policyWithATruncatedConfigFileFallsBackToTheBlankPolicy() throws Exception {
        // The policy reads a file named config in this subdirectory of the app files; mkdirs is
        // only called when the directory does not exist yet.
        File dir = context.getFileStreamPath("ixvirio");
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // The XML opens the default dict and never closes it or the plist, so the document cannot
        // be parsed to its end.
        Files.write(new File(dir, "config").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<plist version=\"1.0\"><dict><key>default</key><dict>").getBytes("UTF-8"));

        // Constructing the policy reads the truncated file written above.
        HotspotPolicy policy = new HotspotPolicy(context);
        // A key is reported missing, so nothing from the partial config was kept.
        assertFalse(policy.keyExists("scan-interval-max"));
        // the client default policy still answers
        assertEquals(300, policy.getValueInteger("scan-interval-max"));
    }

    @Test
    public void oftSeenAndConnectivityStoresKeepTheirRecords() {
        // The oft-seen store has its own dbOpen, which must succeed before submit and getState.
        HotspotOftSeenStore seen = new HotspotOftSeenStore(context);
        assertTrue(seen.dbOpen());
        String hex = CoreUtils.hexString("HomeNet");
        // The store is given the current time before the scan entry, which is stamped from the
        // same clock, is submitted.
        seen.setCurrentTime(System.currentTimeMillis());
        // The entry carries the hex SSID, a BSSID, WPA2 capabilities and a signal level of -50.
        seen.submit(new ScanEntry(new SSID(hex), "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50,
                System.currentTimeMillis()));
        // The first sighting of this SSID and BSSID pair is recorded in the learning state.
        assertEquals(HotspotOftSeenStore.STATE_LEARNING, seen.getState(hex, "00:11:22:33:44:55"));
        // setState overrides the state of an existing pair, as the next assertion shows.
        seen.setState(hex, "00:11:22:33:44:55", HotspotOftSeenStore.STATE_IGNORING);
        assertEquals(HotspotOftSeenStore.STATE_IGNORING, seen.getState(hex, "00:11:22:33:44:55"));
        // A BSSID never submitted gives -1 rather than one of the state constants.
        assertEquals(-1, seen.getState(hex, "66:77:88:99:aa:bb"));
        seen.dbClose();

        // The connectivity-state store is opened separately, after the oft-seen store has been
        // closed.
        HotspotConnectivityStateStore states = new HotspotConnectivityStateStore(context);
        assertTrue(states.dbOpen());
        // The two integers 2 and 1 are not read back below; the test checks only presence, lookup
        // and deletion.
        assertTrue(states.addConnectionStateEntry(hex, "00:11:22:33:44:55", 2, 1));
        Hotspot.WiFiNetwork n = states.getConnectionState(hex, "00:11:22:33:44:55");
        assertNotNull(n);
        // The entry was stored under the hex string, yet getSsid returns the readable name.
        assertEquals("HomeNet", n.getSsid());
        assertTrue(states.isInConnectionStateStore(hex, "00:11:22:33:44:55"));
        assertTrue(states.deleteConnectionStateEntry(hex, "00:11:22:33:44:55"));
        // After a successful delete, the same lookup gives null.
        assertNull(states.getConnectionState(hex, "00:11:22:33:44:55"));
        states.dbClose();
    }
}
