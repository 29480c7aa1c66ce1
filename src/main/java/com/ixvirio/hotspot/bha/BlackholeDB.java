/*
 * Keeps one row per network name, holding its flags, a failure count and the time of the last
 * write. Every change goes through one synchronized method that selects the operation by code.
 * Clearing empties the table; the other two operations read the row first and then either update
 * it or insert a new one. Raising DATABASE_VERSION makes onUpgrade drop the table, so all records
 * are lost.
 */
package com.ixvirio.hotspot.bha;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

/**
 * The blackhole avoidance's per-network records: the flags the user chose for a network (3 is
 * "ignore and remember") and how often its login failed.
 */
public class BlackholeDB extends SQLiteOpenHelper {

	private static final String TAG = "BlackholeDB";
	private static final String DATABASE_NAME = "blackhole.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "blackhole";

	/** Sets the flags of the network to the value; gives 1, or 0 when nothing was written. */
	public static final int OP_SET_FLAGS = 2;
	/** Counts a failed login of the network; gives its flags (0 when none are set). */
	public static final int OP_RECORD_FAILURE = 4;
	/** Removes every record; gives the number removed. */
	public static final int OP_CLEAR = 6;

	public BlackholeDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The network string is the primary key, so there is at most one row per network; new rows
		// start with flags and failures at 0 through the column defaults.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
				+ " (ssid TEXT PRIMARY KEY, flags INTEGER DEFAULT 0, failures INTEGER DEFAULT 0, updated INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * One operation on the records (OP_SET_FLAGS, OP_RECORD_FAILURE or OP_CLEAR); an unknown
	 * operation, or one that needs a network and has none, gives -1.
	 */
	public synchronized int manipulateBlackholeDB(SSID ssid, int value, int operation) {
		// Any RuntimeException from opening, reading or writing ends in the catch below and
		// returns -1, the same value a bad operation gives.
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Clearing needs no network, so it is checked before the null test and works even with
			// a null ssid.
			if (operation == OP_CLEAR) {
				return db.delete(TABLE, null, null);
			}
			if (ssid == null || (operation != OP_SET_FLAGS && operation != OP_RECORD_FAILURE)) {
				return -1;
			}
			String key = ssid.getString();
			int flags = 0;
			int failures = 0;
			boolean exists = false;
			// Reading first supplies the failure count to add to and the flags to return; the
			// method's lock keeps another call on this object from changing the row in between.
			Cursor c = db.query(TABLE, new String[] {"flags", "failures"}, "ssid = ?", new String[] {key},
					null, null, null);
			try {
				if (c.moveToFirst()) {
					exists = true;
					flags = c.getInt(0);
					failures = c.getInt(1);
				}
			} finally {
				c.close();
			}
			ContentValues cv = new ContentValues();
			cv.put("updated", System.currentTimeMillis());
			if (operation == OP_SET_FLAGS) {
				cv.put("flags", value);
			} else {
				// Example: a row with flags 3 and failures 2 gets failures 3, and the call returns
				// 3, the flags read before the write. A network with no row gets failures 1,
				// default flags 0, and the call returns 0.
				cv.put("failures", failures + 1);
			}
			long written;
			if (exists) {
				written = db.update(TABLE, cv, "ssid = ?", new String[] {key});
			} else {
				cv.put("ssid", key);
				// insert gives the new row id, or -1 on failure, so the result is turned into a
				// count of 1 or 0 to match what update returns.
				written = db.insert(TABLE, null, cv) >= 0 ? 1 : 0;
			}
			return operation == OP_SET_FLAGS ? (written > 0 ? 1 : 0) : flags;
		} catch (RuntimeException e) {
			Hotspot.hotspotLog(TAG, "blackhole db operation " + operation + " failed: " + e);
			return -1;
		}
	}
}
