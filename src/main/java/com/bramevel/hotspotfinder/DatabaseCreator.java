/*
 * Opens the app's Room database named "location-service-db" and upgrades it from schema version 1
 * to 2. The upgrade renames each old table aside, creates the new table and its index, copies the
 * old rows over, then drops the renamed tables. createDb builds the database, keeps it in mDb and
 * runs one query so Room opens the file and any pending migration runs right away. getDatabase
 * hands out mDb, which stays null until createDb has built it.
 */
package com.bramevel.hotspotfinder;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import android.content.Context;

import com.bramevel.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class DatabaseCreator {
 private static final String TAG = "DatabaseCreator";
 /**
  * Starts true so that the first createDb call wins the compareAndSet; it is never set back, so a
  * second call returns early even after the first has finished.
  */
 private final AtomicBoolean mInitializing = new AtomicBoolean(true);
 private AppDatabase mDb;
 private Context mContext;
 private DatabaseCreator mInstance;

 DatabaseCreator(Context context) {
  mContext = context;
 }

 /**
  * Copies the rows kept in the temporary tables into the new tables and drops the temporary tables.
  */
 private void migrateData(SupportSQLiteDatabase db) {

  // Runs on the caller's thread inside the migration. Failures are logged and rethrown.
    try {
     // db is the database handed to the migration. If it is null, nothing is copied or
     // dropped.
     if (db != null) {

      // SELECT * fills the listed columns by position, so the temp table's column order must match
      // this list. Rows with a null in any checked column are skipped, and they are lost when the
      // temp table is dropped.
      db.execSQL("INSERT INTO LSOfflineLocation ('key','name','centerLat','centerLong','radius' ,'size' ,'spanLat','spanLong') SELECT * FROM LSOfflineLocationTemp " +
        "WHERE `key` IS NOT NULL AND " +
        "`centerLat` IS NOT NULL AND " +
        "`centerLong` IS NOT NULL AND " +
        "`radius` IS NOT NULL AND " +
        "`size` IS NOT NULL AND " +
        "`spanLat` IS NOT NULL AND " +
        "`spanLong` IS NOT NULL");

      Log.i(TAG, "Inserted data to LSOfflineLocation");

      db.execSQL("DROP TABLE LSOfflineLocationTemp");

      Log.i(TAG, "Drop table LSOfflineLocationTemp");

      db.execSQL("INSERT INTO LSHotspot ('uid','city','country','customerId','macAddress' ,'mapSearchName','mediaAccessType','offlineEntryKey' ,'popId'," +
        "'providerName','region','siteAddress' ,'siteDescription','siteName','siteType' ,'ssid','state','latitude' ," +
        "'longitude','zomGid' ,'distance') SELECT * FROM LSHotspotTemp WHERE `uid` IS NOT NULL AND  `latitude` IS NOT NULL AND " +
        "`longitude` IS NOT NULL AND `zomGid` IS NOT NULL AND `distance` IS NOT NULL");

      Log.i(TAG, "Inserted data to LSHotspot");

      db.execSQL("DROP TABLE LSHotspotTemp");

      Log.i(TAG, "LSHotspotTemp Deleted");

      Log.i(TAG, "Migration completed from 1 to 2");

    }
    } catch (Exception e) {
    Log.e(TAG,"Migration failed from 1 to 2 :"+e);
    // Wrapping and rethrowing lets the failure leave migrate, so Room's open call fails too.
    throw new RuntimeException(e);
    }
 }

 void createDb() {
  Log.d(TAG, "Creating DB from " + Thread.currentThread().getName());

  if (!mInitializing.compareAndSet(true, false)) {

   return; // Already initializing
  }

  // The migration renames the old tables aside, creates the new ones, then hands the copy to
  // migrateData. Exceptions are logged and rethrown.
  Migration MIGRATION_1_2 = new Migration(1, 2) {
   @Override
   public void migrate(SupportSQLiteDatabase database) {

    try {
     Log.i(TAG, "Migration started from 1 to 2");
     // The renamed table keeps the old rows, which frees the name for the new table while
     // migrateData still has the old data to copy.
     database.execSQL("ALTER TABLE LSOfflineLocation RENAME TO LSOfflineLocationTemp");

     Log.i(TAG, "Rename table to LSOfflineLocationTemp");

     database.execSQL("CREATE TABLE IF NOT EXISTS LSOfflineLocation ('key' TEXT NOT NULL," +
       "'name' TEXT,'centerLat' REAL NOT NULL," +
       "'centerLong' REAL NOT NULL,'radius' REAL NOT NULL," +
       "'size' REAL NOT NULL," +
       "'spanLat' REAL NOT NULL," +
       "'spanLong' REAL NOT NULL,Primary Key ('key'))");


     Log.i(TAG, "Create data to LSOfflineLocationTemp");


     database.execSQL("ALTER TABLE LSHotspot RENAME TO LSHotspotTemp");


     Log.i(TAG, "Rename table to LSHotspotTemp");

     // In SQLite the renamed table keeps its index under the same name, so the name has to be
     // freed before the index is created again.
     database.execSQL("DROP INDEX index_LSHotspot_offlineEntryKey");

     Log.i(TAG, "Deleted index");

     database.execSQL("CREATE TABLE IF NOT EXISTS LSHotspot ('uid' TEXT NOT NULL," +
       "'city' TEXT,'country' TEXT ,'customerId' TEXT,'macAddress' TEXT ," +
       "'mapSearchName' TEXT,'mediaAccessType' TEXT,'offlineEntryKey' TEXT ," +
       "'popId' TEXT,'providerName' TEXT,'region' TEXT," +
       "'siteAddress' TEXT ," +
       "'siteDescription' TEXT,'siteName' TEXT," +
       "'siteType' TEXT ,'ssid' TEXT,'state' TEXT," +
       "'latitude' REAL NOT NULL ," +
       "'longitude' REAL NOT NULL," +
       "'zomGid' INTEGER NOT NULL,'distance' REAL NOT NULL," +
       "Primary Key ('uid')," +
       "Foreign Key ('offlineEntryKey') " +
       "REFERENCES LSOfflineLocation('key')" +
       "ON UPDATE NO ACTION ON DELETE CASCADE)");

     Log.i(TAG, "Create data to LSHotspot");

     // The new index is built on an empty table; the rows arrive afterwards in migrateData.
     database.execSQL("CREATE INDEX index_LSHotspot_offlineEntryKey ON LSHotspot (`offlineEntryKey`)");

     // Runs while migrate is still inside Room's open call, so the copy shares its transaction.
     migrateData(database);

    } catch (Exception e) {
     Log.e(TAG,"Migration failed from 1 to 2 :"+e);
     throw new RuntimeException(e);
    }

   }
  };

  RoomDatabase.Builder<AppDatabase> builder =
    Room.databaseBuilder(mContext, AppDatabase.class, "location-service-db").allowMainThreadQueries();
  builder.addMigrations(MIGRATION_1_2);


  // build does not open the file, so the migration has not run yet at this point.
  AppDatabase db = builder.build();

  Log.i(TAG, "DB was populated in thread " + Thread.currentThread().getName());

  mDb = db;

  // This is the first query on the database, so it makes Room open the file and run the migration
  // on this thread, before createDb returns.
  mDb.LSOfflineLocationDao().getLSOfflineLocationCount();

 }

 AppDatabase getDatabase() {
  // This is null before createDb reaches the assignment to mDb, and stays null if the build or
  // migration throws.
  return mDb;
 }

}
