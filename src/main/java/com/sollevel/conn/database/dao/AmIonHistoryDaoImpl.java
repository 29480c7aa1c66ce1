/*
 * Keeps a history of records in the amionHistory table and reads it back through a RoomDatabase.
 * The constructor builds one insert adapter and two reusable delete statements, and every later
 * call shares them. Each write runs inside its own transaction. The two reads each run a one-off
 * query: getAllCount returns the row count, and getLoginHistory rebuilds AmIonHistoryRecord
 * objects from all seven columns. Every method releases its cursor and statement in a finally
 * block, so pooled resources go back even when a query throws.
 */
package com.sollevel.conn.database.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import com.sollevel.conn.database.entity.AmIonHistoryRecord;

import java.util.ArrayList;
import java.util.List;

public final class AmIonHistoryDaoImpl implements AmIonHistoryDao {
    /**
     * The database every method works through; the insert adapter and delete statements are
     * created against it as well.
     */
    private final RoomDatabase __db;

    /**
     * Reused by every insertHistory call, which binds each record into the one cached INSERT
     * statement.
     */
    private final EntityInsertionAdapter<AmIonHistoryRecord> __insertionAdapterOfAmIonHistoryRecord;

    /**
     * Shared delete bound to a ttl cutoff; each use must acquire it and then release it, as
     * deleteExpiredEntries does.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredEntries;

    /**
     * Shared delete bound to one error code; it follows the same acquire-then-release rule as the
     * expiry statement.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteLowPrioErrorCodes;

    public AmIonHistoryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAmIonHistoryRecord = new EntityInsertionAdapter<AmIonHistoryRecord>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a record that clashes with an existing row on a key or unique
                // constraint overwrites that row instead of failing the insert. The seven
                // placeholders follow the column list order, which bind must match.
                return "INSERT OR REPLACE INTO `amionHistory`(`timestamp`,`clocHash`,`klocHash`,`authMethod`,`ssid`,`errorCode`,`ttl`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AmIonHistoryRecord value) {
                // Positions 1 to 7 mirror the column list in createQuery; reordering one side
                // without the other would store values in the wrong columns.
                statement.bindLong(1, value.getTimestamp());
                // Each nullable string column goes through bindNull when its getter returns null,
                // so the row stores SQL NULL for that column.
                if (value.getClocHash() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getClocHash());
                }
                if (value.getKlocHash() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getKlocHash());
                }
                if (value.getAuthMethod() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAuthMethod());
                }
                if (value.getSsid() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getSsid());
                }
                // errorCode comes from the record as an int and is widened to long for bindLong.
                statement.bindLong(6, value.getErrorCode());
                statement.bindLong(7, value.getTtl());
            }
        };
        this.__preparedStmtOfDeleteExpiredEntries = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row whose ttl is strictly below the bound value; a row equal to
                // the cutoff survives.
                final String _query = "delete from amionHistory where ttl < ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteLowPrioErrorCodes = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches exactly one error code per call, so removing several codes takes several
                // calls.
                final String _query = "delete from amionHistory where errorCode = ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from amionHistory";
                return _query;
            }
        };
    }

    @Override
    public void insertHistory(AmIonHistoryRecord record) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
        // back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAmIonHistoryRecord.insert(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteExpiredEntries(long farPastTimeInMilli) {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it is returned even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredEntries.acquire();
        __db.beginTransaction();
        try {
            // Example: a cutoff of 5000 deletes rows with ttl 4999 or lower and keeps a row with
            // ttl 5000.
            _stmt.bindLong(1, farPastTimeInMilli);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteExpiredEntries.release(_stmt);
        }
    }

    @Override
    public void deleteLowPrioErrorCodes(int errorCode) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLowPrioErrorCodes.acquire();
        __db.beginTransaction();
        try {
            // The int code is widened to long because the statement binds integers only through
            // bindLong.
            long _argLong = errorCode;
            _stmt.bindLong(1, _argLong);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLowPrioErrorCodes.release(_stmt);
        }
    }

    @Override
    public int getAllCount() {
        final String _sql = "select COUNT(*) from amionHistory";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            int _result;
            // COUNT(*) yields one row even on an empty table, in which case the result is 0 read
            // from that row.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            // The cursor is closed before the pooled query is released, both on success and on
            // exceptions.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AmIonHistoryRecord> getLoginHistory(String ssid, String authMethod) {
        // Both filters use equality, and in SQL a comparison with NULL is never true, so a null
        // ssid or authMethod binds NULL and the result is an empty list.
        final String _sql = "select * from amionHistory where ssid = ? and authMethod =? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (ssid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, ssid);
        }
        if (authMethod == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, authMethod);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Columns are found by name, so the column order of SELECT * does not matter; a
            // missing column makes getColumnIndexOrThrow throw.
            final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
            final int _cursorIndexOfClocHash = _cursor.getColumnIndexOrThrow("clocHash");
            final int _cursorIndexOfKlocHash = _cursor.getColumnIndexOrThrow("klocHash");
            final int _cursorIndexOfAuthMethod = _cursor.getColumnIndexOrThrow("authMethod");
            final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
            final int _cursorIndexOfErrorCode = _cursor.getColumnIndexOrThrow("errorCode");
            final int _cursorIndexOfTtl = _cursor.getColumnIndexOrThrow("ttl");
            // The list is sized to the cursor's row count; with no matching rows the loop never
            // runs and an empty list, not null, is returned.
            final List<AmIonHistoryRecord> _result = new ArrayList<AmIonHistoryRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AmIonHistoryRecord _item;
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmpClocHash;
                _tmpClocHash = _cursor.getString(_cursorIndexOfClocHash);
                final String _tmpKlocHash;
                _tmpKlocHash = _cursor.getString(_cursorIndexOfKlocHash);
                final String _tmpAuthMethod;
                _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
                final String _tmpSsid;
                _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
                final int _tmpErrorCode;
                _tmpErrorCode = _cursor.getInt(_cursorIndexOfErrorCode);
                final long _tmpTtl;
                _tmpTtl = _cursor.getLong(_cursorIndexOfTtl);
                // The constructor takes fields in a different order from the table (ssid,
                // authMethod, timestamp, ttl, errorCode, clocHash, klocHash); keep this order in
                // step with the record class.
                _item = new AmIonHistoryRecord(_tmpSsid,_tmpAuthMethod,_tmpTimestamp,_tmpTtl,_tmpErrorCode,_tmpClocHash,_tmpKlocHash);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
