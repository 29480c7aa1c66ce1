/*
 * Connects the entitlement schema to Room. It supplies the open helper that creates, drops and
 * validates the entitlement table, the invalidation tracker for that table, a table-clearing
 * routine, and one lazily created DAO. Room calls createOpenHelper and createInvalidationTracker
 * while it builds the database. The delegate callbacks then run when SQLite creates or opens the
 * file.
 */
package com.sollevel.entitlements;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class EntitlementDatabase_Impl extends EntitlementDatabase {
  private volatile EntitlementDao _entitlementDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 1 is the schema version. The two hash strings are schema identity values that
    // Room checks against what it stored on an earlier open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags must match the expected TableInfo in validateMigration
        // and the DAO's binds. id is the primary key that INSERT OR REPLACE depends on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `entitlement` (`id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `networkPackValue` INTEGER NOT NULL, `token` TEXT, `duration` INTEGER NOT NULL, `validityType` TEXT, `startedAt` TEXT, `expireOn` TEXT, `active` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in Room's bookkeeping table, so a later open can tell
        // whether the schema changed.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e08b27e30fea1c9a3ecb43cee74ba462\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `entitlement`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Stores the open database and starts invalidation tracking before any registered callback
      // runs, so callbacks see a ready database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Builds the expected shape of the entitlement table, with id at primary key position 1 and
      // no foreign keys or indices. It reads the actual table and throws IllegalStateException
      // listing both when they differ. An incomplete migration therefore fails at open rather than
      // at a later query.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsEntitlement = new HashMap<String, TableInfo.Column>(10);
        _columnsEntitlement.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsEntitlement.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsEntitlement.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsEntitlement.put("networkPackValue", new TableInfo.Column("networkPackValue", "INTEGER", true, 0));
        _columnsEntitlement.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsEntitlement.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsEntitlement.put("validityType", new TableInfo.Column("validityType", "TEXT", false, 0));
        _columnsEntitlement.put("startedAt", new TableInfo.Column("startedAt", "TEXT", false, 0));
        _columnsEntitlement.put("expireOn", new TableInfo.Column("expireOn", "TEXT", false, 0));
        _columnsEntitlement.put("active", new TableInfo.Column("active", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEntitlement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEntitlement = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEntitlement = new TableInfo("entitlement", _columnsEntitlement, _foreignKeysEntitlement, _indicesEntitlement);
        final TableInfo _existingEntitlement = TableInfo.read(_db, "entitlement");
        if (! _infoEntitlement.equals(_existingEntitlement)) {
          throw new IllegalStateException("Migration didn't properly handle entitlement(com.sollevel.entitlements.Entitlement).\n"
                  + " Expected:\n" + _infoEntitlement + "\n"
                  + " Found:\n" + _existingEntitlement);
        }
      }
    }, "e08b27e30fea1c9a3ecb43cee74ba462", "79a3828c9df23b65c66e4f03b586ea2a");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Watches only the entitlement table for changes.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "entitlement");
  }

  /**
   * Deletes all entitlement rows in a transaction, then forces a full write-ahead-log checkpoint
   * and runs VACUUM to shrink the file. VACUUM is skipped while a transaction is still open,
   * because SQLite refuses it there. assertNotMainThread checks the calling thread in the same way
   * Room does for its queries.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `entitlement`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking on the volatile field creates one DAO per database instance; later
   * calls return it without taking the lock.
   */
  @Override
  public EntitlementDao getEntitlementDao() {
    if (_entitlementDao != null) {
      return _entitlementDao;
    } else {
      synchronized(this) {
        if(_entitlementDao == null) {
          _entitlementDao = new EntitlementDao_Impl(this);
        }
        return _entitlementDao;
      }
    }
  }
}
