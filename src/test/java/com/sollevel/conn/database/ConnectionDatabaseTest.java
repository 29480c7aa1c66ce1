/*
 * Tests the login history database through its singleton. The first test inserts rows and purges
 * those whose ttl has passed. The second test writes a version 1 file by hand, clears the
 * singleton and reopens the file, so the upgrade path runs on real rows.
 */
package com.sollevel.conn.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.TestSupport;

import com.sollevel.conn.database.dao.AmIonHistoryDao;
import com.sollevel.conn.database.entity.AmIonHistoryRecord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The AmIOn login history: rows kept in login-history.db until their ttl, then purged as the
 * AmIOn test state purges them before it looks a network up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDatabaseTest {

    @Test
    public void loginHistoryIsKeptUntilItsExpiry() {
        ConnectionDatabase db = ConnectionDatabase.getInstance(RuntimeEnvironment.getApplication());
        AmIonHistoryDao dao = db.getDb().getLoginHistoryDao();
        long now = System.currentTimeMillis();
        // The ttl is now - 1000, so this row has already expired and deleteExpiredEntries(now)
        // removes it.
        dao.insertHistory(new AmIonHistoryRecord("Cafe", "GIS", now - 5000, now - 1000, 17050, "u4pruy", "u4pruz"));
        // Its ttl is three days ahead, so this is the Cafe row that must survive.
        dao.insertHistory(new AmIonHistoryRecord("Cafe", "GIS", now - 4000, now + 3 * 86400000L, 14407, "u4pruy", ""));
        dao.insertHistory(new AmIonHistoryRecord("Airport", "GIS", now - 3000, now + 86400000L, 14407, "", ""));

        dao.deleteExpiredEntries(now);
        db.performMaintenance();

        List<AmIonHistoryRecord> cafe = dao.getLoginHistory("Cafe", "GIS");
        // Of the two Cafe rows only the unexpired one is left.
        assertEquals(1, cafe.size());
        assertEquals(14407, cafe.get(0).getErrorCode());
        assertEquals(now + 3 * 86400000L, cafe.get(0).getTtl());
        assertEquals("u4pruy", cafe.get(0).getClocHash());
        // Three rows inserted minus the one expired row leaves 2.
        assertEquals(2, dao.getAllCount());
    }

    @Test
    public void upgradeFromVersionOneKeepsTheLoginHistory() throws Exception {
        // the file of the first version: a login of Cafe, and a row whose error code and ttl were
        // never stored
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Creates the old schema with the raw SQLite API under the same file name the database
        // class uses.
        SQLiteDatabase old = app.openOrCreateDatabase("login-history.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE amionHistory (timestamp INTEGER, clocHash TEXT, klocHash TEXT, authMethod TEXT,"
                + " ssid TEXT, errorCode INTEGER, ttl INTEGER, PRIMARY KEY (timestamp))");
        old.execSQL("INSERT INTO amionHistory VALUES (" + (now - 2000) + ", 'u4pruy', '', 'GIS', 'Cafe', 14407, "
                + (now + 86400000L) + ")");
        // This row has NULL in both errorCode and ttl.
        old.execSQL("INSERT INTO amionHistory VALUES (" + (now - 1000) + ", '', '', 'GIS', 'Cafe', NULL, NULL)");
        old.setVersion(1);
        old.close();
        // Clears the cached singleton so getInstance opens the file again and meets version 1.
        TestSupport.setStatic(ConnectionDatabase.class, "instance", null);

        List<AmIonHistoryRecord> cafe = ConnectionDatabase.getInstance(app).getDb().getLoginHistoryDao()
                .getLoginHistory("Cafe", "GIS");
        // Only the row with a stored code and ttl comes back; the row with NULLs does not.
        assertEquals(1, cafe.size());
        assertEquals(14407, cafe.get(0).getErrorCode());
    }
}
