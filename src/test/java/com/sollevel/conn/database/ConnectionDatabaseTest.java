package com.sollevel.conn.database;

import static org.junit.Assert.assertEquals;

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
        dao.insertHistory(new AmIonHistoryRecord("Cafe", "GIS", now - 5000, now - 1000, 17050, "u4pruy", "u4pruz"));
        dao.insertHistory(new AmIonHistoryRecord("Cafe", "GIS", now - 4000, now + 3 * 86400000L, 14407, "u4pruy", ""));
        dao.insertHistory(new AmIonHistoryRecord("Airport", "GIS", now - 3000, now + 86400000L, 14407, "", ""));

        dao.deleteExpiredEntries(now);
        db.performMaintenance();

        List<AmIonHistoryRecord> cafe = dao.getLoginHistory("Cafe", "GIS");
        assertEquals(1, cafe.size());
        assertEquals(14407, cafe.get(0).getErrorCode());
        assertEquals(now + 3 * 86400000L, cafe.get(0).getTtl());
        assertEquals("u4pruy", cafe.get(0).getClocHash());
        assertEquals(2, dao.getAllCount());
    }
}
