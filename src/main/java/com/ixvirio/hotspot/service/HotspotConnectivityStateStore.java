/*
 * Keeps a small SQLite table of per-network connection records (ssid, bssid, status, secure) with
 * a timestamp used as an expiry time. dbOpen must succeed first: until then mDB is null and the
 * query and update methods return false or null without touching storage. Entries are added,
 * looked up or deleted by the ssid and bssid pair, and getExpiredEntries lists those whose time
 * has passed. The trans methods wrap a group of calls in one SQLite transaction and must be called
 * in the order transStart, transSuccessful, transEnd; dbClose releases both the database and its
 * helper so dbOpen can reopen them.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.Hotspot.WiFiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import android.database.sqlite.SQLiteOpenHelper;

public class HotspotConnectivityStateStore {

    /**
     * DBHelper repeats this name, the version and the table name as literals, so a change here
     * must be matched there.
     */
    private static final String DATABASE_NAME = "connstatestore.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "connstatestore";
    private static final String TAG = "HotspotConnectivityStateStore";

    private SQLiteDatabase mDB = null;
    private HotspotConnectivityStateStore.DBHelper mDBHelper = null;
    private Context mContext = null;

    /**
     * Only stores the context; no database work happens until dbOpen.
     */
    public HotspotConnectivityStateStore(Context context){
        mContext = context;
    }

    public boolean addConnectionStateEntry(String essid, String bssid, int status, int secure){
        boolean result = false;
        Hotspot.hotspotLog(TAG, "addConnectionStateEntry " + essid + " " + bssid + " " + status + " "
                + secure);
        if (mDB != null) {
            try {
                // The stored time is one hour past the current UTC time, so it marks when the row
                // expires; for example, a row added at 12:00 UTC holds 13:00 and getExpiredEntries
                // returns it from 13:00 on.
                String sql = "INSERT INTO " + DATABASE_TABLE
                        + " (ssid,bssid,time,status,secure) "
                        + " VALUES (?,?,datetime('now', '+1 hour'),?,?);";
                // String.valueOf turns a null ssid or bssid into the text "null", which lookups
                // built the same way will match; nothing stops the same pair being inserted twice.
                mDB.execSQL(sql, new Object[] {String.valueOf(essid), String.valueOf(bssid),
                        status, secure});
                result = true;
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in addConnectionStateEntry " + e);
            }
        }
        return result;
    }

    public boolean clearConnectionStateStore(){
        boolean result = false;
        Hotspot.hotspotLog(TAG, "clearConnectionStateStore");
        if (mDB != null) {
            try {
                String sql = "DELETE FROM " + DATABASE_TABLE + ";";
                mDB.execSQL(sql);
                result = true;
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in clearConnectionStateStore " + e);
            }
        }
        return result;
    }

    /**
     * Nulls both references after closing so a later dbOpen builds a fresh helper and connection
     * instead of reusing closed ones.
     */
    public void dbClose() {
        try {
            if (mDB != null) {
                mDB.close();
                mDB = null;
            }
            if (mDBHelper != null) {
                mDBHelper.close();
                mDBHelper = null;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbClose: " + e);
        }
    }

    /**
     * Reuses an existing helper and connection, so calling it again while open just returns true.
     */
    public boolean dbOpen() {
        boolean result = false;
        try {
            if (mDBHelper == null) {
                mDBHelper = new HotspotConnectivityStateStore.DBHelper(mContext);
            }
            if (mDB == null) {
                mDB = mDBHelper.getWritableDatabase();
                if (mDB == null) {
                    Hotspot.hotspotLog(TAG, "Opening db failed");
                    return result;
                }
            }
            result = true;
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in dbOpen: " + e);
        }
        return result;
    }

    public boolean deleteConnectionStateEntry(String hexSsid, String bssid){
        boolean result = false;
        Hotspot.hotspotLog(TAG, "deleteConnectionStateEntry " + hexSsid + " " + bssid);
        // A null ssid is refused here rather than stored as "null"; any SQL failure is swallowed
        // and reported only as a false result.
        if (mDB != null && hexSsid != null) {
            try {
                String sql = "DELETE FROM " + DATABASE_TABLE + " WHERE ssid=? and bssid=?;";
                mDB.execSQL(sql, new Object[] {hexSsid, String.valueOf(bssid)});
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Get connection state for any particular network for given ssid and bssid.
     * 
     * @param ssid SSID of the network (hex encoded).
     * @param bssid BSSID of the network.
     * @return the stored network, or null if none was found.
     */
    public Hotspot.WiFiNetwork getConnectionState(String ssid, String bssid) {
        Hotspot.WiFiNetwork wifiNetwork = null;

        Hotspot.hotspotLog(TAG, "getConnectionState(" + ssid + ", " + bssid + ")");

        if (mDB != null) {
            Cursor results = null;

            try {
                String[] projection = {"ssid", "bssid", "status", "secure"};
                String whereClause = "ssid=? and bssid=?";
                String[] whereArgs = {String.valueOf(ssid), String.valueOf(bssid)};
                results = mDB.query(DATABASE_TABLE, projection, whereClause, whereArgs, null,
                        null, null, null);
                
                // With duplicate rows for the same pair, only the first returned row is used.
                if (results.getCount() > 0 && results.moveToFirst()) {
                    wifiNetwork = new Hotspot.WiFiNetwork();
                    wifiNetwork.setHexSsid(results.getString(results
                            .getColumnIndex("ssid")));
                    wifiNetwork.setBssid(results.getString(results
                            .getColumnIndex("bssid")));
                    wifiNetwork.setStatus(results.getInt(results
                            .getColumnIndex("status")));
                    wifiNetwork.setSecure(results.getInt(results
                            .getColumnIndex("secure")));
                    Hotspot.hotspotLog(TAG,
                            "Found: " + wifiNetwork.toString());
                }
            } catch (Exception e) {
                // A failure after the object was built discards it, so callers get null rather
                // than a partly filled network.
                wifiNetwork = null;
                Hotspot.hotspotLog(TAG, "Exception in getConnectionState " + e);
            } finally {
                if (results != null) {
                    results.close();
                }
            }
        }

        return wifiNetwork;
    }

    /**
     * Get list of expired entries in connection state store
     * 
     * @return ArrayList contains expired rows in connection state store
     */
    public ArrayList<HashMap<String, String>> getExpiredEntries() {
        ArrayList<HashMap<String, String>> expiredEntries = null;

        if (mDB != null) {
            Cursor results = null;

            try {
                String[] projection = {"ssid", "bssid"};
                // Compares the stored text timestamp with the current UTC time in the same format,
                // so the string order matches time order.
                String whereClause = "time<=datetime('now')";
                results = mDB.query(DATABASE_TABLE, projection, whereClause, null, null,
                        null, null, null);
                
                int resultSize = results.getCount();
                if (resultSize > 0 && results.moveToFirst()) {
                    // Returns null rather than an empty list when nothing has expired or the
                    // database is not open.
                    expiredEntries = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < resultSize; i++) {
                        String expSsid = results.getString(results
                                .getColumnIndex("ssid"));
                        String expBssid = results.getString(results
                                .getColumnIndex("bssid"));
                        HashMap<String, String> aEntry = new HashMap<String, String>();
                        aEntry.put("ssid", expSsid);
                        aEntry.put("bssid", expBssid);
                        expiredEntries.add(aEntry);
                        
                        // Stops early if the cursor runs out before resultSize rows, keeping the
                        // list consistent with the rows actually read.
                        if(!results.moveToNext())
                            break;
                    }
                    
                }else{
                    expiredEntries = null;
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in getExpiredEntries" + e);
            } finally {
                if (results != null) {
                    results.close();
                }
            }
        }

        return expiredEntries;
    }

    /**
     * Same null-to-"null" handling as addConnectionStateEntry, so a pair stored with a null bssid
     * is found with a null bssid.
     */
    public boolean isInConnectionStateStore(String ssid, String bssid){
        boolean returnValue = false;
        Cursor results = null;
        Hotspot.hotspotLog(TAG, "isInConnectionStateStore(" + ssid + ", " + bssid + ")");
        if (mDB != null) {
            try {
                String[] projection = {"ssid", "bssid"};
                String whereClause = "ssid=? and bssid=?";
                String[] whereArgs = {String.valueOf(ssid), String.valueOf(bssid)};
                results = mDB.query(DATABASE_TABLE, projection, whereClause, whereArgs, null,
                        null, null, null);
                if (results.getCount() > 0 && results.moveToFirst()) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, "Exception in isInConnectionStateStore " + e);
            } finally {
                if (results != null) {
                    results.close();
                }
            }
        }
        return returnValue;
    }

    /**
     * Commits when transSuccessful ran since transStart, otherwise rolls back; needs an open
     * database.
     */
    public void transEnd() {
        mDB.endTransaction();
    }

    public void transStart() {
        try {
            mDB.beginTransaction();
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in transStart: " + e);
        }
    }

    /**
     * Must come after transStart and before transEnd, with no further database work in between.
     */
    public void transSuccessful() {
        mDB.setTransactionSuccessful();
    }


    /**
     * Creates the table on first open; the CREATE TABLE IF NOT EXISTS form keeps this from failing
     * if the table already exists.
     */
    static class DBHelper extends SQLiteOpenHelper {
        private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
                + "connstatestore ("
                + "ssid VARCHAR, " + "bssid VARCHAR, " + "time DATE, " + "status INT, "
                + "secure INT);";
        DBHelper(Context context) {
            super(context, "connstatestore.db", null, 1);
        }

        @Override
        public void onCreate (SQLiteDatabase db) { 
            db.execSQL(DATABASE_CREATE); 
        }

        /**
         * With version fixed at 1 this never runs; raising the version would keep the old schema
         * as is.
         */
        @Override
        public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) { }
    }
}
