/*
 * Concrete Room database at schema version 2 with the single table amionHistory. createOpenHelper
 * wraps a RoomOpenHelper delegate that creates tables on a fresh install, forwards create and open
 * callbacks, and checks the table after a migration. Room compares the stored identity hash on
 * open to detect schema changes. An invalidation tracker watches amionHistory, and the DAO is
 * built lazily under double-checked locking.
 */
package com.sollevel.conn.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.sollevel.conn.database.dao.AmIonHistoryDao;
import com.sollevel.conn.database.dao.AmIonHistoryDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public final class LoginHistoryDatabase_Impl extends LoginHistoryDatabase {
  /**
   * volatile so the unsynchronized first read in getLoginHistoryDao sees a fully constructed DAO.
   */
  private volatile AmIonHistoryDao loginHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 2 here matches the target of ConnectionDatabase's migration1To2.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Same columns and constraints as the table that migration1To2 creates, so fresh installs
        // and migrated databases end up identical.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `amionHistory` (`timestamp` INTEGER NOT NULL, `clocHash` TEXT, `klocHash` TEXT, `authMethod` TEXT, `ssid` TEXT, `errorCode` INTEGER NOT NULL, `ttl` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
        // The master table stores the schema identity hash that Room checks each time the database
        // opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e7a1a5adca57cec16ced529f3f29f230\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this when it rebuilds the schema from scratch.
        _db.execSQL("DROP TABLE IF EXISTS `amionHistory`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database reference is stored and the invalidation tracker set up before user
        // callbacks run, so queries made in callbacks are tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // The expected table is built with Column(name, type, notNull, primaryKeyPosition):
      // timestamp is NOT NULL at key position 1, errorCode and ttl are NOT NULL, and the text
      // columns are nullable. It is then compared with the table actually read from disk. If a
      // migration left, say, a nullable ttl, the comparison fails and opening throws
      // IllegalStateException.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAmionHistory = new HashMap<String, TableInfo.Column>(7);
        _columnsAmionHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 1));
        _columnsAmionHistory.put("clocHash", new TableInfo.Column("clocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("klocHash", new TableInfo.Column("klocHash", "TEXT", false, 0));
        _columnsAmionHistory.put("authMethod", new TableInfo.Column("authMethod", "TEXT", false, 0));
        _columnsAmionHistory.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsAmionHistory.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0));
        _columnsAmionHistory.put("ttl", new TableInfo.Column("ttl", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAmionHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAmionHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAmionHistory = new TableInfo("amionHistory", _columnsAmionHistory, _foreignKeysAmionHistory, _indicesAmionHistory);
        final TableInfo _existingAmionHistory = TableInfo.read(_db, "amionHistory");
        if (! _infoAmionHistory.equals(_existingAmionHistory)) {
          throw new IllegalStateException("Migration didn't properly handle amionHistory(com.sollevel.conn.database.entity.LoginHistory).\n"
                  + " Expected:\n" + _infoAmionHistory + "\n"
                  + " Found:\n" + _existingAmionHistory);
        }
      }
    }, "e7a1a5adca57cec16ced529f3f29f230", "f0d986593ecf6fcf61913d1f93e00593");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name)
        .callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The helper factory comes from the builder configuration, so this method only supplies the
    // name and callback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "amionHistory");
  }

  @Override
  public void clearAllTables() {
    // Room skips this check when main-thread queries are allowed, as ConnectionDatabase's builder
    // does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `amionHistory`");
      super.setTransactionSuccessful();
    } finally {
      // Checkpoint and VACUUM run after the transaction ends; VACUUM is skipped when an outer
      // transaction is still open, because SQLite rejects VACUUM inside a transaction.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AmIonHistoryDao getLoginHistoryDao() {
    // Fast path without locking; the synchronized block re-checks so only one DAO is ever created.
    if (loginHistoryDao != null) {
      return loginHistoryDao;
    } else {
      synchronized(this) {
        if(loginHistoryDao == null) {
          loginHistoryDao = new AmIonHistoryDaoImpl(this);
        }
        return loginHistoryDao;
      }
    }
  }
}
