/*
 * Checks that a cached access-point answer survives a maintenance pass right after it is stored,
 * and is deleted by a later pass once the clock has moved on five hours. ThemisHandler writes the
 * row. The helpers fire whatever alarm is scheduled next and count the rows in the networks_cache
 * table of themis_db. The staleness limit must therefore lie somewhere above zero and below five
 * hours.
 */
package app.themis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.wifi.WifiNetwork;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.cache") // its clock is then the one the test advances
public class ThemisCacheTest {

    /**
     * Opens the database read-only and closes it in the finally block, so a failing count query
     * does not leave the handle open for the next read.
     */
    private static long cachedRows(Application app) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("themis_db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "networks_cache");
        } finally {
            db.close();
        }
    }

    private static void fireMaintenanceAlarm(Application app) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sends the PendingIntent of the earliest scheduled alarm directly, so the test does not
        // wait for its trigger time.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled once, then again after half a second, so that work the alarm started
        // and posted back later is also run before the rows are counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersStayUntilTheDailyMaintenanceFindsThemStale() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThemisHandler handler = new ThemisHandler(app);
        WifiNetwork network = new WifiNetwork("Cafe", "00:11:22:33:44:55", "[ESS]", -50, 2412, "Open");
        ThemisApResponse response = new ThemisApResponse(ThemisApResponse.ResponseSource.REST);
        response.name = "Cafe";
        response.domains.add(network.bssidStripped);
        network.setThemisNetworksResponse(app, response);

        handler.updateCache(network, response);
        fireMaintenanceAlarm(app);
        assertEquals(1, cachedRows(app));

        // Only the clock moves between the two passes, so the second count differs from the first
        // solely through the age of the stored answer.
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        fireMaintenanceAlarm(app);
        assertEquals(0, cachedRows(app));
    }
}
