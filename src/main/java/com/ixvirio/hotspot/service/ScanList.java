/*
 * Keeps a SQLite record of nearby Wi-Fi access points keyed by SSID and BSSID, plus a per-AP
 * metadata table of shade, score, LTE score and peak data rate figures. update() is the main write
 * path: each scan batch is upserted into the scan table inside one transaction, then stale rows
 * are pruned, expired timed blacklisting is lifted, managed flags are refreshed and both tables
 * are logged. Readers such as getActive(), entry() and isInScanList() treat a row as active only
 * while its microsecond timestamp is newer than SCAN_ENTRY_MAX_AGE before now. Blacklisting stores
 * an expiry in wall-clock milliseconds (-1 for permanent) and a counter that makes each repeat
 * last longer. Policy-driven limits and the user-inserted SSID are cached in static fields shared
 * by every instance.
 */
package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.SystemClock;

import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScanList {

    private static final String TAG = "ScanList";

    /**
     * Snapshot of the scan table keyed by BSSID; dumpScanTable() rebuilds it only while eval mode
     * is on, and update() hands its values to HotspotConnectivityActions afterwards.
     */
    ConcurrentHashMap<String, ScanEntry> mEvalScanList = new ConcurrentHashMap<String, ScanEntry>();

    // Table names
    private static final String ScanListTable = "scanlist";
    /**
     * Per-AP metadata table filled by updateShade(), updateScores() and updatePeakDataRates(); no
     * method here deletes from it.
     */
    private static final String MetaDataTable = "metadata";
    
    // Column names for scan list table
    private static final String ColumnSsid = "ssid";
    private static final String ColumnBssid = "bssid";
    /**
     * Blacklist state: 0 means not blacklisted, -1 means permanently blacklisted, and any other
     * value is an expiry in wall-clock milliseconds that clearExpiredBlacklisting() resets to 0
     * once passed.
     */
    private static final String ColumnBlacklisted = "blacklisted";
    private static final String ColumnManaged = "managed";
    private static final String ColumnRssi = "rssi";
    private static final String ColumnCapabilities = "capabilities";
    /**
     * Last-seen time in microseconds since the epoch, built in update() from the scan's
     * boot-relative microsecond timestamp plus mBootTime; cutoffs are therefore computed as (now -
     * SCAN_ENTRY_MAX_AGE) * 1000.
     */
    private static final String ColumnTimestamp = "timestamp";
    private static final String ColumnPortal = "portal";
    private static final String ColumnConnections = "connections";
    private static final String ColumnRejections = "rejections";
    /**
     * Wall-clock milliseconds when updateManagedFlags() last recomputed the managed column; rows
     * older than MANAGED_MAX_AGE are recomputed after the next scan.
     */
    private static final String ColumnUpdated = "updated";
    /**
     * How many times the AP has been blacklisted; getBlacklistDuration() uses it as the exponent,
     * clearBlacklist(boolean) resets it, and clearExpiredBlacklisting() leaves it as it is.
     */
    private static final String ColumnCounter = "counter";
    /**
     * A non-zero value marks a row that has been connected to; clear() keeps such rows, and
     * clearOld() keeps them even after they go stale.
     */
    private static final String ColumnLastConnect = "last_connect";
    /**
     * Microsecond timestamp of the first sighting in the current run of sightings; clear() zeroes
     * it on stale rows and updateFirstSeen() only writes it while it is 0, so it restarts when an
     * AP reappears.
     */
    private static final String ColumnFirstSeen = "first_seen";

    // Column names for metadata table
    private static final String ColumnShade = "shade";
    /**
     * Stored in wall-clock milliseconds; shade() falls back to its default once this is older than
     * SHADE_MAX_AGE.
     */
    private static final String ColumnShadeUpdated = "shade_updated";  // When the above value was last updated
    private static final String ColumnDisconnects = "disconnects";
    /**
     * Running average of congestion score times bandwidth score, seeded on insert by
     * updateScores() and smoothed afterwards by updateEstimate().
     */
    private static final String ColumnEstimatedScore = "estimated_score";
    private static final String ColumnCongestionScore = "congestion_score";
    private static final String ColumnBandwidth = "bandwidth";
    private static final String ColumnBandwidthScore = "bandwidth_score";
    private static final String ColumnScore = "score";
    /**
     * Wall-clock milliseconds of the last updateScores() call; estimatedScore() only reads rows
     * newer than SCORE_MAX_AGE and prefers the newest.
     */
    private static final String ColumnScoreTimestamp = "score_timestamp";
    private static final String ColumnLastDisconnect = "last_disconnect";
    /**
     * Running average kept by updateLteScore() with the same smoothing as the estimated score;
     * lteScore() returns 0 when there is no row.
     */
    private static final String ColumnLteScore = "lte_score";
    /**
     * Highest receive rate seen, raised but never lowered by updatePeakDataRates();
     * dumpMetaTable() logs it divided by 1024.
     */
    private static final String ColumnDataRateRx = "datarate_rx";
    private static final String ColumnDataRateTx = "datarate_tx";

    /**
     * ENTERPRISE and PERSONAL are the type suffixes of the "ssid:type" keys built by
     * privateNetworks(); PRIVATE is instead a value of the managed column, written when a scan row
     * matches a configured network.
     */
    private static final int ENTERPRISE = 2;
    private static final int PERSONAL = 1;
    private static final int PRIVATE = 3;

    /**
     * Indexes into the two-element array returned by getDataRates() and peakDataRates().
     */
    public static final int RX = 0;
    public static final int TX = 1;

    /**
     * SharedPreferences key, in the "hotspot" file, holding the inserted SSID as "ssid,1",
     * "ssid,0" or "ssid,-1" for secured, open or unknown security.
     */
    private static final String INSERTED_SSID = "com.ixvirio.hotspot.inserted_ssid";
    /**
     * Lock for the inserted-SSID preference and its cache; being static, it serialises access
     * across all instances.
     */
    private static final Object mInsertedSync = new Object();
    /**
     * Filled from preferences on the first insertedSsid() call and kept until markInserted() or
     * clearInserted() replaces it.
     */
    private static SSID mInsertedSsid = null; // Cache
    
    /**
     * Static lock held by update(), getActive() and clear(), so a scan batch with its pruning
     * never interleaves with a read of the active list or a full clear.
     */
    private static final Object mScanTableSync = new Object();

    /**
     * Service used for the Context, policy, Wi-Fi manager, radio control and eval-mode checks; it
     * is held weakly and each call site dereferences it with get().
     */
    private WeakReference<HotspotService> mService;
    private ScanListDatabase mDatabase;
    /**
     * Boot time in microseconds since the epoch: now of 1,000,000,000 ms and elapsedRealtime of
     * 400,000 ms give 999,600,000,000 µs, which update() adds to each ScanResult timestamp.
     */
    private long mBootTime;

    private static final long DEFAULT_SCAN_ENTRY_MAX_AGE = 3*60*1000;  // 3 minutes
    private static final int DEFAULT_RSSI_FLOOR = -80;                 // -80 dBm
    private static final long DEFAULT_MANAGED_MAX_AGE = 7*24*60*60*1000;  // 1 week
    private static final long DEFAULT_SCORE_MAX_AGE = 7*24*60*60*1000;    // 1 week
    private static final long DEFAULT_SHADE_MAX_AGE = 7*24*60*60*1000;    // 1 week
    private static final int DEFAULT_AVERAGING_CONSTANT = 4;           // 75% old/25% new

    /**
     * Set once the first ScanList has read the policy limits so later instances reuse the static
     * values; cleared after a failed read so the next construction tries again, and set again by
     * policyUpdated().
     */
    private static AtomicBoolean POLICY_CACHED = new AtomicBoolean(false);

    /**
     * These six limits are static and shared by all instances; the ages are in milliseconds,
     * RSSI_FLOOR is in dBm and AVERAGING_CONSTANT is a divisor.
     */
    private static long SCAN_ENTRY_MAX_AGE = DEFAULT_SCAN_ENTRY_MAX_AGE;
    private static int RSSI_FLOOR = DEFAULT_RSSI_FLOOR;
    private static long MANAGED_MAX_AGE = DEFAULT_MANAGED_MAX_AGE;
    private static long SCORE_MAX_AGE = DEFAULT_SCORE_MAX_AGE;
    private static long SHADE_MAX_AGE = DEFAULT_SHADE_MAX_AGE;
    /**
     * Divisor for the running averages: with 4, a stored 0.8 and a new sample of 0.4 give 0.8 +
     * (0.4 - 0.8) / 4 = 0.7.
     */
    private static int AVERAGING_CONSTANT = DEFAULT_AVERAGING_CONSTANT;

    /// Some values used to set the "managed" column of the table
    private static final int NONE = 0;        // Default
    /**
     * updateManagedFlags() picks these in the order PREFERRED, MANAGED, PRIVATE, NONE; readers
     * turn both MANAGED and PREFERRED into setManaged(true).
     */
    private static final int MANAGED = 1;     // Managed network
    private static final int PREFERRED = 2;   // Preferred partner network
    private static final int UNKNOWN = -1;    // Unknown (not used, yet)
    /**
     * UNMANAGED also serves as the ":0" suffix for open networks in the keys of preferredSsids()
     * and privateNetworks().
     */
    private static final int UNMANAGED = 0;

    /**
     * Get blacklist counter for a specific AP
     * 
     * @param ssid The network
     * @param bssid The BSSID for the access point
     * @return The blacklist counter, or 0 if there is no entry
     */
    private int getBlacklistCounter(SSID ssid, String bssid) {
        Cursor c = null;
        String[] columns = new String[] { ColumnCounter };
        String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
        // A null BSSID is matched as the empty string; with no matching row the counter is 0, so
        // the first blacklisting uses the initial duration.
        String[] args = new String[] { ssid.getString(), bssid != null ? bssid : "" };
        SQLiteDatabase db = null;
        try {
            db = mDatabase.getReadableDatabase();
            c = db.query(ScanListTable, columns, where, args, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            } else {
                return 0;
            }
            
        } finally {
            // Cursor and database are closed on every path, including the returns inside the try
            // block.
            if (c != null) { c.close(); }
            if (db != null) { db.close(); }
        }
    }

    /**
     * Get blacklist expiration for specific network
     *
     * getBlacklistExpiry return values
     * ================================
     *
     *      -1 if blacklisted forever.
     *      0 if not blacklisted.
     *      n if blacklisted for some period of time.
     */
    private long getBlacklistExpiry(SSID ssid, String bssid) {
        SQLiteDatabase db = null;
        String[] columns = new String[] { ColumnBlacklisted };
        String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
        String[] args = new String[] { ssid.getString(), bssid != null ? bssid : "" };
        Cursor c = null;
        try {
            db = mDatabase.getReadableDatabase();
            c = db.query(ScanListTable, columns, where, args, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The raw stored value is returned; isBlacklisted() compares it with the current
                // time, so an expiry that has passed but not yet been cleared still comes back
                // non-zero here.
                return c.getLong(0);                
            } else {
                return 0;
            }
        } finally {
            if (c != null) { c.close(); }
            if (db != null) { db.close(); }
        }
    }

    private String getCapabilities(SSID ssid){
        SQLiteDatabase db = null;
        String[] columns = new String[] { ColumnCapabilities };
        String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
        // Unlike the other lookups this one matches the hex form of the SSID and the BSSID carried
        // by the SSID object; an empty string comes back when no row matches, which isEnterprise()
        // treats as an open network.
        String[] args = new String[] { ssid.getHexSsid(),
                                       ssid.getBssid() != null ? ssid.getBssid() : "" };
        Cursor c = null;
        try {
            db = mDatabase.getReadableDatabase();
            c = db.query(ScanListTable, columns, where, args, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);                
            } else {
                return "";
            }
        } finally {
            if (c != null) { c.close(); }
            if (db != null) { db.close(); }
        }
    }



    /**
     * Clear a blacklist for specific network
     *
     * Return values
     * =============
     * return true == successful.
     * return false == failure due to network not existing in scan list.
     */
    public boolean clearBlacklist(SSID ssid, String bssid) {
        Hotspot.hotspotLog(TAG, String.format("Clearing blacklist on %s/%s", ssid.toString(),
                bssid));
        // Writes expiry 0 and counter 0 through setBlacklisted, so the same SSID-wide,
        // active-rows-only match applies and the next blacklisting starts again at the initial
        // duration.
        return setBlacklisted(ssid, bssid, 0, 0);
    }

    /**
     * Set blacklist expiration for specific network
     *
     * setBlacklisted return values
     * ===============================
     *
     * return true == success.
     * return false == failure due to network not existing in scan list.
     */
     private boolean setBlacklisted(SSID ssid, String bssid, long time, int counter) {
        SQLiteDatabase db;       
        db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(2);
            values.put(ColumnBlacklisted, time);
            values.put(ColumnCounter, counter);
            // Cutoff in microseconds: with SCAN_ENTRY_MAX_AGE of 180,000 ms and now of
            // 1,000,000,000 ms it is 999,820,000,000, so rows last seen more than three minutes
            // ago are left untouched.
            long oldest = (System.currentTimeMillis()-SCAN_ENTRY_MAX_AGE)*1000;
            // The filter is SSID plus recency only; bssid appears just in the log lines, so every
            // active AP sharing the SSID gets the same expiry and counter.
            String where = String.format("%s=? AND %s>%d", ColumnSsid, ColumnTimestamp,
                    oldest);
            String[] args = new String[] { ssid.getString() };
            int rows = db.update(ScanListTable, values, where, args);
            // No updated row means the SSID has no active AP; the transaction ends without being
            // marked successful and false is returned.
            if (rows == 0) {
                Hotspot.hotspotLog(TAG, "ERROR: Attempt to set blacklist expiry to " + time +
                        " on non-existent entry: " + ssid.toString() + "/" + bssid);
            } else {
                Hotspot.hotspotLog(TAG, "Updated blacklisting " + rows + " APs with SSID " + ssid.toString());
                db.setTransactionSuccessful();
                return true;
            }
        } finally {
            db.endTransaction();
            db.close();
        } 
        return false;
    }

    /**
     * Set portal flag on a specific AP
     *
     * @param ssid The network
     * @param bssid The access point to set
     * @param seen 1 to set the flag, 0 to clear it
     * @return true if successful, false otherwise
     */
    private boolean setPortal(SSID ssid, String bssid, int seen) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(1);
            // Stored as given; entry() and getActive() read 1 as a portal, 0 as not, and leave the
            // entry's flag alone for negative values.
            values.put(ColumnPortal, seen);
            String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
            // Matches exactly one SSID/BSSID pair, unlike setBlacklisted which covers the whole
            // SSID.
            String[] args = new String[] { ssid.getString(), bssid };
            int rows = db.update(ScanListTable, values, where, args);
            if (rows == 0) {
                Hotspot.hotspotLog(TAG, "ERROR: Attempt to set portal flag on non-existent entry: " +
                        ssid.toString() + "/" + bssid);
            } else {
                db.setTransactionSuccessful();
                return true;
            }
        } finally {
            db.endTransaction();
            db.close();
        } 
        return false;
    }

    /**
     * Mark a network as a captive portal
     *
     * @param ssid The portal network
     * @param bssid The portal access point
     * @return true if successful; false otherwise
     */
    public boolean setPortal(SSID ssid, String bssid) {
        Hotspot.hotspotLog(TAG, String.format("Marking %s/%s as a portal", ssid.toString(),
                bssid));
        return setPortal(ssid, bssid, 1);
    }

    /**
     * Clear the portal flag on a network
     *
     * @param ssid The portal network to clear
     * @param bssid The portal access point to clear
     * @return true if successful; false otherwise
     */
    public boolean clearPortal(SSID ssid, String bssid) {
        Hotspot.hotspotLog(TAG, String.format("Clearing portal flag on %s/%s", ssid.toString(),
                bssid));
        return setPortal(ssid, bssid, 0);
    }

    /**
     * Return a list of all active scan results
     *
     * @return A list of all currently active scan results
     */
    public List<ScanEntry> getActive() {
        // Delegates with no minimum age, so the age test in getActive(long, boolean) passes any
        // row whose first_seen is not later than its timestamp.
        return getActive(0);
    }

    public List<ScanEntry> getActive(long minAge) {
        // Public form without per-entry logging.
        return getActive(minAge, false);
    }

    /**
     * Return the active, non-blacklisted scan entries above the RSSI floor
     * that have been seen for at least the given time.
     * @param minAge
     * @param logEntries
     * @return The entries, or null if there are none
     */
    private List<ScanEntry> getActive(long minAge, boolean logEntries) {
    	// Held for the whole read so update() cannot prune or rewrite rows part way through it.
    	synchronized (mScanTableSync) {
    		String[] columns = new String[] { ColumnSsid, ColumnBssid, ColumnRssi, ColumnCapabilities,
    		                                  ColumnManaged, ColumnPortal, ColumnTimestamp, ColumnFirstSeen };
    		long oldest = (System.currentTimeMillis()-SCAN_ENTRY_MAX_AGE)*1000;
    		// Active means seen after the cutoff, stronger than RSSI_FLOOR and not blacklisted:
    		// with the default floor a row at -80 dBm is excluded and one at -79 kept, and a timed
    		// blacklist that has passed still excludes the row until clearExpiredBlacklisting()
    		// resets it.
    		String where = String.format("%s>%d AND %s>%d AND %s=%d", ColumnTimestamp, oldest,
    		                             ColumnRssi, RSSI_FLOOR, ColumnBlacklisted, 0);
    		Hotspot.hotspotLog(TAG, "getActive() - oldest = " + oldest + "; youngest = " + (minAge*1000));
    		Hotspot.hotspotLog(TAG, "Where: " + where);
    		// Read once before the loop so each entry can be flagged as the user-inserted network
    		// without a preference read per row.
    		SSID inserted = insertedSsid();
    		Hotspot.hotspotLog(TAG, "Inserted SSID: " + (inserted != null ? inserted.toString() : "null"));
    		List<ScanEntry> list = null; Cursor c = null;
    		SQLiteDatabase db = null;
    		try {
    			db = mDatabase.getReadableDatabase();
    			c = db.query(ScanListTable, columns, where, null, null, null, null);
    			if (c != null && c.moveToFirst()) {
    				// The list is created only when a row exists, so callers get null rather than
    				// an empty list when nothing is active; it can still end up empty when every
    				// row is too young or fails.
    				list = new ArrayList<ScanEntry>(c.getCount());
    				int i = 0, count = 0;
    				do {
    					try {
    						long timestamp = c.getLong(6);
    						long firstSeen = c.getLong(7);

    						// Check to see if the entry is old enough for the caller
    						if (timestamp - firstSeen < minAge) {
    							count++;
    							// In a do-while, continue jumps to the moveToNext() test, so the
    							// young row is skipped without ending the loop.
    							continue;
    						}

    						String bssid = c.getString(1);
    						SSID ssid = new SSID(c.getString(0), bssid);
    						String capabilities = c.getString(3);
    						// Security is inferred by substring: any capabilities string
    						// containing WPA, which includes WPA2 forms, or WEP counts as secured.
    						ssid.setSecurity(capabilities.contains("WPA") || capabilities.contains("WEP"));
    						int rssi = c.getInt(2);
    						int managed = c.getInt(4);
    						int portal = c.getInt(5);

    						ScanEntry entry = new ScanEntry(ssid, bssid, capabilities, rssi, timestamp);
    						// Only PREFERRED and MANAGED are mapped below; a PRIVATE row stays
    						// unmanaged here and, unlike in entry(), is not flagged private.
    						entry.setManaged(false); // Avoid a DB lookup

    						if (managed == PREFERRED) {
    							entry.setManaged(true);
    							entry.setPreferred(true);
    						} else if (managed == MANAGED) {
    							entry.setManaged(true);
    						}

    						// A negative portal value leaves the entry's portal flag as ScanEntry
    						// set it.
    						if (portal >= 0) { entry.setPortal(portal==1); }
    						if (inserted != null) { entry.setInserted(ssid.equals(inserted)); }
    						list.add(entry);
    						if (logEntries)
    						{
    							Hotspot.hotspotLog(TAG, String.format("%d,%s", i++, entry.toString()));
    						}
    					} catch (Exception e) {
    						// A row that throws is logged and dropped, and the remaining rows are
    						// still read.
    						Hotspot.hotspotLog(TAG, "Exception processing scan entry: " + e.toString());
    						Hotspot.hotspotLogStackTrace(TAG, e);
    					}
    				} while (c.moveToNext());

    				if (count > 0) {
    					Hotspot.hotspotLog(TAG, "Rejected " + count + " APs for being too young");
    				}
    			}
    		} finally {
    			if (c != null) { c.close(); }
    			if (db != null) { db.close(); }
    		}
    		return list;
    	}
    }

    /**
     * Find info for a particular entry
     *
     * @return The entry, or null on error (such as there not being one)
     */
    public ScanEntry entry(SSID ssid) {
        // Only the BSSID carried by the SSID is used; without one the lookup is refused rather
        // than matching any AP of the network.
        String bssid = ssid.getBssid();
        if (bssid != null) {
            return entry(ssid, bssid);
        } else {
            Hotspot.hotspotLog(TAG, "Warning: attempt to get scan entry with no BSSID");
            return null;
        }
    }
    
    /**
     * Find info for a particular SSID/BSSID pair
     *
     * @param ssid The SSID to look up
     * @param bssid The BSSID to look up
     * @return The entry, or null on error (such as there not being one)
     */
    public ScanEntry entry(SSID ssid, String bssid) {
    	ScanEntry entry = null;
    	SQLiteDatabase db = null;
    	try {
    		// Opens and closes its own readable handle; update() instead calls the private
    		// overload with its already-open handle.
    		db = mDatabase.getReadableDatabase();
    		entry = entry(db, ssid, bssid);
    	} catch (SQLiteException e) {
    		// Only the locked-database case is logged; any SQLiteException leaves the result null.
    		if (e.getMessage().contentEquals("database is locked")) {
    			Hotspot.hotspotLog(TAG, 5, "DATABASE LOCKED");
    		}
    	} finally {
    		if (db != null) { db.close(); }
    	}
    	return entry;
    }

    private ScanEntry entry(SQLiteDatabase db, SSID ssid, String bssid) {

    	ScanEntry entry = null;
    	Cursor c = null;
    	// Column order fixes the cursor indexes read below: 0 rssi, 1 capabilities, 2 managed, 3
    	// portal, 4 timestamp, 5 blacklisted.
    	String[] columns = new String[] { ColumnRssi, ColumnCapabilities, ColumnManaged,
    			ColumnPortal, ColumnTimestamp, ColumnBlacklisted };
    	String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
    	String[] args = new String[] { ssid.getString(), bssid };
    	
    	Hotspot.hotspotLog(TAG, 4, "entry(" + ssid.toString() + ", " + bssid + ")");
    	int managed, portal;
    	SSID inserted = insertedSsid();

    	try {
    		c = db.query(ScanListTable, columns, where, args, null, null, null, null);
    		if (c != null && c.moveToFirst()) {
    			try {
    				// The passed SSID object is changed in place: its security is set from the
    				// stored capabilities before it is wrapped in the entry.
    				ssid.setSecurity(c.getString(1).contains("WPA") || c.getString(1).contains("WEP"));
    				entry = new ScanEntry(ssid, bssid, c.getString(1), c.getInt(0), c.getLong(4));
    				managed = c.getInt(2);
    				portal = c.getInt(3);
    				if (managed == PREFERRED) {
    					entry.setManaged(true);
    					entry.setPreferred(true);
    				} else if (managed == MANAGED) {
    					entry.setManaged(true);
    				} else if (managed == PRIVATE) {
    					entry.setManaged(false);
    					entry.setPrivate(true);
    				}
    				if (portal >= 0) {
    					entry.setPortal((portal==1));
    				}
    				if (inserted != null) { entry.setInserted(ssid.equals(inserted)); }

    				long now = System.currentTimeMillis();
    				// The raw column value (0, -1 or an expiry in milliseconds) is passed with the
    				// current time so ScanEntry can judge it.
    				entry.setBlacklistedUntil(c.getLong(5), now);
    			} catch (Exception e) {
    				// Any failure while building the entry discards it, so a half-filled entry is
    				// never returned.
    				Hotspot.hotspotLogStackTrace(TAG, e);
    				entry = null;
    			}
    		}
    	} catch (SQLiteException e) {
    		if (e.getMessage().contentEquals("database is locked")) {
    			Hotspot.hotspotLog(TAG, 5, "DATABASE LOCKED");
    		}
    	} catch (Throwable ex) {
    		// Every Throwable ends as a null result, except ThreadDeath, which is rethrown so a
    		// stopped thread still stops.
    		Hotspot.hotspotLogStackTrace(TAG, ex);
    		if (ex instanceof java.lang.ThreadDeath) {
    			throw (java.lang.ThreadDeath)ex;
    		}
    	} finally {
    		// Only the cursor is closed here; the caller owns the database handle.
    		if (c != null) { c.close(); }
    	}

    	if (entry == null) {
    		Hotspot.hotspotLog(TAG, 5, "Didn't find entry(" + ssid.toString() + ", " + bssid + ")");
    	}
    	return entry;
    }

    /**
     * Clear sniffed scan list
     */
    public void clear() {
    	// With oldest 0 and unblacklistedOnly false, clear() deletes every row whose last_connect
    	// is 0 plus any row dated in the future, blacklisted or not; the first_seen reset that
    	// follows only touches rows with negative timestamps.
    	synchronized (mScanTableSync) {
            Hotspot.hotspotLog(TAG, "scanlist clear()");
    		SQLiteDatabase db = mDatabase.getWritableDatabase();
    		try {
    			clear(db, 0, false);
    		} finally {
    			db.close();
    		}
    	}
    }

    /**
     * Return whether a BSSID is currently in the scan list
     */
    public boolean isInScanList(String bssid) {
        SQLiteDatabase db = null;
        String[] columns = new String[] { ColumnSsid };
        long oldest = (System.currentTimeMillis()-SCAN_ENTRY_MAX_AGE)*1000;
        String where = String.format("%s=? AND %s>%d", ColumnBssid, ColumnTimestamp, oldest);
        // The BSSID must be in the colon-free form update() stores, and any SSID counts; only rows
        // newer than the active cutoff match, with no RSSI or blacklist filter.
        String[] args = new String[] { bssid };
        Cursor c = null;

        Hotspot.hotspotLog(TAG, "isInScanList(" + bssid + ")");
        try {
            db = mDatabase.getReadableDatabase();
            c = db.query(ScanListTable, columns, where, args, null, null, null, null);
            // getCount() alone decides the answer, so the cursor is never moved.
            if (c != null && c.getCount() > 0) {
                return true;
            } else {
                return false;
            }

        } finally {
            if (c != null) { c.close(); }
            if (db != null) { db.close(); }
        }
    }


    public void markInserted(SSID ssid) {
    	synchronized (mInsertedSync) {
    		Context context = mService.get();
    		SharedPreferences.Editor editor =
    				context.getSharedPreferences("hotspot", Context.MODE_PRIVATE).edit();
    		String value;

    		// Include security information in the string so that the inserted
    		// network can be matched later, if it is known.
    		Boolean isSecured = ssid.secure();
    		// secure() may return null, which is written as -1 so insertedSsid() later builds an
    		// SSID with no security set.
    		if (isSecured != null) {
    			value = String.format("%s,%d", ssid.getString(), isSecured ? 1 : 0);
    		} else {
    			Hotspot.hotspotLog(TAG, "Warning: marking SSID as inserted without security information");
    			value = String.format("%s,-1", ssid.getString());
    		}

    		editor.putString(INSERTED_SSID, value);
    		// commit() writes synchronously, so the preference is stored before the cache changes
    		// and the lock is released.
    		editor.commit();

    		// The object is cached as given, whereas a value reloaded from preferences is rebuilt
    		// from only the SSID string and the security flag.
    		mInsertedSsid = ssid;
    		Hotspot.hotspotLog(TAG, 4, "Marked " + ssid.toString() + " as inserted");
    	}
    }

    public void clearInserted() {
    	synchronized (mInsertedSync) {
    		Context context = mService.get();
    		SharedPreferences.Editor editor =
    				context.getSharedPreferences("hotspot", Context.MODE_PRIVATE).edit();
    		// Removes both the stored preference and the cache, so insertedSsid() returns null
    		// until markInserted() is called again.
    		editor.remove(INSERTED_SSID);
    		editor.commit();

    		mInsertedSsid = null;
    		Hotspot.hotspotLog(TAG, 4, "Cleared inserted SSID");
    	}

    }

    /**
     * Get the cached SSID previously inserted by the user
     *
     * @return An SSID object, or null if none was inserted
     */
    public SSID insertedSsid() {
    	synchronized (mInsertedSync) {
    		// The cache is read under the same lock that markInserted() and clearInserted() hold,
    		// so preference and cache are never seen half-updated.
    		if (mInsertedSsid != null) {
    			return mInsertedSsid;
    		} else {
    			Context context = mService.get();
    			SharedPreferences prefs =
    					context.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
    			String data = prefs.getString(INSERTED_SSID, null);
    			if (data != null) {

    				SSID ssid;
    				boolean secured = true;
    				// The stored form is "ssid,flag": "abc,1" gives a secured SSID, "abc,0" an
    				// open one, and "abc,-1" or a value with no comma an SSID with security left
    				// unset.
    				String [] pieces = data.split(",");
    				if (pieces.length > 1) {
    					int isSecured = Integer.parseInt(pieces[1]);
    					if (isSecured >= 0) {
    						secured = (isSecured == 1);
    						ssid = new SSID(pieces[0], secured);
    					} else {
    						Hotspot.hotspotLog(TAG, "Unknown security: " + data);
    						ssid = new SSID(pieces[0]);
    					}
    				} else {
    					Hotspot.hotspotLog(TAG, "Malformed preference: " + data);
    					ssid = new SSID(pieces[0]);
    				}

    				Hotspot.hotspotLog(TAG, "Inserted SSID is " + ssid.toString());
    				// A value parsed from preferences is cached, so preferences are read again
    				// only after the cache is cleared.
    				mInsertedSsid = ssid;
    				return ssid;
    			} else {
    				return null;
    			}
    		}
    	}
    }

    /**
     * Update the recorded shade for a given BSSID
     *
     * @param ssid The SSID to update
     * @param bssid The BSSID to update for the given SSID
     * @param shade The new shade value
     */
    public boolean updateShade(SSID ssid, String bssid, int shade) {
    	SQLiteDatabase db = mDatabase.getWritableDatabase();
    	Hotspot.hotspotLog(TAG, String.format("updateShade(%s, %s, %d)", ssid.toString(), bssid, shade));
    	db.beginTransaction();
    	boolean res = true;
    	try {
    		ContentValues values = new ContentValues(4);
    		values.put(ColumnShade, shade);
    		// Wall-clock milliseconds, which shade() compares with SHADE_MAX_AGE.
    		values.put(ColumnShadeUpdated, System.currentTimeMillis());
    		String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
    		String[] args = new String[] { ssid.getString(), bssid };
    		// Update-then-insert: SSID and BSSID are added to the values only when no row exists,
    		// creating a metadata row that holds just the shade fields.
    		if (db.update(MetaDataTable, values, where, args) == 0) {
    			values.put(ColumnSsid, ssid.getString());
    			values.put(ColumnBssid, bssid);
    			if (db.insert(MetaDataTable, null, values) < 0) {
    				Hotspot.hotspotLog(TAG, "Failed to insert shade for " + ssid.toString() + "/" + bssid);
    				// On a failed insert the transaction ends uncommitted and false is returned.
    				res = false;
    			} else {
    				db.setTransactionSuccessful();
    			}
    		} else {
    			db.setTransactionSuccessful();
    		}
    	} finally {
    		db.endTransaction();
            // The dump runs after endTransaction() on the same still-open handle, so it logs the
            // committed state.
            dumpMetaTable(db);
    		db.close();
    	}
    	return res;
    }

    /**
     * Get the recorded shade for a given BSSID
     *
     * @param ssid The SSID to update
     * @param bssid The BSSID to update for the given SSID
     * @return The shade value, or a default of 9
     */
    public int shade(SSID ssid, String bssid) {
    	String[] columns = new String[] { ColumnShade, ColumnShadeUpdated };
    	String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
    	String[] args = new String[] { ssid.getString(), bssid };
    	SQLiteDatabase db = mDatabase.getReadableDatabase();
    	Cursor cursor = null;
    	try {
    		cursor = db.query(MetaDataTable, columns, where, args, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			// Shade older than SHADE_MAX_AGE is ignored: with the one-week default, a value
    			// written eight days ago falls back to the default.
    			long minUpdateTime = System.currentTimeMillis() - SHADE_MAX_AGE;
    			if (cursor.getLong(1) >= minUpdateTime) {
    				return cursor.getInt(0);
    			} else {
    				Hotspot.hotspotLog(TAG, "Recorded shade value too old; using default for " +
    						ssid.toString() + "/" + bssid);
    			}
    		}
    	} finally {
    		if (cursor != null) { cursor.close(); }
    		db.close();
    	}

    	// 9 is returned both when no row exists and when the stored shade is too old.
    	return 9;
    }

    /**
     * No-op.
     */
    public void save(Context context) { }

    /**
     * Initialize list
     */
    public ScanList(HotspotService service) {
        mService = new WeakReference<HotspotService>(service);
        // ScanListDatabase receives this instance and the service; methods obtain readable or
        // writable handles from it per call.
        mDatabase = new ScanListDatabase(this, service);
        mBootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime())*1000;
        
        // Allow cached policy to be reloaded later, if anything goes wrong just now
        if (POLICY_CACHED.compareAndSet(false, true)) {
            // compareAndSet lets only the first construction read the policy; an exception keeps
            // whatever values were already assigned and clears the flag so a later ScanList
            // retries.
            try {
                HotspotPolicy policy = service.getHotspotPolicy();
                SCAN_ENTRY_MAX_AGE = policy.getValueLong(
                        "scan-entry-max-age", DEFAULT_SCAN_ENTRY_MAX_AGE);
                RSSI_FLOOR = policy.getValueInteger(
                        "rssi-floor", DEFAULT_RSSI_FLOOR);
                MANAGED_MAX_AGE = policy.getValueLong(
                        "managed-max-age", DEFAULT_MANAGED_MAX_AGE); 
                SCORE_MAX_AGE = policy.getValueLong(
                        "score-max-age", DEFAULT_SCORE_MAX_AGE);
                SHADE_MAX_AGE = policy.getValueLong(
                        "shade-max-age", DEFAULT_SHADE_MAX_AGE);
                AVERAGING_CONSTANT = policy.getValueInteger("qos-ping-averaging-constant", DEFAULT_AVERAGING_CONSTANT);
                Hotspot.hotspotLog(TAG, String.format("Cached: SCAN_ENTRY_MAX_AGE=%d; " +
                		"RSSI_FLOOR=%d; MANAGED_MAX_AGE=%d; SCORE_MAX_AGE=%d; SHADE_MAX_AGE=%d, AVERAGING_CONSTANT=%d",
                        SCAN_ENTRY_MAX_AGE, RSSI_FLOOR, MANAGED_MAX_AGE, SCORE_MAX_AGE, SHADE_MAX_AGE, AVERAGING_CONSTANT));    		    
            } catch (Exception e) {
                POLICY_CACHED.set(false);
            }
        }
    }

    /**
     * Get the highest blacklist expiry per active, blacklisted SSID
     */
    private HashMap<String, Long> blacklistedActives(SQLiteDatabase db, long oldest) {
        Cursor c = null;
        // Groups active, blacklisted rows by SSID and keeps the largest value; since -1 is smaller
        // than any timed expiry, an SSID with both a permanent and a timed AP maps to the timed
        // expiry.
        String query = String.format("SELECT %s, MAX(%s) FROM %s WHERE %s>%d AND %s!=%d GROUP BY %s",
                ColumnSsid, ColumnBlacklisted, ScanListTable, ColumnTimestamp, oldest,
                ColumnBlacklisted, 0, ColumnSsid);
        // An SSID with no active blacklisted AP is absent from the map, so update() leaves its
        // rows' blacklist column alone.
        HashMap<String, Long> blacklisted = new HashMap<String, Long>();
        try {
            c = db.rawQuery(query, null);
            if (c != null && c.moveToFirst()) {
                do {
                    blacklisted.put(c.getString(0), c.getLong(1));
                    Hotspot.hotspotLog(TAG, "blacklistedActives: Adding " + CoreUtils.unhexString(c.getString(0)));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) { c.close(); }
        }
        return blacklisted;
    }
    
    /**
     * Delete all entries except those that are blacklisted and whose ESS hasn't been seen recently
     * or entries that are marked as being our last connect
     */
    private void clearOld(SQLiteDatabase db) {
        // Uses the same active cutoff as the readers, so any row that is no longer active by
        // recency becomes a deletion candidate in clear().
        long oldest = (System.currentTimeMillis()-SCAN_ENTRY_MAX_AGE)*1000;
        clear(db, oldest, true);
    }
    
    private void clear(SQLiteDatabase db, long oldest, boolean unblacklistedOnly) {
    	// Now in microseconds; rows stamped later than the current time are deleted in every
    	// branch below.
    	long future = System.currentTimeMillis()*1000;
    	String where;
    	// oldest 0 means no age cutoff: removal then depends only on last_connect and future
    	// timestamps.
    	if (oldest == 0) {
    		if (unblacklistedOnly) {
    			where = String.format("(%s=0 OR %s>%d) AND %s == %d",
    					ColumnLastConnect, ColumnTimestamp, future, ColumnBlacklisted, 0);
    		} else {
    			where = String.format("%s=0 OR %s>%d", ColumnLastConnect, ColumnTimestamp,
    					future);
    		}
    	} else {
    		// With a cutoff, a row goes only if it is older than the cutoff and never connected
    		// to, or dated in the future; with unblacklistedOnly it must also have blacklisted 0,
    		// so stale blacklisted rows survive and keep their state for when the AP is seen
    		// again.
    		if (unblacklistedOnly) {
    			where = String.format("((%s<%d AND %s=0) OR %s>%d) AND %s == %d",
    					ColumnTimestamp, oldest, ColumnLastConnect,
    					ColumnTimestamp, future, ColumnBlacklisted, 0);	    	              
    		} else {
    			where = String.format("(%s<%d AND %s=0) OR %s>%d", ColumnTimestamp, oldest,
    					ColumnLastConnect, ColumnTimestamp, future);

    		}
    	}
    	Hotspot.hotspotLog(TAG, "clear: where = " + " " + where);
    	int rows = db.delete(ScanListTable, where, null);
    	Hotspot.hotspotLog(TAG, "Deleted " + rows + " entries (cutoff time = " + oldest + ")");

    	ContentValues values = new ContentValues(1);
    	where = String.format("%s<%d", ColumnTimestamp, oldest);
    	// Rows kept past the cutoff get first_seen 0, so when next seen updateFirstSeen() records
    	// a fresh first sighting and getActive()'s age test starts over.
    	values.put(ColumnFirstSeen, 0);
    	rows = db.update(ScanListTable, values, where, null);
    	Hotspot.hotspotLog(TAG, "Zeroed first seen on " + rows +
    			" entries (cutoff time = " + oldest + ")");
    }

    private boolean clearExpiredBlacklisting(SQLiteDatabase db) {
        long now = System.currentTimeMillis();
        // Only positive expiries at or before now are reset; 0 and the permanent -1 are untouched,
        // and the counter is kept so the next blacklisting lasts longer.
        String where = String.format("%s <= %d AND %s > 0", ColumnBlacklisted, now, ColumnBlacklisted);
        ContentValues values = new ContentValues(2);
        values.put(ColumnBlacklisted, 0);
        int rows = db.update(ScanListTable, values, where, null);
        if (rows < 0) {
            return false;
        } else if (rows > 0) {
            Hotspot.hotspotLog(TAG, "Removed blacklisting from " + rows + " entries");
        }
        return true;
    }


    public boolean setBlacklisted(SSID ssid)
    {
        // Passes a null BSSID, so the counter lookup matches the empty BSSID and the timed
        // blacklist is written to every active AP of the SSID.
        return setBlacklisted(ssid, null);
    }


    /**
     * Increase the blacklisting factor exponentially
     *
     * @param ssid The ssid to blacklist
     * @param bssid The BSSID to blacklist
     * @return true on success; false otherwise
     */
    public boolean setBlacklisted(SSID ssid, String bssid) {
    	// For an enterprise network the table is not touched: Wi-Fi is disabled through radio
    	// control instead and true is returned.
    	if (isEnterprise(ssid)) {
            Hotspot.hotspotLog(TAG, 6, "Disabling WiFi, Enterprise connection QoS reports the network is down");

            HotspotRadioControl hrc = mService.get().getHotspotRadioControl();
            hrc.setWifiDisableConnectionPeriod();
            hrc.triggerDisableWifi(HotspotRadioControl.TRIGGER_ENTERPRISE);
            return true;

    	} else {
    		Hotspot.hotspotLog(TAG, String.format("Marking %s/%s as blacklisted", ssid.toString(),
    				bssid));
    		// The counter before this blacklisting sets the duration and counter+1 is stored, so
    		// each repeat lasts longer until the policy maximum.
    		int counter = getBlacklistCounter(ssid, bssid);
    		// Wi-Fi-only mode selects the retry-wifi policy values instead of the retry-offload
    		// ones.
    		boolean flipping = HotspotRadioControl.isWifiOnlyMode(mService.get());
    		long now = System.currentTimeMillis();
    		long oldest = (now-SCAN_ENTRY_MAX_AGE)*1000;

    		// Cap maximum blacklisting time of exponential-growth at setting
    		long minutes = getBlacklistDuration(counter, flipping);
    		// getBlacklistDuration() returns milliseconds, so expiryTime is a wall-clock
    		// millisecond value such as now + 2,400,000 for a 40-minute blacklist.
    		long expiryTime = now + minutes;
            Hotspot.hotspotLog(TAG, "Black listing from function: setBlacklisted(SSID ssid, String bssid) for " + ssid.toString());
    		return setBlacklisted(ssid, bssid, expiryTime, counter+1);
    	}

    }

    /**
     * Set permanently blacklisted for specific network and BSSID
     * setBlacklisted return values
     * ===============================
     *
     * return true == successful.
     * return false == failure due to network not existing in scan list.
     */
    public boolean setBlacklistedPermanently(SSID ssid, String bssid) {
        Hotspot.hotspotLog(TAG, String.format("Marking %s/%s as permanently blacklisted", ssid.toString(),
				bssid));
		Hotspot.hotspotLog(TAG, "Black listing from function: setBlacklistedPermanently(SSID ssid, String bssid) for " + ssid.toString());
		// Expiry -1 with counter 1; clearExpiredBlacklisting() and clearBlacklist(false) skip it,
		// while clearBlacklist(true) and clearBlacklist(SSID, String) reset it.
		return setBlacklisted(ssid, bssid, -1, 1);
    }

    /**
     * Mark a specific network as permanently blacklisted
     *
     * setBlacklisted return values
     * ===============================
     *
     * return true == success
     * return false == failure due to network not existing in scan list.
     */
    public boolean setBlacklistedPermanently(SSID ssid) {
        Hotspot.hotspotLog(TAG, String.format("Marking %s as permanently blacklisted", ssid.toString()));
        Hotspot.hotspotLog(TAG, "Black listing from function: setBlacklistedPermanently(SSID ssid) for " + ssid.toString());
        // The BSSID is not part of the match, so this covers every active AP of the SSID just as
        // the two-argument form does.
        return setBlacklisted(ssid, null, -1, 1);
    }

    /**
     * Clear all blacklist entries (but not permanent ones)
     *
     * @return true = success; false = nothing was cleared.
     */
    public boolean clearBlacklist() {
        return clearBlacklist(false);
    }

    /**
     * Clear all blacklist entries, including permanent blacklisting if requested
     */
    public boolean clearBlacklist(boolean includePermanent) {

        boolean res = false;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(2);
            values.put(ColumnBlacklisted, 0);
            values.put(ColumnCounter, 0);
            // With includePermanent the where clause is null, which updates every row; otherwise
            // rows holding -1 keep their permanent blacklist and counter.
            String where = includePermanent ? null : String.format("%s != %d", ColumnBlacklisted, -1);
            int rows = db.update(ScanListTable, values, where, null);
            // Zero updated rows also happens on an empty table; it is logged as an error and
            // reported as false.
            if (rows == 0) {
                Hotspot.hotspotLog(TAG, "ERROR: Attempt to clear all blacklist entries failed");
            } else {
                db.setTransactionSuccessful();
                res = true;
            }
        } finally {
            db.endTransaction();
            db.close();            
        }
        return res;
    }

    /**
     * Clear all expired blacklist entries
     */
    public boolean clearExpiredBlacklisting() {
    	SQLiteDatabase db = mDatabase.getWritableDatabase();
    	try {
    		return clearExpiredBlacklisting(db);
    	} finally {
    		db.close();
    	}
    }
    
    /**
     * Get a list of all blacklisted entries
     *
     * @return ArrayList of HashMaps containing ssid, bssid, and blacklist time
     *         or null if no entries exist
     */
    public ArrayList<HashMap<String, String>> blacklistedEntries() {
    	SQLiteDatabase db = null;
    	ArrayList<HashMap<String,String>> ent = null; 
    	String[] columns = new String[] { ColumnSsid, ColumnBssid, ColumnBlacklisted };
    	// Selects any non-zero value, but the loop keeps only expiries at or after now, so
    	// permanent -1 entries and timed ones already passed are left out.
    	String where = String.format("%s != %d", ColumnBlacklisted, 0);
    	long now = System.currentTimeMillis();
    	Cursor cursor = null;
    	try {
    		db = mDatabase.getReadableDatabase();
    		cursor = db.query(ScanListTable, columns, where, null, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			// null means no row matched the query, while an empty list means rows matched but
    			// none is currently under a timed blacklist; an exception is logged and whatever
    			// was built is returned.
    			ent = new ArrayList<HashMap<String,String>>();
    			do {
    				long time = cursor.getLong(2);
    				if (time >= now) {
    					HashMap<String, String> entry = new HashMap<String, String>();
    					entry.put("ssid", cursor.getString(0));
        				entry.put("bssid", cursor.getString(1));
        				// The expiry in wall-clock milliseconds, as a decimal string.
        				entry.put("time", String.format("%d", time));
        				ent.add(entry);	
    				}    				
    			} while (cursor.moveToNext());
    		}
    	} catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "Exception in blacklistedEntries(): " + e);
    	} finally {
    		if (cursor != null) { cursor.close(); }
    		if (db != null) { db.close(); }
    	}
    	return ent;
    }

    /** 
     * Pass new policy to object
     */
    public void policyUpdated(HotspotPolicy policy) {
        Hotspot.hotspotLog(TAG, "Policy Updated; refreshing cached values");
        // Overwrites the shared static limits for every instance; the log records the values now
        // in effect.
        SCAN_ENTRY_MAX_AGE = policy.getValueLong(
                "scan-entry-max-age", DEFAULT_SCAN_ENTRY_MAX_AGE);
        RSSI_FLOOR = policy.getValueInteger(
                "rssi-floor", DEFAULT_RSSI_FLOOR);
        MANAGED_MAX_AGE = policy.getValueLong(
                "managed-max-age", DEFAULT_MANAGED_MAX_AGE); 
        SCORE_MAX_AGE = policy.getValueLong(
                "score-max-age", DEFAULT_SCORE_MAX_AGE);
        SHADE_MAX_AGE = policy.getValueLong(
                "shade-max-age", DEFAULT_SHADE_MAX_AGE);
        AVERAGING_CONSTANT = policy.getValueInteger("qos-ping-averaging-constant", DEFAULT_AVERAGING_CONSTANT);
        
        Hotspot.hotspotLog(TAG, String.format("Cached: SCAN_ENTRY_MAX_AGE=%d; " +
        		"RSSI_FLOOR=%d; MANAGED_MAX_AGE=%d; SCORE_MAX_AGE=%d; SHADE_MAX_AGE=%d, AVERAGING_CONSTANT=%d",
                SCAN_ENTRY_MAX_AGE, RSSI_FLOOR, MANAGED_MAX_AGE, SCORE_MAX_AGE, SHADE_MAX_AGE, AVERAGING_CONSTANT));    		    
        // Marks the cache as filled so a later construction does not reread the policy over these
        // values.
        POLICY_CACHED.set(true);
    }

    /**
     * Update list with the latest scan results.  Existing matching entries will have the
     * timestamp updated.  New entries will be created.
     *
     * @param results New scan results
     */
    @SuppressLint("NewApi")
    public void update(List<ScanResult> results) {
    	// Holds the scan lock for the whole batch, pruning and managed-flag refresh, so
    	// getActive() sees the list either before or after it.
    	synchronized (mScanTableSync) {
    		// A null result list does nothing at all, not even pruning.
    		if (results != null) {
    			SQLiteDatabase db = null;
    			long now = System.currentTimeMillis();
    			
    			try {
    			    db = mDatabase.getWritableDatabase();

    			    long oldest = (now-SCAN_ENTRY_MAX_AGE)*1000;
    			    // Collected before the batch is written so new and refreshed rows take on the
    			    // blacklist of any active AP with the same SSID.
    			    HashMap<String, Long> blacklisted = blacklistedActives(db, oldest);
    			    // One transaction for the whole batch; it is committed only if at least one
    			    // row was updated or inserted.
    			    db.beginTransaction();

    			    boolean success = false;
    			    try {
    			        for (ScanResult result : results) {
    			            // Results with a missing or blank SSID or BSSID, or an all-zero BSSID,
    			            // are skipped.
    			            if (validScanResult(result)) {
    			                SSID ssid = SSID.fromSsidString(result.SSID);
    			                ContentValues values = new ContentValues(5);
    			                values.put(ColumnCapabilities, result.capabilities);
    			                long timestamp;
    			                try {
    			                    // ScanResult.timestamp counts microseconds since boot; adding
    			                    // mBootTime gives microseconds since the epoch, matching the
    			                    // cutoffs.
    			                    timestamp = (result.timestamp+mBootTime);
    			                } catch (NoSuchFieldError ex) {
    			                    // Field not available on this platform
    			                    timestamp = now*1000;
    			                }
    			                values.put(ColumnTimestamp, timestamp);
    			                values.put(ColumnRssi, result.level);
    			                String ssidStr = ssid.getString();
    			                // BSSIDs are stored without colons, e.g. 00:11:22:33:44:55 becomes
    			                // 001122334455; BSSID lookups must use that form.
    			                String bssid = result.BSSID.replace(":", "");
    			                if (blacklisted.containsKey(ssidStr)) {
    			                    // The inherited value replaces whatever the row held; without
    			                    // a blacklisted AP in the SSID the column is left as it was on
    			                    // update and unset on insert.
    			                    values.put(ColumnBlacklisted, blacklisted.get(ssidStr));
    			                    Hotspot.hotspotLog(TAG, "Inheriting blacklisted status for " +
    			                            ssid.toString() + "/" + bssid);
    			                }

    			                String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
    			                String[] args = new String[] { ssidStr, bssid };
    			                // Update-then-insert keyed on SSID and BSSID; capabilities,
    			                // timestamp and RSSI are refreshed on each sighting, and on the
    			                // update path first_seen is then written only if clear() had
    			                // zeroed it.
    			                if (db.update(ScanListTable, values, where, args) == 0) {
    			                    Hotspot.hotspotLog(TAG, String.format(
    			                            "Adding new row for %s (time: %d)", ssid.toString(), timestamp));
    			                            values.put(ColumnSsid, ssidStr);
    			                            values.put(ColumnBssid, bssid);
    			                            // A new row starts with first_seen equal to the
    			                            // timestamp of its first sighting.
    			                            values.put(ColumnFirstSeen, timestamp);
    			                            if (db.insert(ScanListTable, null, values) == -1) {
    			                                Hotspot.hotspotLog(TAG, "Error inserting row into scan list table");
    			                            } else {
    			                                success = true;
    			                            }
    			                } else {
    			                	// Success
    			                	updateFirstSeen(db, ssid, bssid, timestamp);
    			                	success = true;
    			                }
    			            }
    			        }
    			    } catch (Exception e) {
    			        // An exception stops the rest of the batch; rows written before it are
    			        // still committed if success was already set.
    			        Hotspot.hotspotLog(TAG, "Exception processing scan update: " + e.toString());
    			        Hotspot.hotspotLogStackTrace(TAG, e);
    			    } finally {
    			        if (success) {
    			            db.setTransactionSuccessful();
    			        }
    			        db.endTransaction();
    			    }

    			    // Runs after the transaction has ended, on the same handle: prune stale rows,
    			    // lift expired timed blacklists, then refresh managed flags older than
    			    // MANAGED_MAX_AGE.
    			    clearOld(db);
    			    clearExpiredBlacklisting(db);
    			    updateManagedFlags(db, false);
    			    HotspotService service = mService.get();
    			    // The T&C state is cleared once its AP is missing, stale or weaker than
    			    // RSSI_FLOOR; the microsecond cutoff applies because entry.timestamp is the
    			    // stored scan timestamp.
    			    SSID tcSsid = service.getTCSsid();
    			    if (tcSsid != null) {
    			        ScanEntry entry = entry(db, tcSsid, tcSsid.getBssid());
    			        if (entry == null || entry.timestamp < oldest || entry.rssi < RSSI_FLOOR) {
    			            Hotspot.hotspotLog(TAG, "Clearing T&C State on " + tcSsid.toString() + "/" + tcSsid.getBssid());
    			            service.clearTCState();
    			        }
    			    }

    			    // Dump a copy of the scan list to debug log
    			    dumpScanTable(db);
    			    dumpMetaTable(db);
    			    // The eval snapshot is rebuilt inside dumpScanTable(), so that dump must run
    			    // before the list is handed over.
    			    if(service.isEvalModeEnabled()) {
                        // Pass the scan list on to eval mode
    			        HotspotConnectivityActions.getInstance().setScanList(mEvalScanList.values());
    			        HotspotConnectivityActions.getInstance().scanlistTriggered();
    			    }
    			} finally {
    			    if (db != null) { db.close(); }
    			}
    		}
    	}
    }

    /**
     * Update first seen time for a given entry
     * @param entry The entry to update
     */
    public void updateFirstSeen(ScanEntry entry) {
        // Uses the entry's own first-seen value, which is written only if the stored first_seen is
        // 0; the table is logged before and after.
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        dumpScanTable(db);
        Hotspot.hotspotLog(TAG, 4, "updating first seen to " +
        		entry.ssid.toString() + entry.getFirstSeen());
        updateFirstSeen(db, entry.ssid, entry.bssid, entry.getFirstSeen());
        dumpScanTable(db);
    }

    private void updateFirstSeen(SQLiteDatabase db, SSID ssid, String bssid, long firstSeen) {
        // The CASE keeps any non-zero first_seen: a stored 0 with firstSeen 5,000,000 becomes
        // 5,000,000, while a stored 4,000,000 stays 4,000,000.
        db.execSQL(String.format("UPDATE %s SET %s=CASE %s " +
                "WHEN 0 THEN %d " +
                "ELSE %s END WHERE %s=? AND %s=?",
                ScanListTable, ColumnFirstSeen,
                ColumnFirstSeen, firstSeen,
                ColumnFirstSeen,
                ColumnSsid,
                ColumnBssid),
                new Object[] { ssid.getString(), bssid });
    }
    
    
    private boolean validScanResult(ScanResult result) {
        // Checks run on the raw BSSID, before update() strips the colons.
        return result != null && result.BSSID != null && result.SSID  != null &&
                 !result.BSSID.trim().equals("") && !result.BSSID.trim().equals("000000000000") &&
               !result.SSID.trim().equals("");
    }
    
    public synchronized void updatePendingResult(String ssid) {

    }

    private void dumpScanTable(SQLiteDatabase db) {
    	Hotspot.hotspotLog(TAG, "dumpScanTable");
    	// Column order sets the cursor indexes: 0 ssid, 1 bssid, 2 rssi, 3 capabilities, 4
    	// managed, 5 timestamp, 6 blacklisted, 7 counter, 8 first_seen.
    	String[] columns = new String[] { ColumnSsid, ColumnBssid, ColumnRssi,
                ColumnCapabilities, ColumnManaged, ColumnTimestamp, ColumnBlacklisted,
                ColumnCounter, ColumnFirstSeen };
    	SSID ssid, insertedSsid = insertedSsid();

    	long now = System.currentTimeMillis();
    	long oldest = (now-SCAN_ENTRY_MAX_AGE)*1000; // Micro seconds
    	String bssid, caps, blacklistStatus, inserted;
    	long blacklistUntil, timestamp, firstSeen;
    	int rssi, managed, counter;
    	Cursor c = null;
    	boolean printedHeader = false;
        try {
        	// Newest first, so the INACTIVE marker is printed once, before the first row older
        	// than the cutoff, and every row after it is inactive too.
        	c = db.query(ScanListTable, columns, null, null, null, null, "timestamp DESC");
            if (c != null && c.moveToFirst()) {
                Hotspot.hotspotLog(TAG, "ScanList Table:");
                Hotspot.hotspotLog(TAG, "entry, timestamp, bssid, ssid as a string, managed," +
                		      "rssi, capabilities, blacklist expires, counter, inserted, firstseen");
                // Before we print the entry, also store the parameters in the eval scan list for
                // future analysis
                if (mService.get().isEvalModeEnabled()) {
                // The snapshot is cleared only when rows exist; an empty table leaves the previous
                // snapshot in place.
                mEvalScanList.clear();
	                }
                int i = 0;                
                do {
                    try {
                        // The SSID is rebuilt from the stored string alone, without its BSSID, and
                        // its security comes from the capabilities.
                        ssid = new SSID(c.getString(0));
                        ssid.setSecurity(c.getString(3).contains("WPA") || c.getString(3).contains("WEP"));
                        bssid = c.getString(1); rssi = c.getInt(2); caps = c.getString(3); 
                        managed = c.getInt(4); timestamp = c.getLong(5);
                        if (!printedHeader) {
                            if (timestamp < oldest) {
                            	printedHeader = true;
                                Hotspot.hotspotLog(TAG, "<<<<<< INACTIVE BELOW >>>>>>");
                            }
                        }
                        
                        blacklistUntil = c.getLong(6); counter = c.getInt(7); firstSeen = c.getLong(8);
                        
                        // Positive values are shown as an expiry date, -1 as permanent and
                        // anything else as not blacklisted.
                        if (blacklistUntil > 0) {
                            blacklistStatus = "blacklisted until " + new Date(blacklistUntil).toString();
                        } else {
                            blacklistStatus = blacklistUntil == -1 ? "permanently blacklisted" : "not blacklisted";
                        }
                        
                        // The snapshot entry built next is stamped with the current time rather
                        // than the stored scan timestamp, and a PRIVATE row counts as unmanaged in
                        // it.
                        inserted = (insertedSsid != null && insertedSsid.equals(ssid)) ? "inserted" : "-";
                        
                        // Also store this in eval scan list for analysis so that this entry
                        // need not be queried again for the same data
                                                
                        ScanEntry entry = new ScanEntry(ssid, bssid, caps, rssi, now).
                        		setBlacklistedUntil(blacklistUntil, now).
                        		setManaged(managed == MANAGED || managed == PREFERRED).
                        		setPreferred(managed == PREFERRED).setFirstSeen(firstSeen);
                        
                        // This scan entry has all the data needed for further analysis
                        if (mService.get().isEvalModeEnabled()) {
                            mEvalScanList.put(entry.bssid, entry);
                        }
                        
                        Hotspot.hotspotLog(TAG, String.format("%d,%d,%s,%s,%d,%d,%s,%s,%d,%s,%d", 
                                i++, timestamp, bssid, ssid.toString(), managed, rssi, caps, 
                                blacklistStatus, counter, inserted, firstSeen));
                    } catch (Exception e) {
                        // A row that fails to parse is logged as <ERROR> with its index and the
                        // dump continues.
                        Hotspot.hotspotLog(TAG, String.format("%d,<ERROR>", i++));
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) { c.close(); }
        }
    }


    private void dumpMetaTable(SQLiteDatabase db) {
    	// Index map: 5 shade, 6 shade_updated, 7 to 11 the scores and bandwidth, 12
    	// score_timestamp, 14 lte_score, 15 and 16 the peak rates; connections, rejections,
    	// disconnects and last_disconnect are queried but not logged.
    	String[] columns = new String[] { ColumnSsid, ColumnBssid, ColumnConnections, ColumnRejections,
    			ColumnDisconnects, ColumnShade, ColumnShadeUpdated, ColumnEstimatedScore,
    			ColumnCongestionScore, ColumnBandwidth, ColumnBandwidthScore, 
    			ColumnScore, ColumnScoreTimestamp, ColumnLastDisconnect, ColumnLteScore,
    			ColumnDataRateRx, ColumnDataRateTx };
    	String ssid; String bssid, timestamp, shadeTimestamp; double rx, tx;
    	Cursor c = null;
    	int i = 0; double estScore, congestionScore, bandwidth, bandwidthScore, score, lteScore;
    	try {
    		c = db.query(MetaDataTable, columns, null, null, null, null, null);
    		if (c != null && c.moveToFirst()) {
    			Hotspot.hotspotLog(TAG, "MetaData Table:");
    			do {
    				try {
    					ssid = CoreUtils.unhexString(c.getString(0));
    					bssid = c.getString(1);
    					int ns = c.getInt(5);
    					long sts = c.getLong(6);
    					// A shade_updated of 0 is shown as never rather than as the epoch.
    					shadeTimestamp = sts == 0 ? "never" : new Date(sts).toString();
    					estScore = c.getDouble(7);
    					congestionScore = c.getDouble(8);
    					// Bandwidth and the peak rates are divided by 1024 for the log only; the
    					// stored values are unchanged.
    					bandwidth = c.getDouble(9) / 1024;
    					bandwidthScore = c.getDouble(10);
    					score = c.getDouble(11);
    					timestamp = new Date(c.getLong(12)).toString();    					
						lteScore = c.getDouble(14);
						rx = c.getDouble(15) / 1024.0;
						tx = c.getDouble(16) / 1024.0;

						// Locale.US keeps the decimal separator a period, so the comma-separated
						// fields stay unambiguous.
						Hotspot.hotspotLog(TAG, String.format(Locale.US,
								"%d,%s,%s,%d,%s,%.3f,%.3f,%.1f,%.3f,%.3f,%s,%.3f,%.1f,%.1f",
								i++, bssid, ssid, ns, shadeTimestamp, estScore, congestionScore, bandwidth,
								bandwidthScore, score, timestamp, lteScore, rx, tx));
    				} catch (Exception e) {
    					Hotspot.hotspotLog(TAG, String.format("%d,<ERROR>", i++));
    				}
    			} while (c.moveToNext());
    		}
    	} finally {
    		if (c != null) { c.close(); }
    	}
    }
    
    /**
     * Get the preferred partner networks from policy, keyed as "ssid:security"
     */
    private HashSet<String> preferredSsids() {
    	HashSet<String> preferredSsids = new HashSet<String>();
    	String preferredList;
    	HotspotPolicy policy = mService.get().getHotspotPolicy();
    	if (policy != null) {
    		preferredList = policy.getValueString("preferred-partners-networks");
    		if (preferredList != null && preferredList.length() > 0) {    			
    			// Policy gives a comma-separated list; each name gets the ":0" suffix, so in
    			// updateManagedFlags() it only matches rows whose capabilities show no WPA or WEP.
    			String[] ssids = preferredList.trim().split(",");
    			for (String ssid : ssids) {
    				preferredSsids.add(String.format("%s:%d", ssid, UNMANAGED));
    			}
    		}
    	}
    	return preferredSsids;    	
    }

    private HashSet<String> privateNetworks() {
    	HashSet<String> privateNetworks = new HashSet<String>();
    	try {
    		List<WifiConfiguration> configs =
    				mService.get().getWiFiManager().getConfiguredNetworks();
    		if (configs != null) {
    			for (WifiConfiguration config : configs) {
    				SSID ssid = SSID.fromSsidString(config.SSID);

    				// Key management decides the type: 802.1X or WPA-EAP gives ENTERPRISE (2),
    				// WPA-PSK gives PERSONAL (1), otherwise WEP group ciphers give PERSONAL and
    				// anything else UNMANAGED (0).
    				BitSet keyMgmt = config.allowedKeyManagement;
    				int type;
    				if (keyMgmt.get(WifiConfiguration.KeyMgmt.IEEE8021X) ||
    						keyMgmt.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
    					type = ENTERPRISE;
    				} else if (keyMgmt.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
    					type = PERSONAL;
    				} else {
    					BitSet groupCiphers = config.allowedGroupCiphers;    					
    					if (groupCiphers.get(WifiConfiguration.GroupCipher.WEP40) ||
    							groupCiphers.get(WifiConfiguration.GroupCipher.WEP104)) {
    						type = PERSONAL;
    					} else {
    						type = UNMANAGED;
    					}
    				}

    				// updateManagedFlags() looks up "ssid:1" for secured rows and "ssid:0" for
    				// open ones, so PERSONAL keys match secured rows and UNMANAGED keys match open
    				// rows.
    				privateNetworks.add(String.format("%s:%d", ssid.getString(), type));
    			}
    		}
    	} catch (Exception e) {
    		Hotspot.hotspotLog(TAG, "privateNetworks: Exception: " + e.toString());
    		Hotspot.hotspotLogStackTrace(TAG, e);
    	}
    	return privateNetworks;
    }

    /**
     * Whether a profile exists for the network in the hotspot database
     */
    private boolean getManaged(HotspotDB hdb, SSID ssid, String capabilities) throws DatabaseErrorException {
        // Security is inferred the same way as elsewhere and selects which profile variant is
        // fetched.
        boolean security = capabilities.contains("WPA") || capabilities.contains("WEP");
        HotspotProfile profile = hdb.getProfile(ssid, security);
        // hdb.errors() is checked after each lookup; a set error flag becomes a
        // DatabaseErrorException, which updateManagedFlags() answers by repairing the profile
        // database.
        if (hdb.errors()) {
            throw new DatabaseErrorException(this);
        }
        if (profile != null) {
            return true;
        }
        // Without a plain profile, a secured network still counts as managed when the external
        // database holds an encrypted profile for it; an open network needs the plain profile.
        if (hdb.usingExternal()) {
            if (security) {
                HotspotEncProfile eprofile = hdb.getEncProfile(ssid);
                if (hdb.errors()) {
                    throw new DatabaseErrorException(this);
                }
                return eprofile != null;
            }
        } else {
            Hotspot.hotspotLog(TAG, 5,
                    "getManaged() - unable to get enc profile." +
                    "  ExternalDB not available yet.");
        }
        return false;
    }

    /**
     * Recomputes the managed flag of every row, as after a profile database update.
     */
    public boolean updateManagedFlags() {
        // force makes every row be recomputed regardless of its updated time.
        return updateManagedFlags(mDatabase.getWritableDatabase(), true);
    }

    private boolean updateManagedFlags(SQLiteDatabase db, boolean force) {
        String[] columns = new String[] { ColumnSsid, ColumnBssid, ColumnCapabilities, ColumnManaged };
        long now = System.currentTimeMillis();
        long oldest = now-MANAGED_MAX_AGE;
        // Without force, only rows whose updated time is older than MANAGED_MAX_AGE are revisited;
        // with the one-week default, a row refreshed six days ago is skipped.
        String where = force ? null : String.format("%s < %d", ColumnUpdated, oldest);
        Cursor c = null;
        boolean res = false;
        HotspotDB hdb = null;
        try {
            c = db.query(ScanListTable, columns, where, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The transaction and profile database are opened only when some row needs work;
                // with no matching row the method returns true without touching either.
                db.beginTransaction();
                try {
                    
                    hdb = new HotspotDB(mService.get());
                    hdb.dbOpen();
                    
                    // Both sets are built once per pass, so policy and the Wi-Fi configuration
                    // list are read once rather than per row.
                    HashSet<String> preferredSsids = preferredSsids();
                    HashSet<String> privateNetworks = privateNetworks();
                    do {
                        String ssidStr = c.getString(0); String bssid = c.getString(1);
                        boolean security = c.getString(2).contains("WPA") || c.getString(2).contains("WEP");
                        SSID ssid = new SSID(ssidStr, bssid, security);
                        
                        boolean isInternal = getManaged(hdb, ssid, c.getString(2));
                        
                    	ContentValues values = new ContentValues(2);

                    	// Key used to match preferred and private networks
                    	String inserted = String.format("%s:%d", ssidStr,
                    			security ? 1 : 0);
                        // Precedence: a preferred partner beats an internal profile, which beats a
                        // device-configured network; an open SSID listed as a partner that also
                        // has a profile is stored as PREFERRED.
                        if (preferredSsids.contains(inserted)) {
                            values.put(ColumnManaged, PREFERRED);
                        } else if (isInternal) {
                    		values.put(ColumnManaged, MANAGED);
                    	} else if (privateNetworks.contains(inserted)) {
                    		values.put(ColumnManaged, PRIVATE);
                    	} else {
                    		values.put(ColumnManaged, NONE);
                    	}

                        // Stamping updated with now keeps the row out of non-forced passes until
                        // MANAGED_MAX_AGE has gone by.
                        values.put(ColumnUpdated, now);                            
                        where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);                            
                        String[] args = new String[] { ssidStr, c.getString(1) };
                        if (db.update(ScanListTable, values, where, args) == 0) {
                            Hotspot.hotspotLog(TAG, "Failed to update managed flag for " +
                                    ssid.toString() + "/" + c.getString(1));
                                        } else {
                                            res = true;
                                        }
                                    } while (c.moveToNext());

                                    // Committed if any row was written; a per-row update failure
                                    // does not undo rows already changed.
                                    if (res) { db.setTransactionSuccessful(); }
                } catch (DatabaseErrorException e) {
                    // Database is corrupted.
                    if (hdb != null) {
                        // On a profile-database error the transaction ends uncommitted, so the
                        // flags written in this pass roll back, and the service repairs the
                        // database.
                        mService.get().repairDb(hdb);
                    }
                } finally {
                    db.endTransaction();
                    if (hdb != null && hdb.isOpen()) {
                        hdb.dbClose();
                    }
                }
                return res;
            }
            // Nothing to refresh counts as success.
            return true;
        } finally {
            if (c != null) { c.close(); }
        }
    }
    
    /**
     * Get the estimated score for a particular BSSID
     * 
     * @param ssid The SSID object
     * @return an estimated score, or -1 on error
     */
    public double estimatedScore(SSID ssid, String bssid) {
        double score = -1;
        try {
        // Any exception is logged and leaves the score at -1.
        SQLiteDatabase db = mDatabase.getReadableDatabase();
            if (db != null) {
                score = estimatedScore(db, ssid, bssid);
                db.close();
            } else {
                Hotspot.hotspotLog(TAG, "estimatedScore: failed to get access to db");
            }
            Hotspot.hotspotLog(TAG, String.format(Locale.US, "Estimated score = %.3f", score));
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        return score;        
    }

    /**
     * Get the estimated score
     * 
     * @param db The SQLiteDatabase handle
     * @param ssid The SSID to query
     * @return The score, or -1 if it isn't found
     */
    private double estimatedScore(SQLiteDatabase db, SSID ssid, String sessionBssid) {
        double score = -1;

        long oldest = (System.currentTimeMillis()-SCAN_ENTRY_MAX_AGE)*1000;
        String[] scanColumns = new String[] { ColumnBssid };
        // First collects the BSSIDs of every active AP of the SSID, ignoring RSSI and
        // blacklisting.
        String where = String.format("%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, oldest);
        String[] args = new String[] { ssid.getString() };
        HashSet<String> actives; Cursor c = null;
        try {
            c = db.query(ScanListTable, scanColumns, where, args, null, null, null, null);
            if (c != null && c.getColumnCount() > 0 && c.getCount() > 0) {
                actives = new HashSet<String>(c.getCount());
                c.moveToFirst();
                do {
                    String bssid = c.getString(0);
                    actives.add(bssid);
                    Hotspot.hotspotLog(TAG, "Adding " + bssid + " to actives");
                } while (c.moveToNext());

            } else {
                // When the SSID has no active AP, only the session BSSID is accepted, so a stored
                // estimate for it can still be used.
                actives = new HashSet<String>(1);
                actives.add(sessionBssid);
                Hotspot.hotspotLog(TAG, "BSSID " + sessionBssid + " not found in scan list");
            }
        } finally {
            if (c != null) { c.close(); c = null; }
        }

        // Find the most recent congestion and bandwidth entry that matches at least one
        // entry in the actives list
        String bssid;
        String[] metaColumns = new String[] { ColumnBssid, ColumnEstimatedScore };
        String orderBy = String.format("%s DESC", ColumnScoreTimestamp);
        where = String.format("%s=? AND %s>%d", ColumnSsid, ColumnScoreTimestamp,
                              System.currentTimeMillis()-SCORE_MAX_AGE);
        try {
            // args still holds just the SSID, fitting this where clause's single placeholder; rows
            // come newest first and the first active BSSID wins, so with actives {A, B} and rows
            // C, B, A the score of B is used.
            c = db.query(MetaDataTable, metaColumns, where, args, null, null, orderBy);
            if (c != null && c.moveToFirst()) {
                do {
                    bssid = c.getString(0);
                    if (actives.contains(bssid)) {
                        score = c.getDouble(1);
                        Hotspot.hotspotLog(TAG, "Using " + bssid + " for estimated score");
                        break;
                    }
                } while (c.moveToNext());
            } else {
                Hotspot.hotspotLog(TAG, "Failed to find estimate for " + ssid.toString() + "/" + sessionBssid);
            }
        } finally {
            if (c != null) { c.close(); }
        }
        // -1 when no recent metadata row matches an active BSSID.
        return score;
    }
    
    private void updateEstimate(SQLiteDatabase db, SSID ssid, String bssid, double score) {
        Hotspot.hotspotLog(TAG, "Updating estimated score");
        // Smoothing in SQL: a stored 0.0 is replaced by the new score, otherwise the column moves
        // 1/AVERAGING_CONSTANT of the way toward it; Locale.US keeps the formatted decimals valid
        // SQL.
        db.execSQL(String.format(Locale.US,"UPDATE %s SET %s=" +
                                 "CASE %s WHEN " + "0.0" + " THEN %.3f " +
                                 "ELSE %s+((%.3f-%s)/%d) END " +
                                 "WHERE %s=? AND %s=?",
                                 MetaDataTable, ColumnEstimatedScore,
                                 ColumnEstimatedScore, score, ColumnEstimatedScore,
                                 score, ColumnEstimatedScore, AVERAGING_CONSTANT,
                                 ColumnSsid,
                                 ColumnBssid),
                                 new Object[] { ssid.getString(), bssid });
    }

    /**
     * Update a row based on the given scores, if it exists.
     * Otherwise create a new row with the given scores.
     *
     * @param ssid The ssid of the row to update.
     * @param bssid The bssid of the row to update.
     * @param congestion The congestion score to update.
     * @param bandwidth The bandwidth value to update.
     * @param bscore The bandwidth score to update.
     * @param score The combined score to update.
     * @return true if the update was successful.
     */
    public boolean updateScores(SSID ssid, String bssid, double congestion, double bandwidth, double bscore, double score) {
        boolean res = false;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        Hotspot.hotspotLog(TAG, String.format(Locale.US, "updateScores(%s, %s, %.3f, %.3f, %.3f, %.3f)",
        		ssid.toString(), bssid, congestion, bandwidth, bscore, score));
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(8);
                        
            values.put(ColumnCongestionScore, congestion);
            values.put(ColumnBandwidth, bandwidth);
            values.put(ColumnBandwidthScore, bscore);
            values.put(ColumnScore, score);
            // score_timestamp is reset on every call, and estimatedScore() checks it against
            // SCORE_MAX_AGE.
            values.put(ColumnScoreTimestamp, System.currentTimeMillis());
            String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
            String ssidStr = ssid.getString();
            String[] args = new String[] { ssidStr, bssid };
            if (db.update(MetaDataTable, values, where, args) == 0) {
                Hotspot.hotspotLog(TAG, "Adding new row for " + ssid.toString());
                values.put(ColumnSsid, ssidStr);
                values.put(ColumnBssid, bssid);
                // A new row seeds the estimate directly with congestion times bandwidth score,
                // e.g. 0.5 and 0.8 give 0.4; an existing row is smoothed toward that product
                // instead.
                values.put(ColumnEstimatedScore, congestion*bscore);
                if (db.insert(MetaDataTable, null, values) < 0) {
                    Hotspot.hotspotLog(TAG, "Error inserting row into meta data table");
                } else {
                    res = true;
                }
            } else {
                // The smoothing runs inside the same transaction as the score update, so both
                // commit together.
                updateEstimate(db, ssid, bssid, congestion*bscore);
                res = true;
            }
            if (res) { db.setTransactionSuccessful(); }
        } finally {
            db.endTransaction();
            dumpMetaTable(db);
            db.close();            
        }
        return res;
    }


    /**
     * Record the last connect time in the scan list table.
     * 
     * @param ssid The ssid of the row to update.
     * @param bssid The bssid of the row to update.
     * @return True if the connection was recorded successfully.
     */
    public boolean setLastConnect(SSID ssid, String bssid) {
        return setLastConnect(ssid, bssid, System.currentTimeMillis());
    }

    public boolean setLastConnect(SSID ssid, String bssid, long lastConnect) {
        boolean res = false;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues(1);
            // Any non-zero last_connect protects the row from deletion in clear() and clearOld();
            // passing 0 removes that protection.
            values.put(ColumnLastConnect, lastConnect);
            String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
            String[] args = new String[] { ssid.getString(), bssid };
            // Only an existing scan row can be marked; no row is created.
            if (db.update(ScanListTable, values, where, args) == 0) {
                Hotspot.hotspotLog(TAG, "ERROR: Attempt to set last connected on non-existent entry: " + 
                        ssid.toString() + "/" + bssid);
            } else {
                db.setTransactionSuccessful();
                res = true;
            }
        } finally {
            db.endTransaction();
            db.close();
        }
        
        return res;
    }
    
    /**
     * Whether an SSID is blacklisted
     *
     * @return true if blacklisted; false otherwise
     */
    public boolean isBlacklisted(SSID ssid, String bssid) {
        long now = System.currentTimeMillis();
        // Reads the stored expiry directly, so a timed blacklist ends as soon as its time passes,
        // even before clearExpiredBlacklisting() resets the column.
        long blacklistTime = getBlacklistExpiry(ssid, bssid);
        if (blacklistTime == -1) {
            return true;
        } else if (blacklistTime != 0) {
            // An expiry of now + 60,000 ms gives true for the next minute, then false.
            return now < blacklistTime;
        } else {
            return false;
        }
    }

    /**
     * Return true if SSID is permanently blacklisted (blacklisted till expiry==-1)
     */
    public boolean isPermanentlyBlacklisted(SSID ssid, String bssid) {
        // A missing row reads as 0, so an unknown AP is never reported as permanently blacklisted.
        return getBlacklistExpiry(ssid, bssid) == -1;
    }

    /**
     * Whether the network's capabilities match one of the enterprise security
     * types from policy, when the enterprise radio control feature is enabled.
     */
    public boolean isEnterprise(SSID ssid) {
        String ssidStr = ssid.getHexSsid() + ssid.getBssid();
        Hotspot.hotspotLog(TAG, 4, "isEnterprise : " + ssid.getReadableSsid());
        String caps = null;
        HotspotPolicy policy = mService.get().getHotspotPolicy();
        try {
            // Capabilities are upper-cased once and each policy entry as it is compared, so
            // matching ignores case.
            caps = getCapabilities(ssid).toUpperCase();
            Hotspot.hotspotLog(TAG, "Connection: " + ssid.getReadableSsid() +
                    " Capabilities: " + getCapabilities(ssid));
            if (caps != null && !caps.isEmpty()) {
                String enterpriseSecurityTypeStr = policy.getValueString("enterprise-security-string", "");
                // Both the radio-control enterprise feature and a non-empty
                // enterprise-security-string are required; otherwise the result is false.
                if (HotspotService.getInstance().getHotspotRadioControl().isRadioControlEnterpriseEnabled()
                        && enterpriseSecurityTypeStr != null && !enterpriseSecurityTypeStr.isEmpty()) {
                	Hotspot.hotspotLog(TAG, "Connection: " + ssid.getReadableSsid() + " is security type:" + caps);
                    for (String enterpriseSecurityType : enterpriseSecurityTypeStr.split(",")) {
                    	
                        // Substring match per comma-separated policy entry: with capabilities
                        // [WPA2-EAP-CCMP] and policy "eap,psk", EAP matches on the first entry and
                        // true is returned.
                        if (caps.contains(enterpriseSecurityType.toUpperCase())) {
                        Hotspot.hotspotLog(TAG, "Connection: " + ssid.getReadableSsid() +
                                " matches security type: " + enterpriseSecurityType + " ENTERPRISE FOUND");
                        return true;
                        }              
                        Hotspot.hotspotLog(TAG, "Connection: " + ssid.getReadableSsid() +
                                " does NOT match security type: " + enterpriseSecurityType);
                    }
                    Hotspot.hotspotLog(TAG, "Connection: " + ssid.getReadableSsid() +
                            " is NOT Enterprise ");
                    return false;
                }
                Hotspot.hotspotLog(TAG, "isEnterprise: Enterprise WRC feature not active.");
            } else {
                Hotspot.hotspotLog(TAG, "Connection: " + ssid.getReadableSsid() +
                        " is Open (not Enterprise)");
            }
        } catch (Exception e) {
            // Any exception reports the network as not enterprise, so setBlacklisted() falls
            // through to normal blacklisting.
            Hotspot.hotspotLog(TAG, "Exception while checking if this is an enterprise " +
                    "connection (skipping)");
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
        return false;
    }
    
    /**
     * Return whether an SSID is currently in the scan list
     * 
     * @param ssid
     * @return Whether an SSID is currently in the scan list
     */
    public boolean isInScanList(SSID ssid) {
        SQLiteDatabase db = null;
        String[] columns = new String[] { ColumnSsid, ColumnCapabilities };
        long oldest = (System.currentTimeMillis()-SCAN_ENTRY_MAX_AGE)*1000;
        String where, bssid = ssid.getBssid(); String[] args; Cursor c = null;
        
        // Without a BSSID any active AP of the SSID counts; with one, only that exact pair does.
        // Neither form checks RSSI or blacklisting.
        if (bssid == null) {
            // Get any match from the scan list
            where = String.format("%s=? AND %s>%d", ColumnSsid, ColumnTimestamp, oldest);
            args = new String[] { ssid.getString() };
            Hotspot.hotspotLog(TAG, "isInScanList(" + ssid.toString() + ")");
        } else {
            // Get exact match
            where = String.format("%s=? AND %s=? AND %s>%d", ColumnSsid, ColumnBssid, 
                    ColumnTimestamp, oldest);
            args = new String[] { ssid.getString(), bssid };
            Hotspot.hotspotLog(TAG, "isInScanList(" + ssid.toString() + "/" + bssid + ")");
        }
        
        try {
            db = mDatabase.getReadableDatabase();
            c = db.query(ScanListTable, columns, where, args, null, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    try {
                        // As a side effect the caller's SSID gets its security set from the first
                        // matching row's capabilities.
                        ssid.setSecurity(c.getString(1).contains("WPA") || c.getString(1).contains("WEP"));
                    } catch (Exception e) {
                        Hotspot.hotspotLogStackTrace(TAG, e);
                    }
                }
                return true;
            } else {
                return false;
            }
            
        } finally {
            if (c != null) { c.close(); }
            if (db != null) { db.close(); }
        }
    }

    /**
     * Get the blacklist duration depending on whether WiFi-only mode is on and
     * the blacklist counter
     */
    private long getBlacklistDuration(int counter, boolean wifiOnly) {
    	HotspotPolicy policy = mService.get().getHotspotPolicy();
    	int initial, multiplier, maximum;
    	if (wifiOnly) {
    		// The three values are read from policy on every call, so a policy change applies to
    		// the next blacklisting.
    		initial = policy.getValueInteger("retry-wifi-initial");
    		multiplier = policy.getValueInteger("retry-wifi-multiplier");
    		maximum = policy.getValueInteger("retry-wifi-maximum");
    	} else {
    		initial = policy.getValueInteger("retry-offload-initial");
    		multiplier = policy.getValueInteger("retry-offload-multiplier");
    		maximum = policy.getValueInteger("retry-offload-maximum");
    	}
    	Hotspot.hotspotLog(TAG, "Count = " + counter);
    	Hotspot.hotspotLog(TAG, String.format("initial=%d; multiplier=%d; max=%d",
    			initial, multiplier, maximum));
    	// The power is cast to int before multiplying by initial: initial 5, multiplier 2 and
    	// counter 3 give 8 * 5 = 40 minutes, then the maximum caps it.
    	int minutes = (int)Math.pow((double)multiplier, (double)counter) * initial;
    	if (minutes > maximum) {
    		minutes = maximum;
    	}
    	Hotspot.hotspotLog(TAG, "getBlacklistDuration = " + minutes + " minutes");
        // Converts minutes to milliseconds: 40 minutes gives 2,400,000.
        return 60 * 1000 * minutes;
    }

    public boolean updateLteScore(SSID ssid, String bssid, double score) {
        Hotspot.hotspotLog(TAG, String.format(Locale.US,
                "updateLteScore(%s, %s, %.3f)", ssid.toString(), bssid, score));
        SQLiteDatabase db = mDatabase.getWritableDatabase();

        try {
            // Only an existing metadata row changes, with the same smoothing as the estimated
            // score; with no row nothing is written and true is still returned, since execSQL
            // reports no row count.
            db.execSQL(String.format(Locale.US, "UPDATE %s SET %s=" +
                    "CASE %s WHEN " + "0.0" + " THEN %.3f " +
                    "ELSE %s+((%.3f-%s)/%d) END " +
                    "WHERE %s=? AND %s=?;",
                    MetaDataTable, ColumnLteScore,
                    ColumnLteScore, score, ColumnLteScore,
                    score, ColumnLteScore, AVERAGING_CONSTANT,
                    ColumnSsid,
                    ColumnBssid),
                    new Object[] { ssid.getString(), bssid });

            dumpMetaTable(db);

            return true;
        } catch (Exception e) {
            // Failed to update for some reason.
        } finally {
            db.close();
        }

        return false;
    }
        
    public double lteScore(SSID ssid, String bssid) {
        SQLiteDatabase db = null; double score = 0;
        String[] columns = new String[] { ColumnLteScore };
        String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
        String[] args = new String[] { ssid.getString(), bssid };
        Cursor c = null;
        try {
            db = mDatabase.getReadableDatabase();            
            c = db.query(MetaDataTable, columns, where, args, null, null, null);
            if (c != null && c.moveToFirst()) {
                // 0 when the row is missing, which updateLteScore() also treats as no history yet.
                score = c.getDouble(0);
            }
        } finally {
            if (c != null) { c.close(); }
            db.close();
        }
        return score;
    }

    /**
     * Update the highest seen data rates. Only the given values that are
     * higher than the stored ones replace them; a new row is inserted
     * if there is none.
     */
    public boolean updatePeakDataRates(SSID ssid, String bssid, double rxMax, double txMax) {

    	SQLiteDatabase db = null;
    	boolean res = false;
    	try {
    		db = mDatabase.getWritableDatabase();

    		Hotspot.hotspotLog(TAG, String.format(Locale.US,
    				"updatePeakDataRates(%s, %s, %.1f, %.1f)",
    				ssid.toString(), bssid, rxMax, txMax));
    		try{            
    			// The read of the current peaks and the write share one transaction, so the
    			// comparison and the update commit together.
    			db.beginTransaction();
    			// Check if existing metadata entry
    			double[] dataRates = getDataRates(db, ssid, bssid);

    			if (dataRates != null) {

    				String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
    				String[] args = new String[] { ssid.getString(), bssid };
    				// We have an existing entry
    				ContentValues values = new ContentValues();

    				// Each rate is replaced only when strictly higher: stored 54 and 24 with new
    				// 72 and 12 change only the receive rate, to 72.
    				if (rxMax > dataRates[RX]) {
    					// Found a higher RX rate
    					values.put(ColumnDataRateRx, rxMax);

    				}
    				if (txMax > dataRates[TX])  {
    					// Found a higher TX rate
    					values.put(ColumnDataRateTx, txMax);
    				}

    				if(values.size() > 0) {
    					if(db.update(MetaDataTable, values, where, args) == 0) {
    						Hotspot.hotspotLog(TAG, "Error updating data rates for "
    								+ ssid.toString() + "/" + bssid);
    					} else {
    						//SUCCESS
    						db.setTransactionSuccessful();
    						res = true;
    					}
    				} else {
    					// Nothing higher still counts as success; the transaction ends with no
    					// changes.
    					res=true;
    				}
    			} else {
    				// RX and TX rates do not exist in metadata table. Insert new entry
    				ContentValues values = new ContentValues(4);
    				// A new row carries only the two rates, leaving the shade and score columns
    				// unset.
    				values.put(ColumnSsid, ssid.getString());
    				values.put(ColumnBssid, bssid);
    				values.put(ColumnDataRateRx, rxMax);
    				values.put(ColumnDataRateTx, txMax);
    				if(db.insert(MetaDataTable, null, values) < 0) {
    					Hotspot.hotspotLog(TAG, "Failed to insert row for "
    							+ ssid.toString() + "/" + bssid);
    				} else {
    					db.setTransactionSuccessful();
    					res = true;
    				}
    			}

    		} finally {
    			if (db != null) { db.endTransaction();}
    		}
    	} finally {
    		if (db != null) { db.close(); }
    	}
    	return res;

    }

    public double[] peakDataRates(SSID ssid, String bssid) {
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        try {
            // Returns {rx, tx} indexed by RX and TX, or null when the AP has no metadata row.
            return getDataRates(db, ssid, bssid);            
        } finally {
            db.close();
        }
    }

    private double[] getDataRates(SQLiteDatabase db, SSID ssid, String bssid) {
        double[] res = null;
        String[] columns = new String[] { ColumnDataRateRx, ColumnDataRateTx };
        String where = String.format("%s=? AND %s=?", ColumnSsid, ColumnBssid);
        String[] args = new String[] { ssid.getString(), bssid };

        Cursor c = null;
        try {
            c = db.query(MetaDataTable, columns, where, args, null, null, null);
            if (c != null && c.moveToFirst()) {
                // A metadata row created by updateShade() or updateScores() still yields an array,
                // so updatePeakDataRates() updates that row rather than inserting.
                res = new double[] { c.getDouble(0), c.getDouble(1)};                               
            } 
        } finally {
            if (c != null) { c.close(); }            
        }
        return res;
    }

}
