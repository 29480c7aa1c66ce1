/*
 * Room database implementation with one table, wifisuggestion, at schema version 1.
 * createOpenHelper supplies a delegate that creates, drops and validates that table and forwards
 * create and open events to registered callbacks. clearAllTables empties the table and compacts
 * the file. getWifiSuggestionDao creates the DAO lazily, once per database, using double-checked
 * locking over a volatile field.
 */
package com.sollevel.conn.wlan.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class WifiSuggestionDatabase_Impl extends WifiSuggestionDatabase {
  /**
   * Volatile so the unlocked first read in getWifiSuggestionDao sees a fully built instance once
   * another thread has set it.
   */
  private volatile WifiSuggestionDao _wifiSuggestionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is given schema version 1, and the two hash strings passed after it must agree
    // with the value recorded in room_master_table when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ssid is the primary key, so there is at most one row per SSID. Only security may be
        // NULL, and boolean flags are stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wifisuggestion` (`ssid` TEXT NOT NULL, `security` TEXT, `created_at` INTEGER NOT NULL, `is_metered` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `requires_appinteraction` INTEGER NOT NULL, `requires_userinteraction` INTEGER NOT NULL, `is_hidden` INTEGER NOT NULL, `last_connected_at` INTEGER NOT NULL, `removed` INTEGER NOT NULL, PRIMARY KEY(`ssid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row, however many times this
        // runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"550b0494a4d925736a86b23a723af8a8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only wifisuggestion; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `wifisuggestion`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised and before callbacks run, so both see
        // the opened database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected schema: ten columns, with ssid as primary key position 1, no foreign
        // keys and no indices. It then compares that schema with TableInfo.read on the real table,
        // and any difference throws IllegalStateException showing both.
        final HashMap<String, TableInfo.Column> _columnsWifisuggestion = new HashMap<String, TableInfo.Column>(10);
        _columnsWifisuggestion.put("ssid", new TableInfo.Column("ssid", "TEXT", true, 1));
        _columnsWifisuggestion.put("security", new TableInfo.Column("security", "TEXT", false, 0));
        _columnsWifisuggestion.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
        _columnsWifisuggestion.put("is_metered", new TableInfo.Column("is_metered", "INTEGER", true, 0));
        _columnsWifisuggestion.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsWifisuggestion.put("requires_appinteraction", new TableInfo.Column("requires_appinteraction", "INTEGER", true, 0));
        _columnsWifisuggestion.put("requires_userinteraction", new TableInfo.Column("requires_userinteraction", "INTEGER", true, 0));
        _columnsWifisuggestion.put("is_hidden", new TableInfo.Column("is_hidden", "INTEGER", true, 0));
        _columnsWifisuggestion.put("last_connected_at", new TableInfo.Column("last_connected_at", "INTEGER", true, 0));
        _columnsWifisuggestion.put("removed", new TableInfo.Column("removed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWifisuggestion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWifisuggestion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWifisuggestion = new TableInfo("wifisuggestion", _columnsWifisuggestion, _foreignKeysWifisuggestion, _indicesWifisuggestion);
        final TableInfo _existingWifisuggestion = TableInfo.read(_db, "wifisuggestion");
        if (! _infoWifisuggestion.equals(_existingWifisuggestion)) {
          throw new IllegalStateException("Migration didn't properly handle wifisuggestion(com.sollevel.conn.wlan.data.WifiSuggestionData).\n"
                  + " Expected:\n" + _infoWifisuggestion + "\n"
                  + " Found:\n" + _existingWifisuggestion);
        }
      }
    }, "550b0494a4d925736a86b23a723af8a8", "f3604e7095505b2f591c95a454d5822b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change tracking covers only the wifisuggestion table.
    return new InvalidationTracker(this, "wifisuggestion");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the database configuration allows it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `wifisuggestion`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally so the transaction always ends, even if the DELETE throws.
      super.endTransaction();
      // A full WAL checkpoint runs first. VACUUM follows only outside any enclosing transaction,
      // because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WifiSuggestionDao getWifiSuggestionDao() {
    // Fast path without locking; the synchronized block re-checks the field so only one DAO is
    // ever created.
    if (_wifiSuggestionDao != null) {
      return _wifiSuggestionDao;
    } else {
      synchronized(this) {
        if(_wifiSuggestionDao == null) {
          _wifiSuggestionDao = new WifiSuggestionDaoImpl(this);
        }
        return _wifiSuggestionDao;
      }
    }
  }
}
