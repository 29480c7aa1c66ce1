/*
 * Stores and queries Wi-Fi suggestions in the Room table wifisuggestion, mapping each row to and
 * from a WifiSuggestion. Writes use prepared statements: an insert-or-replace adapter, plus shared
 * update statements that are acquired, bound, run inside a transaction and then released. Reads
 * build a RoomSQLiteQuery, look up column indexes by name, walk the Cursor and set the removed
 * field on each object after constructing it. None of the methods delete a row: setRemoved and
 * clear only flip the removed flag. Every list query filters on removed = '0', but
 * getWifiSuggestion does not, so removed rows remain visible through it.
 */
package com.sollevel.conn.wlan.data;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked warnings are suppressed because insertionAdapter has the raw EntityInsertionAdapter
 * type while insertAndReturnId is passed a WifiSuggestion.
 */
@SuppressWarnings("unchecked")
public final class WifiSuggestionDaoImpl implements WifiSuggestionDao {
  /**
   * Used both to create the statements below and to run every transaction and query.
   */
  private final RoomDatabase database;

  private final EntityInsertionAdapter insertionAdapter;

  /**
   * Shared statements keep one compiled statement for reuse; each use must pair acquire with
   * release, as the update methods do in their finally blocks.
   */
  private final SharedSQLiteStatement updateLastConnectedStatement;

  private final SharedSQLiteStatement updateRemovedStatement;

  private final SharedSQLiteStatement markAllRemovedStatement;

  /**
   * Only the SQL text and bindings are defined here; the statements run later, when the DAO
   * methods acquire them.
   */
  public WifiSuggestionDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<WifiSuggestion>(database) {
      @Override
      public void bind(SupportSQLiteStatement stmt, WifiSuggestion value) {
        // Bind positions 1 to 10 follow the column list in createQuery, so adding or reordering a
        // column means changing both places. A null SSID is stored as SQL NULL.
        if (value.ssid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ssid);
        }
        if (value.getSecurityType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSecurityType());
        }
        stmt.bindLong(3, value.getCreatedAt());
        final int _tmp;
        // Booleans are stored as the integers 1 and 0; the read methods treat any nonzero value as
        // true.
        _tmp = value.isMetered() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.getPriority());
        final int _tmp_1;
        _tmp_1 = value.isAppInteractionRequired() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isUserInteractionRequired() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isHidden() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        stmt.bindLong(9, value.getLastConnectedAt());
        final int _tmp_4;
        _tmp_4 = value.isRemoved() ? 1 : 0;
        stmt.bindLong(10, _tmp_4);
      }

      @Override
      public String createQuery() {
        // A new row that collides with an existing one on a unique or primary key replaces it.
        // Since removed is bound as well, inserting a freshly constructed object writes 0 there,
        // so a colliding removed row comes back as not removed.
        return "INSERT OR REPLACE INTO `wifisuggestion`(`ssid`,`security`,`created_at`,`is_metered`,`priority`,`requires_appinteraction`,`requires_userinteraction`,`is_hidden`,`last_connected_at`,`removed`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // The delete statement is built but never kept.
    new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "delete from wifisuggestion where ssid = ?";
      }
    };
    this.updateLastConnectedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "update wifisuggestion SET  last_connected_at = ? where ssid = ?";
      }
    };
    this.updateRemovedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "update wifisuggestion SET  removed = ? where ssid = ?";
      }
    };
    this.markAllRemovedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is marked, including rows already marked; the
        // count returned by clear therefore equals the row count of the table.
        return "update wifisuggestion SET  removed = '1'";
      }
    };
  }

  @Override
  public long insertSSID(WifiSuggestion credential) {
    database.beginTransaction();
    try {
      long _result = insertionAdapter.insertAndReturnId(credential);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int setRemoved(String ssid, boolean removed) {
    // The statement is acquired before the transaction starts and released in the finally block
    // after the transaction ends, so the shared slot is freed even when the update throws.
    final SupportSQLiteStatement _stmt = updateRemovedStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      final int _tmp;
      _tmp = removed ? 1 : 0;
      _stmt.bindLong(_argIndex, _tmp);
      _argIndex = 2;
      // A null SSID binds NULL, and "ssid = NULL" matches no row in SQL, so the call updates 0
      // rows and returns 0.
      if (ssid == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ssid);
      }
      // Returns the number of changed rows: 0 when no row has that SSID, 1 for a single match.
      int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateRemovedStatement.release(_stmt);
    }
  }

  @Override
  public List<WifiSuggestion> getNonEAPNetworks() {
    final String _sql = "SELECT * from wifisuggestion where security != 'EAP' and removed = '0'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    // The read runs outside an explicit transaction; the cursor and query are released in the
    // finally block.
    final Cursor _cursor = database.query(_statement);
    try {
      // Indexes are looked up by column name once, before the loop, so the column order of SELECT
      // * does not matter. A missing column throws an IllegalArgumentException.
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurityType = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfRemoved = _cursor.getColumnIndexOrThrow("removed");
      // Pre-sized from the row count. An empty result yields an empty list, never null.
      final List<WifiSuggestion> _result = new ArrayList<WifiSuggestion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiSuggestion _item;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final String _tmpSecurityType;
        _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurityType);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAppInteractionRequired);
        _tmpAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUserInteractionRequired);
        _tmpUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        // The constructor takes priority before the metered flag, unlike the column order used in
        // the insert.
        _item = new WifiSuggestion(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpAppInteractionRequired,_tmpUserInteractionRequired,_tmpHidden,_tmpLastConnectedAt);
        final boolean _tmpRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfRemoved);
        _tmpRemoved = _tmp_4 != 0;
        // Assigned after construction because the constructor always sets removed to false.
        _item.removed = _tmpRemoved;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<WifiSuggestion> getLeastConnectedOpenNetworks() {
    final String _sql = "SELECT * from wifisuggestion where security = 'Open' and removed = '0' order by last_connected_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurityType = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfRemoved = _cursor.getColumnIndexOrThrow("removed");
      // Row mapping is the same as in getNonEAPNetworks; a change to the columns must be made in
      // all four read methods.
      final List<WifiSuggestion> _result = new ArrayList<WifiSuggestion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiSuggestion _item;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final String _tmpSecurityType;
        _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurityType);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAppInteractionRequired);
        _tmpAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUserInteractionRequired);
        _tmpUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _item = new WifiSuggestion(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpAppInteractionRequired,_tmpUserInteractionRequired,_tmpHidden,_tmpLastConnectedAt);
        final boolean _tmpRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfRemoved);
        _tmpRemoved = _tmp_4 != 0;
        _item.removed = _tmpRemoved;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int updateConnected(String ssid, long lastConnectedAt) {
    final SupportSQLiteStatement _stmt = updateLastConnectedStatement.acquire();
    database.beginTransaction();
    try {
      int _argIndex = 1;
      // Position 1 is the new timestamp and position 2 is the SSID, in the order the placeholders
      // appear in the update SQL.
      _stmt.bindLong(_argIndex, lastConnectedAt);
      _argIndex = 2;
      if (ssid == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ssid);
      }
      int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      updateLastConnectedStatement.release(_stmt);
    }
  }

  @Override
  public WifiSuggestion getWifiSuggestion(String ssid) {
    final String _sql = "SELECT * from wifisuggestion where ssid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ssid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ssid);
    }

    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurityType = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfRemoved = _cursor.getColumnIndexOrThrow("removed");
      final WifiSuggestion _result;
      // Only the first matching row is read; further matches are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final String _tmpSecurityType;
        _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurityType);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAppInteractionRequired);
        _tmpAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUserInteractionRequired);
        _tmpUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _result = new WifiSuggestion(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpAppInteractionRequired,_tmpUserInteractionRequired,_tmpHidden,_tmpLastConnectedAt);
        final boolean _tmpRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfRemoved);
        _tmpRemoved = _tmp_4 != 0;
        _result.removed = _tmpRemoved;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int clear() {
    final SupportSQLiteStatement _stmt = markAllRemovedStatement.acquire();
    database.beginTransaction();
    try {
      int _result = _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      markAllRemovedStatement.release(_stmt);
    }
  }

  @Override
  public List<WifiSuggestion> getAll() {
    final String _sql = "SELECT * from wifisuggestion where  removed = '0'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfSecurityType = _cursor.getColumnIndexOrThrow("security");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("created_at");
      final int _cursorIndexOfIsMetered = _cursor.getColumnIndexOrThrow("is_metered");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfAppInteractionRequired = _cursor.getColumnIndexOrThrow("requires_appinteraction");
      final int _cursorIndexOfUserInteractionRequired = _cursor.getColumnIndexOrThrow("requires_userinteraction");
      final int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("is_hidden");
      final int _cursorIndexOfLastConnectedAt = _cursor.getColumnIndexOrThrow("last_connected_at");
      final int _cursorIndexOfRemoved = _cursor.getColumnIndexOrThrow("removed");
      final List<WifiSuggestion> _result = new ArrayList<WifiSuggestion>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WifiSuggestion _item;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        final String _tmpSecurityType;
        _tmpSecurityType = _cursor.getString(_cursorIndexOfSecurityType);
        final long _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        final boolean _tmpIsMetered;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMetered);
        _tmpIsMetered = _tmp != 0;
        final int _tmpPriority;
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        final boolean _tmpAppInteractionRequired;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfAppInteractionRequired);
        _tmpAppInteractionRequired = _tmp_1 != 0;
        final boolean _tmpUserInteractionRequired;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfUserInteractionRequired);
        _tmpUserInteractionRequired = _tmp_2 != 0;
        final boolean _tmpHidden;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfHidden);
        _tmpHidden = _tmp_3 != 0;
        final long _tmpLastConnectedAt;
        _tmpLastConnectedAt = _cursor.getLong(_cursorIndexOfLastConnectedAt);
        _item = new WifiSuggestion(_tmpSsid,_tmpSecurityType,_tmpCreatedAt,_tmpPriority,_tmpIsMetered,_tmpAppInteractionRequired,_tmpUserInteractionRequired,_tmpHidden,_tmpLastConnectedAt);
        final boolean _tmpRemoved;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfRemoved);
        _tmpRemoved = _tmp_4 != 0;
        _item.removed = _tmpRemoved;
        // Items are appended in cursor order, so the list keeps whatever order the database
        // returned.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
