package com.bramevel.hotspotfinder;

import a.o.g;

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
  private volatile LSHotspotDao _lSHotspotDao;

  private volatile LSOfflineLocationDao _lSOfflineLocationDao;

  @Override
  protected a.p.a.c_2 createOpenHelper(a.o.a_2 configuration) {
    // Schema version is 2; the identity hash passed below must match the one written to
    // room_master_table or opening the database fails.
    final g _openCallback = new g(configuration, new g.a_2(2) {
      @Override
      public void createAllTables(a.p.a.b_2 _db) {
        // Hotspots are removed together with their offline location through the cascading foreign
        // key on offlineEntryKey.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSHotspot` (`uid` TEXT NOT NULL, `city` TEXT, `country` TEXT, `customerId` TEXT, `macAddress` TEXT, `mapSearchName` TEXT, `mediaAccessType` TEXT, `offlineEntryKey` TEXT, `popId` TEXT, `providerName` TEXT, `region` TEXT, `siteAddress` TEXT, `siteDescription` TEXT, `siteName` TEXT, `siteType` TEXT, `ssid` TEXT, `state` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `zomGid` INTEGER NOT NULL, `distance` REAL NOT NULL, PRIMARY KEY(`uid`), FOREIGN KEY(`offlineEntryKey`) REFERENCES `LSOfflineLocation`(`key`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexing offlineEntryKey keeps the cascade delete and lookups by location from scanning
        // the whole hotspot table.
        _db.execSQL("CREATE  INDEX `index_LSHotspot_offlineEntryKey` ON `LSHotspot` (`offlineEntryKey`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LSOfflineLocation` (`key` TEXT NOT NULL, `name` TEXT, `centerLat` REAL NOT NULL, `centerLong` REAL NOT NULL, `radius` REAL NOT NULL, `size` REAL NOT NULL, `spanLat` REAL NOT NULL, `spanLong` REAL NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9f06c564b3cc5b1c8c68915c6f5d0d52\")");
      }

      @Override
      public void dropAllTables(a.p.a.b_2 _db) {
        _db.execSQL("DROP TABLE IF EXISTS `LSHotspot`");
        _db.execSQL("DROP TABLE IF EXISTS `LSOfflineLocation`");
      }

      @Override
      protected void onCreate(a.p.a.b_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(a.p.a.b_2 _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(a.p.a.b_2 _db) {
        // Expected shape of LSHotspot after a migration; the integer marks the primary key
        // position, and any mismatch with the real table aborts opening with an exception.
        final HashMap<String, a.o.k.a_2.a_3> _columnsLSHotspot = new HashMap<String, a.o.k.a_2.a_3>(21);
        _columnsLSHotspot.put("uid", new a.o.k.a_2.a_3("uid", "TEXT", true, 1));
        _columnsLSHotspot.put("city", new a.o.k.a_2.a_3("city", "TEXT", false, 0));
        _columnsLSHotspot.put("country", new a.o.k.a_2.a_3("country", "TEXT", false, 0));
        _columnsLSHotspot.put("customerId", new a.o.k.a_2.a_3("customerId", "TEXT", false, 0));
        _columnsLSHotspot.put("macAddress", new a.o.k.a_2.a_3("macAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("mapSearchName", new a.o.k.a_2.a_3("mapSearchName", "TEXT", false, 0));
        _columnsLSHotspot.put("mediaAccessType", new a.o.k.a_2.a_3("mediaAccessType", "TEXT", false, 0));
        _columnsLSHotspot.put("offlineEntryKey", new a.o.k.a_2.a_3("offlineEntryKey", "TEXT", false, 0));
        _columnsLSHotspot.put("popId", new a.o.k.a_2.a_3("popId", "TEXT", false, 0));
        _columnsLSHotspot.put("providerName", new a.o.k.a_2.a_3("providerName", "TEXT", false, 0));
        _columnsLSHotspot.put("region", new a.o.k.a_2.a_3("region", "TEXT", false, 0));
        _columnsLSHotspot.put("siteAddress", new a.o.k.a_2.a_3("siteAddress", "TEXT", false, 0));
        _columnsLSHotspot.put("siteDescription", new a.o.k.a_2.a_3("siteDescription", "TEXT", false, 0));
        _columnsLSHotspot.put("siteName", new a.o.k.a_2.a_3("siteName", "TEXT", false, 0));
        _columnsLSHotspot.put("siteType", new a.o.k.a_2.a_3("siteType", "TEXT", false, 0));
        _columnsLSHotspot.put("ssid", new a.o.k.a_2.a_3("ssid", "TEXT", false, 0));
        _columnsLSHotspot.put("state", new a.o.k.a_2.a_3("state", "TEXT", false, 0));
        _columnsLSHotspot.put("latitude", new a.o.k.a_2.a_3("latitude", "REAL", true, 0));
        _columnsLSHotspot.put("longitude", new a.o.k.a_2.a_3("longitude", "REAL", true, 0));
        _columnsLSHotspot.put("zomGid", new a.o.k.a_2.a_3("zomGid", "INTEGER", true, 0));
        _columnsLSHotspot.put("distance", new a.o.k.a_2.a_3("distance", "REAL", true, 0));
        final HashSet<a.o.k.a_2.b_2> _foreignKeysLSHotspot = new HashSet<a.o.k.a_2.b_2>(1);
        _foreignKeysLSHotspot.add(new a.o.k.a_2.b_2("LSOfflineLocation", "CASCADE", "NO ACTION",Arrays.asList("offlineEntryKey"), Arrays.asList("key")));
        final HashSet<a.o.k.a_2.d_2> _indicesLSHotspot = new HashSet<a.o.k.a_2.d_2>(1);
        _indicesLSHotspot.add(new a.o.k.a_2.d_2("index_LSHotspot_offlineEntryKey", false, Arrays.asList("offlineEntryKey")));
        final a.o.k.a_2 _infoLSHotspot = new a.o.k.a_2("LSHotspot", _columnsLSHotspot, _foreignKeysLSHotspot, _indicesLSHotspot);
        final a.o.k.a_2 _existingLSHotspot = a.o.k.a_2.read(_db, "LSHotspot");
        if (! _infoLSHotspot.equals(_existingLSHotspot)) {
          throw new IllegalStateException("Migration didn't properly handle LSHotspot(com.bramevel.db.entity.LSHotspotEntity).\n"
                  + " Expected:\n" + _infoLSHotspot + "\n"
                  + " Found:\n" + _existingLSHotspot);
        }
        final HashMap<String, a.o.k.a_2.a_3> _columnsLSOfflineLocation = new HashMap<String, a.o.k.a_2.a_3>(8);
        _columnsLSOfflineLocation.put("key", new a.o.k.a_2.a_3("key", "TEXT", true, 1));
        _columnsLSOfflineLocation.put("name", new a.o.k.a_2.a_3("name", "TEXT", false, 0));
        _columnsLSOfflineLocation.put("centerLat", new a.o.k.a_2.a_3("centerLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("centerLong", new a.o.k.a_2.a_3("centerLong", "REAL", true, 0));
        _columnsLSOfflineLocation.put("radius", new a.o.k.a_2.a_3("radius", "REAL", true, 0));
        _columnsLSOfflineLocation.put("size", new a.o.k.a_2.a_3("size", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLat", new a.o.k.a_2.a_3("spanLat", "REAL", true, 0));
        _columnsLSOfflineLocation.put("spanLong", new a.o.k.a_2.a_3("spanLong", "REAL", true, 0));
        final HashSet<a.o.k.a_2.b_2> _foreignKeysLSOfflineLocation = new HashSet<a.o.k.a_2.b_2>(0);
        final HashSet<a.o.k.a_2.d_2> _indicesLSOfflineLocation = new HashSet<a.o.k.a_2.d_2>(0);
        final a.o.k.a_2 _infoLSOfflineLocation = new a.o.k.a_2("LSOfflineLocation", _columnsLSOfflineLocation, _foreignKeysLSOfflineLocation, _indicesLSOfflineLocation);
        final a.o.k.a_2 _existingLSOfflineLocation = a.o.k.a_2.read(_db, "LSOfflineLocation");
        if (! _infoLSOfflineLocation.equals(_existingLSOfflineLocation)) {
          throw new IllegalStateException("Migration didn't properly handle LSOfflineLocation(com.bramevel.db.entity.LSOfflineLocationEntity).\n"
                  + " Expected:\n" + _infoLSOfflineLocation + "\n"
                  + " Found:\n" + _existingLSOfflineLocation);
        }
      }
    }, "9f06c564b3cc5b1c8c68915c6f5d0d52", "bfe9e78bb232606b129e4ca3a1d140c8");
    final a.p.a.c_2.b_2 _sqliteConfig = a.p.a.c_2.b_2.builder(configuration.b)
        .name(configuration.c)
        .callback(_openCallback)
        .build();
    final a.p.a.c_2 _helper = configuration.a.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected a.o.c_2 createInvalidationTracker() {
    return new a.o.c_2(this, "LSHotspot","LSOfflineLocation");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final a.p.a.b_2 _db = super.getOpenHelper().getWritableDatabase();
    // On LOLLIPOP and later foreign key checks are deferred to commit; on older versions they are
    // switched off for the connection and restored afterwards.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Hotspots are deleted before locations so no row ever points at a missing location.
      _db.execSQL("DELETE FROM `LSHotspot`");
      _db.execSQL("DELETE FROM `LSOfflineLocation`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The checkpoint and VACUUM run after the transaction so freed pages are returned; VACUUM is
      // skipped if a caller's outer transaction is still open, since it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LSHotspotDao LSHotspotDao() {
    // Double-checked lazy creation: the volatile field lets the fast path skip locking, and the
    // check under the lock ensures only one DAO instance is built.
    if (_lSHotspotDao != null) {
      return _lSHotspotDao;
    } else {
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
