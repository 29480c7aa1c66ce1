/*
 * Persists per-access-point sighting history in a two-table SQLite database, plus a one-off
 * pending-notification flag in shared preferences. The main table holds a row per ssid/bssid pair
 * with its security type, state, last-seen and last-connected times and intent counters. The
 * days-seen table gets a dated row for each calendar day on which submit saw a pair, and
 * getQualifyingLearning counts those rows to promote learning entries. Callers must call dbOpen
 * first and setCurrentTime before submit or getQualifyingLearning; while mDB is null, each query
 * and update method returns -1 or null or does nothing. OftSeenHotspot snapshots write back
 * through their owning store, and every entry point touching the database is synchronized on the
 * store.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Keeps state across reboots.
 */
public class HotspotOftSeenStore {
    final static String TAG = HotspotOftSeenStore.class.getSimpleName();
    private static final String DATABASE_NAME = "oftseenstore.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only adds missing tables and
     * leaves the columns of existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String MAIN_DATABASE_TABLE = "maintable";

    private static final String DAYS_SEEN_DATABASE_TABLE = "daysseentable";
 
    /**
     * Authentication protocol descriptions.
     */
    public static final int ENTRY_SECURE_UNKNOWN  = 0; /* security type unknown */
    /**
     * Values written to the secure column by submit, which tests for WPA before WEP.
     */
    public static final int ENTRY_SECURE_WEP = 1; /* WEP security */
    public static final int ENTRY_SECURE_WPA = 2; /* WPA security */

    /**
     * Stored in the state column. 0 is also that column's default, so new rows start as learning;
     * compact and removeAllLearning delete by the literal state=0 rather than by this constant.
     */
    public static final int STATE_LEARNING = 0;
    public static final int STATE_REPORTING = 1;
    public static final int STATE_MONITORING = 2;
    public static final int STATE_IGNORING = 3;
    public static final int STATE_MISSED_DIALOG = 4;

    /**
     * Keys in the "hotspotservice" preferences file; setNotificationPending writes all three in
     * one commit.
     */
    private static final String SETTING_NOTIFICATION_PENDING = "pending-notice";

    private static final String SETTING_NOTIFICATION_PENDING_BSSID = "pending-notice-bssid";

    private static final String SETTING_NOTIFICATION_PENDING_SSID = "pending-notice-ssid";

    /**
     * Package-visible so OftSeenHotspot can test it; null means closed, and is set by dbOpen and
     * cleared by dbClose.
     */
    SQLiteDatabase mDB = null;
    private DBHelper mDBHelper = null;
    private Context mContext= null;
    /**
     * Clock supplied by setCurrentTime, -1 until then; submit stores it as lastseen and compact
     * measures entry age back from it.
     */
    private long mCurrentTimeMillis = -1;

    public HotspotOftSeenStore(Context context) {
        mContext = context;
    }

    /**
     * Bind arguments for an "ssid=? and bssid=?" clause; null values are bound as "null".
     */
    private static String[] whereArgs(String ssid, String bssid) {
        // Order must match the placeholders: ssid first, then bssid, in both WHERE clauses and the
        // VALUES (?,?) inserts.
        return new String[] { String.valueOf(ssid), String.valueOf(bssid) };
    }

    /**
     * Drops learning rows in the main table not seen within timePeriod days before the stored
     * clock, and days-seen rows dated timePeriod or more days before SQLite's current date.
     * Example: timePeriod 14 and now 20 March gives a cutoff of 6 March; a learning row last seen
     * 5 March goes, and a days-seen row dated 6 March also goes because of the <= test.
     */
    private void compact(int timePeriod) {
        if (mDB != null) {
            GregorianCalendar gcal = (GregorianCalendar) GregorianCalendar.getInstance();
            gcal.setTimeInMillis(mCurrentTimeMillis);
            // Calendar.add on DAY_OF_YEAR carries into month and year, so a cutoff crossing New
            // Year lands in the previous year.
            gcal.add(Calendar.DAY_OF_YEAR, -timePeriod);
            long timeAnXagoMillis = gcal.getTimeInMillis();
            try {
                // Only state 0 rows are aged out; entries in any other state stay however old
                // lastseen is.
                mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE + " WHERE lastseen<"+timeAnXagoMillis+" and state=0;");
                // date('now') in SQLite is UTC, while the main-table cutoff uses the stored clock,
                // so the two tables are trimmed against different reference times.
                mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE +" WHERE date<=date('now', '-"+timePeriod+" day');");
            } catch (SQLException e) {
                Hotspot.hotspotLog(TAG, "Exception in compact" + e);
            }
        }
    }
 
    /**
     * Method that gets the number of times an intent has been sent for a scan entry
     * 
     * 
     * @param ssid
     * @param bssid
     * @return numSentIntent
     */
    private int getNumIntentSent(String ssid, String bssid) {
        // -1 means no matching row, a closed database or a query error; setLastSentIntent adds one
        // to whatever comes back.
        int result = -1;
        Cursor c = null;

        if (mDB == null) {
            return result;
        }

        try {
            String columns [] = { "numintentsent" };
            String selection = "ssid=? and bssid=?";
            c = mDB.query(MAIN_DATABASE_TABLE,
                    columns,
                    selection,
                    whereArgs(ssid, bssid),
                    null,
                    null,
                    null,
                    null);
            // Only the first matching row is read if the pair appears more than once.
            if (c.getCount() > 0 && c.moveToFirst()) {
                result = c.getInt(c.getColumnIndex("numintentsent"));
                Hotspot.hotspotLog(TAG, "getNumIntentSent " + ssid + " " + bssid + ": " + result);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getNumIntentSent" + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
 
    /**
     * Record time when device is connected to the access point.
     * 
     * @param ssid
     * @param bssid
     */
    private void setLastConnected(String ssid, String bssid, long connectedTime) {
        // Writes the given timestamp directly; if no row matches, the UPDATE changes nothing and
        // no error is raised.
        if (mDB == null) {
            return;
        }

        Hotspot.hotspotLog(TAG, "X-DS-Monitoring connected to " + CoreUtils.unhexString(ssid) + " " + bssid + ": " + connectedTime);
        try {
            String sql = "UPDATE " + MAIN_DATABASE_TABLE + " SET lastconnected = " + connectedTime + " WHERE ssid=? and bssid=?;";
            mDB.execSQL(sql, whereArgs(ssid, bssid));
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in setLastConnected" + e);
        }
    }

    /**
     * Convenience method to close down the database cleanly. After you've called this method,
     * you must call dbOpen() (and check the result) before you use the object again.
     * When this method returns, mDB will be null.
     */
    synchronized public void dbClose() {
        // The database is closed before its helper. Any exception is only logged, and it leaves
        // the remaining field unchanged.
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
     * Convenience method to open the database upfront. When dbOpen() returns true, mDB is a
     * valid database that you can do things with.
     * 
     * @return true on success, false on failure. On failure you should not use the object
     *   anymore.
     */
    synchronized public boolean dbOpen() {
        // Safe to call repeatedly: an existing helper and database are reused. The first
        // getWritableDatabase call is what runs DBHelper.onCreate or onUpgrade.
        boolean result = false;

        try {
            if (mDBHelper == null) {
                mDBHelper = new DBHelper(mContext);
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
    
    /**
     * Method that gets all hotspots entries with a state that is not STATE_LEARNING
     * 
     * @return OftSeenHotspot[] info about all non-learning hotspots
     */
    synchronized OftSeenHotspot[] getNonLearning() {
        // Returns null when closed, when no rows match and on SQL errors alike, so callers cannot
        // tell these cases apart.
        if (mDB == null) {
            return null;
        }

        Cursor c = null;
        OftSeenHotspot result[] = null;
        try {
            String columns [] = { "ssid", "bssid", "secure", "state", "lastseen", "lastconnected", 
                    "lastsentintent","numintentsent" };
            // Matches every state except learning: reporting, monitoring, ignoring and
            // missed-dialog.
            String selection = "state<>0";
            c = mDB.query(MAIN_DATABASE_TABLE,
                    columns, 
                    selection, 
                    null, 
                    null, 
                    null, 
                    null);
            if (c != null) {
                // The array is sized from getCount and filled slot by slot as the cursor advances,
                // stopping early if moveToNext fails.
                int numElements = c.getCount();
                if (numElements > 0 && c.moveToFirst()) {
                    result = new OftSeenHotspot[numElements];
                    for (int i = 0; i < numElements; i++) {
                       OftSeenHotspot entry = new OftSeenHotspot(this);
                       entry.ssid = c.getString(c.getColumnIndex("ssid"));
                       entry.bssid = c.getString(c.getColumnIndex("bssid"));
                       Hotspot.hotspotLog(TAG, "getNonLearning: including " + CoreUtils.unhexString(entry.ssid) + " " + entry.bssid);
                       entry.state = c.getInt(c.getColumnIndex("state"));
                       entry.lastSeen = c.getLong(c.getColumnIndex("lastseen"));
                       entry.lastConnected = c.getLong(c.getColumnIndex("lastconnected"));
                       entry.lastSentIntent = c.getLong(c.getColumnIndex("lastsentintent"));
                       entry.numSentIntent = c.getInt(c.getColumnIndex("numintentsent"));
                       result[i] = entry;

                       if (!c.moveToNext()) {
                           break;
                       }
                    }
                }
            }
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in getNonLearning" + e);
            result = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }
    
    /**
     * Both getters return what setNotificationPending last stored, or null if it was never called.
     */
    String getPendingNotificationBSSID() {
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getString(SETTING_NOTIFICATION_PENDING_BSSID, null);
    }
 
    String getPendingNotificationSSID() {
        return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getString(SETTING_NOTIFICATION_PENDING_SSID, null);
    }
 
    /**
     * Method that gets all hotspots entries with a state of STATE_LEARNING
     * 
     * @param minUniqueDays minimum number of unique days the hotspot has been seen
     * @param numDays time period in days; older entries are removed first
     * @return OftSeenHotspot[] info about all qualifying learning hotspots
     */
    synchronized OftSeenHotspot[] getQualifyingLearning(int minUniqueDays, int numDays) {
        // Example: minUniqueDays 3, numDays 14 returns learning pairs with at least three
        // days-seen rows in the last two weeks.
        if (mDB == null) {
            return null;
        }

        Hotspot.hotspotLog(TAG, "getQualifyingLearning minUniqueDays: " + minUniqueDays + " timePeriod: " + numDays);

        Cursor c = null;
        OftSeenHotspot result[] = null;
        try {
                // first clean up the database
                compact(numDays);
                // now get the interesting entries
                String columns [] = { "ssid", "bssid", "count(*)"};
                // Groups days-seen rows by columns 1 and 2 (ssid, bssid) and orders by column 3,
                // the per-pair count, descending. The count is rows, not distinct dates; submit
                // adds at most one per new day-of-year. Because compact ran first, only rows
                // inside the window are counted.
                c = mDB.query(DAYS_SEEN_DATABASE_TABLE,
                                columns, 
                                null, 
                                null, 
                                "1,2", 
                                null, 
                                "3 DESC" );
                Vector<OftSeenHotspot> qualifyingList = null;
                if (c != null) {
                        int numElements = c.getCount();
                        if (numElements > 0 && c.moveToFirst()) {
                                qualifyingList = new Vector<OftSeenHotspot>(numElements);
                                for (int i = 0; i < numElements; i++) {
                                        int numDaysSeenThis = c.getInt(c.getColumnIndex("count(*)"));
                                        // A pair qualifies once its row count reaches
                                        // minUniqueDays, e.g. 3 rows against a minimum of 3.
                                        if (numDaysSeenThis >= minUniqueDays) {
                                                String ssid = c.getString(c.getColumnIndex("ssid"));
                                                String bssid = c.getString(c.getColumnIndex("bssid"));
                                                // Re-reads the main table so only pairs still
                                                // learning are returned; a pair whose main row is
                                                // gone gets -1 and is skipped.
                                                int state = getState(ssid, bssid);
                                                if (state == STATE_LEARNING)
                                                {
                                                    OftSeenHotspot entry = new OftSeenHotspot(this);
                                                    Hotspot.hotspotLog(TAG, "X-HND-Learning getQualifyingLearning: including " + CoreUtils.unhexString(ssid) + " " + bssid);
                                                    entry.ssid = ssid;
                                                    entry.bssid = bssid;
                                                    qualifyingList.add(entry);
                                                }
                                                if (!c.moveToNext()) {
                                                        break;
                                                }
                                        }
                                }
                                // When the grouped query returns rows but none qualify, the result
                                // is an empty array rather than null.
                                result = new OftSeenHotspot[qualifyingList.size()];
                                result = qualifyingList.toArray(result);
                        }
                }
        } catch (SQLException e) {
            // result is still null here, since it is only assigned after the loop finishes.
            Hotspot.hotspotLog(TAG, "Exception in getQualifyingLearning " + e);
        } finally {
                if (c != null) {
                    c.close();
                }
        }

        return result;
    }
 
    /**
     * Method that gets the security protocol for this entry.
     * 
     * @param ssid SSID portion
     * @param bssid AP's BSSID
     * @return authentication protocol type (one of the defined ENTRY_SECURE_* values) or -1 (unknown)
     */
    synchronized public int getSecurity(String ssid, String bssid) {
        // Returns the secure code stored by submit, or -1 when the row is missing, the database is
        // closed or the query fails.
        int result = -1;
        if (mDB == null) {
            return result;
        }

        Cursor c = null;
        try {
            String columns [] = { "secure" };
            String selection = "ssid=? and bssid=?";
            c = mDB.query(MAIN_DATABASE_TABLE,
                    columns,
                    selection,
                    whereArgs(ssid, bssid),
                    null,
                    null,
                    null,
                    null);
            if (c.getCount() > 0 && c.moveToFirst()) {
                result = c.getInt(c.getColumnIndex("secure"));
                Hotspot.hotspotLog(TAG, "getSecurity " + ssid + " " + bssid + ": " + result);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getSecurity" + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * Method that gets the currently state for this hotspot
     * 
     * @param ssid
     * @param bssid
     * @return state or -1 if the hotspot is not in the database
     */
    synchronized int getState(String ssid, String bssid) {
        // -1 also covers a closed database or a failed query, not only an absent hotspot.
        int result = -1;
        if (mDB == null) {
            return result;
        }
        Cursor c = null;
        try {
            String columns [] = { "state" };
            String selection = "ssid=? and bssid=?";
            c = mDB.query(MAIN_DATABASE_TABLE,
                    columns,
                    selection,
                    whereArgs(ssid, bssid),
                    null,
                    null,
                    null,
                    null);
            if (c.getCount() > 0 && c.moveToFirst()) {
                result = c.getInt(c. getColumnIndex("state"));
                Hotspot.hotspotLog(TAG, "getState " + CoreUtils.unhexString(ssid) + " " + bssid + ": " + result);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in getState" + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }
 
    /**
     * Returns whether the one-time notification is still pending to be sent.
     *
     * @return  True if it still has to be sent, false otherwise.
     */
    public boolean isNotificationPending() {
        // Defaults to false when the flag has never been written.
        boolean pending = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean(SETTING_NOTIFICATION_PENDING, false);

        Hotspot.hotspotLog(TAG, "isNotificationPending: " + pending);
        return pending;
    }

    /**
     * Method that removes a hotspot entry.
     * 
     * @param entry to remove
     */
    synchronized void remove(OftSeenHotspot entry) {
        // Deletes from both tables, so a pair seen again afterwards starts over with no day
        // history.
        if (mDB == null) {
            return;
        }

        Hotspot.hotspotLog(TAG, "remove " + entry.ssid + " " + entry.bssid);
        try {
            mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE + " WHERE ssid=? and bssid=?;", whereArgs(entry.ssid, entry.bssid));
            mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE + " WHERE ssid=? and bssid=?;", whereArgs(entry.ssid, entry.bssid));
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in remove" + e);
        }
    }

    /**
     * Method that removes all learning entries plus the learning entries in the db that were used
     * to indicate the days that a hotspot is seen at
     */
    synchronized public void removeAllLearning() {
        if (mDB == null) {
            return;
        }

        Hotspot.hotspotLog(TAG, "remove all learning hotspots and clear days seen ");
        try {
            // Clears the whole days-seen table, including rows for non-learning pairs;
            // getQualifyingLearning ignores those anyway because it filters by learning state.
            mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE + " WHERE state=0;");
            mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE + ";");
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in removeAllLearning" + e);
        }
    }
    
    /**
     * Method that removes *ALL* learned hotspots.
     */
    synchronized void reset() {
        if (mDB == null) {
            return;
        }

        Hotspot.hotspotLog(TAG, "reset");
        try {
            // Empties both tables whatever the state of each entry.
            mDB.execSQL("DELETE FROM " + MAIN_DATABASE_TABLE + ";");
            mDB.execSQL("DELETE FROM " + DAYS_SEEN_DATABASE_TABLE + ";");
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in reset" + e);
        }
    }

    /**
     * Method that resets lastSentIntent and numSentIntent for an entry
     * 
     * @param ssid
     * @param bssid
     */
    synchronized public void resetReportingCounters(String ssid, String bssid) {
        if (mDB == null) {
            return;
        }

        Hotspot.hotspotLog(TAG, "resetReportingCounters, ssid=" + ssid + " bssid=" + bssid);
        try {
            // After this the next setLastSentIntent writes numintentsent = 1.
            String sql = "UPDATE " + MAIN_DATABASE_TABLE +
                    " SET lastsentintent = 0, numintentsent = 0" +  
                    " WHERE ssid=? and bssid=?" +
                    ";";

            mDB.execSQL(sql, whereArgs(ssid, bssid));
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in resetReportingCounters" + e);
        }
    }

    /**
     * Must be set before submit and getQualifyingLearning, since both read mCurrentTimeMillis.
     */
    synchronized void setCurrentTime(long millis) {
        mCurrentTimeMillis = millis;
    }

    /**
     * Update last time we were connected to this access point.
     * @param ssid
     * @param bssid xx:xx:xx:xx:xx:xx or xxxxxxxxxxxx
     */
    synchronized void setLastConnected(String ssid, String bssid) {
        // If either value is null, both become empty strings, which only match rows stored with
        // empty strings. Otherwise the bssid goes through CoreUtils.unStripBssid before the
        // lookup.
        if (ssid == null || bssid == null) {
            bssid = "";
            ssid = "";
        } else {
            bssid = CoreUtils.unStripBssid(bssid);
        }

        // Only monitoring entries have their connection time recorded; other states are left
        // untouched.
        if (getState(ssid, bssid) == STATE_MONITORING) {
            setLastConnected(ssid, bssid, HotspotUtil.timeNow());
        }
    }

    /**
     * Method that sets lastSentIntent and increments numSentIntent for an entry
     * 
     * @param ssid
     * @param bssid
     * @param lastSentIntentMillis
     */
    synchronized public void setLastSentIntent(String ssid, String bssid, long lastSentIntentMillis) {
        if (mDB == null) {
            return;
        }

        // The read and the write both run under the store's lock, so concurrent synchronized
        // callers cannot interleave. Example: stored count 2 gives 3. With no row, -1 + 1 = 0, and
        // the UPDATE matches nothing.
        int numSentIntent = getNumIntentSent(ssid,bssid) + 1;
        Hotspot.hotspotLog(TAG, "setLastSentIntent: numSentIntent: " + numSentIntent);
        try {
            String sql = "UPDATE " + MAIN_DATABASE_TABLE +
                    " SET lastsentintent = " + lastSentIntentMillis +
                    ", numintentsent = " + numSentIntent +  
                    " WHERE ssid=? and bssid=?" +
                    ";";

            mDB.execSQL(sql, whereArgs(ssid, bssid));
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in setLastSentIntent" + e);
        }
    }

    /**
     * Record whether a notification about this access point is pending.
     * @param ssid
     * @param bssid xx:xx:xx:xx:xx:xx or xxxxxxxxxxxx
     * @param pending
     */
    public void setNotificationPending(String ssid, String bssid, boolean pending) {
        Hotspot.hotspotLog(TAG, "setNotificationPending " + ssid + " " + bssid + ": " + pending);
        // commit writes synchronously, so the flag and pair are persisted together before this
        // method returns.
        SharedPreferences.Editor edit = mContext.getSharedPreferences("hotspotservice", 
                Context.MODE_PRIVATE).edit();
        edit.putBoolean(SETTING_NOTIFICATION_PENDING, pending);
        edit.putString(SETTING_NOTIFICATION_PENDING_SSID, ssid);
        edit.putString(SETTING_NOTIFICATION_PENDING_BSSID, bssid);
        edit.commit();                    
    }

    /**
     * Method to update an entry's state
     * 
     * @param ssid
     * @param bssid
     * @param state
     */
    synchronized public void setState(String ssid, String bssid, int state) {
        if (mDB == null) {
            return;
        }

        Hotspot.hotspotLog(TAG, "setState " + ssid + " " + bssid + ": " + state);
        try {
            // The state integer is concatenated into the SQL; only ssid and bssid are bound.
            String sql = "UPDATE " + MAIN_DATABASE_TABLE + " SET state = " + state + " WHERE ssid=? " +
                    "and bssid=?;";

            mDB.execSQL(sql, whereArgs(ssid, bssid));
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in setState" + e);
        }
        
        // Entering monitoring stamps lastconnected right away, so a newly monitored entry starts
        // with a current connection time.
        if (state == STATE_MONITORING) {
            setLastConnected(ssid, bssid, HotspotUtil.timeNow());
        }
    }
    
    /**
     * Submit a scan entry to the database, this method will either update an existing entry or create
     * a new one as necessary.
     * @param candidate		scan entry to record.
     */
    synchronized void submit(ScanEntry candidate) {
        // An existing pair gets lastseen moved to the stored clock, plus a days-seen row if the
        // day changed. A new pair gets a main row with its security type and a first days-seen
        // row.
        Cursor c = null;
        if (mDB == null) {
            return;
        }

        try {
            String columns[] = { "lastseen" };
            // The ssid's getString value is the stored key, while the logs use toString.
            String ssid = candidate.ssid.getString();
            String bssid = candidate.bssid;
            String selection = "ssid=? and bssid=?";
            c = mDB.query(MAIN_DATABASE_TABLE,
                                   columns, 
                                   selection, 
                                   whereArgs(ssid, bssid), 
                                   null, 
                                   null, 
                                   null);

            if(c != null && c.getCount() > 0 && c.moveToFirst()) {
                Hotspot.hotspotLog(TAG, "Submitting " + candidate.ssid.toString() + " " + bssid + ": updating");
                long oldMillis = c.getLong(c.getColumnIndex("lastseen"));
                Calendar oldDate = Calendar.getInstance();
                oldDate.setTimeInMillis(oldMillis);
                // Days are compared by DAY_OF_YEAR in the default time zone. Example: last seen on
                // day 59 and now on day 60 adds one row; two sightings on day 60 add none.
                int oldDay = oldDate.get(Calendar.DAY_OF_YEAR);
                Calendar newDate = Calendar.getInstance();
                newDate.setTimeInMillis(mCurrentTimeMillis);
                int newDay = newDate.get(Calendar.DAY_OF_YEAR);
                if (oldDay != newDay) {
                    Hotspot.hotspotLog(TAG, "Updating " + candidate.ssid.toString() + " " + bssid + ": one more unique day");
                    // The stored date comes from SQLite's date(), which is UTC, not from
                    // mCurrentTimeMillis.
                    String sql = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE + " (ssid,bssid,date) " +
                                 " VALUES (?,?, date());";
                    mDB.execSQL(sql, whereArgs(ssid, bssid));
                }
                
                String sql = "UPDATE " + MAIN_DATABASE_TABLE + " SET lastseen = " + mCurrentTimeMillis + " WHERE ssid=? and bssid=?" +
                                ";";
                mDB.execSQL(sql, whereArgs(ssid, bssid));
            } else {
                Hotspot.hotspotLog(TAG, "Submitting " + candidate.ssid.toString() + " " + bssid + ": inserting");
                int secure = ENTRY_SECURE_UNKNOWN;

                // Substring match with WPA checked first, so a capabilities string such as
                // "[WPA2-PSK-CCMP][ESS]" gives ENTRY_SECURE_WPA even if it also mentions WEP.
                if (candidate.capabilities.contains("WPA")) {
                    secure = ENTRY_SECURE_WPA;
                } else if (candidate.capabilities.contains("WEP")) {
                    secure = ENTRY_SECURE_WEP;
                } else {
                    Hotspot.hotspotLog(TAG, "Unknown security type: " + candidate.capabilities);
                }

                // state, lastconnected, lastsentintent and numintentsent take their column
                // defaults of 0, so a new entry starts in STATE_LEARNING.
                String sql = "INSERT INTO " + MAIN_DATABASE_TABLE + " (ssid,bssid,secure,lastseen) " +
                             " VALUES (?,?," + secure + "," + mCurrentTimeMillis + ");";

                mDB.execSQL(sql, whereArgs(ssid, bssid));

                // The first sighting counts as day one toward minUniqueDays.
                sql = "INSERT INTO " + DAYS_SEEN_DATABASE_TABLE + " (ssid,bssid,date) " +
                             " VALUES (?,?, date());";
                mDB.execSQL(sql, whereArgs(ssid, bssid));
            }
        } catch (SQLException e) {
            Hotspot.hotspotLog(TAG, "Exception in submit " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Houses the creation/management of the data table for holding the last times an AP was 'seen'.
     */
    static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Neither table has a primary key or unique constraint, so nothing in the schema
            // prevents duplicate pairs; lookups read the first matching row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + MAIN_DATABASE_TABLE + " (" + 
                        "ssid VARCHAR, " + 
                        "bssid VARCHAR, " +
                        "secure INT, " +
                        "state INT DEFAULT 0, " +
                         "lastseen LONG, " +
                         "lastconnected LONG DEFAULT 0, " +
                         "lastsentintent LONG DEFAULT 0, " +
                         "numintentsent INT DEFAULT 0" +    
                        ");");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + DAYS_SEEN_DATABASE_TABLE + " (" + 
                        "ssid VARCHAR, " + 
                        "bssid VARCHAR, " +
                         "date DATE" +
                        ");");
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // onCreate uses CREATE TABLE IF NOT EXISTS, so running it here only adds tables that
            // are missing and never alters columns of existing ones.
            if (oldVersion < newVersion) {
                try {
                    // create any tables that do not exist yet
                    onCreate(db);
                } catch (Exception e) {
                    Hotspot.hotspotLog(TAG, "Exception in onUpgrade: " + e);
                }
            }
        }
    }

    /**
     * Class that holds information about a hotspot.
     */
    static class OftSeenHotspot {
        /**
         * Snapshot fields: getNonLearning fills all of them, while getQualifyingLearning sets only
         * ssid and bssid.
         */
        String ssid;
        String bssid;
        int state;
        long lastSeen;
        long lastConnected;
        long lastSentIntent;
        int numSentIntent;

        /**
         * Owning store; every write from this object goes through it, and its mDB is checked for
         * openness.
         */
        private HotspotOftSeenStore handle;

        OftSeenHotspot(HotspotOftSeenStore inHandle) {
            this.handle = inHandle;
        }

        void resetReportingCounters() {
            // Returns before both the database write and the local reset, so the snapshot still
            // matches the stored row when the database is closed.
            if (handle.mDB == null) {
                return;
            }

            handle.resetReportingCounters(this.ssid, this.bssid);
            lastSentIntent = 0;
            numSentIntent = 0;
        }

        void setState(int state) {
            // The local field is updated even when the store's setState returns early because the
            // database is closed.
            handle.setState(this.ssid, this.bssid, state);
            this.state = state;
        }
    }
}
