/*
 * Room data access for the LSOfflineLocation table. It writes single entities or lists through one
 * INSERT OR REPLACE adapter, deletes or renames rows by key through shared prepared statements,
 * and reads back either a row count or every row as entities. Each write opens its own transaction
 * on the shared RoomDatabase and commits only if the statement runs without throwing. Reads go
 * straight through query and always close the cursor and release the pooled query in finally.
 * Deleting a location also removes the LSHotspot rows that point at it, because AppDatabase_Impl
 * turns foreign keys on and declares ON DELETE CASCADE.
 */
package com.bramevel.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import com.bramevel.db.entity.LSOfflineLocationEntity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class LSOfflineLocationDao_Impl implements LSOfflineLocationDao {
  private final RoomDatabase __db;

  /**
   * Binds one entity per execution into the INSERT OR REPLACE statement, so a row whose key
   * already exists is replaced instead of raising a conflict.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLSOfflineLocationEntity;

  /**
   * Compiled once and lent out by acquire, so every caller must hand the statement back with
   * release; the rename statement below follows the same rule.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteLSOfflineLocationEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLocationName;

  public LSOfflineLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLSOfflineLocationEntity = new EntityInsertionAdapter<LSOfflineLocationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LSOfflineLocation`(`key`,`name`,`centerLat`,`centerLong`,`radius`,`size`,`spanLat`,`spanLong`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LSOfflineLocationEntity value) {
        // A null key is bound as NULL, which the NOT NULL key column declared in createAllTables
        // rejects, so the insert throws.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // Placeholders 3 to 8 follow the column order in the INSERT text; reordering one side
        // without the other stores values in the wrong columns.
        stmt.bindDouble(3, value.getCenterLat());
        stmt.bindDouble(4, value.getCenterLong());
        stmt.bindDouble(5, value.getRadius());
        stmt.bindDouble(6, value.getSize());
        stmt.bindDouble(7, value.getSpanLat());
        stmt.bindDouble(8, value.getSpanLong());
      }
    };
    this.__preparedStmtOfDeleteLSOfflineLocationEntity = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LSOfflineLocation WHERE Key= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLocationName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE LSOfflineLocation SET name = ? WHERE Key = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LSOfflineLocationEntity lSOfflineLocationEntity) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfLSOfflineLocationEntity.insert(lSOfflineLocationEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<LSOfflineLocationEntity> locations) {
    __db.beginTransaction();
    try {
      // The whole list shares one transaction, so if any element fails, setTransactionSuccessful
      // is skipped and nothing from the list is kept; an empty list commits nothing.
      __insertionAdapterOfLSOfflineLocationEntity.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLSOfflineLocationEntity(final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLSOfflineLocationEntity.acquire();
    __db.beginTransaction();
    try {
      // With a null key the WHERE clause compares against NULL, which matches no row, so nothing
      // is deleted.
      if (key == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Release runs after endTransaction inside finally, so the statement returns to the pool
      // even when execution threw.
      __db.endTransaction();
      __preparedStmtOfDeleteLSOfflineLocationEntity.release(_stmt);
    }
  }

  @Override
  public void updateLocationName(final String key, final String name) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLocationName.acquire();
    __db.beginTransaction();
    try {
      // name is bound to placeholder 1 and key to 2 to match the SQL text, the reverse of the
      // parameter order; an unknown key updates zero rows without error.
      if (name == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, name);
      }
      if (key == null) {
        _stmt.bindNull(2);
      } else {
        _stmt.bindString(2, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLocationName.release(_stmt);
    }
  }

  @Override
  public int getLSOfflineLocationCount() {
    final String _sql = "select COUNT(*) from LSOfflineLocation";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row, so the else branch only guards an empty cursor and
      // returns 0.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LSOfflineLocationEntity> loadLSOfflineLocations() {
    final String _sql = "SELECT * FROM LSOfflineLocation";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if the table lacks any of these columns.
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfCenterLat = _cursor.getColumnIndexOrThrow("centerLat");
      final int _cursorIndexOfCenterLong = _cursor.getColumnIndexOrThrow("centerLong");
      final int _cursorIndexOfRadius = _cursor.getColumnIndexOrThrow("radius");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfSpanLat = _cursor.getColumnIndexOrThrow("spanLat");
      final int _cursorIndexOfSpanLong = _cursor.getColumnIndexOrThrow("spanLong");
      // Presized to the row count; an empty table gives an empty list, never null.
      final List<LSOfflineLocationEntity> _result = new ArrayList<LSOfflineLocationEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LSOfflineLocationEntity _item;
        _item = new LSOfflineLocationEntity();
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final double _tmpCenterLat;
        _tmpCenterLat = _cursor.getDouble(_cursorIndexOfCenterLat);
        _item.setCenterLat(_tmpCenterLat);
        final double _tmpCenterLong;
        _tmpCenterLong = _cursor.getDouble(_cursorIndexOfCenterLong);
        _item.setCenterLong(_tmpCenterLong);
        final double _tmpRadius;
        _tmpRadius = _cursor.getDouble(_cursorIndexOfRadius);
        _item.setRadius(_tmpRadius);
        final double _tmpSize;
        _tmpSize = _cursor.getDouble(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final double _tmpSpanLat;
        _tmpSpanLat = _cursor.getDouble(_cursorIndexOfSpanLat);
        _item.setSpanLat(_tmpSpanLat);
        final double _tmpSpanLong;
        _tmpSpanLong = _cursor.getDouble(_cursorIndexOfSpanLong);
        _item.setSpanLong(_tmpSpanLong);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
