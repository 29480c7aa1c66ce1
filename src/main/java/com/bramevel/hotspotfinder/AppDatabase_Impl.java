/*
 * Concrete Room database. It builds the SQLite open helper that creates, validates and opens the
 * LSHotspot and LSOfflineLocation tables, and lazily hands out one DAO of each kind bound to this
 * database. Opening a connection turns foreign keys on, so removing an LSOfflineLocation row
 * cascades to the LSHotspot rows that reference it. validateMigration checks that after a
 * migration both tables match the expected columns, keys and indices. clearAllTables empties both
 * tables without letting foreign-key checks fail partway through.
 */
package com.bramevel.hotspotfinder;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import android.os.Build;

import com.bramevel.db.dao.LSHotspotDao;
import com.bramevel.db.dao.LSHotspotDao_Impl;
import com.bramevel.db.dao.LSOfflineLocationDao;
import com.bramevel.db.dao.LSOfflineLocationDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile, so the double-checked lazy creation below hands other threads a fully constructed
   * DAO; the other DAO field works the same way.
   */
  private volatile LSHotspotDao _lSHotspotDao;

  private volatile LSOfflineLocationDao _lSOfflineLocationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 2 is the schema version this helper opens; the two strings after the delegate are schema
    // hashes that RoomOpenHelper checks against the value stored in room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // LSHotspot may be created before the LSOfflineLocation table it references, because
        // SQLite checks foreign keys when rows change, not when tables are created.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSHotspot` (`uid` TEXT NOT NULL, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT, `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT, `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT, `state` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zomGid` INTEGER NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`offlineEntryKey`) REFERENCES `LSOfflineLocation`(`key`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the child column of the foreign key, so cascade deletes and lookups by
        // offlineEntryKey need not scan the whole table.
        _db.execSQL("CREATE  INDEX `index_LSHotspot_offlineEntryKey` ON `LSHotspot` (`offlineEntryKey`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSOfflineLocation` (`key` TEXT NOT NULL, `name` TEXT, `centerLat` REAL NOT NULL, `centerLong` REAL NOT NULL, `radius` REAL NOT NULL, `size` REAL NOT NULL, `spanLat` REAL NOT NULL, `spanLong` REAL NOT NULL, PRIMARY KEY(`key`))");
        // Row 42 holds the schema hash written at creation, which later opens compare with the
        // hash passed to RoomOpenHelper.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9f06c564b3cc5b1c8c68915c6f5d0d52\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops both tables without recreating them; createAllTables must run afterwards before
        // the DAOs can be used.
        _db.execSQL("DROP TABLE IF EXISTS `LSHotspot`");
        _db.execSQL("DROP TABLE IF EXISTS `LSOfflineLocation`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards the one-time creation event to every callback in mCallbacks, in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first, so the invalidation tracker and the callbacks see the open
        // connection.
        mDatabase = _db;
        // SQLite enforces foreign keys per connection and leaves them off by default; without
        // this, the ON DELETE CASCADE from LSHotspot to LSOfflineLocation would not run.
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, type, NOT NULL flag and position in the primary key, with 0
        // meaning not part of it; uid at position 1 is the only key column.
        final HashMap<String, TableInfo.Column> _columnsLSHotspot = new HashMap<String, TableInfo.Column>(21);
        _columnsLSHotspot.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsLSHotspot.put("city", new TableInfo.Column("city", "TEXT", false, 0));
        _columnsLSHotspot.put("country", new TableInfo.Column("country", "TEXT", false, 0));
        _columnsLSHotspot.put("customerId", new TableInfo.Column("customerId", "TEXT", false, 0));
        _columnsLSHotspot.put("macAddress", new TableInfo.Column("macAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("mapSearchName", new TableInfo.Column("mapSearchName", "TEXT", false, 0));
        _columnsLSHotspot.put("mediaAccessType", new TableInfo.Column("mediaAccessType", "TEXT", false, 0));
        _columnsLSHotspot.put("offlineEntryKey", new TableInfo.Column("offlineEntryKey", "TEXT", false, 0));
        _columnsLSHotspot.put("popId", new TableInfo.Column("popId", "TEXT", false, 0));
        _columnsLSHotspot.put("providerName", new TableInfo.Column("providerName", "TEXT", false, 0));
        _columnsLSHotspot.put("region", new TableInfo.Column("region", "TEXT", false, 0));
        _columnsLSHotspot.put("siteAddress", new TableInfo.Column("siteAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("siteDescription", new TableInfo.Column("siteDescription", "TEXT", false, 0));
        _columnsLSHotspot.put("siteName", new TableInfo.Column("siteName", "TEXT", false, 0));
        _columnsLSHotspot.put("siteType", new TableInfo.Column("siteType", "TEXT", false, 0));
        _columnsLSHotspot.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsLSHotspot.put("state", new TableInfo.Column("state", "TEXT", false, 0));
        _columnsLSHotspot.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        _columnsLSHotspot.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsLSHotspot.put("zomGid", new TableInfo.Column("zomGid", "INTEGER", true, 0));
        _columnsLSHotspot.put("distance", new TableInfo.Column("distance", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLSHotspot = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are the referenced table, ON DELETE action, ON UPDATE action, local columns
        // and referenced columns, matching the FOREIGN KEY clause in createAllTables.
        _foreignKeysLSHotspot.add(new TableInfo.ForeignKey("LSOfflineLocation", "CASCADE", "NO ACTION",Arrays.asList("offlineEntryKey"), Arrays.asList("key")));
        final HashSet<TableInfo.Index> _indicesLSHotspot = new HashSet<TableInfo.Index>(1);
        _indicesLSHotspot.add(new TableInfo.Index("index_LSHotspot_offlineEntryKey", false, Arrays.asList("offlineEntryKey")));
        final TableInfo _infoLSHotspot = new TableInfo("LSHotspot", _columnsLSHotspot, _foreignKeysLSHotspot, _indicesLSHotspot);
        final TableInfo _existingLSHotspot = TableInfo.read(_db, "LSHotspot");
        // Any difference between the expected schema and the one on disk in columns, types,
        // nullability, keys or indices fails, with both descriptions in the message.
        if (! _infoLSHotspot.equals(_existingLSHotspot)) {
          throw new IllegalStateException("Migration didn't properly handle LSHotspot(com.bramevel.db.entity.LSHotspotEntity).\n"
                  + " Expected:\n" + _infoLSHotspot + "\n"
                  + " Found:\n" + _existingLSHotspot);
        }
        final HashMap<String, TableInfo.Column> _columnsLSOfflineLocation = new HashMap<String, TableInfo.Column>(8);
        _columnsLSOfflineLocation.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsLSOfflineLocation.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsLSOfflineLocation.put("centerLat", new TableInfo.Column("centerLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("centerLong", new TableInfo.Column("centerLong", "REAL", true, 0));
        _columnsLSOfflineLocation.put("radius", new TableInfo.Column("radius", "REAL", true, 0));
        _columnsLSOfflineLocation.put("size", new TableInfo.Column("size", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLat", new TableInfo.Column("spanLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLong", new TableInfo.Column("spanLong", "REAL", true, 0));
        // Empty sets, since LSOfflineLocation declares no foreign keys or extra indices; key is
        // its only primary-key column.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLSOfflineLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLSOfflineLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLSOfflineLocation = new TableInfo("LSOfflineLocation", _columnsLSOfflineLocation, _foreignKeysLSOfflineLocation, _indicesLSOfflineLocation);
        final TableInfo _existingLSOfflineLocation = TableInfo.read(_db, "LSOfflineLocation");
        if (! _infoLSOfflineLocation.equals(_existingLSOfflineLocation)) {
          throw new IllegalStateException("Migration didn't properly handle LSOfflineLocation(com.bramevel.db.entity.LSOfflineLocationEntity).\n"
                  + " Expected:\n" + _infoLSOfflineLocation + "\n"
                  + " Found:\n" + _existingLSOfflineLocation);
        }
      }
    }, "9f06c564b3cc5b1c8c68915c6f5d0d52", "bfe9e78bb232606b129e4ca3a1d140c8");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration builds the helper, so whichever SQLite
    // implementation Room was configured with receives the callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both tables are registered, so observers of either table are notified after writes to it.
    return new InvalidationTracker(this, "LSHotspot","LSOfflineLocation");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were allowed, since deleting and
    // vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Child rows are deleted before parent rows; with checks deferred or off, no intermediate
      // state can trip the foreign key.
      _db.execSQL("DELETE FROM `LSHotspot`");
      _db.execSQL("DELETE FROM `LSOfflineLocation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The full WAL checkpoint moves the deletions into the main database file before VACUUM
      // rebuilds it; VACUUM is skipped while a transaction is still open because SQLite rejects it
      // there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LSHotspotDao LSHotspotDao() {
    // Lock-free fast path: once set, the field never changes, so the same DAO is returned for the
    // life of the database.
    if (_lSHotspotDao != null) {
      return _lSHotspotDao;
    } else {
      // Rechecked under the lock, so two threads racing past the first check still create only one
      // instance.
      synchronized(this) {
        if(_lSHotspotDao == null) {
          _lSHotspotDao = new LSHotspotDao_Impl(this);
        }
        return _lSHotspotDao;
      }
    }
  }

  @Override
  public LSOfflineLocationDao LSOfflineLocationDao() {
    if (_lSOfflineLocationDao != null) {
      return _lSOfflineLocationDao;
    } else {
      synchronized(this) {
        if(_lSOfflineLocationDao == null) {
          _lSOfflineLocationDao = new LSOfflineLocationDao_Impl(this);
        }
        return _lSOfflineLocationDao;
      }
    }
  }
}
