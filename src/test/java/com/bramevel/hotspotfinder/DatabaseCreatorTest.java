/*
 * Builds a themis-unrelated first-version database file by hand, with two tables, an index and
 * three rows, and marks it version 1. It then lets DatabaseCreator open it and checks what
 * survives the upgrade. Of the two areas, only Harbour is expected to remain counted, and its
 * hotspot must still load with its site name.
 */
package com.bramevel.hotspotfinder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCreatorTest {
    @Test
    public void upgradeFromVersionOneKeepsTheSavedAreas() {
        // the file of the first version: a saved area with its hotspot, and an older area whose
        // size was never stored
        Application app = RuntimeEnvironment.getApplication();
        // Created under AppDatabase's own name, so createDb opens this file rather than a new one.
        SQLiteDatabase old = app.openOrCreateDatabase(AppDatabase.DATABASE_NAME, Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE LSOfflineLocation (`key` TEXT, `name` TEXT, `centerLat` REAL, `centerLong` REAL,"
                + " `radius` REAL, `size` REAL, `spanLat` REAL, `spanLong` REAL, PRIMARY KEY(`key`))");
        old.execSQL("CREATE TABLE LSHotspot (`uid` TEXT, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT,"
                + " `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT,"
                + " `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT,"
                + " `state` TEXT, `latitude` REAL, `longitude` REAL, `zomGid` INTEGER, `distance` REAL, PRIMARY KEY(`uid`))");
        old.execSQL("CREATE INDEX index_LSHotspot_offlineEntryKey ON LSHotspot (`offlineEntryKey`)");
        old.execSQL("INSERT INTO LSOfflineLocation VALUES ('Harbour', 'Harbour', 51.5, -0.12, 2.0, 1.5, 0.04, 0.04)");
        // The Old area has a NULL size, unlike Harbour's 1.5, and is the one the count later
        // leaves out.
        old.execSQL("INSERT INTO LSOfflineLocation VALUES ('Old', 'Old', 51.5, -0.12, 2.0, NULL, 0.04, 0.04)");
        old.execSQL("INSERT INTO LSHotspot (`uid`, `offlineEntryKey`, `siteName`, `latitude`, `longitude`, `zomGid`, `distance`)"
                + " VALUES ('hs-1', 'Harbour', 'Harbour Cafe', 51.5, -0.12, 7, 0.3)");
        // Version 1 is set and the handle closed before DatabaseCreator runs, so it finds a closed
        // file at version 1 and upgrades it.
        old.setVersion(1);
        old.close();

        DatabaseCreator creator = new DatabaseCreator(app);
        creator.createDb();

        AppDatabase database = creator.getDatabase();
        // Only one of the two stored areas is counted after the upgrade.
        assertEquals(1, database.LSOfflineLocationDao().getLSOfflineLocationCount());
        assertEquals("Harbour Cafe", database.LSHotspotDao().loadLSHotspot().get(0).getSiteName());
    }
}
