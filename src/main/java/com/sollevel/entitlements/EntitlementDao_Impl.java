/*
 * Implements the entitlement DAO on a Room database with hand-bound SQLite statements. The
 * constructor prepares an insert adapter and shared delete and update statements once. Each write
 * method acquires its statement, runs it inside a database transaction and then releases it.
 * getAll maps every cursor row into a new Entitlement. Column names and bind positions must stay
 * in step with the table schema and with the Entitlement constructor.
 */
package com.sollevel.entitlements;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public final class EntitlementDao_Impl implements EntitlementDao {
  private final RoomDatabase __db;

  /**
   * Binds an Entitlement into the INSERT OR REPLACE statement; only insertEntitlement uses it.
   */
  private final EntityInsertionAdapter<Entitlement> __insertionAdapterOfEntitlement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEntitlements;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEntitlementById;

  public EntitlementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEntitlement = new EntityInsertionAdapter<Entitlement>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns an insert on id, the primary key, into an upsert: inserting an
        // entitlement whose id already exists replaces the whole old row instead of failing.
        return "INSERT OR REPLACE INTO `entitlement`(`id`,`title`,`description`,`networkPackValue`,`token`,`duration`,`validityType`,`startedAt`,`expireOn`,`active`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Entitlement value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        stmt.bindLong(4, value.getNetworkPackValue());
        if (value.getToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getToken());
        }
        stmt.bindLong(6, value.getDuration());
        if (value.getValidityType() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getValidityType());
        }
        if (value.getStartedAt() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStartedAt());
        }
        if (value.getExpireOn() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getExpireOn());
        }
        final int _tmp;
        // SQLite has no boolean type, so active is stored as 1 or 0; getAll turns any non-zero
        // value back into true.
        _tmp = value.isActive() ? 1 : 0;
        stmt.bindLong(10, _tmp);
      }
    };
    this.__preparedStmtOfDeleteAllEntitlements = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from entitlement";
        return _query;
      }
    };
    // Created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from entitlement where id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEntitlementById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update entitlement set active = ? where id = ?";
        return _query;
      }
    };
  }

  /**
   * Runs the insert in its own transaction and returns the row id SQLite assigns. If the insert
   * throws, setTransactionSuccessful is skipped and endTransaction rolls the insert back.
   */
  @Override
  public long insertEntitlement(Entitlement entitlement) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfEntitlement.insertAndReturnId(entitlement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllEntitlements() {
    // The statement is acquired before the transaction and released in finally only after
    // endTransaction, so it goes back to the shared pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntitlements.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEntitlements.release(_stmt);
    }
  }

  /**
   * Sets the active flag of the row with the given id and returns how many rows changed: 1 for a
   * match, 0 when no row has that id. A null id binds NULL, and because id = NULL never matches in
   * SQL, the result is then 0.
   */
  @Override
  public int updateEntitlementById(String id, boolean active) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEntitlementById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = active ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateEntitlementById.release(_stmt);
    }
  }

  /**
   * Runs the same shared delete-all statement as deleteAllEntitlements, with the same transaction
   * and release steps.
   */
  @Override
  public void nukeTable() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllEntitlements.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllEntitlements.release(_stmt);
    }
  }

  /**
   * Reads every row with no bind arguments, so an empty table yields an empty list. Column indexes
   * are looked up by name once before the loop, and getColumnIndexOrThrow throws if the table
   * lacks any of the ten columns.
   */
  @Override
  public List<Entitlement> getAll() {
    final String _sql = "select * from entitlement";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfNetworkPackValue = _cursor.getColumnIndexOrThrow("networkPackValue");
      final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfValidityType = _cursor.getColumnIndexOrThrow("validityType");
      final int _cursorIndexOfStartedAt = _cursor.getColumnIndexOrThrow("startedAt");
      final int _cursorIndexOfExpireOn = _cursor.getColumnIndexOrThrow("expireOn");
      final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
      // Sized to the cursor's row count so the list does not grow while rows are added.
      final List<Entitlement> _result = new ArrayList<Entitlement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Entitlement _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final long _tmpNetworkPackValue;
        _tmpNetworkPackValue = _cursor.getLong(_cursorIndexOfNetworkPackValue);
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final String _tmpValidityType;
        _tmpValidityType = _cursor.getString(_cursorIndexOfValidityType);
        final String _tmpStartedAt;
        _tmpStartedAt = _cursor.getString(_cursorIndexOfStartedAt);
        final String _tmpExpireOn;
        _tmpExpireOn = _cursor.getString(_cursorIndexOfExpireOn);
        final boolean _tmpActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        // Title comes first here to match the constructor's parameter order.
        _item = new Entitlement(_tmpTitle,_tmpId,_tmpDescription,_tmpNetworkPackValue,_tmpToken,_tmpDuration,_tmpValidityType,_tmpStartedAt,_tmpExpireOn,_tmpActive);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query is released back to Room's pool even when a read
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
